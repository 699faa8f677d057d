/*
 * A screen that links a phone number to the signed-in account. The send-code tap checks the number
 * and asks the user API for an SMS code. On success it starts a 60-second countdown that locks the
 * send button. The bind tap runs on a worker thread: it reads the stored user info, checks the
 * area code, number and code, then calls bindPhoneNumber. Depending on the reply state, it either
 * saves the new user info and opens AccountBindActivity, or shows a bottom popup. That popup saves
 * the user details and leads to AccountBindActivity or ForgotPwdActivity2. The country picker
 * fills the area-code field through activity result code 12.
 */
package com.allarel.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.country.CountryActivity;
import com.allarel.utils.HLUtils;
import com.allarel.utils.ToastUtils;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;
import com.calberio.utils.ThreadManager;

public class AccountBindPhoneNumActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private RelativeLayout rlChosedCountry;
    private TextView tv_countryName;
    private TextView tvSendCode;
    private EditText etNum, etCode;
    private TextView tvBind;

    /**
     * Countdown for the send-code button: it is built in onCreate, started only after getSmsCode
     * succeeds, and cancelled in onDestroy.
     */
    private TimeCount time;
    private UserApi userApi;
    private EditText editText_countryNum;
    private PopupWindow isSettingPwdPopwindow;
    /**
     * Set to false on each successful code request.
     */
    private boolean smsCodeChecked = false;

    /**
     * Language value passed with every SMS-code request.
     */
    private static String lang = "zh";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind_phone_num);
        initView();
        // 60000 ms total with 1000 ms ticks gives about sixty onTick calls before onFinish
        // re-enables the send button.
        time = new TimeCount(60000, 1000);
        userApi = UserApiImpl.getInstance();

    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        TextView textView = (TextView) findViewById(R.id.tv_1);
        rlChosedCountry = (RelativeLayout) findViewById(R.id.rl_country);
        tv_countryName = (TextView) findViewById(R.id.tv_chosed_country);
        editText_countryNum = (EditText) findViewById(R.id.edt_chosed_country_num);
        etCode = (EditText) findViewById(R.id.et_code);
        tvSendCode = (TextView) findViewById(R.id.tv_send_code);
        etNum = (EditText) findViewById(R.id.et_num);
        tvBind = (TextView) findViewById(R.id.tv_bind);

        tvTitle.setText(getResources().getString(R.string.bind_phone_number));

        rlChosedCountry.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvSendCode.setOnClickListener(this);
        tvBind.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_country:
                // Request code 12 must match the check in onActivityResult, or the chosen country
                // is never copied into the fields.
                startActivityForResult(new Intent(this, CountryActivity.class), 12);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_send_code:
                String num = etNum.getText().toString();
                // The area code is sent without "+", so "+86" is sent as "86"; any other text is
                // passed on as typed.
                String countryNum = editText_countryNum.getText().toString().replace("+", "").trim();
                // Only the number is checked before the request; an empty area code still goes to
                // the server.
                if (!HLUtils.isMobile(num)) {
                    ToastUtils.showToast(AccountBindPhoneNumActivity.this, getResources().getString(R.string.please_input_mobile_number));
                    return;
                }

                // The timer starts only when the server accepts the request, so a failed request
                // leaves the button clickable for another try.
                userApi.getSmsCode(countryNum, num, lang, 0, new ApiCallBack() {

                    @Override
                    public void success(ApiResponse arg0) {
                        time.start();
                        smsCodeChecked = false;
                    }

                    @Override
                    public void exception(ApiException arg0) {
                        System.out.println("reg ApiException ->" + arg0.getStackTrace());
                        ToastUtils.showToastOnUiThread(AccountBindPhoneNumActivity.this, getResources().getString(R.string.network_conn_lose));
                    }

                    @Override
                    public void error(ApiError arg0) {

                        // Each known state code shows its own message; any other code shows
                        // nothing.
                        switch (arg0.getState()) {
                            case 4007:
                                ToastUtils.showToast(AccountBindPhoneNumActivity.this, getResources().getString(R.string.sixty_not_send));
                                break;
                            case 4008:
                                ToastUtils.showToast(AccountBindPhoneNumActivity.this, getResources().getString(R.string.registered_mobile));
                                break;
                            case 4013:
                                ToastUtils.showToast(AccountBindPhoneNumActivity.this, getResources().getString(R.string.registered_sms_send_more));
                                break;
                        }
                    }
                });


                break;
            case R.id.tv_bind:
                // The bind request and the stored-user read run off the main thread, so every
                // message in this block goes through showToastOnUiThread.
                ThreadManager.exec(new Runnable() {
                    @Override
                    public void run() {
                        final UserInfo userInfo = userApi.getUsersInfo(AccountBindPhoneNumActivity.this);
                        final String areaCode1 = editText_countryNum.getText().toString();
                        // Only "+" and surrounding spaces are removed; the result must then parse
                        // as an int.
                        String replace = areaCode1.replace("+", "").trim();
                        // The country field must hold only digits once "+" is removed, e.g. "+86"
                        // gives 86. Empty or non-numeric text shows a message and stops the bind
                        // before the checks below.
                        int areaCode;
                        try {
                            areaCode = Integer.parseInt(replace);
                        } catch (NumberFormatException e) {
                            ToastUtils.showToastOnUiThread(AccountBindPhoneNumActivity.this, getResources().getString(R.string.please_input_mobile_number));
                            return;
                        }
                        // Checks run in order: area code, then empty number, then number format,
                        // then empty code. The first failure shows its message and returns before
                        // any network call.
                        final String userId = userInfo.getUserId();
                        final String mobile = etNum.getText().toString().trim();
                        String code = etCode.getText().toString().trim();
                        if (TextUtils.isEmpty(mobile)) {
                            ToastUtils.showToastOnUiThread(AccountBindPhoneNumActivity.this, getResources().getString(R.string.please_input_mobile_number));
                            return;
                        }
                        if (!HLUtils.isMobile(mobile)) {
                            ToastUtils.showToastOnUiThread(AccountBindPhoneNumActivity.this, getResources().getString(R.string.please_input_mobile_number));
                            return;
                        }
                        if (TextUtils.isEmpty(code)) {
                            ToastUtils.showToastOnUiThread(AccountBindPhoneNumActivity.this, getResources().getString(R.string.please_input_sms_checkcode));
                            return;
                        }

                        // These values are read from the stored user info before the call, so the
                        // callbacks and the popup can reuse them after the server replies.
                        String token = userInfo.getToken();
                        final String userName = userInfo.getUserName();
                        final String avatar = userInfo.getAvatar();
                        final String email = userInfo.getEmail();
                        final String qId = userInfo.getqId();
                        final String weId = userInfo.getWeId();

                        // The empty string and the device IMEI are passed as they are; areaCode
                        // goes as the parsed int, e.g. 86.
                        userApi.bindPhoneNumber(userId, token, areaCode, mobile, code, "", SingletonSetting.getInstance().getPhoneImei(AccountBindPhoneNumActivity.this), new ApiCallBack() {

                            @Override
                            public void success(final ApiResponse arg0) {
                                // Only states 2113 and 2007 lead anywhere; any other success state
                                // is only logged.
                                switch (arg0.getState()) {
                                    case 2113:
                                        System.out.println("bind phone number success 111 ->" + arg0.getMessage());
                                        Intent intent = new Intent(AccountBindPhoneNumActivity.this, AccountBindActivity.class);
                                        // The stored user is rebuilt from the response message,
                                        // then given the token from before the call, since the
                                        // message alone is used to build it.
                                        UserInfo userInfo = new UserInfo(arg0.getMessage(), true);
                                        userInfo.setToken(token);
                                        userApi.saveUsersInfoToLocal(AccountBindPhoneNumActivity.this, userInfo);
                                        intent.putExtra("bind_mobile_succ", true);
                                        startActivity(intent);
                                        finish();
                                        break;
                                    case 2007:
                                        // The popup has to be built on the UI thread, so it is
                                        // posted with runOnUiThread.
                                        final String tokenCopy = token;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showSetPwdPopWindow(tokenCopy, arg0.getMessage(), mobile, userId, avatar, userName, qId, weId, email);
                                            }
                                        });
                                        break;
                                }

                                System.out.println("bind phone number success ->" + arg0.getMessage());

                            }

                            @Override
                            public void exception(ApiException arg0) {
                                ToastUtils.showToastOnUiThread(AccountBindPhoneNumActivity.this, getResources().getString(R.string.bind_exception));
                                System.out.println("bind phone number exception ->" + arg0.getMessage());
                            }

                            @Override
                            public void error(ApiError arg0) {
                                // Known error states show their own message; the error description
                                // is logged in every case.
                                switch (arg0.getState()) {
                                    case 4008:
                                        ToastUtils.showToastOnUiThread(AccountBindPhoneNumActivity.this, getResources().getString(R.string.other_users_bind));
                                        break;
                                    case 4113:
                                        ToastUtils.showToastOnUiThread(AccountBindPhoneNumActivity.this, getResources().getString(R.string.bind_lose));
                                        break;
                                }
                                System.out.println("bind phone number error ->" + arg0.getDesc());
                            }

                        });
                    }
                });

                break;
        }
    }

    /**
     * Builds a full-width popup 148 dp high, anchored to the bottom of the screen over the bind
     * button. The window is dimmed to half opacity while the popup is open, and full opacity comes
     * back in the dismiss listener. Both buttons save the passed details into the stored user and
     * close this screen. Cancel goes to AccountBindActivity; confirm goes to ForgotPwdActivity2
     * with set-password flags.
     */
    private void showSetPwdPopWindow(final String token, final String msg, final String mobile, final String userId, final String avatar, final String userName, final String qId, final String weId, final String email) {
        View view = View.inflate(this, R.layout.show_set_pwd_popwindow, null);
        TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);

        // DensityUtil.dip2px turns 148 dp into pixels for the current screen density.
        isSettingPwdPopwindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 148));

        isSettingPwdPopwindow.setFocusable(true);
        isSettingPwdPopwindow.setOutsideTouchable(true);
        // A non-null background lets PopupWindow handle touches outside it, so an outside tap can
        // dismiss it along with the outside-touchable flag.
        isSettingPwdPopwindow.setBackgroundDrawable(new BitmapDrawable());
        isSettingPwdPopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        // Called after the dismiss listener is set, so every way of closing the popup, including
        // outside taps, restores the alpha.
        backgroundAlpha(0.5f);
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Dismissing first fires the dismiss listener, which restores the window alpha
                // before the next screen opens.
                isSettingPwdPopwindow.dismiss();
                Intent intent = new Intent(AccountBindPhoneNumActivity.this, AccountBindActivity.class);
                UserInfo userInfo2 = userApi.getUsersInfo(AccountBindPhoneNumActivity.this);
                // Concatenating with "" makes each value a String; a null value is stored as the
                // text "null".
                userInfo2.setToken("" + token);
                userInfo2.setMobile("" + mobile);
                userInfo2.setUserId("" + userId);

                userInfo2.setAvatar("" + avatar);
                userInfo2.setUserName("" + userName);
                userInfo2.setEmail("" + email);

                // QQ and WeChat ids are overwritten only when non-empty, so an id already in local
                // storage stays when the passed one is blank.
                if (!TextUtils.isEmpty(qId)) userInfo2.setqId(qId);
                if (!TextUtils.isEmpty(weId)) userInfo2.setWeId(weId);
                userApi.saveUsersInfoToLocal(AccountBindPhoneNumActivity.this, userInfo2);
                intent.putExtra("bind_mobile_succ", true);

                startActivity(intent);
                finish();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(AccountBindPhoneNumActivity.this, ForgotPwdActivity2.class);
                UserInfo userInfo2 = userApi.getUsersInfo(AccountBindPhoneNumActivity.this);
                userInfo2.setToken("" + token);
                userInfo2.setMobile("" + mobile);
                userInfo2.setUserId("" + userId);

                userInfo2.setAvatar("" + avatar);
                userInfo2.setUserName("" + userName);
                userInfo2.setEmail("" + email);

                if (!TextUtils.isEmpty(qId)) userInfo2.setqId(qId);
                if (!TextUtils.isEmpty(weId)) userInfo2.setWeId(weId);
                // User details are saved before the password screen opens, so that screen can read
                // the new token and mobile from local storage.
                userApi.saveUsersInfoToLocal(AccountBindPhoneNumActivity.this, userInfo2);


                intent.putExtra("bind_setting_pwd", true);
                intent.putExtra("email_or_mobile", false);
                intent.putExtra("isSetPwd", true);
                // Dismissed after the save, so the dim stays until just before the next screen
                // starts.
                isSettingPwdPopwindow.dismiss();

                startActivity(intent);
                finish();
            }
        });
        isSettingPwdPopwindow.setAnimationStyle(R.style.popwindow_anim_style);

        isSettingPwdPopwindow.showAtLocation(tvBind, Gravity.BOTTOM, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code leaves both fields as they were.
        if ((requestCode == 12) && (resultCode == RESULT_OK)) {
            // The extras are expected to carry the "countryName" and "countryNumber" strings from
            // CountryActivity.
            Bundle bundle = data.getExtras();
            String countryName = bundle.getString("countryName");
            String countryNumber = bundle.getString("countryNumber");

            editText_countryNum.setText(countryNumber);
            tv_countryName.setText(countryName);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from touching the send button after the screen is gone.
        time.cancel();
        super.onDestroy();
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Window opacity, where 0.5 dims the screen behind the popup and 1 restores it.
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            tvSendCode.setText(getResources().getString(R.string.getSmsCode));
            tvSendCode.setClickable(true);
            tvSendCode.setBackgroundResource(R.drawable.sms_code_shape_blue);

        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            tvSendCode.setClickable(false);
            tvSendCode.setBackgroundResource(R.drawable.sms_code_shape2);
            // Whole seconds left are shown, so 45300 ms remaining shows the sended text followed
            // by "45s".
            tvSendCode.setText(getResources().getString(R.string.sended) + millisUntilFinished / 1000 + "s");
        }
    }
}
