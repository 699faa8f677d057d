/*
 * Lets the user change a password either through the remote user API or directly on the current
 * LAN NAS device, with GlobalContent.isRemote() choosing the mode. onCreate builds the views and
 * reads the optional "guest" extra. onResume sets the title from the same mode and extra. onClick
 * handles the back button, the three show/hide icons and the confirm action. Confirm validates the
 * three fields locally, then sends the change through userApi.updatePwd in remote mode or
 * NasDevice.adminPasswdSetting in LAN mode, and each successful path finishes this screen and
 * opens a login screen.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.global.GlobalContent;
import com.allarel.utils.HLUtils;
import com.allarel.utils.LimitInputTextWatcher;
import com.allarel.utils.ToastUtils;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;

/**
 * 修改密码页面
 */
public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;
    private TextView tvTitle;
    /**
     * Old, new and confirmation password inputs; their text is read only when confirm is tapped,
     * and several failure paths clear some or all of them.
     */
    private EditText etOldPwd;
    private EditText etNewPwd;
    private EditText etConfirmPwd;

    /**
     * One flag is set by all three eye icons. A tap reads the current input type of the field under
     * the tapped icon, flips it, and applies the new state only to that field.
     */
    private boolean eyeOpen = false;
    /**
     * Eye icons, one per password field in the order old, new, confirm; each icon swaps between
     * its on and off images to show the current state of its own field.
     */
    private ImageView ivLookPwd1;
    private ImageView ivLookPwd2;
    private ImageView ivLookPwd3;
    /**
     * Clickable confirm row; a tap on it runs the whole validation and submit path in onClick.
     */
    private LinearLayout llConfirm;
    /**
     * Singletons assigned once in onCreate: userApi supplies the logged-in UserInfo and the update
     * call, globalContent decides remote versus LAN at every check, and setting gives the current
     * NAS device and the stored user name.
     */
    private UserApi userApi;
    private GlobalContent globalContent;
    private SingletonSetting setting;
    /**
     * Value of the "guest" intent extra, or null when absent; only the exact string "guest"
     * selects the guest title and the guest branch of the LAN submit.
     */
    private String guest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because the framework rejects
        // window feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_pwd);
        userApi = UserApiImpl.getInstance();
        globalContent = GlobalContent.getInstance();
        setting = SingletonSetting.getInstance();
        // initView needs the layout set on the previous line, since every findViewById reads from
        // it.
        initView();
        // Read after the views are built; it is only consumed in onResume and onClick, which both
        // run after onCreate returns.
        guest = getIntent().getStringExtra("guest");
    }

    private void initView() {
        ivLookPwd1 = (ImageView) findViewById(R.id.iv_look_pwd1);
        ivLookPwd2 = (ImageView) findViewById(R.id.iv_look_pwd2);
        ivLookPwd3 = (ImageView) findViewById(R.id.iv_look_pwd3);
        etOldPwd = (EditText) findViewById(R.id.et_old_pwd);
        etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        etConfirmPwd = (EditText) findViewById(R.id.et_confirm_pwd);
        llConfirm = (LinearLayout) findViewById(R.id.ll_confirm);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        ivLookPwd1.setOnClickListener(this);
        ivLookPwd2.setOnClickListener(this);
        ivLookPwd3.setOnClickListener(this);
        llConfirm.setOnClickListener(this);

        // A separate watcher instance per field, each constructed with the field it watches.
        etOldPwd.addTextChangedListener(new LimitInputTextWatcher(etOldPwd));
        etNewPwd.addTextChangedListener(new LimitInputTextWatcher(etNewPwd));
        etConfirmPwd.addTextChangedListener(new LimitInputTextWatcher(etConfirmPwd));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title depends on mode first: remote always gets the generic title, while LAN picks
        // guest or admin from the intent extra. Doing this in onResume re-applies it each time the
        // screen returns to the front.
        if (!globalContent.isRemote()) {
            if (guest != null && guest.equals("guest")) {
                tvTitle.setText(R.string.change_guest_pwd);
            } else {
                tvTitle.setText(R.string.change_admin_pwd);
            }
        } else {

            tvTitle.setText(R.string.change_pwd);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_look_pwd1:
                // Masking with TYPE_MASK_VARIATION isolates the variation bits, so TYPE_CLASS_TEXT
                // | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD compares equal and the field is switched
                // back to hidden; any other variation, the plain password one included, is
                // switched to visible. setInputType replaces the whole value, so only the class
                // and variation set here remain.
                if ((etOldPwd.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    etOldPwd.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivLookPwd1.setImageResource(R.mipmap.ic_password_off);
                    eyeOpen = false;
                } else {
                    etOldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivLookPwd1.setImageResource(R.mipmap.ic_password_on);
                    eyeOpen = true;
                }

                break;
            case R.id.iv_look_pwd2:
                // Same toggle as the old-password icon, applied to the new-password field and its
                // icon.
                if ((etNewPwd.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    etNewPwd.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivLookPwd2.setImageResource(R.mipmap.ic_password_off);
                    eyeOpen = false;
                } else {
                    etNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivLookPwd2.setImageResource(R.mipmap.ic_password_on);
                    eyeOpen = true;
                }

                break;
            case R.id.iv_look_pwd3:
                // Same toggle again, for the confirmation field and its icon.
                if ((etConfirmPwd.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    etConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivLookPwd3.setImageResource(R.mipmap.ic_password_off);
                    eyeOpen = false;
                } else {
                    etConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivLookPwd3.setImageResource(R.mipmap.ic_password_on);
                    eyeOpen = true;
                }
                break;
            case R.id.ll_confirm:
                // Checks run in a fixed order, emptiness, then length, then the mode-specific
                // format check, then equality, and the first failure shows a message and returns
                // before any request is sent. Empty here covers both null and zero-length text.
                if (TextUtils.isEmpty(etOldPwd.getText()) || TextUtils.isEmpty(etNewPwd.getText()) || TextUtils.isEmpty(etConfirmPwd.getText())) {
                    ToastUtils.showToast(this, getResources().getString(R.string.pwd_not_null));
                    return;
                } else if (etNewPwd.getText().length() < 6 || etConfirmPwd.getText().length() < 6) {
                    if (globalContent.isRemote()) {
                        ToastUtils.showToast(this, getResources().getString(R.string.pwd_format_error));

                    } else {
                        ToastUtils.showToast(this, getResources().getString(R.string.pwd_format_error_lan));

                    }
                    etConfirmPwd.setText("");
                    etNewPwd.setText("");
                    return;
                }

                // Only the new password is format-checked, with HLUtils.isPwd for remote and
                // HLUtils.isPassword for LAN; the confirmation is covered by the equality check
                // that follows.
                if(GlobalContent.getInstance().isRemote()){
                    if (!HLUtils.isPwd(etNewPwd.getText().toString())) {
                        ToastUtils.showToast(this, getResources().getString(R.string.pwd_format_error));
                        return;
                    }
                }else {
                    if (!HLUtils.isPassword(etNewPwd.getText().toString())) {
                        ToastUtils.showToast(this, getResources().getString(R.string.pwd_format_error_lan));
                        return;
                    }

                }

                // Exact string comparison, so a difference in case or a trailing space counts as a
                // mismatch.
                if (!etConfirmPwd.getText().toString().equals(etNewPwd.getText().toString())) {
                    ToastUtils.showToast(this, getResources().getString(R.string.pwd_no_same));
                    return;
                }

                if (globalContent.isRemote()) {
                    // Token and user id come from the API's stored UserInfo for the signed-in
                    // user; the old and new passwords are sent as typed.
                    final UserInfo userInfo = userApi.getUserInfo();
                    userApi.updatePwd(userInfo.getToken(), userInfo.getUserId(), etOldPwd.getText().toString(), etNewPwd.getText().toString(), new ApiCallBack() {
                        @Override
                        public void success(ApiResponse response) {
                            // The returned state is only printed. Any success callback counts as a
                            // completed change: it shows the success message, closes this screen
                            // and opens LoginActivity.
                            int state = response.getState();
                            System.out.println("remote change pwd ->" + state);
                            ToastUtils.showToast(ChangePwdActivity.this, getResources().getString(R.string.update_succ));
                            finish();
                            startActivity(new Intent(ChangePwdActivity.this, LoginActivity.class));
                        }

                        @Override
                        public void exception(ApiException exception) {
                            // On an exception the fields are kept, so the user can retry without
                            // retyping.
                            ToastUtils.showToast(ChangePwdActivity.this, getResources().getString(R.string.action_exception));
                        }

                        @Override
                        public void error(ApiError error) {
                            int state = error.getState();
                            // State 4014 shows a message and clears all three fields; any other
                            // error state shows a general failure message.
                            if (state == 4014) {
                                ToastUtils.showToast(ChangePwdActivity.this, getResources().getString(R.string.old_pwd_error));
                                etOldPwd.setText("");
                                etNewPwd.setText("");
                                etConfirmPwd.setText("");
                            } else {
                                ToastUtils.showToast(ChangePwdActivity.this, getResources().getString(R.string.action_exception));
                            }
                        }
                    });


                } else {
                    //lan
                    NasDevice nas = setting.getCurrentDevice();
                    // Without a current device nothing is sent and no message is shown.
                    if (nas != null) {
                        if(guest != null && guest.equals("guest")){
                            // In guest mode the user-name argument is the guest extra itself, the
                            // string "guest". The admin branch below passes the stored user name
                            // from SingletonSetting instead, and both branches send the old, new
                            // and confirm text.
                            nas.adminPasswdSetting(guest, etOldPwd.getText().toString(), etNewPwd.getText().toString(), etConfirmPwd.getText().toString(), new DeviceRequestCallback() {
                                @Override
                                public void success(DeviceResponse response) {
                                    // A success reply can still carry an error code. 301 shows the
                                    // old-password message and 303 the mismatch message, both
                                    // leaving the fields as they are. Any other code, 0 included,
                                    // counts as success: it closes this screen and opens
                                    // LoginLanActivity with ischangePwd set to true.
                                    int error = response.getError();
                                    if (error == 301) {
                                        ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.old_pwd_error));

                                    } else if (error == 303) {
                                        ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.pwd_no_same));
                                    } else {

                                        ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.update_succ));
                                        finish();
                                        Intent intent = new Intent(ChangePwdActivity.this, LoginLanActivity.class);
                                        intent.putExtra("ischangePwd", true);
                                        startActivity(intent);
                                    }


                                }

                                @Override
                                public void exception(ApiException exception) {
                                    ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.action_exception));


                                }

                                @Override
                                public void error(ApiError error) {
                                    // Any API error is reported as a wrong old password, and all
                                    // three fields are cleared.
                                    ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.old_pwd_error));
                                    etOldPwd.setText("");
                                    etNewPwd.setText("");
                                    etConfirmPwd.setText("");

                                }
                            });
                        }else {
                            // Admin branch: the same reply handling as the guest branch, differing
                            // only in the user name passed to the device.
                            nas.adminPasswdSetting(SingletonSetting.getInstance().getUserName(), etOldPwd.getText().toString(), etNewPwd.getText().toString(), etConfirmPwd.getText().toString(), new DeviceRequestCallback() {
                                @Override
                                public void success(DeviceResponse response) {
                                    int error = response.getError();
                                    if (error == 301) {
                                        ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.old_pwd_error));

                                    } else if (error == 303) {
                                        ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.pwd_no_same));
                                    } else {

                                        ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.update_succ));
                                        finish();
                                        Intent intent = new Intent(ChangePwdActivity.this, LoginLanActivity.class);
                                        intent.putExtra("ischangePwd", true);
                                        startActivity(intent);
                                    }


                                }

                                @Override
                                public void exception(ApiException exception) {
                                    ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.action_exception));


                                }

                                @Override
                                public void error(ApiError error) {
                                    ToastUtils.showToastOnUiThread(ChangePwdActivity.this, getResources().getString(R.string.old_pwd_error));
                                    etOldPwd.setText("");
                                    etNewPwd.setText("");
                                    etConfirmPwd.setText("");

                                }
                            });
                        }
                    }

                }
                break;
        }
    }
}
