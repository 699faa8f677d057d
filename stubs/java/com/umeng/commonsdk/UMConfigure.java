/*
 * Stand-in for the analytics SDK's configuration (the SDK is served by no registry). Analytics is
 * not part of the app's work, so the settings are not used.
 */
package com.umeng.commonsdk;

public class UMConfigure {

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setEncryptEnabled(boolean enabled) {
    }
}
