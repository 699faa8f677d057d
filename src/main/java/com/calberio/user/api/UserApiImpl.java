/*
 * Turns each account operation into one cloud request and keeps the signed-in user and the device
 * list on the client. Each remote method ends in send with alternating name/value pairs, except
 * uploadIcon when its file cannot be read. send drops null values, builds the JSON object p, wraps
 * it with a url and an action in an ApiRequest, and passes it with the caller's ApiCallBack to the
 * shared ApiNetWorkHttpImpl instance. Errors found before sending reach the callback's exception
 * method through fail, posted to the main thread. The local members share two volatile fields and
 * one SharedPreferences entry, and logout2 clears all three.
 */
package com.calberio.user.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.calberio.device.api.Device;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiRequest;
import com.calberio.network.impl.ApiNetWorkHttpImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends each cloud operation as {url, action, p} through ApiNetWorkHttpImpl ("User", "Code",
 * "Device" and "Version" are the urls). The signed-in user is kept in memory and in the
 * SharedPreferences file "cloud_user"; the device list in memory.
 */
public class UserApiImpl implements UserApi {

    /**
     * One preferences file holds a single stored user as a JSON string under KEY_USER, so saving
     * another user overwrites the previous one.
     */
    private static final String PREFS = "cloud_user";
    private static final String KEY_USER = "user";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static UserApiImpl userApi;

    /**
     * volatile so a user set on one thread, for example inside a callback, is seen by reads on
     * another without locking; null means nobody is signed in.
     */
    private volatile UserInfo currentUser;
    /**
     * This class always replaces the list as a whole and never changes it in place, so a list
     * handed out earlier keeps its contents after saveDeviceList or logout2.
     */
    private volatile List<Device> deviceList = new ArrayList<Device>();

    /**
     * synchronized so two threads calling at once cannot both see null and create two instances.
     */
    public static synchronized UserApi getInstance() {
        if (userApi == null) {
            userApi = new UserApiImpl();
        }
        return userApi;
    }

    private UserApiImpl() {
    }

    // ---------------------------------------------------------------- local

    @Override
    public UserInfo getUserInfo() {
        // Reads memory only: after a process restart this stays null until getUsersInfo finds a
        // stored user or saveUsersInfoToLocal runs.
        return currentUser;
    }

    @Override
    public UserInfo getUsersInfo(final Context context) {
        // A missing key gives null, which UserInfo turns into an empty user whose token and ids
        // are empty strings and whose avatar is the text "null".
        final String stored = prefs(context).getString(KEY_USER, null);
        final UserInfo user = new UserInfo(stored, false);
        // Only a stored user replaces currentUser; when nothing is stored, currentUser is left as
        // it was and the empty object goes only to the caller.
        if (stored != null) {
            currentUser = user;
        }
        return user;
    }

    @Override
    public void saveUsersInfoToLocal(final Context context, final UserInfo userInfo) {
        // userInfo must not be null. toJson writes the sign-in form, so getUsersInfo reads it back
        // with bindReply false; commit writes before returning, so a read right after sees the new
        // value.
        prefs(context).edit().putString(KEY_USER, userInfo.toJson()).commit();
        currentUser = userInfo;
    }

    @Override
    public void logout2(final Context context) {
        prefs(context).edit().remove(KEY_USER).commit();
        currentUser = null;
        // A new list rather than clear(), so a list a caller got from getDeviceList before logging
        // out is not emptied under it.
        deviceList = new ArrayList<Device>();
    }

    @Override
    public void saveDeviceList(final List<Device> devices) {
        // Copies the caller's list so later changes to it do not reach the saved one; null saves
        // an empty list, which keeps getDeviceList from ever returning null.
        deviceList = devices == null ? new ArrayList<Device>() : new ArrayList<Device>(devices);
    }

    @Override
    public List<Device> getDeviceList() {
        return deviceList;
    }

    private static SharedPreferences prefs(final Context context) {
        // Every call goes through the application context, so the same file is reached whatever
        // context the caller passes; MODE_PRIVATE keeps it to this app.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- sign-in

    @Override
    public void login(final String account, final String password, final String extra, final String imei,
            final ApiCallBack callBack) {
        // The sign-in methods only send; nothing here stores the user from the reply, so the
        // caller must pass it to saveUsersInfoToLocal.
        send("User", "login", callBack, "account", account, "password", password, "imei", imei);
    }

    @Override
    public void loginFromQQ(final String openid, final String accessToken, final String expiresIn,
            final String gender, final String nickname, final String avatarUrl, final String extra,
            final String imei, final ApiCallBack callBack) {
        send("User", "loginQQ", callBack, "openid", openid, "accessToken", accessToken, "expiresIn", expiresIn,
                "gender", gender, "nickname", nickname, "avatarUrl", avatarUrl, "imei", imei);
    }

    @Override
    public void loginFromWechat(final String openid, final String unionid, final String accessToken,
            final String refreshToken, final int sex, final String nickname, final String avatarUrl,
            final String country, final String province, final String city, final String language,
            final String extra, final String imei, final ApiCallBack callBack) {
        // sex is an int, so it is always sent as a number and never dropped the way a null string
        // field is.
        send("User", "loginWechat", callBack, "openid", openid, "unionid", unionid, "accessToken", accessToken,
                "refreshToken", refreshToken, "sex", sex, "nickname", nickname, "avatarUrl", avatarUrl,
                "country", country, "province", province, "city", city, "language", language, "imei", imei);
    }

    @Override
    public void loginFromFacebook(final String fid, final String linkUri, final String accessToken,
            final String nickname, final String avatarUrl, final long expireTime, final String extra,
            final String imei, final ApiCallBack callBack) {
        // expireTime is a long and so is always present in p.
        send("User", "loginFacebook", callBack, "fid", fid, "linkUri", linkUri, "accessToken", accessToken,
                "nickname", nickname, "avatarUrl", avatarUrl, "expireTime", expireTime, "imei", imei);
    }

    @Override
    public void loginFromTwitter(final String usid, final String accessTokenSecret, final String accessToken,
            final String nickname, final String extra, final String imei, final ApiCallBack callBack) {
        send("User", "loginTwitter", callBack, "usid", usid, "accessTokenSecret", accessTokenSecret,
                "accessToken", accessToken, "nickname", nickname, "imei", imei);
    }

    // ---------------------------------------------------------------- codes

    @Override
    public void getPicCode(final ApiCallBack callBack) {
        // With no pairs, p is sent as an empty JSON object; the reply's codeToken is what
        // checkCode type 0 expects.
        send("Code", "getPicCode", callBack);
    }

    @Override
    public void checkCode(final int type, final String tokenOrAccount, final String code,
            final ApiCallBack callBack) {
        // Only the key name differs: type 0 sends the value as codeToken, any other type as
        // account. For example checkCode(0, "t9", "4821", cb) gives p =
        // {"type":0,"codeToken":"t9","code":"4821"}.
        if (type == 0) {
            send("Code", "checkCode", callBack, "type", type, "codeToken", tokenOrAccount, "code", code);
        } else {
            send("Code", "checkCode", callBack, "type", type, "account", tokenOrAccount, "code", code);
        }
    }

    @Override
    public void getSmsCode(final String countryCode, final String mobile, final String lang, final int type,
            final ApiCallBack callBack) {
        // type goes out as a JSON number, while countryCode stays a string.
        send("Code", "getSmsCode", callBack, "countryCode", countryCode, "mobile", mobile, "lang", lang,
                "type", type);
    }

    @Override
    public void getEmailCode(final String lang, final String email, final int type, final ApiCallBack callBack) {
        send("Code", "getEmailCode", callBack, "lang", lang, "email", email, "type", type);
    }

    // ---------------------------------------------------------------- register and passwords

    @Override
    public void userEmailReg(final String tempToken, final String lang, final String email, final String password,
            final String imei, final ApiCallBack callBack) {
        send("User", "registerByEmail", callBack, "tempToken", tempToken, "lang", lang, "email", email,
                "password", password, "imei", imei);
    }

    @Override
    public void userMobileReg(final String tempToken, final String countryCode, final String lang,
            final String mobile, final String password, final String imei, final ApiCallBack callBack) {
        send("User", "registerByMobile", callBack, "tempToken", tempToken, "countryCode", countryCode,
                "lang", lang, "mobile", mobile, "password", password, "imei", imei);
    }

    @Override
    public void forgotPassWord(final String tempToken, final String account, final String newPassword,
            final ApiCallBack callBack) {
        // newPassword goes out under the key password, unlike updatePwd, which uses oldPassword
        // and newPassword.
        send("User", "forgotPassword", callBack, "tempToken", tempToken, "account", account,
                "password", newPassword);
    }

    @Override
    public void setPassword(final String token, final String password, final String extra, final String imei,
            final ApiCallBack callBack) {
        send("User", "setPassword", callBack, "token", token, "password", password, "imei", imei);
    }

    @Override
    public void updatePwd(final String token, final String userId, final String oldPassword,
            final String newPassword, final ApiCallBack callBack) {
        send("User", "updatePassword", callBack, "token", token, "userId", userId, "oldPassword", oldPassword,
                "newPassword", newPassword);
    }

    @Override
    public void uploadIcon(final String token, final File image, final ApiCallBack callBack) {
        final String data;
        try {
            // The whole file is read into memory, and Base64 grows it by a third, so 30,000 bytes
            // become 40,000 characters; NO_WRAP keeps line breaks out of the string placed in
            // JSON.
            data = Base64.encodeToString(readAll(image), Base64.NO_WRAP);
        } catch (final IOException e) {
            // fail posts to the main thread, so the callback sees a read error the same way as a
            // request error; the return stops any request from being sent.
            fail(callBack, new ApiException("cannot read " + image, e));
            return;
        }
        // fileName carries only the last path element, such as "me.png", not the directory.
        send("User", "uploadAvatar", callBack, "token", token, "fileName", image.getName(), "data", data);
    }

    private static byte[] readAll(final File file) throws IOException {
        // If the file cannot be opened, the constructor throws before the try, so there is no
        // stream left to close.
        final InputStream in = new FileInputStream(file);
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            // read returns -1 only at end of file; n may be less than 8192, so only the first n
            // bytes of buf are copied.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs after success and after a read error alike, so the file handle is released
            // either way.
            in.close();
        }
    }

    // ---------------------------------------------------------------- account binds

    @Override
    public void bindPhoneNumber(final String userId, final String token, final int areaCode, final String mobile,
            final String code, final String extra, final String imei, final ApiCallBack callBack) {
        // areaCode goes out as a JSON number under countryCode, while getSmsCode sends countryCode
        // as a string.
        send("User", "bindMobile", callBack, "userId", userId, "token", token, "countryCode", areaCode,
                "mobile", mobile, "code", code, "imei", imei);
    }

    @Override
    public void bindEmail(final String userId, final String token, final String email, final String extra,
            final String imei, final ApiCallBack callBack) {
        send("User", "bindEmail", callBack, "userId", userId, "token", token, "email", email, "imei", imei);
    }

    @Override
    public void bindQQ(final String openid, final String token, final String accessToken, final String expiresIn,
            final String gender, final String nickname, final String avatarUrl, final String province,
            final String imei, final String userId, final ApiCallBack callBack) {
        // Unlike the sign-in calls, each bind sends the signed-in user's userId and token along
        // with the third-party fields.
        send("User", "bindQQ", callBack, "userId", userId, "token", token, "openid", openid,
                "accessToken", accessToken, "expiresIn", expiresIn, "gender", gender, "nickname", nickname,
                "avatarUrl", avatarUrl, "province", province, "imei", imei);
    }

    @Override
    public void bindWeChat(final String openid, final String token, final String unionid, final String accessToken,
            final String refreshToken, final int sex, final String nickname, final String avatarUrl,
            final String country, final String province, final String city, final String language,
            final String extra, final String imei, final String userId, final ApiCallBack callBack) {
        send("User", "bindWechat", callBack, "userId", userId, "token", token, "openid", openid,
                "unionid", unionid, "accessToken", accessToken, "refreshToken", refreshToken, "sex", sex,
                "nickname", nickname, "avatarUrl", avatarUrl, "country", country, "province", province,
                "city", city, "language", language, "imei", imei);
    }

    @Override
    public void bindFacebook(final String fid, final String token, final String linkUri, final String accessToken,
            final String nickname, final String avatarUrl, final long expireTime, final String extra,
            final String imei, final String userId, final ApiCallBack callBack) {
        send("User", "bindFacebook", callBack, "userId", userId, "token", token, "fid", fid, "linkUri", linkUri,
                "accessToken", accessToken, "nickname", nickname, "avatarUrl", avatarUrl,
                "expireTime", expireTime, "imei", imei);
    }

    @Override
    public void bindTwitter(final String usid, final String token, final String accessTokenSecret,
            final String accessToken, final String nickname, final String extra, final String imei,
            final String userId, final ApiCallBack callBack) {
        send("User", "bindTwitter", callBack, "userId", userId, "token", token, "usid", usid,
                "accessTokenSecret", accessTokenSecret, "accessToken", accessToken, "nickname", nickname,
                "imei", imei);
    }

    @Override
    public void unBindAccount(final String userId, final String type, final String token, final String extra,
            final String imei, final ApiCallBack callBack) {
        // type stays a string using the codes "1" to "6" from the interface, while
        // UserInfo.getBindInfoByType numbers types 0 to 5 in another order.
        send("User", "unbindAccount", callBack, "userId", userId, "type", type, "token", token, "imei", imei);
    }

    // ---------------------------------------------------------------- devices

    @Override
    public void bindDevice(final String token, final String userId, final String sysId, final ApiCallBack callBack) {
        // Device calls go to the "Device" url and leave the saved deviceList untouched; callers
        // refresh it with saveDeviceList.
        send("Device", "bindDevice", callBack, "token", token, "userId", userId, "sysId", sysId);
    }

    @Override
    public void unbindDevice(final String token, final String userId, final String sysId,
            final ApiCallBack callBack) {
        send("Device", "unbindDevice", callBack, "token", token, "userId", userId, "sysId", sysId);
    }

    @Override
    public void getBindDevice(final String token, final String userId, final ApiCallBack callBack) {
        send("Device", "getBindDevice", callBack, "token", token, "userId", userId);
    }

    @Override
    public void renameDevice(final String sysId, final String token, final String newName,
            final ApiCallBack callBack) {
        // newName goes out under the key name.
        send("Device", "renameDevice", callBack, "sysId", sysId, "token", token, "name", newName);
    }

    // ---------------------------------------------------------------- versions

    @Override
    public void appCheckVersion(final String appKey, final String versionName, final int versionCode,
            final String packageName, final String extra, final String imei, final ApiCallBack callBack) {
        // versionCode is an int and always present, while versionName and packageName are left out
        // when null.
        send("Version", "appCheckVersion", callBack, "appKey", appKey, "versionName", versionName,
                "versionCode", versionCode, "packageName", packageName, "imei", imei);
    }

    @Override
    public void deviceCheckVersion(final String companyId, final String productId, final String deviceId,
            final String extra, final String imei, final ApiCallBack callBack) {
        send("Version", "deviceCheckVersion", callBack, "companyId", companyId, "productId", productId,
                "deviceId", deviceId, "imei", imei);
    }

    @Override
    public void deviceCheckVersionToLan(final String productId, final int versionCode, final String extra,
            final String imei, final ApiCallBack callBack) {
        send("Version", "deviceCheckVersionToLan", callBack, "productId", productId, "versionCode", versionCode,
                "imei", imei);
    }

    // ---------------------------------------------------------------- transport

    /** A request that cannot be built fails on the main thread, like a transport failure. */
    private static void fail(final ApiCallBack callBack, final ApiException e) {
        // A Handler on the main Looper can be made from any thread. Posting means exception runs
        // later and never inside the caller's stack, even on the main thread; callBack must not be
        // null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.exception(e);
            }
        });
    }

    /**
     * Builds p from name/value pairs (a null value leaves its name out) and sends the request.
     */
    private static void send(final String url, final String action, final ApiCallBack callBack,
            final Object... pairs) {
        final JSONObject p = new JSONObject();
        try {
            // Pairs are read two at a time, and i + 1 < length drops a trailing name with no
            // value, so ("a", 1, "b") yields {"a":1}.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // A null value leaves its name out instead of writing JSON null, so pairs ("imei",
                // null) send p = {}.
                if (pairs[i + 1] != null) {
                    // Names must be Strings; a failed cast is not a JSONException and is not
                    // caught here.
                    p.put((String) pairs[i], pairs[i + 1]);
                }
            }
        } catch (final JSONException e) {
            // Reported like an unreadable avatar file, through fail, and no request is sent.
            fail(callBack, new ApiException("bad request " + action, e));
            return;
        }
        final ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setAction(action);
        request.setP(p);
        // Replies reach callBack through ApiNetWorkHttpImpl; this class adds no thread switch of
        // its own for them.
        ApiNetWorkHttpImpl.getInstance().sendRequest(request, callBack);
    }
}
