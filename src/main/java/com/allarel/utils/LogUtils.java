package com.allarel.utils;

import android.util.Log;

import com.allarel.app.AppConst;

/**
 * Log wrapper with the app's fixed tag. A level is written when it is at or below
 * AppConst.DEBUGLEVEL (android.util.Log numbering, 2 verbose to 7 assert).
 */
public class LogUtils {

    public static void e(String msg) {
        if (Log.ERROR <= AppConst.DEBUGLEVEL) {
            Log.e(AppConst.TAG, msg);
        }
    }

    public static void i(String msg) {
        if (Log.INFO <= AppConst.DEBUGLEVEL) {
            Log.i(AppConst.TAG, msg);
        }
    }
}
