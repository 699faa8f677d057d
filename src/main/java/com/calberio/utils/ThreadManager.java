package com.calberio.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background work: exec runs on a worker pool, singleExec on one serial queue, and syncNetwork runs
 * a callable on the pool while the caller waits for its value (null when it throws).
 */
public class ThreadManager {

    private static final ThreadFactory FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {
            final Thread t = new Thread(r, "ThreadManager");
            t.setDaemon(true);
            return t;
        }
    };

    // Cached, so work that itself waits on syncNetwork never starves the pool.
    private static final ExecutorService POOL = Executors.newCachedThreadPool(FACTORY);
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor(FACTORY);

    public static void exec(final Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void singleExec(final Runnable runnable) {
        SINGLE.execute(runnable);
    }

    public static <T> T syncNetwork(final Callable<T> callable) {
        try {
            return POOL.submit(callable).get();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
