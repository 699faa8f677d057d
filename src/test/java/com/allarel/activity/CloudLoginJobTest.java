/*
 * Creates a unique cloud account and logs in. It then checks that the user API holds the account's
 * email and a non-empty token, that the saved user info returns the same email, that the app is in
 * remote mode, and that Home hides its Tools entry. The second test uses tryLogin to produce the
 * wrong-password and unregistered-account messages on one screen, then checks that the screen
 * stays open.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Cloud login by account and password into Home in remote mode. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginJobTest {

    @Test
    public void accountLogsInToHomeInRemoteModeAndIsSaved() {
        String email = "cloud-login-" + System.nanoTime() + "@example.com";
        AppDriver.createCloudAccount(email, "secret-77");
        HomeActivity home = AppDriver.loginCloud(email, "secret-77");

        UserApi userApi = UserApiImpl.getInstance();
        assertEquals(email, userApi.getUserInfo().getEmail());
        assertFalse(userApi.getUserInfo().getToken().isEmpty());
        // Read back with the activity as context; this is the saved copy of the account named in
        // the test name.
        assertEquals(email, userApi.getUsersInfo(home).getEmail());
        assertTrue(SingletonSetting.getInstance().isRemote());
        // In remote mode Home hides the Tools entry.
        assertEquals(View.GONE, home.findViewById(R.id.ll_tools).getVisibility());
    }

    @Test
    public void wrongPasswordAndUnknownAccountShowTheirMessages() {
        String email = "cloud-refused-" + System.nanoTime() + "@example.com";
        AppDriver.createCloudAccount(email, "secret-77");
        LoginActivity login = AppDriver.openCloud();
        tryLogin(login, email, "not-secret", R.string.account_pwd_error);
        // An address made unique per run, so it was never registered.
        tryLogin(login, "nobody-" + System.nanoTime() + "@example.com", "secret-77", R.string.account_not_register);
        // Neither refusal may close the login screen.
        assertFalse(login.isFinishing());
    }

    private static void tryLogin(LoginActivity login, String account, String password, int message) {
        ((EditText) login.findViewById(R.id.et_userName)).setText(account);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        String text = login.getString(message);
        // Both calls share one screen, so each waits for its own message to become the latest
        // toast.
        StandIns.idleUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
