/*
 * Reports an action's final result, its progress updates, or a thrown exception.
 */
package com.calberio.nassdk.callback;

public interface ActionCallBack {
     void onFinished(Object obj);
     void onProcessing(Object obj);
     void onException(Exception ex);
}
