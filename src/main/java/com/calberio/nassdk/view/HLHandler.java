/*
 * Handler subclass whose runOnUIThread methods just post to the looper it is bound to, so they
 * reach the UI thread only when that looper is the main one.
 */
package com.calberio.nassdk.view;

import android.os.Handler;
import android.os.Looper;

public class HLHandler extends Handler {
    public HLHandler() {
        super();
    }

    public HLHandler(Callback callback) {
        super(callback);
    }

    public HLHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    public HLHandler(Looper looper) {
        super(looper);
    }

    public void runOnUIThread(Runnable r) {
        post(r);
    }

    public void runOnUIThread(Runnable r, long delayMs) {
        postDelayed(r, delayMs);
    }
}
