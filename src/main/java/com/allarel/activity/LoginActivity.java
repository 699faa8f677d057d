/*
 * Runs the sign-in screen: a form for account and password, plus third-party sign-in through the
 * UMShareAPI social SDK for Facebook, QQ, Twitter and WeChat. onCreate binds the views, points
 * every clickable control at this activity, and shows or hides the third-party section by locale.
 * onClick then sends each tap down one path. Every sign-in path gathers its credentials on the
 * calling thread, hands the request to ThreadManager.exec, and reads the reply in an ApiCallBack.
 * The form, QQ and WeChat paths save the returned user info, open HomeActivity and finish.
 * onActivityResult passes platform results back to the SDK, and onDestroy releases it.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.brmanager.BroadcastManager;
import com.allarel.utils.ToastUtils;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.utils.CheckPermissionsUtils;
import com.calberio.nassdk.utils.NetWorkUtils;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;
import com.calberio.utils.ThreadManager;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own View.OnClickListener, so the single switch in onClick handles every control
 * registered in onCreate, keyed by view id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText etAccount, etPwd;
    private TextView tvLogin, tvReg;
    /**
     * True while the password is shown as plain text. It starts false, so the first tap on
     * iv_look_pwd takes the else branch and reveals the password; each later tap flips it back.
     */
    private boolean eyeOpen = false;
    private ImageView mIvBack, ivLookPwd;
    private RelativeLayout rlForgotPwd;

    /**
     * Third-party sign-in buttons. Each is registered with this listener in onCreate and matched
     * by its layout id in onClick.
     */
    private LinearLayout llWechatLogin, llQQLogin, llFackbookLogin, llTwitterLogin;

    /**
     * Assigned in onCreate from UserApiImpl.getInstance() before any listener can fire. Every
     * login request and every saveUsersInfoToLocal call goes through this one instance, often from
     * worker threads.
     */
    private UserApi userApi;
    private List<UserInfo> deviceLoginInfoList = new ArrayList<>();
    /**
     * Read only by readDeviceId, which runs inside the worker runnables just before each request
     * is sent.
     */
    private TelephonyManager telephonyManager;
    private long firstTime = 0;
    private long time = 0;

    boolean isConnnetWork;
    private boolean connNetWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; once content has been added,
        // Android rejects the call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The findViewById lookups below depend on this layout already being inflated, so they
        // must stay after this line.
        setContentView(R.layout.activity_login);
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        tvReg = (TextView) findViewById(R.id.tv_reg);
        tvLogin = (TextView) findViewById(R.id.tv_login);
        rlForgotPwd = (RelativeLayout) findViewById(R.id.rl_forgot_pwd);
        ivLookPwd = (ImageView) findViewById(R.id.iv_look_pwd);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etAccount = (EditText) findViewById(R.id.et_userName);
        // All five form-area controls share this activity as their listener, and onClick tells
        // them apart by getId().
        mIvBack.setOnClickListener(this);
        ivLookPwd.setOnClickListener(this);
        rlForgotPwd.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvReg.setOnClickListener(this);

        // Fetched before the third-party buttons get their listeners, so no tap can reach a login
        // path while this is still null.
        userApi = UserApiImpl.getInstance();
        // Every login path sends the device id through readDeviceId(), which sends "" when the
        // phone-state permission is denied.
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        //初始化三方登录控件
        llWechatLogin = (LinearLayout) findViewById(R.id.ll_wechat_login);
        llQQLogin = (LinearLayout) findViewById(R.id.ll_qq_login);
        llFackbookLogin = (LinearLayout) findViewById(R.id.ll_facebook_login);
        llTwitterLogin = (LinearLayout) findViewById(R.id.ll_twitter_login);

        LinearLayout llZHlogin = (LinearLayout) findViewById(R.id.ll_zh_login);
        LinearLayout llENlogin = (LinearLayout) findViewById(R.id.ll_en_login);
        LinearLayout ll_party_login = (LinearLayout) findViewById(R.id.ll_party_login);

        //监听三方登录点击事件
        llWechatLogin.setOnClickListener(this);
        llQQLogin.setOnClickListener(this);
        llFackbookLogin.setOnClickListener(this);
        llTwitterLogin.setOnClickListener(this);

        // With a Chinese locale, the ll_zh_login group is shown and ll_en_login is hidden.
        // Otherwise the whole ll_party_login container is hidden along with both groups, so no
        // third-party buttons are visible and only the form can be used.
        if (SingletonSetting.getInstance().isZh(this)) {
            llZHlogin.setVisibility(View.VISIBLE);
            llENlogin.setVisibility(View.GONE);
        } else {
            ll_party_login.setVisibility(View.GONE);
            llZHlogin.setVisibility(View.GONE);
            llENlogin.setVisibility(View.GONE);
        }

// 动态授权
        if (Build.VERSION.SDK_INT >= 23) {
            // 6.0才用动态权限
            CheckPermissionsUtils.verifyUMSDKPermissions(LoginActivity.this);
        }
    }

    @Override
    public void onClick(View v) throws SecurityException {
        // Each case ends in break or return. Cases that start another screen also call finish(),
        // so pressing back there does not return to this screen.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_look_pwd:
                // The icon set on the next lines follows eyeOpen. Both the input type and the icon
                // must change together, or the icon would show the wrong state.
                if (eyeOpen) {//原来处于开的状态
                    // Text class with the password variation, so the characters are masked.
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivLookPwd.setImageResource(R.mipmap.ic_password_off);

                    eyeOpen = false;
                } else {//原来处于关的状态
                    // Text class with the visible-password variation, so the characters are shown
                    // as typed.
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivLookPwd.setImageResource(R.mipmap.ic_password_on);
                    eyeOpen = true;
                }
                break;
            case R.id.rl_forgot_pwd://忘记登录密码
                // Finishing right after startActivity replaces this screen with the
                // password-recovery screen rather than stacking it.
                Intent intent2 = new Intent(this, ForgotPwdActivity1.class);
                startActivity(intent2);
                finish();
                break;

            //Facebook三方登录
            case R.id.ll_facebook_login:
                // Asks the SDK for the Facebook profile directly, without first clearing a stored
                // authorisation the way the QQ and WeChat cases do. The SDK reports back through
                // the four listener methods, and onActivityResult must forward results for this to
                // complete.
                UMShareAPI.get(LoginActivity.this).getPlatformInfo(LoginActivity.this, SHARE_MEDIA.FACEBOOK, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        System.out.println("Facebook 授权开始 ->" + share_media);

                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        System.out.println("Facebook 授权失败 ->" + throwable.getMessage());
                    }

                    @Override
                    public void onComplete(final SHARE_MEDIA share_media, int i, Map<String, String> map) {
                        System.out.println("Facebook 授权成功 ->" + share_media + " ->>" + i);
                        // Values are read by fixed keys from the SDK's map. A missing key yields
                        // null, which is passed on unchanged to loginFromFacebook.
                        final String linkUri = map.get("linkUri");//linkUri
                        final String fid = map.get("uid");//fid
                        final String accessToken = map.get("accessToken");//accessToken
                        final String nickname = map.get("name");//nickname
                        final String avatarUrl = map.get("profilePictureUri");//头像地址
                        String expiration = map.get("expiration");//过期时间

                        // The pattern is the Date.toString() layout with a numeric zone offset.
                        // Locale.US keeps day and month names parsing in English, whatever the
                        // device locale is.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

                        // A string that does not match the pattern throws ParseException. The
                        // exception is only printed, so the login request below is still queued.
                        try {
                            Date date = sdf.parse(expiration);
                            long time = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // The request runs on a ThreadManager worker so network I/O stays off the
                        // main thread. readDeviceId is called there too, at send time.
                        ThreadManager.exec(new Runnable() {
                            @Override
                            public void run() {
                                userApi.loginFromFacebook(fid, linkUri, accessToken, nickname, avatarUrl,
                                        time, "" , readDeviceId(), new ApiCallBack() {
                                            @Override
                                            public void success(ApiResponse apiResponse) {
                                                String msg = apiResponse.getMessage();
                                                System.out.println("Facebook login success ->" + msg);
                                            }

                                            @Override
                                            public void exception(ApiException e) {
                                                System.out.println("Facebook login exception ->" + e.getMessage());
                                            }

                                            @Override
                                            public void error(ApiError error) {
                                                System.out.println("Facebook login exception ->" + error.getDesc());
                                            }
                                        });
                            }
                        });
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {
                        System.out.println("Facebook 授权取消 ->");
                    }
                });
                break;

            //QQ三方登录
            case R.id.ll_qq_login:
                // Clears any stored QQ authorisation first. Only when that clearing reports
                // completion does the nested getPlatformInfo run, so each tap starts a fresh
                // authorisation. If clearing reports an error or cancel, the empty handlers below
                // mean nothing further happens.
                UMShareAPI.get(LoginActivity.this).deleteOauth(LoginActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                        // The inner listener shadows the outer method's share_media, i and map
                        // parameters. Inside it, map is the profile returned by QQ, not the result
                        // of the clearing step.
                        UMShareAPI.get(LoginActivity.this).getPlatformInfo(LoginActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA share_media) {

                            }

                            @Override
                            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                                System.out.println("授权失败 ->");
                            }

                            @Override
                            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                                System.out.println("授权成功 ->" + share_media + " ->> " + i);
                                final String openid = map.get("openid");//openid
                                final String access_token = map.get("access_token");//accessToken
                                final String expires_in = map.get("expires_in");//过期时间
                                // Long.parseLong throws NumberFormatException for a null or
                                // non-numeric expires_in. That ends this callback before the login
                                // request is queued. The request itself sends the original
                                // expires_in string.
                                final Long time = Long.valueOf(Long.parseLong(expires_in));
                                final String gender = map.get("gender");//性别
                                final String nickname = map.get("name");//nickname
                                final String avatarUrl = map.get("profile_image_url");//头像地址

                                ThreadManager.exec(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Argument order is openid, token, expiry string, gender,
                                        // nickname, avatar, an empty string, then the device id
                                        // read on this worker thread.
                                        userApi.loginFromQQ(openid, access_token, expires_in, gender, nickname,
                                                avatarUrl, "", readDeviceId(), new ApiCallBack() {
                                                    @Override
                                                    public void success(ApiResponse apiResponse) {
                                                        String msg = apiResponse.getMessage();
                                                        System.out.println("QQ login success ->" + msg);
                                                        // The server's response message is wrapped in a
                                                        // UserInfo with the flag false and saved locally
                                                        // before HomeActivity opens. Later screens can then
                                                        // read the saved login.
                                                        UserInfo userInfo = new UserInfo(msg, false);
                                                        userApi.saveUsersInfoToLocal(LoginActivity.this, userInfo);
                                                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                                                        finish();
                                                        // LoadingDialog.stop is posted with runOnUiThread so
                                                        // the dialog is touched on the main thread, even
                                                        // though this callback's thread is not fixed here.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                LoadingDialog.stop();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void exception(ApiException e) {
                                                        System.out.println("QQ login ApiException ->" + e.getMessage());
                                                    }

                                                    @Override
                                                    public void error(ApiError Error) {
                                                        System.out.println("QQ login ApiError ->" + Error.getDesc() + " error state -> " + Error.getState());

                                                    }
                                                });
                                    }
                                });
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA share_media, int i) {
                                System.out.println("取消授权 ->");
                            }
                        });
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {

                    }
                });
                break;

            //Twitter三方登录
            case R.id.ll_twitter_login:
                // Like the Facebook case, this asks for the profile without clearing a stored
                // Twitter authorisation first. Success, failure and cancel are only printed.
                UMShareAPI.get(LoginActivity.this).getPlatformInfo(LoginActivity.this, SHARE_MEDIA.TWITTER, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        System.out.println("Twitter 授权开始->");
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        System.out.println("Twitter 授权失败->" + throwable.getMessage());
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                        System.out.println("Twitter 授权成功->" + share_media + " ->>" + i);
                        // Twitter supplies a token secret alongside the token. Both go to
                        // loginFromTwitter in the order shown, followed by the nickname, an empty
                        // string and the device id.
                        final String usid = map.get("usid");
                        final String access_token_secret = map.get("access_token_secret");
                        final String access_token = map.get("access_token");
                        final String nickname = map.get("name");//nickname

                        ThreadManager.exec(new Runnable() {
                            @Override
                            public void run() {
                                userApi.loginFromTwitter(usid, access_token_secret, access_token, nickname,
                                        "", readDeviceId(), new ApiCallBack() {
                                            @Override
                                            public void success(ApiResponse apiResponse) {
                                                String msg = apiResponse.getMessage();
                                                System.out.println("Twitter login success ->" + msg);
                                            }

                                            @Override
                                            public void exception(ApiException e) {
                                                System.out.println("Twitter login exception ->" + e.getMessage());
                                            }

                                            @Override
                                            public void error(ApiError Error) {
                                                System.out.println("Twitter login error ->" + Error.getDesc());
                                            }
                                        });
                            }
                        });
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {
                        System.out.println("Twitter 授权取消->");
                    }
                });
                break;

            //微信三方登录
            case R.id.ll_wechat_login:
                // Same two-stage flow as QQ: clear the stored WeChat authorisation, then fetch the
                // profile only from the clearing step's onComplete. The empty onError and onCancel
                // handlers mean a failed clearing stops the flow silently.
                UMShareAPI.get(LoginActivity.this).deleteOauth(LoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) throws SecurityException {
                        UMShareAPI.get(LoginActivity.this).getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA share_media) {
                                System.out.println("微信授权开始->");
                            }

                            @Override
                            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                                System.out.println("微信授权失败 ->" + throwable.getMessage());
                                // When the error message contains "2008", a toast asks the user to
                                // get the WeChat app from an app store. Any other failure is only
                                // printed. A null message would throw here before the toast.
                                if (throwable.getMessage().contains("2008")) {
                                    ToastUtils.showToast(LoginActivity.this, "请先去应用市场下载微信app");
                                }
                            }

                            @Override
                            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                                System.out.println("微信授权成功 ->" + share_media + " ->> " + i);
                                final String openid = map.get("openid");//openid
                                final String unionid = map.get("unionid");//unionid
                                final String access_token = map.get("access_token");//accessToken
                                final String refreshToken = map.get("refreshToken");//refreshToken
                                final String gender = map.get("gender");//性别
                                final String name = map.get("name");//name
                                final String avatarUrl = map.get("profile_image_url");//头像地址
                                final String country = map.get("country");//国家
                                final String province = map.get("province");//省份
                                final String city = map.get("city");//城市
                                final String language = map.get("language");//语言
                                String expires_in = map.get("expires_in");//过期时间
                                // Long.parseLong throws NumberFormatException on a missing or
                                // non-numeric expires_in. That stops the callback before the
                                // worker is started, so no request is sent.
                                final Long time = Long.parseLong(expires_in);

                                ThreadManager.exec(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Maps the gender string to the numeric field sent to the
                                        // server. Only an exact "男" gives 1. "女", an empty string
                                        // or a null gender all give 2, because "男".equals(null) is
                                        // false.
                                        int sex = "男".equals(gender) ? 1 : 2;
                                        // Argument order matters: openid, unionid, access token,
                                        // refresh token, sex, name, avatar, country, province,
                                        // city, language, an empty string, the device id, then the
                                        // callback.
                                        userApi.loginFromWechat(openid, unionid, access_token, refreshToken,
                                                sex, name, avatarUrl, country, province, city, language, "",
                                                readDeviceId(),
                                                new ApiCallBack() {
                                                    @Override
                                                    public void success(ApiResponse apiResponse) {
                                                        String msg = apiResponse.getMessage();
                                                        System.out.println("weChat login success ->" + msg);

                                                        UserInfo userInfo = new UserInfo(msg, false);
                                                        userApi.saveUsersInfoToLocal(LoginActivity.this, userInfo);
                                                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                                                        finish();
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                LoadingDialog.stop();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void exception(ApiException e) {
                                                        System.out.println("weChat login exception ->" + e.getMessage());
                                                    }

                                                    @Override
                                                    public void error(ApiError Error) {
                                                        System.out.println("weChat login error ->" + Error.getDesc());

                                                    }
                                                });
                                    }
                                });
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA share_media, int i) {
                                System.out.println("取消微信授权 ->");
                            }
                        });
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {

                    }
                });
                break;

            case R.id.tv_reg:
                // As with the forgot-password case, the registration screen replaces this one
                // because finish() follows.
                Intent intent1 = new Intent(this, RegisterActivity.class);
                startActivity(intent1);
                finish();
                break;
            //登录
            case R.id.tv_login:
                // The loading dialog is shown before validation. So the empty-field branch below
                // has to stop it again before returning, or it would stay on screen.
                LoadingDialog.start(this, R.string.logging).show();

                // TextUtils.isEmpty checks the raw text. A field holding only spaces passes this
                // check, and trim() below then sends it as an empty string.
                if (TextUtils.isEmpty(etAccount.getText()) || TextUtils.isEmpty(etPwd.getText())) {
                    ToastUtils.showToast(this, getResources().getString(R.string.account_pwd_not_null));
                    LoadingDialog.stop();
                    return;
                }

                // The reachability check and the login both involve network I/O. They therefore
                // run together on a worker thread, since Android forbids network calls on the main
                // thread.
                ThreadManager.exec(new Runnable() {
                    @Override
                    public void run() {
                        // When ping fails, the toast is marshalled with showToastOnUiThread
                        // because this code runs on the worker. The dialog is stopped and the
                        // request is never sent.
                        if (!NetWorkUtils.ping()) {
                            ToastUtils.showToastOnUiThread(LoginActivity.this, getResources().getString(R.string.network_conn_lose2));
                            LoadingDialog.stop();
                            return;
                        }

                // Account and password are both trimmed before sending. The empty string and
                // readDeviceId() fill the same two trailing slots as in the third-party calls.
                userApi.login(etAccount.getText().toString().trim(), etPwd.getText().toString().trim(), "", readDeviceId(), new ApiCallBack() {
                    @Override
                    public void success(ApiResponse apiResponse) {
                        String msg = apiResponse.getMessage();
                        System.out.println("msg login success ->" + msg);
                        UserInfo userInfo = new UserInfo(msg, false);
                        userApi.saveUsersInfoToLocal(LoginActivity.this, userInfo);
                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                        // After HomeActivity is started, a "remote_login" broadcast goes out
                        // through BroadcastManager. That is the same name cleared in onDestroy.
                        BroadcastManager.getInstance(LoginActivity.this).sendBroadcast("remote_login");
                        // The success toast uses the application context, so it does not depend on
                        // this activity, which finishes on the next line.
                        ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.login_success));
                        finish();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.stop();
                            }
                        });
                    }

                    @Override
                    public void exception(ApiException e) {
                        // A transport-level failure is only printed. The user sees the dialog
                        // close but gets no message.
                        System.out.println("ApiException ->" + e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.stop();
                            }
                        });
                    }

                    @Override
                    public void error(ApiError Error) {
                        // The server state picks the message. 4004, 4110 and 4111 all show
                        // account_pwd_error, and 4117 shows account_not_register. Any other state,
                        // such as 5000, shows nothing.
                        int state = Error.getState();
                        switch (state) {
                            case 4004:
                                ToastUtils.showToast(LoginActivity.this, getResources().getString(R.string.account_pwd_error));
                                break;
                            case 4110:
                                ToastUtils.showToast(LoginActivity.this, getResources().getString(R.string.account_pwd_error));
                                break;
                            case 4111:
                                ToastUtils.showToast(LoginActivity.this, getResources().getString(R.string.account_pwd_error));
                                break;
                            case 4117:
                                ToastUtils.showToast(LoginActivity.this, getResources().getString(R.string.account_not_register));
                                break;
                            default:
                                break;
                        }

                        // Reached for every state, including those falling to default, so the
                        // dialog always closes after an ApiError.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.stop();
                            }
                        });
                    }
                });
                    }
                });


                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(LoginActivity.this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The device id sent with every login, or "" when the phone-state permission is denied.
     */
    private String readDeviceId() {
        // Runs on the worker threads started in onClick, so the permission is checked at the
        // moment each request is built. Only SecurityException is caught; telephonyManager itself
        // is set in onCreate.
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first. Then the SDK is released for this activity, and the
        // "remote_login" entry that the form login broadcasts is removed from BroadcastManager.
        super.onDestroy();
        UMShareAPI.get(this).release();
        BroadcastManager.getInstance(this).destroy("remote_login");
    }
}
