/*
 * Reports an app download's progress, byte sizes, completion, and error results.
 */
package com.calberio.nassdk.callback;

public interface AppDownloadCallBack {
    void onProgress(int progress);
    void onFinished(Object r);
    void onTotalSize(long size);
    void onCurrentSize(long csize);
    void onError(Object r);
}
