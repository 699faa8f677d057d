/*
 * Notifies the caller once playback finishes, passing an untyped result object.
 */
package com.calberio.nassdk.callback;

public interface PlayCallBack {
    public void onFinished(Object obj);
}
