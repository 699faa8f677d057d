/*
 * Checks LAN login outcomes. Admin and guest both reach Home in local mode, with Tools shown for
 * admin and hidden for guest. A wrong admin password keeps the LAN screen open with a pwd_error
 * toast. A NasDevice marked remote reports false from login when no cloud user is signed in.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.device.api.Device;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.user.api.UserApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** LAN login from the app's start (discovery, router_login) into Home in LAN mode. */
@RunWith(RobolectricTestRunner.class)
public class LanLoginJobTest {

    @Test
    public void adminAndGuestLogInToHomeInLanMode() {
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        assertFalse(SingletonSetting.getInstance().isRemote());
        // The NAS in these tests answers on the loopback address.
        assertEquals("127.0.0.1", SingletonSetting.getInstance().getIp());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_tools).getVisibility());
        assertEquals(home.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());

        // The guest logs in without a password, yet SingletonSetting then holds "guest" as the
        // password.
        home = AppDriver.loginLan("guest", null);
        assertEquals("guest", SingletonSetting.getInstance().getPassWord());
        assertEquals(View.GONE, home.findViewById(R.id.ll_tools).getVisibility());
    }

    @Test
    public void wrongAdminPasswordShowsPwdError() {
        LoginLanActivity lan = AppDriver.openLan();
        ((EditText) lan.findViewById(R.id.et_pwd)).setText("not-the-password");
        // The password field was overwritten above, so this attempt must be refused.
        lan.findViewById(R.id.tv_login).performClick();
        String pwdError = lan.getString(R.string.pwd_error);
        StandIns.idleUntil("pwd_error", () -> pwdError.equals(ShadowToast.getTextOfLatestToast()));
        // The screen not finishing shows the login did not move on to Home.
        assertFalse(lan.isFinishing());
    }

    @Test
    public void aDeviceErrorEndsTheLoginAsRefused() {
        // A remote device with nobody signed in to the cloud answers with an ApiError.
        UserApiImpl.getInstance().logout2(RuntimeEnvironment.getApplication());
        NasDevice nas = (NasDevice) new Device().instanceSubClass(NasDevice.class);
        nas.setRemote(true);
        AtomicReference<Object> result = new AtomicReference<>();
        // Both the finish and the exception callback store into result; progress callbacks are
        // ignored.
        nas.login("admin", "admin", new ActionCallBack() {
            public void onProcessing(Object o) { }
            public void onFinished(Object o) { result.set(o); }
            public void onException(Exception e) { result.set(e); }
        });
        // If an exception had arrived, the reference would hold it and this equality would fail,
        // so the error must end as a plain false finish.
        assertEquals(Boolean.FALSE, StandIns.await("login", result));
    }
}
