/*
 * Passes one integer download result and expects an integer back.
 */
package com.calberio.nassdk.callback;

public interface DownLoadBack {
    int  DownLoadresult(int value);

}
