/*
 * Shows a short toast on the main thread, either straight away or by handing a Runnable to the
 * main thread through a shared Handler or the activity.
 */
package com.allarel.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts. showToast may be called from any thread: off the main thread the toast is posted
 * to the main looper.
 */
public class ToastUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(final Context context, final String msg) {
        // A thread with no looper gets null here, which never equals the main looper, so it posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * runOnUiThread runs the toast at once when already on the UI thread and queues it otherwise.
     */
    public static void showToastOnUiThread(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
