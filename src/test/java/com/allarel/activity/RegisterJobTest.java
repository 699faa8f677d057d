/*
 * Runs both sign-up paths on the register screen reached from the cloud login. The phone path
 * picks a country through CountryActivity's search and confirms an SMS code; the e-mail path
 * confirms a picture code. Codes are fetched with AppDriver.codeSent, keyed by the phone number or
 * by "pic-" plus the screen's codeToken. finishRegistration, shared by both tests, submits the
 * form, goes from the success screen back to login and checks the logged-in user name.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.country.CountryActivity;
import com.calberio.user.api.UserApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Register by phone (country picker, SMS code) and by e-mail (picture code), then log in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

    @Test
    public void registerByPhoneThenTheNumberIsTaken() {
        RegisterActivity reg = openRegister();
        reg.findViewById(R.id.rl_country).performClick();
        // The picker's Intent is replayed into a separately built CountryActivity, and its result
        // is delivered back by hand with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(reg).getNextStartedActivityForResult();
        CountryActivity countries = Robolectric.buildActivity(CountryActivity.class, pick.intent).setup().get();
        ((EditText) countries.findViewById(R.id.et_search)).setText("germany");
        ListView list = (ListView) countries.findViewById(R.id.lv_country);
        // After the "germany" filter, row 0 is taken as the match; the check below requires its
        // code to be +49.
        list.performItemClick(null, 0, 0);
        shadowOf(reg).receiveResult(pick.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("+49", text(reg, R.id.edt_chosed_country_num));

        // "15" plus at most nine digits from nanoTime gives a new number of up to 11 digits on
        // each run.
        String mobile = "15" + (System.nanoTime() % 1000000000L);
        type(reg, R.id.et_num, mobile);
        reg.findViewById(R.id.tv_send_code).performClick();
        // tv_send_code turns into a countdown ending in "s" once the code is sent, so codeSent has
        // a code to return.
        StandIns.idleUntil("SMS countdown", () -> text(reg, R.id.tv_send_code).endsWith("s"));
        type(reg, R.id.et_code, AppDriver.codeSent(mobile));
        // smsCodeChecked is a private flag read by reflection; the password is typed only after it
        // turns true.
        StandIns.idleUntil("SMS code check", () -> ReflectionHelpers.getField(reg, "smsCodeChecked"));
        type(reg, R.id.et_pwd, "phone-pass1");
        finishRegistration(reg, mobile, "phone-pass1");

        // A second registration with the same number must be refused with the registered_mobile
        // toast as soon as the code is requested.
        RegisterActivity again = openRegister();
        type(again, R.id.et_num, mobile);
        again.findViewById(R.id.tv_send_code).performClick();
        String taken = again.getString(R.string.registered_mobile);
        StandIns.idleUntil(taken, () -> taken.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerByEmailWithThePictureCode() {
        RegisterActivity reg = openRegister();
        reg.findViewById(R.id.tv_email_reg).performClick();
        // codeToken is set once the picture code has loaded, and its code is looked up as "pic-" +
        // token.
        StandIns.idleUntil("picture code", () -> ReflectionHelpers.getField(reg, "codeToken") != null);
        String email = "reg-" + System.nanoTime() + "@example.com";
        type(reg, R.id.et_email, email);
        type(reg, R.id.et_pwd, "mail-pass1");
        type(reg, R.id.et_picCode, AppDriver.codeSent("pic-" + ReflectionHelpers.getField(reg, "codeToken")));
        StandIns.idleUntil("picture code check", () -> ReflectionHelpers.getField(reg, "picCodeChecked"));
        finishRegistration(reg, email, "mail-pass1");
    }

    private static RegisterActivity openRegister() {
        LoginActivity login = AppDriver.openCloud();
        login.findViewById(R.id.tv_reg).performClick();
        return AppDriver.follow(login, RegisterActivity.class);
    }

    /** Taps register, then on RegSuccessActivity the login link, and logs in with the new account. */
    private static void finishRegistration(RegisterActivity reg, String account, String password) {
        reg.findViewById(R.id.rl_reg).performClick();
        // The register screen finishes on success, and the reg_success toast tells that apart from
        // any other reason for finishing.
        StandIns.idleUntil("registered", reg::isFinishing);
        assertEquals(reg.getString(R.string.reg_success), ShadowToast.getTextOfLatestToast());
        RegSuccessActivity done = AppDriver.follow(reg, RegSuccessActivity.class);
        done.findViewById(R.id.tv_login).performClick();
        LoginActivity login = AppDriver.follow(done, LoginActivity.class);
        type(login, R.id.et_userName, account);
        type(login, R.id.et_pwd, password);
        login.findViewById(R.id.tv_login).performClick();
        StandIns.idleUntil("login", login::isFinishing);
        AppDriver.follow(login, HomeActivity.class);
        // The account typed at login, whether phone number or e-mail, must be the user name that
        // the user API reports.
        assertTrue(account.equals(UserApiImpl.getInstance().getUserInfo().getUserName()));
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }
}
