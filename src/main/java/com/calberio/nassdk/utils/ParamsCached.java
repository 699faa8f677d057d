package com.calberio.nassdk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects between screens and services in memory: putPrams stores an object under a new
 * key, which travels as an intent extra, and getParams looks it up. Entries stay after they are
 * read, so a screen may read its key again (for example on every onResume).
 */
public class ParamsCached {

    private static final Map<String, Object> params = new HashMap<String, Object>();

    private static long counter = 0;

    public static synchronized String putPrams(Object obj) {
        String key = "params_" + (++counter);
        params.put(key, obj);
        return key;
    }

    public static synchronized Object getParams(String key) {
        if (key == null) {
            return null;
        }
        return params.get(key);
    }
}
