package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Account security: bind and unbind phone and e-mail, set a password; QQ / WeChat binds. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityJobTest {

    /**
     * The screens and the SDK's local user store both read from this application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserApi api = UserApiImpl.getInstance();

    /** The app started (splash to the login chooser, phone permissions granted), as before any sign-in. */
    @Before
    public void start() {
        // The chooser it returns is unused; the step grants the phone permissions and runs splash
        // before any account screen is built directly.
        AppDriver.start();
    }

    @Test
    public void bindPhoneSetPasswordBindEmailAndUnbindBoth() throws Exception {
        // An account made by a Twitter sign-in has no password yet.
        String usid = "j30-" + System.nanoTime();
        // Seeds the stored user from a Twitter sign-in, so AccountSafeActivity opens for an
        // account with no phone, e-mail or password.
        api.saveUsersInfoToLocal(app, twitterUser(usid));
        // Kept so that later checks can show that binding and setting a password leave the session
        // token unchanged.
        String token = api.getUsersInfo(app).getToken();

        AccountSafeActivity safe = Robolectric.buildActivity(AccountSafeActivity.class).setup().get();
        assertEquals(app.getString(R.string.unbinded), text(safe, R.id.tv_bind_phone_number));
        safe.findViewById(R.id.rl_phone_number).performClick();
        AccountBindActivity bind = AppDriver.follow(safe, AccountBindActivity.class);
        bind.findViewById(R.id.tv_bind).performClick();
        AccountBindPhoneNumActivity phone = AppDriver.follow(bind, AccountBindPhoneNumActivity.class);
        // Eleven digits: "138" plus nanoTime mod 10^8, zero-padded to eight. A nanoTime ending in
        // 00012345 gives 13800012345, so each run binds a new number.
        String mobile = String.format("138%08d", System.nanoTime() % 100000000L);
        ((EditText) phone.findViewById(R.id.et_num)).setText(mobile);
        phone.findViewById(R.id.tv_send_code).performClick();
        StandIns.idleUntil("SMS code", () -> !phone.findViewById(R.id.tv_send_code).isClickable());
        ((EditText) phone.findViewById(R.id.et_code)).setText(AppDriver.codeSent(mobile));
        // An empty country code is refused with a message; with the code back, the bind goes on.
        EditText country = phone.findViewById(R.id.edt_chosed_country_num);
        // Keeps the country code the screen filled in, so it can be put back after the empty-code
        // check.
        String countryCode = country.getText().toString();
        country.setText("");
        phone.findViewById(R.id.tv_bind).performClick();
        StandIns.idleUntil("country code refused",
                () -> app.getString(R.string.please_input_mobile_number).equals(ShadowToast.getTextOfLatestToast()));
        country.setText(countryCode);
        phone.findViewById(R.id.tv_bind).performClick();
        // Bound; the cloud asks for a password, and the user sets one.
        StandIns.idleUntil("set-password offer", () -> shadowOf(app).getLatestPopupWindow() != null);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_confirm).performClick();
        ForgotPwdActivity2 setPwd = AppDriver.follow(phone, ForgotPwdActivity2.class);
        ((EditText) setPwd.findViewById(R.id.et_newPwd)).setText("j30-pass1");
        ((EditText) setPwd.findViewById(R.id.et_ok_newPwd)).setText("j30-pass1");
        setPwd.findViewById(R.id.rl_ok).performClick();
        StandIns.idleUntil("password set", setPwd::isFinishing);
        // After the password is saved, the flow returns to the bind screen, which must now offer
        // unbinding.
        AccountBindActivity bound = AppDriver.follow(setPwd, AccountBindActivity.class);
        assertEquals(View.VISIBLE, bound.findViewById(R.id.tv_unbind).getVisibility());
        assertEquals(mobile, api.getUsersInfo(app).getMobile());
        assertEquals(token, api.getUsersInfo(app).getToken());
        AppDriver.cloud(cb -> api.login(mobile, "j30-pass1", "", null, cb));

        bound.findViewById(R.id.tv_unbind).performClick();
        StandIns.idleUntil("phone unbound", () -> bound.findViewById(R.id.tv_bind).getVisibility() == View.VISIBLE);
        assertEquals("", api.getUsersInfo(app).getMobile());
        // twitterUser signs in again, so this checks the cloud's record as well as the local one.
        assertEquals("", twitterUser(usid).getMobile());

        // Built anew, so the screen reads the stored user as it now stands.
        safe = Robolectric.buildActivity(AccountSafeActivity.class).setup().get();
        safe.findViewById(R.id.rl_email).performClick();
        bind = AppDriver.follow(safe, AccountBindActivity.class);
        bind.findViewById(R.id.tv_bind).performClick();
        AccountBindEmailActivity mail = AppDriver.follow(bind, AccountBindEmailActivity.class);
        String email = usid + "@example.com";
        ((EditText) mail.findViewById(R.id.et_email)).setText(email);
        mail.findViewById(R.id.tv_bind).performClick();
        StandIns.idleUntil("e-mail bound", mail::isFinishing);
        AccountBindActivity mailBound = AppDriver.follow(mail, AccountBindActivity.class);
        assertEquals(email, api.getUsersInfo(app).getEmail());
        assertEquals(email, twitterUser(usid).getEmail());
        mailBound.findViewById(R.id.tv_unbind).performClick();
        // This waits on the stored e-mail rather than on a view, as the phone case did.
        StandIns.idleUntil("e-mail unbound", () -> "".equals(api.getUsersInfo(app).getEmail()));
        assertEquals("", twitterUser(usid).getEmail());
    }

    @Test
    public void qqAndWeChatBindThroughTheSignInStandIn() throws Exception {
        String account = "j30-" + System.nanoTime() + "@example.com";
        AppDriver.createCloudAccount(account, "j30-pass1");
        // The user is parsed from the body of the login reply and stored, so the bind screens act
        // for this e-mail account.
        UserInfo user = new UserInfo(AppDriver.cloud(cb -> api.login(account, "j30-pass1", "", null, cb)), false);
        api.saveUsersInfoToLocal(app, user);

        AccountBindActivity qq = open(1);
        qq.findViewById(R.id.tv_bind).performClick();
        StandIns.idleUntil("QQ bound", () -> qq.findViewById(R.id.tv_unbind).getVisibility() == View.VISIBLE);
        assertTrue(text(qq, R.id.tv_bind_desc).startsWith(app.getString(R.string.is_binded_QQ)));
        assertEquals(user.getToken(), api.getUsersInfo(app).getToken());
        // The cloud now signs this QQ identity in as the same user.
        String qId = api.getUsersInfo(app).getqId();
        // A QQ sign-in with the qId now stored must return the same user id as the e-mail login.
        assertEquals(user.getUserId(), new UserInfo(AppDriver.cloud(cb -> api.loginFromQQ(qId, "t", "1", "", "", "", "", null, cb)), false).getUserId());

        AccountBindActivity weChat = open(2);
        weChat.findViewById(R.id.tv_bind).performClick();
        StandIns.idleUntil("WeChat bound", () -> weChat.findViewById(R.id.tv_unbind).getVisibility() == View.VISIBLE);
        assertFalse(api.getUsersInfo(app).getWeId().isEmpty());
        weChat.findViewById(R.id.tv_unbind).performClick();
        StandIns.idleUntil("WeChat unbound", () -> weChat.findViewById(R.id.tv_bind).getVisibility() == View.VISIBLE);
        assertEquals("", api.getUsersInfo(app).getWeId());

        // A Facebook bind (no row leads there; the screen takes it by type) keeps the stored session token.
        open(4).findViewById(R.id.tv_bind).performClick();
        // Type 4 is Facebook; the wait ends once the stored fId is set.
        StandIns.idleUntil("Facebook bound", () -> !api.getUsersInfo(app).getfId().isEmpty());
        assertEquals(user.getToken(), api.getUsersInfo(app).getToken());
    }

    /** The cloud's view of the Twitter-made user (signing it in again). */
    private UserInfo twitterUser(String usid) {
        // Each call signs in to the cloud again, so it returns the cloud's current view of the
        // user and not the stored copy.
        return new UserInfo(AppDriver.cloud(cb -> api.loginFromTwitter(usid, "s", "t", "J30 user", "", null, cb)), false);
    }

    private AccountBindActivity open(int type) {
        // The screen reads "bind_type" to pick the service and "binded" false to show the bind
        // action rather than unbind.
        Intent intent = new Intent(app, AccountBindActivity.class).putExtra("bind_type", type).putExtra("binded", false);
        return Robolectric.buildActivity(AccountBindActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
