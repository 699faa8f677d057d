/*
 * Runs two password changes through ChangePwdActivity. The cloud test creates an account and
 * reaches the screen through My and the account info screen. It checks that both eye icons reveal
 * their fields and that a wrong old password is refused and cleared. It then changes the password,
 * expects the login screen, and logs in with the new password. The LAN test reaches the screen
 * from My as admin, sees the refusal, changes the admin password and confirms it with a direct
 * router_login call through nas. Its finally block puts admin back at once.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.fragment.MyFragment;
import com.calberio.user.api.UserApiImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Change the cloud account's password and the NAS admin password. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest {

    @Test
    public void cloudPasswordChangesAndLoginAsksAgain() throws Exception {
        // A new account name per run, so creating the account cannot collide with an earlier one.
        String account = "j28-" + System.nanoTime() + "@example.com";
        AppDriver.createCloudAccount(account, "j28-pass1");
        HomeActivity home = AppDriver.loginCloud(account, "j28-pass1");
        AppDriver.fragment(home, MyFragment.class).getView().findViewById(R.id.rl_user_account).performClick();
        UserInfoActivity info = AppDriver.follow(home, UserInfoActivity.class);
        info.findViewById(R.id.rl_change_pwd).performClick();
        ChangePwdActivity change = AppDriver.follow(info, ChangePwdActivity.class);
        assertEquals(change.getString(R.string.change_pwd), ((TextView) change.findViewById(R.id.tv_title)).getText().toString());
        // Each eye shows its own field as text: the old password's, then the new one's.
        change.findViewById(R.id.iv_look_pwd1).performClick();
        change.findViewById(R.id.iv_look_pwd2).performClick();
        for (int id : new int[] {R.id.et_old_pwd, R.id.et_new_pwd}) {
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                    ((EditText) change.findViewById(id)).getInputType());
        }

        // The cloud checks the old password.
        confirm(change, "wrong-123", "newpass-28");
        // The refusal toast must come from the old-password check, because the new and confirm
        // fields match.
        StandIns.idleUntil("refusal", () -> change.getString(R.string.old_pwd_error).equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the old password field is emptied.
        assertEquals("", ((EditText) change.findViewById(R.id.et_old_pwd)).getText().toString());

        confirm(change, "j28-pass1", "newpass-28");
        StandIns.idleUntil("change", change::isFinishing);
        // A successful change finishes the screen and opens cloud login, so the old session is not
        // reused.
        assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        // The new password must now be accepted by the cloud's login call.
        AppDriver.cloud(cb -> UserApiImpl.getInstance().login(account, "newpass-28", "", null, cb));
    }

    @Test
    public void lanAdminPasswordChangesAndTheNewOneLogsIn() throws Exception {
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        AppDriver.fragment(home, MyFragment.class).getView().findViewById(R.id.rl_change_pwd).performClick();
        ChangePwdActivity change = AppDriver.follow(home, ChangePwdActivity.class);
        assertEquals(change.getString(R.string.change_admin_pwd), ((TextView) change.findViewById(R.id.tv_title)).getText().toString());

        confirm(change, "not-admin", "admin-28x");
        StandIns.idleUntil("refusal", () -> change.getString(R.string.old_pwd_error).equals(ShadowToast.getTextOfLatestToast()));
        try {
            confirm(change, "admin", "admin-28x");
            StandIns.idleUntil("change", change::isFinishing);
            // An error of 0 from router_login with the new password shows the NAS took the change.
            assertEquals(0, nas("router_login", new JSONObject().put("username", "admin").put("password", "admin-28x")).optInt("error"));
        } finally {
            // Others log in as admin/admin meanwhile: put it back at once (refused with 301 if it never changed).
            nas("router_admin_password", new JSONObject().put("username", "admin").put("old_pwd", "admin-28x")
                    .put("new_pwd", "admin").put("confirm_pwd", "admin"));
        }
        // Read only after the finally block, so the admin password is restored even when the
        // checks above fail.
        Intent next = shadowOf(change).getNextStartedActivity();
        assertEquals(LoginLanActivity.class.getName(), next.getComponent().getClassName());
        // The LAN login screen is told, through the ischangePwd extra, that it follows a password
        // change.
        assertTrue(next.getBooleanExtra("ischangePwd", false));
    }

    /**
     * The confirm field always gets the new password, so only the old password can cause a
     * refusal.
     */
    private static void confirm(ChangePwdActivity change, String old, String fresh) {
        ((EditText) change.findViewById(R.id.et_old_pwd)).setText(old);
        ((EditText) change.findViewById(R.id.et_new_pwd)).setText(fresh);
        ((EditText) change.findViewById(R.id.et_confirm_pwd)).setText(fresh);
        change.findViewById(R.id.ll_confirm).performClick();
    }

    /** One JSON-RPC call to the NAS stand-in, without a session. */
    private static JSONObject nas(String method, JSONObject params) throws Exception {
        // Posts straight to the NAS's kimax.cgi endpoint on the local host, with no login first.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1/kimax.cgi").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // The request is an envelope with a fixed id, the method name and its params; the
            // whole reply is parsed as one JSON object.
            out.write(new JSONObject().put("id", "j28").put("method", method).put("params", params).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
