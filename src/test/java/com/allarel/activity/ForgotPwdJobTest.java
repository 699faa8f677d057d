/*
 * Walks the three-step password reset against the cloud. The test creates an account with a known
 * password, opens the reset from the login screen, requests an e-mail code and enters the code
 * AppDriver.codeSent reports. After setting a new password, it logs in with the old one, which
 * must be refused, and the new one, which must reach Home with the same e-mail in the user info.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.user.api.UserApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Forgot password (e-mail code, new password, done); then the old password fails, the new one works. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPwdJobTest {

    @Test
    public void resetByEmailCodeThenOnlyTheNewPasswordLogsIn() {
        // nanoTime in the address makes each run register a new account.
        String email = "forgot-" + System.nanoTime() + "@example.com";
        AppDriver.createCloudAccount(email, "old-pass1");
        LoginActivity login = AppDriver.openCloud();
        login.findViewById(R.id.rl_forgot_pwd).performClick();
        ForgotPwdActivity1 step1 = AppDriver.follow(login, ForgotPwdActivity1.class);
        type(step1, R.id.et_account, email);
        step1.findViewById(R.id.tv_send_code).performClick();
        // The send button's text turns into a countdown ending in "s" once sending starts; only
        // after that is the code read.
        StandIns.idleUntil("code countdown", () ->
                ((TextView) step1.findViewById(R.id.tv_send_code)).getText().toString().endsWith("s"));
        type(step1, R.id.et_code, AppDriver.codeSent(email));
        // Next is pressed only once the screen's private isSuccess flag, read by reflection, has
        // turned true.
        StandIns.idleUntil("code check", () -> ReflectionHelpers.getField(step1, "isSuccess"));
        step1.findViewById(R.id.tv_next).performClick();

        ForgotPwdActivity2 step2 = AppDriver.follow(step1, ForgotPwdActivity2.class);
        type(step2, R.id.et_newPwd, "new-pass2");
        type(step2, R.id.et_ok_newPwd, "new-pass2");
        step2.findViewById(R.id.rl_ok).performClick();
        // The second step finishing is taken as the reset being accepted; the third screen is then
        // built from the intent it started.
        StandIns.idleUntil("password reset", step2::isFinishing);
        ForgotPwdActivity3 done = AppDriver.follow(step2, ForgotPwdActivity3.class);
        done.findViewById(R.id.tv_login2).performClick();

        LoginActivity again = AppDriver.follow(done, LoginActivity.class);
        type(again, R.id.et_userName, email);
        type(again, R.id.et_pwd, "old-pass1");
        again.findViewById(R.id.tv_login).performClick();
        String refused = again.getString(R.string.account_pwd_error);
        // The refusal text doubles as the wait's label; the wait ends when that toast appears.
        StandIns.idleUntil(refused, () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        type(again, R.id.et_pwd, "new-pass2");
        again.findViewById(R.id.tv_login).performClick();
        StandIns.idleUntil("login", again::isFinishing);
        AppDriver.follow(again, HomeActivity.class);
        assertEquals(email, UserApiImpl.getInstance().getUserInfo().getEmail());
    }

    /**
     * Sets the text directly, without key events, so only listeners on text changes see it.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
