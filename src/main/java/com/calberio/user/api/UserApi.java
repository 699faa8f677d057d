package com.calberio.user.api;

import android.content.Context;

import com.calberio.device.api.Device;
import com.calberio.network.api.ApiCallBack;

import java.io.File;
import java.util.List;

/**
 * The cloud account service: account and third-party logins, verification codes, registration,
 * passwords, avatar, account binds, bound devices and version checks. Every cloud call ends with
 * an ApiCallBack, called on the main thread. The local members keep the signed-in user and the
 * device list.
 */
public interface UserApi {

    /** The signed-in user held in memory, or null when nobody is signed in. */
    UserInfo getUserInfo();

    /** The stored user (never null; empty when nobody is stored). A stored user also becomes current. */
    UserInfo getUsersInfo(Context context);

    /** Stores the user and makes it the current one. */
    void saveUsersInfoToLocal(Context context, UserInfo userInfo);

    /** Forgets the stored and the current user. */
    void logout2(Context context);

    void saveDeviceList(List<Device> devices);

    /** The last saved device list, never null. */
    List<Device> getDeviceList();

    void login(String account, String password, String extra, String imei, ApiCallBack callBack);

    void loginFromQQ(String openid, String accessToken, String expiresIn, String gender, String nickname,
            String avatarUrl, String extra, String imei, ApiCallBack callBack);

    void loginFromWechat(String openid, String unionid, String accessToken, String refreshToken, int sex,
            String nickname, String avatarUrl, String country, String province, String city, String language,
            String extra, String imei, ApiCallBack callBack);

    void loginFromFacebook(String fid, String linkUri, String accessToken, String nickname, String avatarUrl,
            long expireTime, String extra, String imei, ApiCallBack callBack);

    void loginFromTwitter(String usid, String accessTokenSecret, String accessToken, String nickname, String extra,
            String imei, ApiCallBack callBack);

    /** result: {picCodeUrl, codeToken}. */
    void getPicCode(ApiCallBack callBack);

    /**
     * type 0: a picture code, checked against the codeToken; type 1: an SMS or e-mail code, checked
     * against the account it was sent to. result: {tempToken}.
     */
    void checkCode(int type, String tokenOrAccount, String code, ApiCallBack callBack);

    /** type 0: register or bind, type 1: reset the password. */
    void getSmsCode(String countryCode, String mobile, String lang, int type, ApiCallBack callBack);

    /** type 0: register or bind, type 1: reset the password. */
    void getEmailCode(String lang, String email, int type, ApiCallBack callBack);

    void userEmailReg(String tempToken, String lang, String email, String password, String imei,
            ApiCallBack callBack);

    void userMobileReg(String tempToken, String countryCode, String lang, String mobile, String password,
            String imei, ApiCallBack callBack);

    void forgotPassWord(String tempToken, String account, String newPassword, ApiCallBack callBack);

    void setPassword(String token, String password, String extra, String imei, ApiCallBack callBack);

    void updatePwd(String token, String userId, String oldPassword, String newPassword, ApiCallBack callBack);

    /** result: the new avatar URL. */
    void uploadIcon(String token, File image, ApiCallBack callBack);

    void bindPhoneNumber(String userId, String token, int areaCode, String mobile, String code, String extra,
            String imei, ApiCallBack callBack);

    void bindEmail(String userId, String token, String email, String extra, String imei, ApiCallBack callBack);

    void bindQQ(String openid, String token, String accessToken, String expiresIn, String gender, String nickname,
            String avatarUrl, String province, String imei, String userId, ApiCallBack callBack);

    void bindWeChat(String openid, String token, String unionid, String accessToken, String refreshToken, int sex,
            String nickname, String avatarUrl, String country, String province, String city, String language,
            String extra, String imei, String userId, ApiCallBack callBack);

    void bindFacebook(String fid, String token, String linkUri, String accessToken, String nickname,
            String avatarUrl, long expireTime, String extra, String imei, String userId, ApiCallBack callBack);

    void bindTwitter(String usid, String token, String accessTokenSecret, String accessToken, String nickname,
            String extra, String imei, String userId, ApiCallBack callBack);

    /** type: "1" phone, "2" e-mail, "3" QQ, "4" WeChat, "5" Twitter, "6" Facebook. */
    void unBindAccount(String userId, String type, String token, String extra, String imei, ApiCallBack callBack);

    void bindDevice(String token, String userId, String sysId, ApiCallBack callBack);

    void unbindDevice(String token, String userId, String sysId, ApiCallBack callBack);

    /** result: the user's bound devices. */
    void getBindDevice(String token, String userId, ApiCallBack callBack);

    void renameDevice(String sysId, String token, String newName, ApiCallBack callBack);

    void appCheckVersion(String appKey, String versionName, int versionCode, String packageName, String extra,
            String imei, ApiCallBack callBack);

    void deviceCheckVersion(String companyId, String productId, String deviceId, String extra, String imei,
            ApiCallBack callBack);

    void deviceCheckVersionToLan(String productId, int versionCode, String extra, String imei,
            ApiCallBack callBack);
}
