/*
 * Checks, under Robolectric, that the app's R and the SDK's com.calberio R resolve the string ids
 * error_account and error_user_token_overdue to the same text in the application context, so
 * either id may be used.
 */
package com.allarel;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildResourcesTest {

    @Test
    public void fixedStringIdsOfTheSdkNameTheirStrings() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.error_account),
                context.getString(com.calberio.R.string.error_account));
        assertEquals(context.getString(R.string.error_user_token_overdue),
                context.getString(com.calberio.R.string.error_user_token_overdue));
    }
}
