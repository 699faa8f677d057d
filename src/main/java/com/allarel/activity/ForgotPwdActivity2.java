/*
 * Second step of setting a password: it takes a new password twice and submits it in one of two
 * modes chosen by intent extras. With bind_setting_pwd set, it sets the password for the stored
 * user's token and, on success, opens AccountBindActivity with an email or mobile flag chosen by
 * email_or_mobile. Otherwise it calls forgotPassWord with the temporary token and account passed
 * from ForgotPwdActivity1, and opens ForgotPwdActivity3 on success. isSetPwd only changes where
 * the back button leads. Both fields have their own show/hide toggle.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.utils.HLUtils;
import com.allarel.utils.ToastUtils;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;
import com.calberio.utils.ThreadManager;

public class ForgotPwdActivity2 extends BaseActivity implements View.OnClickListener {

    /**
     * Shared by both toggles, so it holds the state set by whichever toggle was tapped last.
     */
    private boolean eyeOpen = false;
    private ImageView ivBack, ivLookPwd1, ivLookPwd2;
    private TextView tvTitle;
    private EditText etNewPwd, etOkNewPwd;
    private RelativeLayout rlPage2, rlOk;
    /**
     * Copies of the "tmpToken" and "account" extras. getStringExtra gives null when an extra is
     * missing, as in the bind mode.
     */
    private String tempToken = null, contactWay = null;
    private UserApi userApi;
    /**
     * All three come from boolean extras with a default of false. With no extras at all, the
     * screen therefore runs the forgot-password mode and back returns to ForgotPwdActivity1.
     */
    private boolean isSetPwd, bind_setting_pwd, email_or_mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forgot_pwd2);

        Intent intent = getIntent();
        String tmpToken = intent.getStringExtra("tmpToken");
        String account = intent.getStringExtra("account");
        bind_setting_pwd = intent.getBooleanExtra("bind_setting_pwd",false);
        email_or_mobile = intent.getBooleanExtra("email_or_mobile",false);

        isSetPwd = intent.getBooleanExtra("isSetPwd", false);

        tempToken = tmpToken;
        contactWay = account;

        tvTitle = findViewById(R.id.tv_title);
        ivBack = findViewById(R.id.iv_back);
        etNewPwd = findViewById(R.id.et_newPwd);
        etOkNewPwd = findViewById(R.id.et_ok_newPwd);
        ivLookPwd1 = findViewById(R.id.iv_lookPwd1);
        ivLookPwd2 = findViewById(R.id.iv_lookPwd2);
        rlOk = findViewById(R.id.rl_ok);
        rlOk.setOnClickListener(this);

        ivBack.setOnClickListener(this);
        ivLookPwd1.setOnClickListener(this);
        ivLookPwd2.setOnClickListener(this);

        // The title tells the two modes apart: setting_pwd for the bind mode, forgot_pwd
        // otherwise.
        if (bind_setting_pwd){
            tvTitle.setText(getResources().getString(R.string.setting_pwd));
        } else {
            tvTitle.setText(getResources().getString(R.string.forgot_pwd));
        }

        userApi = UserApiImpl.getInstance();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                // Outside the isSetPwd flow, back starts a fresh ForgotPwdActivity1, because that
                // screen closed itself when it opened this one.
                if (!isSetPwd) {
                    startActivity(new Intent(ForgotPwdActivity2.this, ForgotPwdActivity1.class));
                }
                break;

            case R.id.iv_lookPwd1:
                // Each toggle reads the current input type of its own field to decide whether to
                // mask or reveal it.
                if ((etNewPwd.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    etNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivLookPwd1.setImageResource(R.mipmap.ic_password_off);
                    eyeOpen = false;
                }else {
                    etNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivLookPwd1.setImageResource(R.mipmap.ic_password_on);
                    eyeOpen = true;
                }
                break;

            case R.id.iv_lookPwd2:
                // Same test as the first toggle, but applied only to the confirm field, so the two
                // fields can be shown or hidden independently.
                if ((etOkNewPwd.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    etOkNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivLookPwd2.setImageResource(R.mipmap.ic_password_off);
                    eyeOpen = false;
                }else {
                    etOkNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivLookPwd2.setImageResource(R.mipmap.ic_password_on);
                    eyeOpen = true;
                }
                break;

            case R.id.rl_ok:
                // If either field is empty, the process stops before any format check.
                if (TextUtils.isEmpty(etNewPwd.getText()) || TextUtils.isEmpty(etOkNewPwd.getText())) {
                    ToastUtils.showToast(ForgotPwdActivity2.this, getResources().getString(R.string.pwd_not_null));
                    return;
                }
                // The format toast appears only when both entries fail HLUtils.isPassword. A pair
                // where only one entry fails differs from the other and is caught by the equality
                // check below.
                if (!HLUtils.isPassword(etNewPwd.getText().toString().trim()) && !HLUtils.isPassword(etOkNewPwd.getText().toString().trim())) {
                    ToastUtils.showToast(ForgotPwdActivity2.this, getResources().getString(R.string.send_right_pwd));
                    return;
                }
                // The comparison uses trimmed text, so "abc123 " and "abc123" count as equal. A
                // mismatch clears both fields so the user retypes them.
                if (!etNewPwd.getText().toString().trim().equals(etOkNewPwd.getText().toString().trim())) {
                    ToastUtils.showToast(ForgotPwdActivity2.this, getResources().getString(R.string.pwd_no_same));
                    etNewPwd.setText("");
                    etOkNewPwd.setText("");
                    return;
                }

                // The request is handed to ThreadManager.exec. The field texts are read inside the
                // Runnable when it runs, not at the time of the click.
                ThreadManager.exec(new Runnable() {
                    @Override
                    public void run() {

                        if (bind_setting_pwd){ // 绑定后设置密码
                            // Bind mode uses the token from the locally stored UserInfo instead of
                            // the temporary token from the first step.
                            UserInfo userInfo  = userApi.getUsersInfo(ForgotPwdActivity2.this);
                            String token = userInfo.getToken();
                            userInfo.getEmail();
                            userInfo.getMobile();

                            // Both branches send the same setPassword call. They differ only in
                            // the success extra (bind_email_succ or bind_mobile_succ) and in which
                            // extra error state they handle (4107 or 4109).
                            if (email_or_mobile){
                                // Arguments are the user token, the trimmed new password, an empty
                                // string, and the device IMEI from SingletonSetting.
                                userApi.setPassword(token, etNewPwd.getText().toString().trim(),
                                        "", SingletonSetting.getInstance().getPhoneImei(ForgotPwdActivity2.this), new ApiCallBack() {
                                            @Override
                                            public void success(ApiResponse arg0) {
                                                // Reaching success is not enough: only state 2104
                                                // updates the stored user and moves on. Any other
                                                // state is only logged.
                                                int code = arg0.getState();
                                                if (code == 2104) { // 设置成功
                                                    ToastUtils.showToastOnUiThread(ForgotPwdActivity2.this, getResources().getString(R.string.setting_pwd_success));
                                                    // The updated UserInfo is saved locally before
                                                    // AccountBindActivity opens. That activity receives
                                                    // bind_email_succ=true and this screen closes.
                                                    userInfo.setPassword_had_set(false);
                                                    userApi.saveUsersInfoToLocal(ForgotPwdActivity2.this, userInfo);
                                                    Intent intent = new Intent(ForgotPwdActivity2.this, AccountBindActivity.class);
                                                    intent.putExtra("bind_email_succ",true);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                                System.out.println("set email pwd succ ->" + arg0.getMessage());
                                            }

                                            @Override
                                            public void exception(ApiException arg0) {
                                                System.out.println("set email pwd exception ->" + arg0.getMessage());
                                            }

                                            @Override
                                            public void error(ApiError arg0) {
                                                // Only 4104 and 4107 show a toast in the email
                                                // branch. Other error states are just logged.
                                                switch (arg0.getState()) {
                                                    case 4104:
                                                        ToastUtils.showToastOnUiThread(ForgotPwdActivity2.this, getResources().getString(R.string.setting_pwd_lose));
                                                        break;
                                                    case 4107:
                                                        ToastUtils.showToastOnUiThread(ForgotPwdActivity2.this, getResources().getString(R.string.setting_pwd_lose3));
                                                        break;
                                                }

                                                System.out.println("set email pwd error ->" + arg0.getState());
                                            }
                                        });
                            } else {
                                userApi.setPassword(token, etNewPwd.getText().toString().trim(),
                                        "", SingletonSetting.getInstance().getPhoneImei(ForgotPwdActivity2.this), new ApiCallBack() {
                                            @Override
                                            public void success(ApiResponse arg0) {
                                                int code = arg0.getState();
                                                if (code == 2104) { // 设置成功
                                                    ToastUtils.showToastOnUiThread(ForgotPwdActivity2.this, getResources().getString(R.string.setting_pwd_success));
                                                    // Same local update as the email branch.
                                                    // AccountBindActivity then receives bind_mobile_succ
                                                    // instead.
                                                    userInfo.setPassword_had_set(false);
                                                    userApi.saveUsersInfoToLocal(ForgotPwdActivity2.this, userInfo);
                                                    Intent intent = new Intent(ForgotPwdActivity2.this, AccountBindActivity.class);
                                                    intent.putExtra("bind_mobile_succ",true);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                                System.out.println("set mobile pwd succ ->" + arg0.getMessage());
                                            }

                                            @Override
                                            public void exception(ApiException arg0) {
                                                System.out.println("set mobile pwd exception ->" + arg0.getMessage());
                                            }

                                            @Override
                                            public void error(ApiError arg0) {
                                                // The mobile branch handles 4109 with
                                                // setting_pwd_lose2, where the email branch handles
                                                // 4107. Any other error state is only logged.
                                                switch (arg0.getState()) {
                                                    case 4104:
                                                        ToastUtils.showToastOnUiThread(ForgotPwdActivity2.this, getResources().getString(R.string.setting_pwd_lose));
                                                        break;
                                                    case 4109:
                                                        ToastUtils.showToastOnUiThread(ForgotPwdActivity2.this, getResources().getString(R.string.setting_pwd_lose2));
                                                        break;
                                                }

                                                System.out.println("set mobile pwd error ->" + arg0.getState());
                                            }
                                        });
                            }
                        } else {

                            // Forgot mode sends the temporary token and account taken from the
                            // extras, plus the trimmed new password. A null token here means step
                            // one never stored one.
                            userApi.forgotPassWord(tempToken, contactWay, etNewPwd.getText().toString().trim(),
                                    new ApiCallBack() {
                                        @Override
                                        public void success(ApiResponse arg0) {
                                            // The response message is logged without being
                                            // checked. Any success callback leads on to
                                            // ForgotPwdActivity3.
                                            String msg = arg0.getMessage();
                                            System.out.println("msg forgot password ->" + msg);
                                            // On success this step closes and ForgotPwdActivity3
                                            // opens. An exception shows a failure toast.
                                            finish();
                                            startActivity(new Intent(ForgotPwdActivity2.this, ForgotPwdActivity3.class));
                                        }
                                        @Override
                                        public void exception(ApiException arg0) {
                                            ToastUtils.showToastOnUiThread(ForgotPwdActivity2.this, getResources().getString(R.string.setting_pwd_lose));
                                        }

                                        @Override
                                        public void error(ApiError arg0) {
                                            // Only states 4014 and 4005 show a toast. With any
                                            // other error state the screen stays open and nothing
                                            // is shown.
                                            switch (arg0.getState()){
                                                case 4014: // 旧密码错误
                                                    ToastUtils.showToastOnUiThread(ForgotPwdActivity2.this, getResources().getString(R.string.old_pwd_error));
                                                    break;
                                                case 4005:
                                                    ToastUtils.showToastOnUiThread(ForgotPwdActivity2.this, getResources().getString(R.string.send_right_pwd));
                                                    break;
                                            }
                                        }
                                    });

                        }

                    }
                });

                break;
        }
    }
}
