package com.calberio.user.api;

import static com.allarel.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calberio.HlinkCallBack;
import com.calberio.device.api.Device;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.network.impl.ApiNetWorkHttpImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The cloud account: register by SMS code, log in, bind the NAS and list it; a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    /**
     * All test accounts share this password; `logIn` relies on it.
     */
    static final String PASSWORD = "secret-123";

    @Test
    public void registerLogInBindAndListTheNas() throws Exception {
        String mobile = register();
        // A wrong password comes back as an `ApiError`, not an `ApiResponse`, with state 4110.
        assertEquals(4110, ((ApiError) call(cb -> UserApiImpl.getInstance().login(mobile, "wrong-456", "", null, cb))).getState());

        UserInfo user = logIn(mobile);
        // Passes only because `logIn` saved the user, which `getUserInfo` then reads back.
        assertEquals(mobile, UserApiImpl.getInstance().getUserInfo().getMobile());
        String sysId = bindTheNas(user);
        try {
            List<Device> devices = listBoundDevices(user);
            assertEquals(1, devices.size());
            NasDevice nas = (NasDevice) devices.get(0);
            assertEquals(sysId, nas.getSysId());
            assertTrue(nas.isRemote());
        } finally {
            // Unbinding in `finally` frees the NAS for later tests even when an assertion fails.
            unbind(user, sysId);
        }
    }

    /** Registers a new mobile account as RegisterActivity does, with the code the cloud stand-in "sent". */
    public static String register() throws Exception {
        UserApi api = UserApiImpl.getInstance();
        // "139" plus eight zero-padded digits from the clock. A remainder of 42 gives
        // "13900000042", so each run gets a new number.
        String mobile = String.format("139%08d", System.nanoTime() % 100000000L);
        ok(call(cb -> api.getSmsCode("86", mobile, "en", 0, cb)));
        File codeFile = new File(System.getProperty("cloud.root", "/tmp/cloud-standin"), "codes/" + mobile + ".txt");
        String code = new String(Files.readAllBytes(codeFile.toPath()), StandardCharsets.UTF_8).trim();
        // The code check's reply message is JSON whose `result.tempToken` authorizes the
        // registration.
        String tempToken = new JSONObject(ok(call(cb -> api.checkCode(1, mobile, code, cb))).getMessage())
                .getJSONObject("result").getString("tempToken");
        ok(call(cb -> api.userMobileReg(tempToken, "86", "en", mobile, PASSWORD, null, cb)));
        return mobile;
    }

    /** Logs in as LoginActivity does: the reply becomes the saved current user. */
    public static UserInfo logIn(String account) {
        ApiResponse reply = ok(call(cb -> UserApiImpl.getInstance().login(account, PASSWORD, "", null, cb)));
        // The login reply's JSON message becomes the user, including the token and user id later
        // requests need.
        UserInfo user = new UserInfo(reply.getMessage(), false);
        UserApiImpl.getInstance().saveUsersInfoToLocal(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /** Binds the NAS found by LAN discovery (BindDeviceActivity2 → 4); returns its sysId. */
    public static String bindTheNas(UserInfo user) {
        AtomicReference<Object> found = new AtomicReference<>();
        ApiNetWorkHttpImpl.getInstance().discoverDevice(null, null, new HlinkCallBack() {
            public void success(Object o) { found.set(o); }
            public void exception(Exception e) { found.set(e); }
            public void error(Object o) { found.set("error " + o); }
        });
        List<Device> devices = (List<Device>) await("discovery", found);
        assertFalse(devices.isEmpty());
        // Binds the first discovered device, the same one `LanNasTest.discover` picks.
        String sysId = devices.get(0).getSysId();
        ApiResponse bound = ok(call(cb -> UserApiImpl.getInstance().bindDevice(user.getToken(), user.getUserId(), sysId, cb)));
        // A successful bind must come back with state 2006.
        assertEquals(2006, bound.getState());
        return sysId;
    }

    /** The bound devices as HomeFragment stores them (remote NasDevices). */
    public static List<Device> listBoundDevices(UserInfo user) throws Exception {
        ApiResponse reply = ok(call(cb -> UserApiImpl.getInstance().getBindDevice(user.getToken(), user.getUserId(), cb)));
        JSONArray list = new JSONObject(reply.getMessage()).getJSONArray("result");
        // Stores the raw list the way the home screen does, so `getDevice` returns the parsed
        // devices.
        SingletonSetting.getInstance().saveDeivces(list);
        return SingletonSetting.getInstance().getDevice();
    }

    public static void unbind(UserInfo user, String sysId) {
        // The outcome is ignored, so a cleanup call that fails cannot hide the test's own result.
        call(cb -> UserApiImpl.getInstance().unbindDevice(user.getToken(), user.getUserId(), sysId, cb));
    }

    interface Request {
        void send(ApiCallBack cb);
    }

    /** The ApiResponse of a success, the ApiError of a refusal, or the ApiException. */
    static Object call(Request request) {
        AtomicReference<Object> reply = new AtomicReference<>();
        request.send(new ApiCallBack() {
            // Success, exception and error each fill the same reference, so `await` returns
            // whichever outcome arrived.
            public void success(ApiResponse r) { reply.set(r); }
            public void exception(ApiException e) { reply.set(e); }
            public void error(ApiError e) { reply.set(e); }
        });
        return await("cloud reply", reply);
    }

    static ApiResponse ok(Object reply) {
        // The failure message shows the reply, such as an `ApiError`, when it is not a success.
        assertTrue(String.valueOf(reply), reply instanceof ApiResponse);
        return (ApiResponse) reply;
    }
}
