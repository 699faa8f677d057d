/*
 * Callback interface with a single no-argument fileOpen notification.
 */
package com.calberio.nassdk.utils;

public interface FileOpenCallBack {

    public void fileOpen();
}
