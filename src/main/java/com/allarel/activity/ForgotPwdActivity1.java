/*
 * First step of password recovery: the user enters a phone number or email, requests a code, then
 * types the code they received. Sending the code starts a 60-second TimeCount that locks the send
 * button. Each edit of the code field clears isSuccess, and a 4- or 6-character code is checked
 * with the server, whose success sets isSuccess and stores the returned temporary token in
 * tmpToken. Editing the account also clears isSuccess. Next checks the inputs, requires isSuccess,
 * and passes tmpToken and the account to ForgotPwdActivity2 before closing this screen.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.utils.HLUtils;
import com.allarel.utils.ToastUtils;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPwdActivity1 extends BaseActivity implements View.OnClickListener {

    private EditText etAccount, etCode, etPicCode;
    private ImageView ivBack, ivPicCode;
    private LinearLayout llPicCode;
    private TextView tvSendCode, tvNext;
    private TimeCount time;

    private String codeToken = null;
    /**
     * picCodeChecked follows the visibility of the picture-code row and makes Next require that
     * field. smsCodeChecked is cleared when a code is sent and set when one is accepted. isSuccess
     * is the gate Next actually checks.
     */
    private boolean picCodeChecked = false, smsCodeChecked = false, isSuccess = false;
    /**
     * Filled from result.tempToken of the last accepted code check. It stays null until then and
     * is forwarded to ForgotPwdActivity2 under the key "tmpToken".
     */
    private String tmpToken = null;
    private UserApi userApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forgot_pwd);
        // 60000 ms in total with a 1000 ms step, so onTick fires about once a second. With 45000
        // ms left, for example, the button reads "45s".
        time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
        userApi = UserApiImpl.getInstance();
        initView();
        // Must come after initView, because it touches the picture-code views found there. It also
        // leaves picCodeChecked false, so Next does not demand a picture code.
        hidePicCode();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.forgot_pwd);
        etAccount = (EditText) findViewById(R.id.et_account);
        tvSendCode = (TextView) findViewById(R.id.tv_send_code);
        etCode = (EditText) findViewById(R.id.et_code);
        tvNext = (TextView) findViewById(R.id.tv_next);
        llPicCode = (LinearLayout) findViewById(R.id.ll_picCode);
        etPicCode = (EditText) findViewById(R.id.et_picCode);
        ivPicCode = (ImageView) findViewById(R.id.iv_picCode);

        ivBack.setOnClickListener(this);
        tvSendCode.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A code accepted for the old account no longer counts once the account text
                // changes, so Next is blocked again.
                isSuccess = false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Instead of just going back, this closes the screen and opens LoginActivity. The
                // back key in onKeyDown does the same.
                finish();
                startActivity(new Intent(ForgotPwdActivity1.this, LoginActivity.class));
                break;

            case R.id.tv_send_code:
                if (TextUtils.isEmpty(etAccount.getText())) {
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.account_not_null));
                    return;
                }
                // The account decides the channel: digits only go to getSmsCode, an email address
                // goes to getEmailCode. Any other text sends nothing, but the code watcher below
                // is still attached.
                if (HLUtils.isNumeric(etAccount.getText().toString().trim())) {
                    userApi.getSmsCode("", etAccount.getText().toString().trim(), Locale.getDefault().getLanguage(),
                            1, new ApiCallBack() {
                                @Override
                                public void success(ApiResponse arg0) {
                                    // The countdown starts only after the server accepts the
                                    // request, so on an error the button stays clickable for
                                    // another try.
                                    time.start();
                                    smsCodeChecked = false;
                                }

                                @Override
                                public void exception(ApiException arg0) {
                                    System.out.println("forgot pwd exception->" + arg0.getMessage());
                                }

                                @Override
                                public void error(ApiError arg0) {
                                    System.out.println("arg0  forgot pwd->" + arg0.getState() + "arg0  forgot pwd ->" + arg0.getDesc());
                                    // Only these three states show a toast. Any other error state
                                    // is just logged.
                                    switch (arg0.getState()) {
                                        case 4007: // 60s未发送
                                            ToastUtils.showToastOnUiThread(ForgotPwdActivity1.this, getResources().getString(R.string.sixty_not_send));
                                            break;
                                        case 4009:
                                            ToastUtils.showToastOnUiThread(ForgotPwdActivity1.this, getResources().getString(R.string.account_not_register));
                                            break;
                                        case 4013: // 一天内频率超出
                                            ToastUtils.showToastOnUiThread(ForgotPwdActivity1.this, getResources().getString(R.string.get_code_busy));
                                            break;
                                    }
                                }
                            });
                } else if (HLUtils.isEmail(etAccount.getText().toString().trim())) {
                    // Same flow as the SMS branch, but the success handler does not clear
                    // smsCodeChecked.
                    userApi.getEmailCode(Locale.getDefault().getLanguage(), etAccount.getText().toString().trim(),
                            1, new ApiCallBack() {
                                @Override
                                public void success(ApiResponse arg0) {
                                    time.start();
                                    String msg = arg0.getMessage();
                                    System.out.println("msg email forgot pwd -> " + msg);
                                }

                                @Override
                                public void exception(ApiException arg0) {
                                    System.out.println("忘记密码 异常 ->" + arg0.getStackTrace());
                                }

                                @Override
                                public void error(ApiError arg0) {
                                    System.out.println("忘记密码  error ->" + arg0.getState());
                                    switch (arg0.getState()) {
                                        case 4007: // 60s未发送
                                            ToastUtils.showToastOnUiThread(ForgotPwdActivity1.this, getResources().getString(R.string.sixty_not_send));
                                            break;
                                        case 4009:
                                            ToastUtils.showToastOnUiThread(ForgotPwdActivity1.this, getResources().getString(R.string.account_not_register));
                                            break;
                                        // Unlike the SMS branch, which shows get_code_busy, the
                                        // email branch shows too_more for this state.
                                        case 4013: // 一天内频率超出
                                            ToastUtils.showToastOnUiThread(ForgotPwdActivity1.this, getResources().getString(R.string.too_more));
                                            break;
                                    }
                                }
                            });
                }

                // The watcher is attached from the send click rather than in initView. Code typed
                // before the first send tap is therefore not checked until the field is edited
                // again.
                etCode.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any edit drops an earlier acceptance before a possible recheck, so Next
                        // cannot go through with a code that was changed after being accepted.
                        isSuccess = false;
                        // A check is sent only at lengths 4 and 6. For example, "12345" just
                        // clears isSuccess, while typing a sixth digit sends "123456" together
                        // with the current trimmed account.
                        if (s.length() == 4 || s.length() == 6) {
                            userApi.checkCode(1, etAccount.getText().toString().trim(), s.toString().trim(),
                                    new ApiCallBack() {
                                        @Override
                                        public void success(ApiResponse arg0) {
                                            // The flags are set before the message is parsed, so
                                            // they stay set even if the body lacks
                                            // result.tempToken.
                                            smsCodeChecked = true;
                                            isSuccess = true;
                                            String msg = arg0.getMessage();
                                            System.out.println("check code success");
                                            try {
                                                // The message is read as JSON of the form
                                                // {"result":{"tempToken":...}}. A JSONException is
                                                // printed, and tmpToken keeps whatever value it
                                                // already held.
                                                JSONObject jsonObject1 = new JSONObject(msg);
                                                JSONObject jsonObject2 = jsonObject1.getJSONObject("result");
                                                tmpToken = jsonObject2.getString("tempToken");
                                                System.out.println("tempToken sms forgotPassword received");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Exceptions and error states leave isSuccess false, so a
                                        // rejected code makes Next show the checkcode_error toast.
                                        @Override
                                        public void exception(ApiException arg0) {

                                        }

                                        @Override
                                        public void error(ApiError arg0) {

                                        }
                                    });
                        }
                    }
                });
                break;

            case R.id.tv_next:
                // Next checks in this order: account, code, the picture code when its row is
                // shown, then server acceptance. The first failure shows a toast and stops.
                if (TextUtils.isEmpty(etAccount.getText())) {
                    ToastUtils.showToast(this, getResources().getString(R.string.account_not_null));
                    return;
                }
                if (TextUtils.isEmpty(etCode.getText())) {
                    ToastUtils.showToast(this, getResources().getString(R.string.check_code_null));
                    return;
                }
                if (picCodeChecked) {
                    if (TextUtils.isEmpty(etPicCode.getText())) {
                        ToastUtils.showToast(this, getResources().getString(R.string.check_code_null));
                        return;
                    }
                }
                // Next is blocked until some typed code has been accepted. Later edits to the code
                // or the account reset this flag.
                if (!isSuccess) {
                    ToastUtils.showToast(this, getResources().getString(R.string.checkcode_error));
                    return;
                }
                Intent intent = new Intent(this, ForgotPwdActivity2.class);
                // These extra keys must match the names ForgotPwdActivity2 reads in onCreate.
                intent.putExtra("tmpToken", tmpToken);
                intent.putExtra("account",etAccount.getText().toString().trim());
                startActivity(intent);
                // Closing this screen means back from the next step does not return here.
                // ForgotPwdActivity2 starts a fresh ForgotPwdActivity1 instead, with empty fields.
                finish();
                break;
        }
    }

    /**
     * An inner, non-static class, so its callbacks can reach tvSendCode on the enclosing activity.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Restores the button's label, clickability and background once the countdown ends.
            tvSendCode.setText(getResources().getString(R.string.getSmsCode));
            tvSendCode.setClickable(true);
            tvSendCode.setBackgroundResource(R.drawable.sms_code_shape);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Each tick keeps the button unclickable and shows the whole seconds left, from
            // millisUntilFinished divided by 1000.
            tvSendCode.setClickable(false);
            tvSendCode.setBackgroundResource(R.drawable.sms_code_shape2);
            tvSendCode.setText(millisUntilFinished / 1000 + "s");
        }
    }

    /**
     * Makes the picture-code row visible and sets picCodeChecked, so Next then requires a picture
     * code.
     */
    private void showPicCode() {
        llPicCode.setVisibility(View.VISIBLE);
        etPicCode.setVisibility(View.VISIBLE);
        ivPicCode.setVisibility(View.VISIBLE);
        picCodeChecked = true;
    }

    private void hidePicCode() {
        llPicCode.setVisibility(View.GONE);
        etPicCode.setVisibility(View.GONE);
        ivPicCode.setVisibility(View.GONE);
        picCodeChecked = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens LoginActivity and closes this screen. The event is still passed on to the
        // superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            startActivity(new Intent(ForgotPwdActivity1.this, LoginActivity.class));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further onTick and onFinish calls from updating the send
        // button once the screen is destroyed.
        time.cancel();
        super.onDestroy();
    }

}
