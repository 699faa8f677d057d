/*
 * Lets a signed-in user attach an email address to their account. A tap on the bind button runs a
 * background task through ThreadManager that reads the stored user record and the typed address,
 * checks the address, and sends it with the user id, token and device IMEI through
 * UserApi.bindEmail. The success callback branches on the response state: state 2007 opens a
 * bottom popup built by showSetPwdPopWindow, and state 2112 saves a new user record and returns to
 * AccountBindActivity. Both popup buttons write values captured before the request back into the
 * stored record, then open AccountBindActivity or ForgotPwdActivity2 and finish this screen.
 */
package com.allarel.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allarel.R;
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

public class AccountBindEmailActivity extends BaseActivity implements View.OnClickListener {
    private EditText etEmail;
    private TextView tvBind;

    /**
     * Kept as a field so the button and dismiss listeners created in showSetPwdPopWindow can reach
     * the same window; it is replaced each time the popup is shown.
     */
    private PopupWindow isSettingPwdPopwindow;
    /**
     * Assigned in onCreate after initView has attached the click listeners; the bind handler reads
     * it when a tap happens.
     */
    private UserApi userApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind_email);
        initView();
        userApi = UserApiImpl.getInstance();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        etEmail = (EditText) findViewById(R.id.et_email);
        tvBind = (TextView) findViewById(R.id.tv_bind);
        tvTitle.setText(getResources().getString(R.string.bind_email));
        ivBack.setOnClickListener(this);
        tvBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_bind:
                ThreadManager.exec(new Runnable() {
                    @Override
                    public void run() {
                        // The stored record supplies the id and token sent with the request, and
                        // the profile fields that the popup buttons later write back.
                        final UserInfo userInfo = userApi.getUsersInfo(AccountBindEmailActivity.this);
                        final String userId = userInfo.getUserId();
                        // Surrounding whitespace is trimmed, so an input made only of spaces
                        // counts as empty and is rejected by the next check.
                        final String email = etEmail.getText().toString().trim();
                        if (TextUtils.isEmpty(email)) {
                            // The toast goes through the UI-thread helper because this code runs
                            // on the worker thread; the return ends the task before any network
                            // call.
                            ToastUtils.showToastOnUiThread(AccountBindEmailActivity.this, getResources().getString(R.string.please_input_email_account));
                            return;
                        }
                        if (!HLUtils.isEmail(email)) {
                            ToastUtils.showToastOnUiThread(AccountBindEmailActivity.this, getResources().getString(R.string.please_input_right_format_email));
                            return;
                        }
                        // These values are captured as finals here so the callback and the popup
                        // listeners can still use them after the request returns.
                        final String boundToken = userInfo.getToken();
                        final String userName = userInfo.getUserName();
                        final String avatar = userInfo.getAvatar();
                        final String qId = userInfo.getqId();
                        final String weId = userInfo.getWeId();
                        final String mobile = userInfo.getMobile();

                        // The callback's success handler acts only on states 2007 and 2112; any
                        // other success state just prints its message.
                        userApi.bindEmail(userId, boundToken, email, "", SingletonSetting.getInstance().getPhoneImei(AccountBindEmailActivity.this), new ApiCallBack() {

                            @Override
                            public void success(ApiResponse apiResponse) {
                                switch (apiResponse.getState()) {
                                    case 2007:// 邮箱或手机已绑定成功，需要跳转到设置密码的界面
                                        // The response is copied into a final local so the
                                        // Runnable can read it, and the popup is built inside
                                        // runOnUiThread because it creates and shows views.
                                        final ApiResponse succReponse = apiResponse;
                                        AccountBindEmailActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showSetPwdPopWindow(boundToken, succReponse.getMessage(), email, mobile, userId, avatar, userName, qId, weId);
                                            }
                                        });
                                        break;
                                    case 2112:// 邮箱绑定成功
                                        Intent intent1 = new Intent(AccountBindEmailActivity.this, AccountBindActivity.class);
                                        // The new record is built from the response message, and
                                        // it gets the token taken from the previously stored
                                        // record before it is saved.
                                        UserInfo newUserInfo1 = new UserInfo(apiResponse.getMessage(), true);
                                        newUserInfo1.setToken(boundToken);
                                        userApi.saveUsersInfoToLocal(AccountBindEmailActivity.this, newUserInfo1);
                                        // The boolean extra goes to AccountBindActivity; finish()
                                        // removes this screen, so pressing back there does not
                                        // return to this form.
                                        intent1.putExtra("bind_email_succ", true);
                                        startActivity(intent1);
                                        finish();
                                        break;
                                }
                                // Printed for every success state, including the ones not handled
                                // by the switch.
                                System.out.println("bind email success ->" + apiResponse.getMessage());
                            }

                            @Override
                            public void exception(ApiException apiException) {
                                // Every exception shows the same generic bind-exception toast.
                                ToastUtils.showToastOnUiThread(AccountBindEmailActivity.this, getResources().getString(R.string.bind_exception));
                            }

                            @Override
                            public void error(ApiError apiError) {

                                // Only states 4112 and 4116 show a toast; any other error state is
                                // only printed.
                                switch (apiError.getState()) {
                                    case 4112:
                                        ToastUtils.showToastOnUiThread(AccountBindEmailActivity.this, getResources().getString(R.string.bind_lose));
                                        break;
                                    case 4116:
                                        ToastUtils.showToastOnUiThread(AccountBindEmailActivity.this, getResources().getString(R.string.other_users_bind));
                                        break;
                                }
                                System.out.println("bind email error ->" + apiError.getDesc());
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Builds a popup that fills the screen width, is 148 dp tall and sits at the bottom of the
     * window. It dims the activity while open, and both of its buttons overwrite the stored user
     * record with the captured values before they leave this screen.
     */
    private void showSetPwdPopWindow(final String token, final String msg, final String email, final String moblie, final String userId, final String avatar, final String userName, final String qId, final String weId) {
        View popupView = View.inflate(AccountBindEmailActivity.this, R.layout.show_set_pwd_popwindow, null);

        TextView tvConfirm = (TextView) popupView.findViewById(R.id.tv_confirm);

        TextView tvCancel = (TextView) popupView.findViewById(R.id.tv_cancel);

        // 创建PopupWindow对象
        isSettingPwdPopwindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 148));

        // 获得焦点
        isSettingPwdPopwindow.setFocusable(true);
        //设置点击窗口外边窗口消失
        isSettingPwdPopwindow.setOutsideTouchable(true);
        // 设置背景，点击外边才可消失
        isSettingPwdPopwindow.setBackgroundDrawable(new BitmapDrawable());

        //设置window的透明度
        backgroundAlpha(0.5f);
        // Restores full opacity however the popup closes: by an outside touch, by the back key, or
        // by either button's dismiss call.
        isSettingPwdPopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the dismiss listener resets the window alpha before the next
                // screen opens.
                isSettingPwdPopwindow.dismiss();
                Intent intent = new Intent(AccountBindEmailActivity.this,
                        AccountBindActivity.class);
                // The stored record is reloaded and its fields are overwritten with the values
                // captured before the request.
                UserInfo userInfo = userApi.getUsersInfo(AccountBindEmailActivity.this);
                userInfo.setToken("" + token);
                userInfo.setEmail("" + email);
                userInfo.setUserId("" + userId);
                userInfo.setAvatar("" + avatar);
                userInfo.setUserName("" + userName);
                userInfo.setMobile("" + moblie);
                // qId and weId are written only when they are non-empty, so an empty captured
                // value leaves the stored one unchanged.
                if (!TextUtils.isEmpty(qId)) {
                    userInfo.setqId(qId);
                }
                if (!TextUtils.isEmpty(weId)) {
                    userInfo.setWeId(weId);
                }
                userApi.saveUsersInfoToLocal(AccountBindEmailActivity.this, userInfo);
                intent.putExtra("bind_email_succ", true);
                startActivity(intent);
                finish();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike cancel, confirm opens ForgotPwdActivity2 with three boolean extras set to
                // true, and it dismisses the popup only after the record has been saved.
                Intent intent = new Intent(AccountBindEmailActivity.this,
                        ForgotPwdActivity2.class);
                UserInfo userInfo = userApi.getUsersInfo(AccountBindEmailActivity.this);
                userInfo.setToken("" + token);
                userInfo.setEmail("" + email);
                userInfo.setUserId("" + userId);
                userInfo.setAvatar("" + avatar);
                userInfo.setUserName("" + userName);
                userInfo.setMobile("" + moblie);
                if (!TextUtils.isEmpty(qId)) {
                    userInfo.setqId(qId);
                }
                if (!TextUtils.isEmpty(weId)) {
                    userInfo.setWeId(weId);
                }
                userApi.saveUsersInfoToLocal(AccountBindEmailActivity.this, userInfo);
                intent.putExtra("bind_setting_pwd", true);
                intent.putExtra("email_or_mobile", true);
                intent.putExtra("isSetPwd", true);
                isSettingPwdPopwindow.dismiss();
                startActivity(intent);
                finish();
            }
        });
        // The animation style is set before showAtLocation so that it applies when the popup
        // opens.
        isSettingPwdPopwindow.setAnimationStyle(R.style.popwindow_anim_style);
        // tvBind serves only as the anchor that provides the window; Gravity.BOTTOM with zero
        // offsets places the popup flush with the bottom edge.
        isSettingPwdPopwindow.showAtLocation(tvBind, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void backgroundAlpha(float bgAlpha)
    {
        // The attributes are fetched, changed and passed back, because the new alpha takes effect
        // only through setAttributes. It applies to the whole activity window: 0.5 while the popup
        // shows and 1 after it closes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }
}
