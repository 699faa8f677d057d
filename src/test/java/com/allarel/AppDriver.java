package com.allarel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.allarel.activity.HomeActivity;
import com.allarel.activity.LoginActivity;
import com.allarel.activity.LoginLanActivity;
import com.allarel.activity.LoginToastActivity;
import com.allarel.activity.OricoLoginActivity;
import com.allarel.activity.SplashActivity;

import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Test helper: drives the app from its launcher screen the way a user does, against the stand-ins. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Splash (and the first-run guide) to the login chooser, with the phone's permissions granted. */
    public static OricoLoginActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(LoginToastActivity.class.getName())) {
            Activity guide = Robolectric.buildActivity(LoginToastActivity.class, next).setup().get();
            guide.findViewById(R.id.tv_go).performClick();
            next = shadowOf(guide).getNextStartedActivity();
        }
        return (OricoLoginActivity) Robolectric.buildActivity(OricoLoginActivity.class, next).setup().get();
    }

    /** The next screen an activity started, created and shown. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** LAN login as admin (with the password) or guest (picked from the user popup) into Home. */
    public static HomeActivity loginLan(String user, String password) {
        LoginLanActivity lan = openLan();
        if ("guest".equals(user)) {
            lan.findViewById(R.id.et_userName).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.tv_guest).performClick();
        } else {
            ((EditText) lan.findViewById(R.id.et_userName)).setText(user);
            ((EditText) lan.findViewById(R.id.et_pwd)).setText(password);
        }
        lan.findViewById(R.id.tv_login).performClick();
        StandIns.idleUntil("LAN login", () -> lan.isFinishing());
        return home(lan);
    }

    /** The LAN login screen, opened from the chooser. */
    public static LoginLanActivity openLan() {
        OricoLoginActivity chooser = start();
        chooser.findViewById(R.id.tv_lan_login).performClick();
        return follow(chooser, LoginLanActivity.class);
    }

    /** The cloud login screen, opened from the chooser. */
    public static LoginActivity openCloud() {
        OricoLoginActivity chooser = start();
        chooser.findViewById(R.id.tv_remote_login).performClick();
        return follow(chooser, LoginActivity.class);
    }

    /** Cloud login by account and password into Home. */
    public static HomeActivity loginCloud(String account, String password) {
        LoginActivity login = openCloud();
        ((EditText) login.findViewById(R.id.et_userName)).setText(account);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        StandIns.idleUntil("cloud login", () -> login.isFinishing());
        return home(login);
    }

    /** Makes an e-mail account on the cloud stand-in through the SDK's picture-code register calls. */
    public static void createCloudAccount(String email, String password) {
        UserApi api = UserApiImpl.getInstance();
        String codeToken = result(cloud(api::getPicCode), "codeToken");
        String tempToken = result(cloud(cb -> api.checkCode(0, codeToken, codeSent("pic-" + codeToken), cb)), "tempToken");
        cloud(cb -> api.userEmailReg(tempToken, "en", email, password, "", cb));
    }

    private static String result(String reply, String name) {
        try {
            return new JSONObject(reply).getJSONObject("result").getString(name);
        } catch (JSONException e) {
            throw new AssertionError(reply, e);
        }
    }

    /** Runs a cloud call and returns its reply body, failing on an error. */
    public static String cloud(Consumer<ApiCallBack> call) {
        AtomicReference<Object> reply = new AtomicReference<>();
        call.accept(new ApiCallBack() {
            public void success(ApiResponse response) { reply.set(response.getMessage()); }
            public void exception(ApiException e) { reply.set(e); }
            public void error(ApiError error) { reply.set("error " + error.getState()); }
        });
        Object o = StandIns.await("cloud call", reply);
        if (!(o instanceof String) || ((String) o).startsWith("error ")) {
            throw new AssertionError("cloud call failed: " + o);
        }
        return (String) o;
    }

    /** The last code the cloud stand-in sent to an account (or "pic-" + codeToken). */
    public static String codeSent(String account) {
        File file = new File(System.getProperty("cloud.root", "/tmp/cloud-standin"), "codes/" + account + ".txt");
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new AssertionError(file.toString(), e);
        }
    }

    private static HomeActivity home(Activity login) {
        HomeActivity home = follow(login, HomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The fragment of a class among a screen's pages (e.g. Home's Me tab). */
    public static <T extends android.support.v4.app.Fragment> T fragment(android.support.v4.app.FragmentActivity screen,
            Class<T> cls) {
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }
}
