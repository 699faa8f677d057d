/*
 * An Application subclass whose onCreate only calls the base implementation.
 */
package com.calberio.nassdk;

import android.app.Application;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
