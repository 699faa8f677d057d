package com.allarel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Test helper: waits on the stand-ins (stubs/start.sh) while the main looper runs. */
public final class StandIns {
    private StandIns() {
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a callback's value. */
    public static <T> T await(String what, AtomicReference<T> value) {
        idleUntil(what, () -> value.get() != null);
        return value.get();
    }

    /** A folder of the NAS stand-in's disk, as Samba and the relay serve it. */
    public static File nasDisk(String disk) {
        return new File(System.getProperty("nas.root", "/tmp/nas-standin"), "disks/" + disk);
    }
}
