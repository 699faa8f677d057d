/*
 * Shows one sign-in method linked to the current account and lets the user bind or unbind it; the
 * bind_type intent extra picks phone, email, QQ, WeChat, Facebook or Twitter. onCreate reads the
 * extras, finds the views and draws a first layout, and onResume then redraws from the locally
 * stored UserInfo unless an email or phone success flag overrides it. The bind button either opens
 * the phone or email binding screen or runs a social SDK authorization, sends the result to
 * UserApi on a ThreadManager worker and saves the reply locally. The unbind button calls
 * UserApi.unBindAccount and, on state 2303, clears the local field and has the handler redraw the
 * not-bound view.
 */
package com.allarel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.utils.ToastUtils;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;
import com.calberio.utils.ThreadManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 绑定第三方页面
 */
public class AccountBindActivity extends BaseActivity {
    /**
     * View fields filled by initView. Every other method writes to them, so initView must run
     * before switchBindType and before onResume.
     */
    private TextView tvTitle;
    private ImageView ivBindicon;
    private TextView tvBindDesc;
    private TextView tvBind;
    private TextView tvUnBind;
    private UserApi userApi;
    /**
     * Read from the "binded" extra, default false. Only the phone and email branches of the first
     * layout in switchBindType read it; onResume ignores it and decides from the stored record.
     */
    private boolean isBinded;
    /**
     * Which method this screen handles: 0 phone, 1 QQ, 2 WeChat, 3 email, 4 Facebook, 5 Twitter,
     * matching the click switches. switchBindType sets it from the "bind_type" extra, with 0 when
     * the extra is absent. onResume overwrites it with 3 or 0 when a success flag is set.
     */
    private int bind_type;
    /**
     * Read from the "bind_name" extra. For phone and email in the first layout it is appended
     * after ": " when non-empty; when null or empty only the bare label is shown.
     */
    private String bind_name;
    /**
     * When set, onResume forces the email view and bind_type 3 on every resume until email is
     * unbound. It is checked before bind_mobile_succ, so it wins if both are set.
     */
    private boolean bind_email_succ;
    /**
     * When set without bind_email_succ, onResume forces the phone view and bind_type 0 on every
     * resume until the phone is unbound.
     */
    private boolean bind_mobile_succ;
    /**
     * Redraws the not-bound state after an unbind succeeds. The no-argument constructor ties it to
     * the Looper of the thread that builds the activity, which is the main thread, so the unbind
     * callbacks can post to it from any thread. Its message codes differ from bind_type: 0 is
     * phone, 1 email, 2 QQ and 3 WeChat, and the Facebook and Twitter unbinds send 4 and 5.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case hides the unbind button, shows the bind button and resets the title,
            // description and icon. A code with no case changes nothing.
            switch (msg.what) {
                case 0:// 解绑手机
                    tvBind.setVisibility(View.VISIBLE);
                    tvUnBind.setVisibility(View.GONE);
                    tvBind.setText(getResources().getString(R.string.bind_phone_number));
                    tvBindDesc.setText(getResources().getString(R.string.not_bind_phone_number));
                    tvTitle.setText(getResources().getString(R.string.bind_phone_number));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_mobile_phone_on));
                    break;
                case 1:// 解绑邮箱
                    tvBind.setVisibility(View.VISIBLE);
                    tvUnBind.setVisibility(View.GONE);
                    tvBind.setText(getResources().getString(R.string.bind_email));
                    tvBindDesc.setText(getResources().getString(R.string.not_bind_email));
                    tvTitle.setText(getResources().getString(R.string.bind_email));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_on));
                    break;
                case 2:// 解绑QQ
                    tvBind.setVisibility(View.VISIBLE);
                    tvUnBind.setVisibility(View.GONE);
                    tvBind.setText(getResources().getString(R.string.bind_qq));
                    tvBindDesc.setText(getResources().getString(R.string.not_bind_qq));
                    tvTitle.setText(getResources().getString(R.string.bind_qq));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_qq));
                    break;
                case 3:// 解绑微信
                    tvBind.setVisibility(View.VISIBLE);
                    tvUnBind.setVisibility(View.GONE);
                    tvBind.setText(getResources().getString(R.string.bind_wechat));
                    tvBindDesc.setText(getResources().getString(R.string.not_bind_wechat));
                    tvTitle.setText(getResources().getString(R.string.bind_wechat));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_wechat));
                    break;
                case 4:// 解绑Facebook
                    tvBind.setVisibility(View.VISIBLE);
                    tvUnBind.setVisibility(View.GONE);
                    tvBind.setText(getResources().getString(R.string.bind_email));
                    tvBindDesc.setText(getResources().getString(R.string.not_bind_email));
                    tvTitle.setText(getResources().getString(R.string.bind_email));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_on));
                    break;
                case 5:// 解绑Twitter
                    tvBind.setVisibility(View.VISIBLE);
                    tvUnBind.setVisibility(View.GONE);
                    tvBind.setText(getResources().getString(R.string.bind_email));
                    tvBindDesc.setText(getResources().getString(R.string.not_bind_email));
                    tvTitle.setText(getResources().getString(R.string.bind_email));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_on));
                    break;
            }
        }
    };

    /**
     * Options shared by every avatar load through PlayServiceImpl.playImage. Images are cached in
     * memory and on disk, drawn as a circle and stretched to the view, and decoded as RGB_565,
     * which takes two bytes per pixel instead of four. The view is reset before each load, so the
     * previous icon is not shown while the new one loads.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new CircleBitmapDisplayer())
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before initView and switchBindType because the first layout depends
        // on them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind);
        // One shared UserApi serves both the locally stored user record and every bind and unbind
        // request in this screen.
        userApi = UserApiImpl.getInstance();
        isBinded = getIntent().getBooleanExtra("binded", false);
        bind_name = getIntent().getStringExtra("bind_name");
        // Both flags default to false when absent. In that case onResume draws from the stored
        // bind list instead of forcing a view.
        bind_email_succ = getIntent().getBooleanExtra("bind_email_succ", false);
        bind_mobile_succ = getIntent().getBooleanExtra("bind_mobile_succ", false);
        // initView must come first because switchBindType attaches listeners to the views and
        // writes into them. With the views still null, switchBindType would throw.
        initView();
        switchBindType();
    }

    @Override
    protected void onResume() {
        // This runs right after onCreate and again whenever the screen returns to the front, such
        // as after another activity it launched closes. It rereads the stored record each time, so
        // a bind saved in the meantime shows up here.
        super.onResume();
        // Read fresh from local storage. The ids below are only tested for emptiness to decide
        // bound or not bound; names and avatar URLs for QQ, WeChat and Facebook come from the
        // BindInfo entry.
        UserInfo localUserId = userApi.getUsersInfo(this);
        // The Facebook, Twitter, QQ and WeChat cases test fid, tid, qid and weId. The local named
        // userId holds the email and is tested in the email case.
        String fid = localUserId.getfId();
        String tid = localUserId.gettId();
        String qid = localUserId.getqId();
        String weId = localUserId.getWeId();
        String userId = localUserId.getEmail();
        String mobile = localUserId.getMobile();
        String avatar = localUserId.getAvatar();
        // The success flags win over the stored bind list and also force bind_type, so a later tap
        // on unbind targets email (3) or phone (0) whatever the extra said. The email flag is
        // checked first, so it wins when both are set. The views stay forced until the matching
        // unbind clears the flag.
        if (bind_email_succ) {
            bind_type = 3;
            tvBind.setVisibility(View.GONE);
            tvUnBind.setVisibility(View.VISIBLE);
            tvTitle.setText(getResources().getString(R.string.bind_email));
            // The stored email is appended to the bound-email label. The title is set here because
            // this branch may change which method the screen shows.
            tvBindDesc.setText(getResources().getString(R.string.is_bind_email) + localUserId.getEmail());
            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_off));
        } else if (bind_mobile_succ) {
            bind_type = 0;
            tvBind.setVisibility(View.GONE);
            tvUnBind.setVisibility(View.VISIBLE);
            tvTitle.setText(getResources().getString(R.string.bind_phone_number));
            // The stored phone number is appended to the bound-phone label.
            tvBindDesc.setText(getResources().getString(R.string.is_bind_phone_number) + localUserId.getMobile());
            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_mobile_phone_off));
        } else {
            // Looks up the stored entry for the current bind_type. When none exists nothing is
            // redrawn, and the layout from switchBindType stays as it is. That includes its title,
            // which this branch never sets.
            UserInfo.BindInfo bindInfoByType = localUserId.getBindInfoByType(bind_type);
            if (bindInfoByType != null) {
                int type = bindInfoByType.getType();
                // The switch uses the entry's own type. The bound or not-bound choice then depends
                // on whether the matching id in UserInfo is non-empty, and TextUtils.isEmpty
                // treats null and "" alike. For example, a QQ entry whose qId is "" shows the bind
                // button and the QQ logo.
                switch (type) {
                    case 0:// mobile phone
                        // A non-empty mobile shows the unbind button and the number; otherwise the
                        // bind-phone prompt and the active phone icon are shown.
                        if (!TextUtils.isEmpty(mobile)) {
                            tvBind.setVisibility(View.GONE);
                            tvUnBind.setVisibility(View.VISIBLE);
                            tvBindDesc.setText(getResources().getString(R.string.is_bind_phone_number) + localUserId.getMobile());
                            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_mobile_phone_off));
                        } else {
                            tvBind.setVisibility(View.VISIBLE);
                            tvUnBind.setVisibility(View.GONE);
                            tvBind.setText(getResources().getString(R.string.bind_phone_number));
                            tvBindDesc.setText(getResources().getString(R.string.not_bind_phone_number));
                            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_mobile_phone_on));
                        }
                        break;
                    case 1:// QQ
                        if (!TextUtils.isEmpty(qid)) {
                            // The name and avatar URL are read from the stored entry, not from the
                            // SDK. They describe the QQ account saved by the last successful bind.
                            String headUrl = bindInfoByType.getHeadUrl();
                            String q_name = bindInfoByType.getName();
                            Log.i("nashlink_type", "Type qq_headUrl ->" + headUrl + ", -> q_name ->" + q_name);
                            tvBind.setVisibility(View.GONE);
                            tvUnBind.setVisibility(View.VISIBLE);
                            tvBindDesc.setText(getResources().getString(R.string.is_binded_QQ) + q_name);
                            // Loads the avatar asynchronously into the icon view with the circular
                            // options. This replaces the QQ logo that the first layout set.
                            PlayServiceImpl.getInstance().playImage(this, headUrl, ivBindicon, options);
                        } else {
                            tvBind.setVisibility(View.VISIBLE);
                            tvUnBind.setVisibility(View.GONE);
                            tvBind.setText(getResources().getString(R.string.bind_qq));
                            tvBindDesc.setText(getResources().getString(R.string.not_bind_qq));
                            // Not bound: the bind button is shown with the QQ prompt and logo.
                            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_qq));
                        }
                        break;
                    case 2:// weChat
                        if (!TextUtils.isEmpty(weId)) {
                            // As with QQ, the WeChat name and avatar come from the stored entry
                            // and the avatar replaces the logo.
                            String headUrl = bindInfoByType.getHeadUrl();
                            String we_name = bindInfoByType.getName();
                            Log.i("nashlink_type", "Type we_headUrl ->" + headUrl + ", -> we_name ->" + we_name);
                            tvBind.setVisibility(View.GONE);
                            tvUnBind.setVisibility(View.VISIBLE);
                            tvBindDesc.setText(getResources().getString(R.string.is_binded_wechat) + we_name);
                            PlayServiceImpl.getInstance().playImage(this, headUrl, ivBindicon, options);
                        } else {
                            tvBind.setVisibility(View.VISIBLE);
                            tvUnBind.setVisibility(View.GONE);
                            tvBind.setText(getResources().getString(R.string.bind_wechat));
                            tvBindDesc.setText(getResources().getString(R.string.not_bind_wechat));
                            // Not bound: the bind button is shown with the WeChat prompt and logo.
                            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_wechat));
                        }
                        break;
                    case 3:// Email
                        // userId here is the stored email. A non-empty value shows it after the
                        // bound-email label with the bound email icon.
                        if (!TextUtils.isEmpty(userId)) {
                            tvBind.setVisibility(View.GONE);
                            tvUnBind.setVisibility(View.VISIBLE);
                            tvBindDesc.setText(getResources().getString(R.string.is_bind_email) + localUserId.getEmail());
                            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_off));
                        } else {
                            tvBind.setVisibility(View.VISIBLE);
                            tvUnBind.setVisibility(View.GONE);
                            tvBind.setText(getResources().getString(R.string.bind_email));
                            tvBindDesc.setText(getResources().getString(R.string.not_bind_email));
                            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_on));
                        }
                        break;
                    case 4:// Facebook
                        // For Facebook the description is only the stored name, with no label
                        // before it, and the stored avatar replaces the icon.
                        if (!TextUtils.isEmpty(fid)) {
                            String headUrl = bindInfoByType.getHeadUrl();
                            String f_name = bindInfoByType.getName();
                            tvBind.setVisibility(View.GONE);
                            tvUnBind.setVisibility(View.VISIBLE);
                            tvBindDesc.setText(f_name);
                            PlayServiceImpl.getInstance().playImage(this, headUrl, ivBindicon, options);
                        } else {
                            tvBind.setVisibility(View.VISIBLE);
                            tvUnBind.setVisibility(View.GONE);
                            // Not bound: the Facebook bind prompt and logo are shown.
                            tvBind.setText(getResources().getString(R.string.bind_facebook));
                            tvBindDesc.setText(getResources().getString(R.string.not_bind_facebook));
                            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_fb));
                        }
                        break;
                    case 5:// Twitter
                        // Bound Twitter shows the stored name. The icon stays the Twitter logo
                        // because no avatar load is made on this path.
                        if (!TextUtils.isEmpty(tid)) {
                            String headUrl = bindInfoByType.getHeadUrl();
                            String t_name = bindInfoByType.getName();
                            tvBind.setVisibility(View.GONE);
                            tvUnBind.setVisibility(View.VISIBLE);
                            tvBindDesc.setText(t_name);
                            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_twitter));
                        } else {
                            tvBind.setVisibility(View.VISIBLE);
                            tvUnBind.setVisibility(View.GONE);
                            // Not bound: the Twitter bind prompt and logo are shown.
                            tvBind.setText(getResources().getString(R.string.bind_twitter));
                            tvBindDesc.setText(getResources().getString(R.string.not_bind_twitter));
                            ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_twitter));
                        }
                        break;
                }
            }
        }
    }

    private void initView() {
        // The casts rely on the activity_account_bind layout holding these ids with these view
        // types. findViewById returns null for a missing id, and the first use would then fail.
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivBindicon = (ImageView) findViewById(R.id.iv_bind_icon);
        tvBindDesc = (TextView) findViewById(R.id.tv_bind_desc);
        tvBind = (TextView) findViewById(R.id.tv_bind);
        tvUnBind = (TextView) findViewById(R.id.tv_unbind);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        // The back arrow only finishes the activity. It saves nothing and cancels no request still
        // running.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void switchBindType() {
        // With no "bind_type" extra, getIntExtra returns 0, so the screen handles the phone.
        bind_type = getIntent().getIntExtra("bind_type", 0);
        // The bind handler reads bind_type when tapped, not when installed, so bind_type values
        // set later by onResume apply to later taps.
        tvBind.setOnClickListener(new View.OnClickListener() {
            // This anonymous-class field is evaluated once, when switchBindType creates the
            // listener. The bind paths read the session token from this snapshot, and QQ and
            // WeChat also read the user id from it, rather than from the record current at tap
            // time.
            UserInfo userInfo = userApi.getUsersInfo(AccountBindActivity.this);
            @Override
            public void onClick(View v) {
                switch (bind_type) {
                    case 0://手机
                        // Phone binding happens on its own screen. This activity finishes, so
                        // going back from that screen does not return here.
                        startActivity(new Intent(AccountBindActivity.this, AccountBindPhoneNumActivity.class));
                        finish();
                        break;
                    case 1://QQ
                        // Removes any stored QQ authorization before asking for platform info.
                        // getPlatformInfo runs only from this onComplete, so if this step errors
                        // or is cancelled the empty callbacks end the tap with nothing done.
                        UMShareAPI.get(AccountBindActivity.this).deleteOauth(AccountBindActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA platform) {

                            }

                            @Override
                            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                                UMShareAPI.get(AccountBindActivity.this).getPlatformInfo(AccountBindActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
                                    @Override
                                    public void onStart(SHARE_MEDIA platform) {

                                    }

                                    @Override
                                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                                        // Logs the whole map returned by the SDK, including the
                                        // access token.
                                        System.out.println("授权成功 ->" + platform + " ->> " + action + " ->>>" + data.toString());
                                        // These keys are the names the SDK uses in its result map.
                                        // A missing key gives null, and that null is passed to
                                        // bindQQ as is.
                                        final String openid = data.get("openid");
                                        final String access_token = data.get("access_token");
                                        final String expires_in = data.get("expires_in");
                                        // Long.parseLong throws NumberFormatException when
                                        // expires_in is null or not a whole number. That ends this
                                        // callback before any request is made; bindQQ receives the
                                        // raw string, not the parsed value.
                                        Long expires = Long.valueOf(Long.parseLong(expires_in));
                                        final String gender = data.get("gender");
                                        final String nickname = data.get("name");
                                        final String avatarUrl = data.get("profile_image_url");
                                        // Province is always sent as an empty string on this path.
                                        final String province = "";

                                        // The request runs on a ThreadManager worker, so its
                                        // callbacks need not arrive on the main thread. View
                                        // changes therefore go through runOnUiThread and toasts
                                        // through showToastOnUiThread.
                                        ThreadManager.exec(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Sends the QQ openid and token data with the
                                                // snapshot's session token, the IMEI from
                                                // SingletonSetting and the snapshot's user id. These
                                                // link the QQ identity to the stored user.
                                                userApi.bindQQ(openid, userInfo.getToken(), access_token, expires_in, gender, nickname, avatarUrl, province,
                                                        SingletonSetting.getInstance().getPhoneImei(AccountBindActivity.this),userInfo.getUserId(),new ApiCallBack() {
                                                            @Override
                                                            public void success(ApiResponse response) {
                                                                System.out.println("QQ bind success ->" + response.getMessage());
                                                                // The response message is parsed into a new
                                                                // UserInfo, and the earlier token is copied into it
                                                                // before it replaces the saved record. This keeps
                                                                // the session token across the bind, and the next
                                                                // onResume reads the new record.
                                                                UserInfo newUserInfo = new UserInfo(response.getMessage(), true);
                                                                String oldToken = userInfo.getToken();
                                                                newUserInfo.setToken(oldToken);
                                                                userApi.saveUsersInfoToLocal(AccountBindActivity.this, newUserInfo);
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Stops the shared loading dialog, then shows the
                                                                        // bound state. The nickname and avatar come straight
                                                                        // from the SDK result, not from a reread of the
                                                                        // saved record.
                                                                        LoadingDialog.stop();
                                                                        tvBind.setVisibility(View.GONE);
                                                                        tvUnBind.setVisibility(View.VISIBLE);
                                                                        tvBindDesc.setText(getResources().getString(R.string.is_binded_QQ) + nickname);
                                                                        PlayServiceImpl.getInstance().playImage(AccountBindActivity.this, avatarUrl, ivBindicon, options);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void exception(ApiException exception) {
                                                                System.out.println("QQ bind ApiException ->" + exception.getMessage());
                                                                // An ApiException only logs and shows the generic
                                                                // bind_exception toast; the screen stays in the
                                                                // not-bound state.
                                                                ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.bind_exception));
                                                            }

                                                            @Override
                                                            public void error(ApiError apiError) {
                                                                // Only two states get a message: 4801 shows the
                                                                // bind_lose text and 4805 the other_users_bind text.
                                                                // Every other state is only logged.
                                                                switch (apiError.getState()) {
                                                                    case 4801:
                                                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.bind_lose));
                                                                        break;
                                                                    case 4805:
                                                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.other_users_bind));
                                                                        break;
                                                                }
                                                                System.out.println("QQ bind ApiError ->" + apiError.getDesc() + " error state -> " + apiError.getState());
                                                            }
                                                        });
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                                        // A failed or cancelled QQ authorization is only logged.
                                        // No request is sent and the screen does not change.
                                        System.out.println("授权失败 ->");
                                    }

                                    @Override
                                    public void onCancel(SHARE_MEDIA platform, int action) {
                                        System.out.println("取消授权 ->");
                                    }
                                });
                            }

                            @Override
                            public void onError(SHARE_MEDIA platform, int action, Throwable t) {

                            }

                            @Override
                            public void onCancel(SHARE_MEDIA platform, int action) {

                            }
                        });
                        break;
                    case 2://微信
                        // WeChat follows the QQ flow: it clears any stored authorization first,
                        // and getPlatformInfo runs only when that clear completes.
                        UMShareAPI.get(AccountBindActivity.this).deleteOauth(AccountBindActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA platform) {

                            }

                            @Override
                            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                                UMShareAPI.get(AccountBindActivity.this).getPlatformInfo(AccountBindActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                                    @Override
                                    public void onStart(SHARE_MEDIA platform) {
                                        System.out.println("微信授权开始->");
                                    }

                                    @Override
                                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                                        System.out.println("微信授权成功 ->" + platform + " ->> " + action + " ->>>" + data.toString());
                                        // These WeChat keys come from the SDK result map and are
                                        // passed to bindWeChat unchanged. Any missing key arrives
                                        // as null.
                                        final String openid = data.get("openid");
                                        final String unionid = data.get("unionid");
                                        final String access_token = data.get("access_token");
                                        final String refreshToken = data.get("refreshToken");
                                        final String gender = data.get("gender");
                                        final String nickname = data.get("name");
                                        final String avatarUrl = data.get("profile_image_url");
                                        final String country = data.get("country");
                                        final String province = data.get("province");
                                        final String city = data.get("city");
                                        final String language = data.get("language");
                                        String expires = data.get("expires_in");
                                        // The same rule as the QQ branch applies: a null or
                                        // non-numeric expires_in throws here, before the worker is
                                        // started. The parsed value is not sent.
                                        long expires_time = Long.parseLong(expires);

                                        ThreadManager.exec(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Gender is turned into a number inside the worker.
                                                // The Chinese word for male gives 1, and any other
                                                // value, including null, gives 2, because equals on
                                                // the literal never throws on null.
                                                int xb = "男".equals(gender) ? 1 : 2;
                                                // Besides the SDK fields, this sends an always-empty
                                                // string, the IMEI, and the snapshot's token and
                                                // user id.
                                                userApi.bindWeChat(openid, userInfo.getToken(), unionid, access_token, refreshToken, xb,
                                                        nickname, avatarUrl, country, province, city, language, "",
                                                        SingletonSetting.getInstance().getPhoneImei(AccountBindActivity.this),userInfo.getUserId(),new ApiCallBack() {
                                                            @Override
                                                            public void success(ApiResponse response) {
                                                                System.out.println("weChat bind success ->" + response.getMessage());
                                                                // As with QQ, the reply replaces the saved record
                                                                // with the earlier session token copied in.
                                                                UserInfo newUserInfo = new UserInfo(response.getMessage(), true);
                                                                String oldToken = userInfo.getToken();
                                                                newUserInfo.setToken(oldToken);
                                                                userApi.saveUsersInfoToLocal(AccountBindActivity.this, newUserInfo);
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Dismisses the loading dialog and shows the WeChat
                                                                        // nickname and avatar returned by the SDK.
                                                                        LoadingDialog.stop();
                                                                        tvBind.setVisibility(View.GONE);
                                                                        tvUnBind.setVisibility(View.VISIBLE);
                                                                        tvBindDesc.setText(getResources().getString(R.string.is_binded_wechat) + nickname);
                                                                        PlayServiceImpl.getInstance().playImage(AccountBindActivity.this, avatarUrl, ivBindicon, options);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void exception(ApiException exception) {
                                                                System.out.println("weChat bind exception ->" + exception.getMessage());
                                                                ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.bind_exception));
                                                            }

                                                            @Override
                                                            public void error(ApiError apiError) {
                                                                // 4901 shows the bind_lose text and 4905 the
                                                                // other_users_bind text. Any other state is only
                                                                // logged.
                                                                switch (apiError.getState()) {
                                                                    case 4901:
                                                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.bind_lose));
                                                                        break;
                                                                    case 4905:
                                                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.other_users_bind));
                                                                        break;
                                                                }
                                                                System.out.println("weChat bind error ->" + apiError.getDesc());
                                                            }
                                                        });
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                                        // t.getMessage() is logged and tested below, so this path
                                        // expects a non-null message.
                                        System.out.println("微信授权失败 ->" + t.getMessage());
                                        // Only an error message containing "2008" shows a toast, a
                                        // fixed Chinese text asking the user to get the app from
                                        // an app market. Other errors are only logged.
                                        if (t.getMessage().contains("2008")) {
                                            ToastUtils.showToast(AccountBindActivity.this, "请先去应用市场下载微信app");
                                            return;
                                        }
                                    }

                                    @Override
                                    public void onCancel(SHARE_MEDIA platform, int action) {
                                        // A cancelled WeChat authorization is only logged and
                                        // leaves the screen unchanged.
                                        System.out.println("取消微信授权 ->");
                                    }
                                });
                            }

                            @Override
                            public void onError(SHARE_MEDIA platform, int action, Throwable t) {

                            }

                            @Override
                            public void onCancel(SHARE_MEDIA platform, int action) {

                            }
                        });

                        break;
                    case 3://邮箱
                        // Email binding also happens on its own screen, and this activity finishes
                        // in the same way as the phone case.
                        Intent intent = new Intent(AccountBindActivity.this, AccountBindEmailActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case 4://Facebook
                        // Facebook and Twitter go straight to getPlatformInfo, without clearing a
                        // stored authorization first.
                        UMShareAPI.get(AccountBindActivity.this).getPlatformInfo(AccountBindActivity.this, SHARE_MEDIA.FACEBOOK, new UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA platform) {
                                System.out.println("Facebook 授权开始 ->" + platform);
                            }

                            @Override
                            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                                System.out.println("Facebook 授权成功 ->" + platform + " ->>" + action + " ->>>" + data.toString());
                                // These Facebook values come from the SDK result map. The
                                // expiration is a date string, not a number of seconds, so it is
                                // parsed below.
                                final String linkUri = data.get("linkUri");
                                final String fid = data.get("uid");
                                final String accessToken = data.get("accessToken");
                                final String nickname = data.get("name");
                                final String avatarUrl = data.get("profilePictureUri");
                                final String expiration = data.get("expiration");
                                long time = 0;
                                // Parses the expiration with the Locale.US English weekday and
                                // month names, whatever the device language is. On ParseException,
                                // time stays 0 and 0 is sent as the expiry.
                                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
                                try {
                                    Date date = sdf.parse(expiration);
                                    time = date.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // Copied into a final local because the Runnable can capture only
                                // effectively final variables, and time is reassigned inside the
                                // try.
                                final long expireTime = time;

                                ThreadManager.exec(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sends the Facebook uid, link, access token, name, avatar
                                        // and parsed expiry with the snapshot's token. The user id
                                        // comes from a fresh read of the stored record.
                                        userApi.bindFacebook(fid, userInfo.getToken(), linkUri, accessToken, nickname, avatarUrl, expireTime, "",
                                                SingletonSetting.getInstance().getPhoneImei(AccountBindActivity.this),userApi.getUsersInfo(AccountBindActivity.this).getUserId(),new ApiCallBack() {
                                                    @Override
                                                    public void success(ApiResponse response) {
                                                        // Saves the reply with the earlier token, but makes
                                                        // no view change here. The screen shows the Facebook
                                                        // bind only when onResume next runs and reads this
                                                        // record.
                                                        UserInfo newUserInfo = new UserInfo(response.getMessage(), true);
                                                        String oldToken = userInfo.getToken();
                                                        newUserInfo.setToken(oldToken);
                                                        userApi.saveUsersInfoToLocal(AccountBindActivity.this, newUserInfo);
                                                        System.out.println("Facebook bind success ->" + response.getMessage());
                                                    }

                                                    @Override
                                                    public void exception(ApiException exception) {
                                                        // An exception shows the generic bind_exception
                                                        // toast and leaves the screen as it was.
                                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.bind_exception));
                                                        System.out.println("Facebook bind exception ->" + exception.getMessage());
                                                    }

                                                    @Override
                                                    public void error(ApiError apiError) {
                                                        // 4601 shows bind_lose and 4605 other_users_bind.
                                                        // Other states are only logged.
                                                        switch (apiError.getState()) {
                                                            case 4601:
                                                                ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.bind_lose));
                                                                break;
                                                            case 4605:
                                                                ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.other_users_bind));
                                                                break;
                                                        }
                                                        System.out.println("Facebook bind exception ->" + apiError.getDesc());
                                                    }
                                                });
                                    }
                                });
                            }

                            @Override
                            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                                // A failed or cancelled Facebook authorization is only logged.
                                System.out.println("Facebook 授权失败 ->" + t.getMessage());
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA platform, int action) {
                                System.out.println("Facebook 授权取消 ->");
                            }
                        });
                        break;
                    case 5://Twitter
                        UMShareAPI.get(AccountBindActivity.this).getPlatformInfo(AccountBindActivity.this, SHARE_MEDIA.TWITTER, new UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA platform) {
                                System.out.println("Twitter 授权开始->");
                            }

                            @Override
                            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                                System.out.println("Twitter 授权成功->" + platform + " ->>" + action + " ->>>" + data.toString());
                                // Twitter provides a usid and a two-part token; no avatar or
                                // expiry is read from the result.
                                final String usid = data.get("usid");
                                final String access_token_secret = data.get("access_token_secret");
                                final String access_token = data.get("access_token");
                                final String nickname = data.get("name");

                                ThreadManager.exec(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The token and user id here both come from a fresh read
                                        // of the stored record at request time. The trailing ""
                                        // argument is always empty on this path.
                                        userApi.bindTwitter(usid, userApi.getUsersInfo(AccountBindActivity.this).getToken(),access_token_secret, access_token, nickname, "",
                                                SingletonSetting.getInstance().getPhoneImei(AccountBindActivity.this),userApi.getUsersInfo(AccountBindActivity.this).getUserId(),new ApiCallBack() {
                                                    @Override
                                                    public void success(ApiResponse response) {
                                                        // The saved record's token is taken from the
                                                        // listener's snapshot. As with Facebook, the view
                                                        // changes only on the next onResume.
                                                        UserInfo newUserInfo = new UserInfo(response.getMessage(), true);
                                                        String oldToken = userInfo.getToken();
                                                        newUserInfo.setToken(oldToken);
                                                        userApi.saveUsersInfoToLocal(AccountBindActivity.this, newUserInfo);
                                                        System.out.println("Twitter bind success ->" + response.getMessage());
                                                    }

                                                    @Override
                                                    public void exception(ApiException exception) {
                                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.bind_exception));
                                                        System.out.println("Twitter bind exception ->" + exception.getMessage());
                                                    }

                                                    @Override
                                                    public void error(ApiError apiError) {
                                                        // 4701 shows bind_lose and 4705 other_users_bind.
                                                        // Other states are only logged.
                                                        switch (apiError.getState()) {
                                                            case 4701:
                                                                ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.bind_lose));
                                                                break;
                                                            case 4705:
                                                                ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.other_users_bind));
                                                                break;
                                                        }
                                                        System.out.println("Twitter bind error ->" + apiError.getDesc());
                                                    }
                                                });
                                    }
                                });
                            }

                            @Override
                            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                                // A failed or cancelled Twitter authorization is only logged.
                                System.out.println("Twitter 授权失败->" + t.getMessage());
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA platform, int action) {
                                System.out.println("Twitter 授权取消->");
                            }
                        });
                        break;
                }
            }
        });

        // Unlike the bind listener, this one reads the stored record on every tap, so the token,
        // user id and IMEI are the current ones.
        tvUnBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UserInfo userInfo = userApi.getUsersInfo(AccountBindActivity.this);
                String imei = SingletonSetting.getInstance().getPhoneImei(AccountBindActivity.this);
                String userId = userInfo.getUserId();
                String token = userInfo.getToken();
                // unBindAccount takes a string type code that differs from bind_type: phone "1",
                // email "2", QQ "3", WeChat "4", Twitter "5", Facebook "6". For example, bind_type
                // 2 (WeChat) sends "4".
                switch (bind_type) {
                    case 0://手机
                        userApi.unBindAccount(userId, "1", token, "", imei, new ApiCallBack() {
                            @Override
                            public void success(ApiResponse response) {
                                // Only state 2303 counts as unbound. Any other state in a success
                                // response leaves the record, the flags and the screen unchanged.
                                int state = response.getState();
                                if (state == 2303) {
                                    System.out.println("unbind mobile success ->" + response.getMessage());
                                    // Clears the phone locally and drops bind_mobile_succ, so the
                                    // next onResume stops forcing the bound phone view. The record
                                    // is saved before the handler redraws.
                                    userInfo.setMobile("");
                                    bind_mobile_succ = false;
                                    userApi.saveUsersInfoToLocal(AccountBindActivity.this, userInfo);
                                    // The redraw is posted so it runs on the handler's main-thread
                                    // Looper. Code 0 is the phone layout.
                                    handler.sendEmptyMessage(0);
                                }
                            }

                            @Override
                            public void exception(ApiException exception) {
                                System.out.println("unbind mobile exception ->" + exception.getMessage());
                            }

                            @Override
                            public void error(ApiError apiError) {
                                System.out.println("unbind mobile error ->" + apiError.getState());
                                // 4303 shows no_can_unbind_error and 4305 shows no_can_unbind.
                                // Every unbind branch handles these same two codes, and other
                                // states are only logged.
                                switch (apiError.getState()) {
                                    case 4303:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind_error));
                                        break;
                                    case 4305:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind));
                                        break;
                                }
                            }
                        });
                        break;
                    case 1://QQ
                        userApi.unBindAccount(userId, "3", token, "", imei, new ApiCallBack() {
                            @Override
                            public void success(ApiResponse response) {
                                System.out.println("unbind qq success ->" + response.getMessage());
                                int state = response.getState();
                                if (state == 2303) {
                                    // Clearing qId makes the next onResume take the not-bound QQ
                                    // branch.
                                    userInfo.setqId("");
                                    userApi.saveUsersInfoToLocal(AccountBindActivity.this, userInfo);
                                    // Handler code 2 is the QQ layout, not bind_type 1.
                                    handler.sendEmptyMessage(2);
                                }
                            }

                            @Override
                            public void exception(ApiException exception) {
                                System.out.println("unbind qq exception ->" + exception.getMessage());
                            }

                            @Override
                            public void error(ApiError apiError) {
                                System.out.println("unbind qq error ->" + apiError.getState());
                                switch (apiError.getState()) {
                                    case 4303:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind_error));
                                        break;
                                    case 4305:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind));
                                        break;
                                }
                            }
                        });
                        break;
                    case 2://微信
                        userApi.unBindAccount(userId, "4", token, "", imei, new ApiCallBack() {
                            @Override
                            public void success(ApiResponse response) {
                                System.out.println("unbind wechat success ->" + response.getMessage());
                                int state = response.getState();
                                if (state == 2303) {
                                    // Clearing weId makes the next onResume take the not-bound
                                    // WeChat branch.
                                    userInfo.setWeId("");
                                    userApi.saveUsersInfoToLocal(AccountBindActivity.this, userInfo);
                                    // Handler code 3 is the WeChat layout, not bind_type 2.
                                    handler.sendEmptyMessage(3);
                                }
                            }

                            @Override
                            public void exception(ApiException exception) {
                                System.out.println("unbind wechat exception ->" + exception.getMessage());
                            }

                            @Override
                            public void error(ApiError apiError) {
                                System.out.println("unbind wechat error ->" + apiError.getState());
                                switch (apiError.getState()) {
                                    case 4303:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind_error));
                                        break;
                                    case 4305:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind));
                                        break;
                                }
                            }
                        });
                        break;
                    case 3://邮箱
                        userApi.unBindAccount(userId, "2", token, "", imei, new ApiCallBack() {
                            @Override
                            public void success(ApiResponse response) {
                                int state = response.getState();
                                if (state == 2303) {
                                    System.out.println("unbind email success ->" + response.getMessage());
                                    // Clears the stored email. Without the flag reset on the next
                                    // line, onResume would check bind_email_succ first and keep
                                    // showing the bound email.
                                    userInfo.setEmail("");
                                    bind_email_succ = false;
                                    userApi.saveUsersInfoToLocal(AccountBindActivity.this, userInfo);
                                    // Handler code 1 is the email layout, not bind_type 3.
                                    handler.sendEmptyMessage(1);
                                }
                            }

                            @Override
                            public void exception(ApiException exception) {
                                System.out.println("unbind email exception ->" + exception.getMessage());
                            }

                            @Override
                            public void error(ApiError apiError) {

                                System.out.println("unbind email error ->" + apiError.getDesc());
                                switch (apiError.getState()) {
                                    case 4303:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind_error));
                                        break;
                                    case 4305:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind));
                                        break;
                                }
                            }
                        });
                        break;
                    case 4://Facebook
                        userApi.unBindAccount(userId, "6", token, "", imei, new ApiCallBack() {
                            @Override
                            public void success(ApiResponse response) {
                                System.out.println("unbind facebook success ->" + response.getMessage());
                                int state = response.getState();
                                if (state == 2303) {
                                    // Clearing fId makes the next onResume take the not-bound
                                    // Facebook branch.
                                    userInfo.setfId("");
                                    userApi.saveUsersInfoToLocal(AccountBindActivity.this, userInfo);
                                    // Facebook unbind posts code 4 to the handler.
                                    handler.sendEmptyMessage(4);
                                }
                            }

                            @Override
                            public void exception(ApiException exception) {
                                System.out.println("unbind facebook exception ->" + exception.getMessage());
                            }

                            @Override
                            public void error(ApiError apiError) {
                                System.out.println("unbind facebook error ->" + apiError.getState());
                                switch (apiError.getState()) {
                                    case 4303:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind_error));
                                        break;
                                    case 4305:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind));
                                        break;
                                }
                            }
                        });
                        break;
                    case 5://Twitter
                        userApi.unBindAccount(userId, "5", token, "", imei, new ApiCallBack() {
                            @Override
                            public void success(ApiResponse response) {
                                System.out.println("unbind twitter success ->" + response.getMessage());
                                int state = response.getState();
                                if (state == 2303) {
                                    // Clearing tId makes the next onResume take the not-bound
                                    // Twitter branch.
                                    userInfo.settId("");
                                    userApi.saveUsersInfoToLocal(AccountBindActivity.this, userInfo);
                                    // Twitter unbind posts code 5 to the handler.
                                    handler.sendEmptyMessage(5);
                                }
                            }

                            @Override
                            public void exception(ApiException exception) {
                                System.out.println("unbind twitter exception ->" + exception.getMessage());
                            }

                            @Override
                            public void error(ApiError apiError) {
                                System.out.println("unbind twitter error ->" + apiError.getState());
                                switch (apiError.getState()) {
                                    case 4303:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind_error));
                                        break;
                                    case 4305:
                                        ToastUtils.showToastOnUiThread(AccountBindActivity.this, getResources().getString(R.string.no_can_unbind));
                                        break;
                                }
                            }
                        });
                        break;
                }
            }
        });

        // This first layout comes from the extras alone. onResume runs right after onCreate and
        // may replace it from the stored record.
        switch (bind_type) {
            case 0://手机
                // For phone and email, isBinded picks the starting state. For example, binded true
                // with bind_name "x" shows the label, then ": x", and the unbind button.
                if (isBinded) {
                    tvBind.setVisibility(View.GONE);
                    tvUnBind.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(bind_name)) {
                        tvBindDesc.setText(getResources().getString(R.string.bind_phone_number));
                    } else {
                        tvBindDesc.setText(getResources().getString(R.string.bind_phone_number) + ": " + bind_name);
                    }
                    tvTitle.setText(getResources().getString(R.string.bind_phone_number));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_mobile_phone_off));
                } else {
                    // Not bound: this branch sets both button visibilities explicitly and shows
                    // the bind-phone prompt.
                    tvBind.setVisibility(View.VISIBLE);
                    tvUnBind.setVisibility(View.GONE);
                    tvBind.setText(getResources().getString(R.string.bind_phone_number));
                    tvBindDesc.setText(getResources().getString(R.string.not_bind_phone_number));
                    tvTitle.setText(getResources().getString(R.string.bind_phone_number));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_mobile_phone_on));
                }
                break;
            case 1://QQ
                // QQ always starts with the not-bound text and logo. Button visibility is left as
                // the layout file sets it until onResume decides.
                tvBind.setText(getResources().getString(R.string.bind_qq));
                tvBindDesc.setText(getResources().getString(R.string.not_bind_qq));
                tvTitle.setText(getResources().getString(R.string.bind_qq));
                ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_qq));
                break;
            case 2://微信
                // WeChat likewise starts with the not-bound text and logo, and button visibility
                // is left to the layout file.
                tvBind.setText(getResources().getString(R.string.bind_wechat));
                tvBindDesc.setText(getResources().getString(R.string.not_bind_wechat));
                tvTitle.setText(getResources().getString(R.string.bind_wechat));
                ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_wechat));
                break;
            case 3://邮箱
                // Email bound: hides the bind button and shows bind_name after the label when it
                // is non-empty.
                if (isBinded) {
                    tvBind.setVisibility(View.GONE);
                    tvUnBind.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(bind_name)) {
                        tvBindDesc.setText(getResources().getString(R.string.bind_email));
                    } else {
                        tvBindDesc.setText(getResources().getString(R.string.bind_email) + ": " + bind_name);
                    }
                    tvTitle.setText(getResources().getString(R.string.bind_email));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_off));
                } else {
                    // Email not bound: only the texts and icon are set here, so the button
                    // visibility comes from the layout file.
                    tvBind.setText(getResources().getString(R.string.bind_email));
                    tvBindDesc.setText(getResources().getString(R.string.not_bind_email));
                    tvTitle.setText(getResources().getString(R.string.bind_email));
                    ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_on));
                }
                break;
            case 4://Facebook
                tvBind.setText(getResources().getString(R.string.bind_email));
                tvBindDesc.setText(getResources().getString(R.string.not_bind_email));
                tvTitle.setText(getResources().getString(R.string.bind_email));
                ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_on));
                break;
            case 5://Twitter
                tvBind.setText(getResources().getString(R.string.bind_email));
                tvBindDesc.setText(getResources().getString(R.string.not_bind_email));
                tvTitle.setText(getResources().getString(R.string.bind_email));
                ivBindicon.setImageDrawable(getResources().getDrawable(R.mipmap.bg_bind_e_maill_on));
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of an activity started by the social SDK back to UMShareAPI, which
        // needs it to deliver the authorization outcome to the pending UMAuthListener. Without
        // this, the QQ, WeChat, Facebook and Twitter bind callbacks may never run.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
