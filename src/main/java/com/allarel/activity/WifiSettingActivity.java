/*
 * Lets the user view and change the Wi-Fi settings of the current device from GlobalContent:
 * network name, security mode and password. On create, a worker thread asks the device for its
 * Wi-Fi info, and the reply is passed to the main-thread handler, which parses the JSON and fills
 * the form. The security mode is chosen from a bottom popup and kept only as the label text in
 * tvWifiEncry. getAuthMode turns that label back into a code from 0 to 3 when saving. Saving
 * checks the password length, shows a loading dialog, sends the settings on a worker thread, and
 * reports the outcome through the same handler.
 */
package com.allarel.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.utils.ThreadManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSettingActivity extends BaseActivity implements
        View.OnClickListener {

    private TextView tvTitle;
    private ImageView ivBack;
    private RelativeLayout rlWIfiEncry;
    private EditText et_ssid;
    private RelativeLayout rlConfirom;
    private TextView tvWifiEncry;
    private LinearLayout rlPwd;
    private EditText etPwd;
    private ImageView ivEye;
    /**
     * Whether the password is shown in plain text. It starts false, matching a masked field, and
     * each tap on the eye icon flips it.
     */
    private boolean eyeOpen = false;
    private TextView tvNoPwd, tvWPA_PSK, tvWPA2_PSK, tvWPA_PSK_WPA2_PSK, tvCancel;
    /**
     * Rebuilt on each opening of the security picker. The picker's option clicks dismiss this
     * instance.
     */
    private PopupWindow wifiPopWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wifi_setting);
        initView();


        // The device request runs off the main thread. The UI is touched only after the result
        // reaches the handler.
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                GlobalContent.getInstance().getCurrentDevice().getWifiInfo(new DeviceRequestCallback() {
                    @Override
                    public void success(DeviceResponse deviceResponse) {
                        // Passes the whole response to the handler so parsing and view updates
                        // happen on the main thread.
                        Message msg = handler.obtainMessage(0, deviceResponse);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void exception(ApiException apiException) {

                    }

                    @Override
                    public void error(ApiError apiError) {

                    }
                });
            }
        });
    }

    /**
     * Message codes. 0 fills the form from a device reply. 1 shows the "setting" loading dialog. 2
     * closes it and shows a success toast that names the SSID currently in the field.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DeviceResponse deviceResponse1 = (DeviceResponse) msg.obj;
                    String result = deviceResponse1.getResult();
                    try {
                        // "sw" and "hide" are read without being kept. Because getInt throws when
                        // a key is missing or not numeric, any absent field makes the whole reply
                        // be skipped and the form stays unchanged.
                        JSONObject object = new JSONObject(result);
                        object.getInt("sw");
                        String ssid = object.getString("ssid");
                        int authMode = object.getInt("authMode");
                        String password = object.getString("password");
                        object.getInt("hide");
                        setWifiInfo(ssid, authMode, password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    LoadingDialog.start(WifiSettingActivity.this, R.string.setting).show();
                    break;
                case 2:
                    LoadingDialog.stop();
                    ToastUtils.showToast(WifiSettingActivity.this, getResources().getString(R.string.setting_success_wifi_pwd) + "(" + et_ssid.getText().toString() + ")");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps the shown label back to a code: no password gives 0, WPA-PSK 1, WPA2-PSK 2, and mixed
     * 3. A label matching none of them also gives 0, so it is treated as an open network.
     */
    private int getAuthMode() {
        if (tvWifiEncry.getText().equals(getResources().getString(R.string.noPassWord))) {
            return 0;
        } else if (tvWifiEncry.getText().equals(getResources().getString(R.string.WPA_PSK))) {
            return 1;
        } else if (tvWifiEncry.getText().equals(getResources().getString(R.string.WPA2_PSK))) {
            return 2;
        } else if (tvWifiEncry.getText().equals(getResources().getString(R.string.WPA_PSK_WPA2_PSK))) {
            return 3;
        }
        return 0;
    }

    /**
     * Inverse of getAuthMode. Codes 1 to 3 show and fill the password row. Code 0 hides the row
     * and keeps the old field text. An unknown code changes only the SSID.
     */
    protected void setWifiInfo(String ssid, int authMode, String password) {
        et_ssid.setText(ssid);
        switch (authMode) {
            case 0:
                rlPwd.setVisibility(View.GONE);
                tvWifiEncry.setText(R.string.noPassWord);
                break;
            case 1:
                rlPwd.setVisibility(View.VISIBLE);
                etPwd.setText(password);
                tvWifiEncry.setText(R.string.WPA_PSK);
                break;
            case 2:
                rlPwd.setVisibility(View.VISIBLE);
                etPwd.setText(password);
                tvWifiEncry.setText(R.string.WPA2_PSK);
                break;
            case 3:
                rlPwd.setVisibility(View.VISIBLE);
                etPwd.setText(password);
                tvWifiEncry.setText(R.string.WPA_PSK_WPA2_PSK);
                break;
            default:
                break;
        }
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        et_ssid = (EditText) findViewById(R.id.et_ssid);
        rlWIfiEncry = (RelativeLayout) findViewById(R.id.rl_wifi_encryption);
        tvWifiEncry = (TextView) findViewById(R.id.tv_wifi_encry);
        rlConfirom = (RelativeLayout) findViewById(R.id.rl_confirom);
        tvTitle.setText(R.string.wifi_setting);
        rlPwd = (LinearLayout) findViewById(R.id.rl_wifiSetting_pwd);
        etPwd = (EditText) rlPwd.findViewById(R.id.et_ppwd);
        ivEye = (ImageView) findViewById(R.id.iv_eye);
        // Hidden until a reply or a picker choice selects a secured mode.
        rlPwd.setVisibility(View.GONE);
        ivEye.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        rlWIfiEncry.setOnClickListener(this);
        rlConfirom.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                WifiSettingActivity.this.finish();
                break;
            case R.id.iv_eye:
                // Switching the input type between password and visible-password masks or reveals
                // the text. The icon and flag are kept in step with it.
                if (eyeOpen) {
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    //设置闭眼睛图片
                    ivEye.setImageResource(R.mipmap.ic_password_off);
                    eyeOpen = false;
                } else {
                    //设置明文显示
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    //设置睁开眼睛图片
                    ivEye.setImageResource(R.mipmap.ic_password_on);
                    eyeOpen = true;
                }
                break;
            case R.id.rl_confirom:
                // Open networks skip the password check. Otherwise the trimmed password must be 8
                // to 32 characters: 7 or 33 characters shows the length toast and sends nothing.
                int authMode = getAuthMode();
                if (authMode != 0) {
                    String pwd = etPwd.getText().toString().trim();
                    if (pwd.length() < 8 || pwd.length() > 32) {
                        ToastUtils.showToast(this, getResources().getString(R.string.pwd_length2));
                        return;
                    }
                }

                // Shows the loading dialog through the handler before the request starts. Each
                // result path below closes it.
                handler.sendEmptyMessage(1);
                //点击确定
                ThreadManager.exec(new Runnable() {
                    @Override
                    public void run() {
                        // The last argument is sent as 0. The auth mode is read again from the
                        // current label when the worker runs.
                        GlobalContent.getInstance().getCurrentDevice().
                                setWifiSetting(et_ssid.getText().toString(),
                                        getAuthMode(), etPwd.getText().toString(),
                                        0, new DeviceRequestCallback() {
                                    @Override
                                    public void success(DeviceResponse deviceResponse) {
                                        // Success closes the dialog only after a 10-second (10 *
                                        // 1000 ms) delay. Until then the spinner stays up and the
                                        // toast waits.
                                        handler.sendEmptyMessageDelayed(2, 10 * 1000);
                                    }

                                    @Override
                                    public void exception(ApiException apiException) {
                                        // Failures arrive on the request's thread, so closing the
                                        // dialog and the toast are posted to the main thread.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoadingDialog.stop();
                                                ToastUtils.showToast(WifiSettingActivity.this, getResources().getString(R.string.request_error));
                                            }
                                        });
                                    }

                                    @Override
                                    public void error(ApiError apiError) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoadingDialog.stop();
                                                ToastUtils.showToast(WifiSettingActivity.this, getResources().getString(R.string.request_error));
                                            }
                                        });
                                    }
                                });
                    }
                });
                break;
            case R.id.rl_wifi_encryption:
                showWifiEncryptView();
                break;
            case R.id.tv_noPwd:
                // Copies the chosen option's text into the label, so getAuthMode must find exactly
                // these strings. The password row shows for every secured mode.
                tvWifiEncry.setText(tvNoPwd.getText());
                rlPwd.setVisibility(View.GONE);
                wifiPopWindow.dismiss();
                break;
            case R.id.tv_wpa_psk:
                tvWifiEncry.setText(tvWPA_PSK.getText());
                rlPwd.setVisibility(View.VISIBLE);
                wifiPopWindow.dismiss();
                break;
            case R.id.tv_wpa2_psk:
                tvWifiEncry.setText(tvWPA2_PSK.getText());
                rlPwd.setVisibility(View.VISIBLE);
                wifiPopWindow.dismiss();
                break;
            case R.id.tv_wpa_psk_wpa2_psk:
                tvWifiEncry.setText(tvWPA_PSK_WPA2_PSK.getText());
                rlPwd.setVisibility(View.VISIBLE);
                wifiPopWindow.dismiss();
                break;
            case R.id.tv_cancel:
                wifiPopWindow.dismiss();
                break;
            default:
                break;
        }
    }

    private void showWifiEncryptView() {
        // A fresh layout and listeners are created each time, and the option fields point at the
        // latest popup's views.
        View view = View.inflate(this, R.layout.wifi_encrypt_type, null);

        tvNoPwd = (TextView) view.findViewById(R.id.tv_noPwd);
        tvWPA_PSK = (TextView) view.findViewById(R.id.tv_wpa_psk);
        tvWPA2_PSK = (TextView) view.findViewById(R.id.tv_wpa2_psk);
        tvWPA_PSK_WPA2_PSK = (TextView) view.findViewById(R.id.tv_wpa_psk_wpa2_psk);
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvNoPwd.setOnClickListener(this);
        tvWPA_PSK.setOnClickListener(this);
        tvWPA2_PSK.setOnClickListener(this);
        tvWPA_PSK_WPA2_PSK.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        // Full width and as tall as its content, placed against the bottom edge of the window.
        wifiPopWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wifiPopWindow.setFocusable(true);
        wifiPopWindow.setOutsideTouchable(true);
        // With a background set, focus and outside-touchable let a tap outside the popup dismiss
        // it.
        wifiPopWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dims the activity to half opacity while the popup is open. The dismiss listener restores
        // 1.0 whether an option, cancel or an outside tap closed it.
        backgroundAlpha(0.5f);
        wifiPopWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        backgroundAlpha(1.0f);
                    }
                });
        wifiPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        wifiPopWindow.showAtLocation(rlWIfiEncry, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the whole window's alpha, in the range 0.0 to 1.0, which is how the screen
        // behind the popup is dimmed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onDestroy() {
        // Drops pending handler messages, including the delayed success message 2, so no dialog or
        // toast work runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        LoadingDialog.stop();
        super.onDestroy();
    }



}
