/*
 * Two overloads pass either a string resource id or literal text to Toast.makeText, both with the
 * short duration.
 */
package com.calberio.nassdk.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds short toasts; callers call show() themselves.
 */
public class HLToastUtil {

    /**
     * resId must name a string resource, because makeText looks the text up and throws when no
     * such resource exists.
     */
    public static Toast createToast(Context context, int resId) {
        return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
    }

    public static Toast createToast(Context context, String msg) {
        return Toast.makeText(context, msg, Toast.LENGTH_SHORT);
    }
}
