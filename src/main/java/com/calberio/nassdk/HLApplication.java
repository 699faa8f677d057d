/*
 * An Android Application subclass that adds nothing to the base class.
 */
package com.calberio.nassdk;

import android.app.Application;

public class HLApplication extends Application {
}
