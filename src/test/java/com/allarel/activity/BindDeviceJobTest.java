/*
 * Registers a fresh account, logs into the cloud and, because the account has no device, follows
 * Home into the bind wizard. It walks steps 1 to 3 by tapping each step's button and following the
 * activity that step starts, then taps bind on step 3. outcome turns step 4's reply into step 5 or
 * step 6 and, for step 6, checks the named owner against the cloud database read through NasAdmin.
 * A second account then replays step 4 with step 3's intent. The finally block unbinds the sysId
 * for each account that was created.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.user.api.CloudAccountTest;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * After a cloud login with no device, the wizard finds the NAS on the LAN and binds it to the account;
 * a second account then gets step 6 naming the owner. Other tests bind the same NAS at the same time, so
 * whoever owns it on the cloud stand-in when step 4 asks is the expected outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceJobTest {

    @Test
    public void bindsTheLanNasToTheAccount() throws Exception {
        HomeActivity home = AppDriver.loginCloud(CloudAccountTest.register(), "secret-123");
        UserInfo first = UserApiImpl.getInstance().getUserInfo();
        UserInfo second = null;
        String sysId = null;
        try {
            // Home may start other activities before the wizard; each one that is not step 1 is
            // consumed so the next can be peeked, and the wait ends once step 1 heads the queue.
            StandIns.idleUntil("no device: the wizard", () -> {
                Intent next = shadowOf(home).peekNextStartedActivity();
                if (next != null && !next.getComponent().getClassName().equals(BindDeviceActivity1.class.getName())) {
                    shadowOf(home).getNextStartedActivity();
                }
                return next != null && next.getComponent().getClassName().equals(BindDeviceActivity1.class.getName());
            });
            BindDeviceActivity1 step1 = AppDriver.follow(home, BindDeviceActivity1.class);
            BindDeviceActivity2 step2 = next(step1, R.id.tv_yilianjie, BindDeviceActivity2.class);
            BindDeviceActivity3 step3 = next(step2, R.id.tv_yilianjie, BindDeviceActivity3.class);
            // Kept outside the try so the finally block can unbind it.
            sysId = step3.getIntent().getStringExtra("sysId");
            // The description must be the bind prompt followed by the NAS name that NasAdmin.state
            // reports.
            assertEquals(step3.getString(R.string.device_bind5) + NasAdmin.state().getString("name"),
                    ((TextView) step3.findViewById(R.id.tv_miaoshu2)).getText().toString());
            step3.findViewById(R.id.tv_bind).performClick();
            Activity result = outcome(AppDriver.follow(step3, BindDeviceActivity4.class), sysId);
            // Step 5 means this account won the race for the NAS, so the cloud's deviceOwners must
            // map the sysId to its user id.
            if (result instanceof BindDeviceActivity5) {
                assertEquals(first.getUserId(), NasAdmin.cloudDb().getJSONObject("deviceOwners").getString(sysId));
                result.findViewById(R.id.tv_close).performClick();
                assertEquals(HomeActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
            }

            second = CloudAccountTest.logIn(CloudAccountTest.register());
            // Step 3's intent is reused so step 4 asks for the same sysId, which is now owned;
            // outcome checks whichever screen comes back.
            outcome(Robolectric.buildActivity(BindDeviceActivity4.class, step3.getIntent()).setup().get(), sysId);
        } finally {
            // A null user is skipped, for example when the test failed before the second account
            // logged in.
            for (UserInfo user : new UserInfo[] {first, second}) {
                if (sysId != null && user != null) {
                    CloudAccountTest.unbind(user, sysId);
                }
            }
        }
    }

    @Test
    public void anUnknownDeviceGetsStepSixWithoutAnAccount() throws Exception {
        CloudAccountTest.logIn(CloudAccountTest.register());
        // A sysId that is unique per run, so no account can own it.
        Intent bind = new Intent().putExtra("sysId", "j25-unknown-" + System.nanoTime());
        // sysId is null here, so outcome must return before its owner lookup; it does that only
        // when the reply has no "account" extra.
        BindDeviceActivity6 step6 = (BindDeviceActivity6) outcome(
                Robolectric.buildActivity(BindDeviceActivity4.class, bind).setup().get(), null);
        assertEquals(step6.getString(R.string.device_bind_lose1), ((TextView) step6.findViewById(R.id.tv_miaoshu)).getText().toString());
    }

    /**
     * Clicks the button, waits until the current step finishes itself, then builds the screen it
     * started.
     */
    private static <T extends Activity> T next(Activity step, int button, Class<T> screen) {
        step.findViewById(button).performClick();
        StandIns.idleUntil(screen.getSimpleName(), step::isFinishing);
        return AppDriver.follow(step, screen);
    }

    /** Step 5 when the account got the NAS; else step 6 naming the account the cloud says owns it. */
    private static Activity outcome(BindDeviceActivity4 step4, String sysId) throws Exception {
        // Step 4 finishes once the cloud has replied to the bind request.
        StandIns.idleUntil("bind reply", step4::isFinishing);
        Intent next = shadowOf(step4).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(BindDeviceActivity5.class.getName())) {
            return Robolectric.buildActivity(BindDeviceActivity5.class, next).setup().get();
        }
        BindDeviceActivity6 step6 = Robolectric.buildActivity(BindDeviceActivity6.class, next).setup().get();
        // With no "account" extra, step 6 is the plain failure, and there is no owner to check.
        if (!next.hasExtra("account")) {
            return step6;
        }
        JSONObject db = NasAdmin.cloudDb();
        // The owner's name takes two lookups: deviceOwners maps sysId to a user id, and users maps
        // that id to a record holding userName.
        String owner = db.getJSONObject("users").getJSONObject(db.getJSONObject("deviceOwners").getString(sysId))
                .getString("userName");
        assertEquals(owner, next.getStringExtra("account"));
        // The expected text places the owner's name twice, between three fixed strings.
        assertEquals(step6.getString(R.string.device_bind_lose6) + owner + step6.getString(R.string.device_bind_lose7)
                + owner + step6.getString(R.string.device_bind_lose8),
                ((TextView) step6.findViewById(R.id.tv_miaoshu)).getText().toString());
        return step6;
    }
}
