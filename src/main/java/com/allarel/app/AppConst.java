/*
 * Shared constants: a debug level, a tag string and a remote-login broadcast name.
 */
package com.allarel.app;

public class AppConst {
    public static final int DEBUGLEVEL = 7;
    public static final String TAG = "wu";
    public static final String BR_REMOTE_LOGIN = "remote_login";
}
