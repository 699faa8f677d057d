/*
 * Reports a task's waiting, running, paused, error and finished states; only completion carries
 * the task's uuid.
 */
package com.calberio.nassdk.callback;

public interface TaskCallBack {
    void onWaiting(int code);
    void onRunning(int code);
    void onPause(int code);
    void onError(Object e);
    void onFinished(String uuid);

}
