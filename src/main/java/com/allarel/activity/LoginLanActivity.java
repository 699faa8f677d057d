/*
 * Runs the local-network login screen. It fills the account fields from saved preferences, finds a
 * NAS device on the LAN, logs in to the first device found and opens the home screen. Alongside
 * this it checks for a newer app build and offers to download and install it. Background callbacks
 * hand their results to the UI through mHandler messages: 1 carries a found device list and 13
 * carries version info, and performHandleMessage handles both. The preference keys "user", "pwd",
 * "isRemember" and "login_lan_username" carry the chosen account between onResume, the click
 * handlers and the login result.
 */
package com.allarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.bean.CheckversionInfo;
import com.allarel.brmanager.BroadcastManager;
import com.allarel.utils.LimitInputTextWatcher;
import com.allarel.utils.LogUtils;
import com.allarel.utils.TimeChange;
import com.allarel.utils.ToastUtils;
import com.calberio.HlinkCallBack;
import com.calberio.device.api.Device;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.callback.AppDownloadCallBack;
import com.calberio.nassdk.remotefile2.MD5FileUtil;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.utils.HttpDownload;
import com.calberio.nassdk.utils.PrefUtils;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiNetWork;
import com.calberio.network.api.ApiResponse;
import com.calberio.network.impl.ApiNetWorkHttpImpl;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.utils.ThreadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks through onClick, which switches on the view id. The same listener is
 * registered on the back arrow, the login button, the username field and the two entries of the
 * user-selection popup.
 */
public class LoginLanActivity extends BaseActivity implements OnClickListener {
    private ImageView mIvBack;
    private EditText etUserName;
    private EditText etPwd;
    private ImageView ivDown;
    private ImageView ivLookPwd;
    /**
     * Tracks whether the password is shown as plain text. Each tap on the eye icon flips it,
     * together with the input type and the icon.
     */
    private boolean eyeOpen = false;
    private CheckBox cbRememberPwd;
    private TextView tvLogin;
    /**
     * The account name that is prefilled and that logs in with the typed password. Any other name
     * logs in with the fixed password "guest" and has its password field disabled.
     */
    private String USERNAME = "admin";
    /**
     * Put into the password field for the USERNAME account when no password was saved and
     * remembering is on.
     */
    private String PASSWORD = "123456789";
    private LinearLayout llAccount;
    private PopupWindow selectUserPopWindow;
    private TextView tvAdmin;
    private TextView tvGuest;
    private TextView tvRememberPwd;
    private LinearLayout llPwd;
    private ApiNetWork apiNetWork;
    private TransferService transferService;
    private UserApi userApi;
    /**
     * Guards initDevice against overlapping discovery runs. Every success, exception and error
     * callback resets it to false, so a later tap can retry.
     */
    private boolean isIniting = false;
    private long firstTime = 0;
    /**
     * Held in a field so the install button's listener can dismiss the popup that contains it.
     */
    private PopupWindow showCheckNewVersionPopWindow;
    /**
     * While this popup is showing, dispatchTouchEvent swallows every touch. The download callbacks
     * also dismiss it through this field.
     */
    private PopupWindow showDownloadApkPopupWindow;
    private ImageView ivLoading;

    @Override
    protected void performHandleMessage(Message msg) {
        super.performHandleMessage(msg);
        switch (msg.what) {
            case 1:

                // Only the first device is used. initDevice posts this message only when the list
                // has at least one entry, so get(0) has an element.
                List<Device> list = (List<Device>) msg.obj;
                Device device = list.get(0);
                // instanceSubClass can return null, for example when the device cannot be viewed
                // as a NasDevice. In that case the switch just breaks and the loading dialog stays
                // as it is.
                final NasDevice aDevice = (NasDevice) device
                        .instanceSubClass(NasDevice.class);
                if (aDevice != null) {
                    // These shared settings are stored before the login result is known, so they
                    // hold the typed account even if the login fails.
                    SingletonSetting.getInstance().setUserName(etUserName.getText().toString());

                    // For the account named exactly "guest", the stored password is forced to
                    // "guest" whatever the field holds. Every other name stores the field text.
                    if (etUserName.getText().toString().equals("guest")) {
                        SingletonSetting.getInstance().setPassWord("guest");
                    } else {
                        SingletonSetting.getInstance().setPassWord(etPwd.getText().toString());
                    }

                    SingletonSetting.getInstance().setIp(aDevice.getHost());

                    // Any name other than USERNAME takes this branch. It logs in with the literal
                    // password "guest" and ignores the password field.
                    if (!etUserName.getText().toString().equals(USERNAME)) {
                        etPwd.setHint(R.string.go_to_login);
                        LogUtils.e("当前登录用户   " + etUserName.getText().toString());
                        aDevice.login(etUserName.getText().toString(), "guest", new ActionCallBack() {
                            @Override
                            public void onProcessing(Object progress) {

                            }

                            @Override
                            public void onFinished(Object t) {
                                // The login result arrives as a boxed Boolean. A null value would
                                // throw at this unboxing.
                                if ((Boolean) t) {
                                    LoginLanActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.stop();
                                        }
                                    });
                                    // The last successful LAN account name is kept under its own
                                    // key, separate from the "user" key that onClick and onResume
                                    // use.
                                    PrefUtils.putString(LoginLanActivity.this, "login_lan_username", etUserName.getText().toString());
                                    Intent aIntent = new Intent(LoginLanActivity.this, HomeActivity.class);
                                    // Only this path adds the "userName" extra, set to true, which
                                    // tells HomeActivity that a non-USERNAME account logged in.
                                    aIntent.putExtra("userName", true);
                                    startActivity(aIntent);
                                    ToastUtils.showToastOnUiThread(LoginLanActivity.this, getResources().getString(R.string.login_success));
                                    BroadcastManager.getInstance(LoginLanActivity.this).sendBroadcast("remote_login");
                                    // The login screen closes after HomeActivity starts, so Back
                                    // from the home screen does not return here.
                                    finish();
                                } else {
                                    LoginLanActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.stop();
                                        }
                                    });
                                    ToastUtils.showToastOnUiThread(LoginLanActivity.this, getResources().getString(R.string.pwd_error));
                                }

                            }

                            @Override
                            public void onException(Exception e) {
                                // Exceptions show the same wrong-password toast as a false result.
                                ToastUtils.showToastOnUiThread(LoginLanActivity.this, getResources().getString(R.string.pwd_error));
                            }
                        });
                    } else {
                        // The USERNAME account sends the typed password as it stands. onClick has
                        // already rejected an empty password for this account.
                        aDevice.login(etUserName.getText().toString(), etPwd.getText().toString(), new ActionCallBack() {


                            @Override
                            public void onProcessing(Object progress) {

                            }

                            @Override
                            public void onFinished(Object t) {
                                if ((Boolean) t) {

                                    LoginLanActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.stop();
                                        }
                                    });
                                    PrefUtils.putString(LoginLanActivity.this, "login_lan_username", etUserName.getText().toString());
                                    startActivity(new Intent(LoginLanActivity.this, HomeActivity.class));
                                    BroadcastManager.getInstance(LoginLanActivity.this).sendBroadcast("remote_login");
                                    ToastUtils.showToastOnUiThread(LoginLanActivity.this, getResources().getString(R.string.login_success));
                                    finish();
                                } else {
                                    LoginLanActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.stop();
                                        }
                                    });
                                    ToastUtils.showToastOnUiThread(LoginLanActivity.this, getResources().getString(R.string.pwd_error));
                                }
                            }

                            @Override
                            public void onException(Exception e) {
                                ToastUtils.showToastOnUiThread(LoginLanActivity.this, getResources().getString(R.string.pwd_error));
                            }
                        });
                    }
                }

                break;
            case 13:
                // Built in checkVersion's success callback only when the server returned code
                // 3100.
                CheckversionInfo checkversionInfo = (CheckversionInfo) msg.obj;
                if (checkversionInfo != null) {
                    String version = checkversionInfo.getVersion();
                    String url = checkversionInfo.getUrl();
                    String md5 = checkversionInfo.getMd5();
                    int level = checkversionInfo.getLevel();
                    String vInfo = checkversionInfo.getvInfo();
                    String enDesc = checkversionInfo.getEnDesc();

                    // The popup is shown only when version, url and md5 are all present. level is
                    // passed along but the popup does not use it.
                    if (version != null && url != null && md5 != null) {//检查到新版本
                        showCheckNewVersionPopwindow(version, url, md5, level, vInfo, enDesc);
                    }
                }
                break;
            case 0:
                // Message 0 skips discovery and login entirely. It goes straight to HomeActivity
                // and fires the same "remote_login" broadcast.
                LoadingDialog.stop();
                startActivity(new Intent(this, HomeActivity.class));
                BroadcastManager.getInstance(this).sendBroadcast("remote_login");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) throws SecurityException {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_lan);
        TelephonyManager TelephonyMgr = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission and throws
        // SecurityException without it, which is why the method declares that exception.
        String szImei = TelephonyMgr.getDeviceId();
        apiNetWork = ApiNetWorkHttpImpl.getInstance(szImei);
        userApi = UserApiImpl.getInstance();
        transferService = TransferServiceImpl.getInstance();
        initView();
        checkNewVersion();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (showDownloadApkPopupWindow != null && showDownloadApkPopupWindow.isShowing()) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * 下载APK的弹窗
     */
    private void showDonwingApkPopwindow(final String url, final String md5) {
        View view = View.inflate(this, R.layout.show_download_apk_popwindow, null);
        final TextView tvProgress = (TextView) view.findViewById(R.id.tv_progress);
        final TextView tvSize = (TextView) view.findViewById(R.id.tv_size);
        final TextView tvTotalSize = (TextView) view.findViewById(R.id.tv_total_size);
        TextView tvCancelDownload = (TextView) view.findViewById(R.id.tv_cancel);
        final ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.pro_progressbar);
        TextView tvDownloadTitle = (TextView) view.findViewById(R.id.tv_download_title);
        // This is a one-element array so the anonymous listeners can set and read the flag.
        // Cancelling only hides the popup; the download thread keeps running and onFinished then
        // ignores the file.
        final boolean[] cancelled = {false};

        showDownloadApkPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Not focusable and not touchable outside, so tapping elsewhere does not dismiss the
        // popup.
        showDownloadApkPopupWindow.setFocusable(false);
        showDownloadApkPopupWindow.setOutsideTouchable(false);
        // PopupWindow needs a background drawable for its outside-touch and dismiss handling to
        // behave as configured. The empty BitmapDrawable gives it one without painting anything.
        showDownloadApkPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dims the whole activity window. The dismiss listener below restores full opacity however
        // the popup closes: by cancel, error or finish.
        backgroundAlpha(0.5f);//设置屏幕透明度
        showDownloadApkPopupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);//恢复屏幕透明度
            }
        });

        tvCancelDownload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelled[0] = true;
                showDownloadApkPopupWindow.dismiss();
            }
        });

        //下载apk
        ThreadManager.exec(new Runnable() {

            @Override
            public void run() {
                // Saves the APK in the root of external storage and runs on a ThreadManager
                // worker. Each callback posts to the UI thread before it touches any view.
                HttpDownload.download(url, Environment.getExternalStorageDirectory().getAbsolutePath(), new AppDownloadCallBack() {

                    @Override
                    public void onTotalSize(final long totalSize) {
                        LoginLanActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The size text is split across two views. tvSize shows "(current
                                // / " and tvTotalSize shows "total)", which together read
                                // "(current / total)".
                                String total_size = TimeChange.bytes2kb(totalSize);
                                tvTotalSize.setText(total_size + ")");
                                System.out.println("download file tvTotalSize" + total_size);
                            }
                        });
                    }

                    @Override
                    public void onProgress(final int progress) {

                        LoginLanActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // progress is used as a percentage. A value of 42 fills the bar to
                                // 42 and shows "42%", given that the bar uses the default maximum
                                // of 100.
                                progressbar.setProgress(progress);
                                tvProgress.setText(progress + "%");
                            }
                        });

                    }

                    @Override
                    public void onError(Object obj) {
                        LoginLanActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An error closes the popup even if the user has already
                                // cancelled. Dismissing a popup that is already closed only
                                // triggers no further listener.
                                showDownloadApkPopupWindow.dismiss();
                                ToastUtils.showToast(LoginLanActivity.this, getResources().getString(R.string.download_error));
                            }
                        });
                    }

                    @Override
                    public void onFinished(final Object file) {
                        LoginLanActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the user cancelled, the downloaded file is neither checked
                                // nor installed.
                                if (cancelled[0]) {
                                    return;
                                }
                                try {
                                    File f = (File) file;
                                    // The popup closes before the MD5 is computed. An IOException
                                    // from the hash step therefore leaves no popup behind, only
                                    // the check-error toast.
                                    showDownloadApkPopupWindow.dismiss();
                                    ToastUtils.showToast(LoginLanActivity.this, getResources().getString(R.string.download_finish));
                                    String fileMD5String = MD5FileUtil.getFileMD5String(f);

                                    if (md5 != null) {
                                        // The server's md5 is compared without regard to case, so
                                        // an upper-case and a lower-case hex digest both match.
                                        // Only an exact digest match leads to installation.
                                        if (md5.equalsIgnoreCase(fileMD5String)) {
                                            SingletonSetting.getInstance().installapk(f, LoginLanActivity.this);
                                        } else {
                                            ToastUtils.showToast(LoginLanActivity.this, getResources().getString(R.string.file_check_error));
                                        }
                                    } else {
                                        ToastUtils.showToast(LoginLanActivity.this, getResources().getString(R.string.file_check_error));
                                    }
                                } catch (IOException e) {
                                    // A failure to read the file is treated like a checksum
                                    // mismatch: the user sees the file-check-error toast.
                                    e.printStackTrace();
                                    ToastUtils.showToast(LoginLanActivity.this, getResources().getString(R.string.file_check_error));
                                }
                            }
                        });
                    }

                    @Override
                    public void onCurrentSize(final long currentSize) {
                        LoginLanActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                String current_size = TimeChange.bytes2kb(currentSize);
                                tvSize.setText("(" + current_size + " / ");
                            }
                        });

                    }
                });

            }
        });

        showDownloadApkPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // Anchored to the bottom of the window that holds the login button.
        showDownloadApkPopupWindow.showAtLocation(tvLogin, Gravity.BOTTOM, 0, 0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the "remote_login" broadcast through BroadcastManager when the screen is
        // torn down.
        BroadcastManager.getInstance(this).destroy("remote_login");
    }

    /**
     * 检查到软件有最新版本的弹窗
     */
    private void showCheckNewVersionPopwindow(String version, final String url, final String md5, int level, String vInfo, String enDesc) {
        View view = View.inflate(this, R.layout.show_check_version_popwindow, null);
        TextView tvCheckTitle = (TextView) view.findViewById(R.id.tv_check_version_title);
        ListView lvUpdateDesc = (ListView) view
                .findViewById(R.id.lv_update_desc);
        TextView tvInstall = (TextView) view.findViewById(R.id.tv_install);
        // The title is a resource string with the new version name appended directly.
        tvCheckTitle.setText(getResources().getString(R.string.checked_new_version) + version);

        List<String> list = new ArrayList<String>();
        // The list gets exactly one entry: the Chinese description when the app language is
        // Chinese, otherwise the English one. If the chosen field is null the row shows "null".
        if (SingletonSetting.getInstance().isZh(this)) {
            list.add(vInfo);
        } else {
            list.add(enDesc);
        }

        AppNewVersionDescAdapter aAppNewVersionDescAdapter = new AppNewVersionDescAdapter(list);
        lvUpdateDesc.setAdapter(aAppNewVersionDescAdapter);

        showCheckNewVersionPopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Unlike the download popup, this one is focusable and closes on an outside tap. Either
        // way its dismiss listener restores the window alpha.
        showCheckNewVersionPopWindow.setFocusable(true);
        showCheckNewVersionPopWindow.setOutsideTouchable(true);
        showCheckNewVersionPopWindow.setBackgroundDrawable(new BitmapDrawable());
        backgroundAlpha(0.5f);//设置屏幕透明度
        showCheckNewVersionPopWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);//恢复屏幕透明度
            }
        });

        // Install first closes this popup, whose dismiss restores alpha, and then opens the
        // download popup, which dims the window again.
        tvInstall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showCheckNewVersionPopWindow.dismiss();
                showDonwingApkPopwindow(url, md5);
            }
        });

        showCheckNewVersionPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // The version check answers asynchronously, so the activity may already be finishing.
        // Showing a popup on a finishing activity's window can fail, so it is shown only while the
        // activity is still active.
        if (this.isFinishing() == false) {
            showCheckNewVersionPopWindow.showAtLocation(tvLogin, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 设置窗口背景透明度
     * @param bgAlpha 透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the activity window itself. The popups live in separate windows, so
        // they stay fully opaque while the screen behind them dims.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 检查最新的APK版本
     */
    private void checkNewVersion() {
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                // Runs on a ThreadManager worker. It sends the app key, version name and code,
                // package name, an empty field and the IMEI, then reports back through the
                // ApiCallBack.
                userApi.appCheckVersion("YOUR_APP_KEY",
                        SingletonSetting.getInstance().getVersionName(LoginLanActivity.this),
                        SingletonSetting.getInstance().getVersionCode(LoginLanActivity.this),
                        SingletonSetting.getInstance().getPackageName(LoginLanActivity.this), "", SingletonSetting.getInstance().getPhoneImei(LoginLanActivity.this), new ApiCallBack() {
                            @Override
                            public void success(ApiResponse resp) {
                                System.out.println("check app version  success ->" + resp.getMessage());
                                String message = resp.getMessage();
                                // A null message body ends the check silently, with no popup and
                                // no log beyond the line above.
                                if (message == null) {
                                    return;
                                }
                                try {
                                    JSONObject json = new JSONObject(message);
                                    // Only code 3100 leads to a popup. Any other code falls to
                                    // default and does nothing.
                                    int code = json.getInt("code");
                                    switch (code) {
                                        case 3100:
                                            JSONObject j2 = json.getJSONObject("result");
                                            int level = j2.getInt("level");
                                            String md5 = j2.getString("md5");
                                            String url = j2.getString("url");
                                            int v_code = j2.getInt("v_code");
                                            String version = j2.getString("version");
                                            String v_info = j2.getString("v_info");
                                            String enDesc = j2.getString("en_desc");
                                            // Any missing key in "result" makes getInt or
                                            // getString throw JSONException. That is caught below
                                            // and only printed, so no popup appears.
                                            CheckversionInfo checkversionInfo = new CheckversionInfo(version, url, md5, level, v_info, enDesc);

                                            // Passed to mHandler as message 13, whose handler
                                            // shows the popup.
                                            Message msg = mHandler.obtainMessage(13, checkversionInfo);
                                            mHandler.sendMessage(msg);

                                            break;
                                        default:
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void exception(ApiException arg0) {
                                // Both failure callbacks only print to stdout; the user sees
                                // nothing.
                                System.out.println("check app version  exception ->" + arg0.getMessage());
                            }

                            @Override
                            public void error(ApiError arg0) {
                                System.out.println("check app version  error ->" + arg0.getDesc());
                            }
                        });
            }
        });
    }

    private void initView() {
        // Every view lookup must run after setContentView in onCreate, otherwise findViewById
        // returns null.
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        etUserName = (EditText) findViewById(R.id.et_userName);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        ivDown = (ImageView) findViewById(R.id.iv_arrows_down);
        ivLookPwd = (ImageView) findViewById(R.id.iv_look_pwd);
        cbRememberPwd = (CheckBox) findViewById(R.id.cb_remember_pwd);
        tvLogin = (TextView) findViewById(R.id.tv_login);
        llAccount = (LinearLayout) findViewById(R.id.ll_account);
        tvRememberPwd = (TextView) findViewById(R.id.tv_remember_pwd);
        llPwd = (LinearLayout) findViewById(R.id.ll_pwd);

        mIvBack.setOnClickListener(this);
        ivDown.setOnClickListener(this);
        ivLookPwd.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        etUserName.setOnClickListener(this);
        // The field was just set to USERNAME, so the first branch always runs here. onResume later
        // replaces these values from preferences.
        etUserName.setText(USERNAME);
        if (etUserName.getText().toString().equals(USERNAME)) {
            etPwd.setText(PASSWORD);
        } else {
            llPwd.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_pwd_));
            etPwd.setEnabled(false);
            etPwd.setHint(R.string.go_to_login);
        }

        // Checked by default. This matches the "isRemember" default of true that onResume reads.
        cbRememberPwd.setChecked(true);
        // Attaches a LimitInputTextWatcher to the password field.
        etPwd.addTextChangedListener(new LimitInputTextWatcher(etPwd));
        cbRememberPwd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    tvRememberPwd.setTextColor(getResources().getColor(R.color.blue_a));
                } else {
                    tvRememberPwd.setTextColor(getResources().getColor(R.color.gray_k));
                }
                // Saved on every change, whether from a tap or from the setChecked calls in
                // onResume, so it always follows the box's current state.
                PrefUtils.putBoolean(LoginLanActivity.this, "isRemember", isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pwd is saved only by the login click. user is saved when an account is picked from the
        // popup.
        String pwd = PrefUtils.getString(this, "pwd", null);
        String user = PrefUtils.getString(this, "user", null);
        boolean isRemember = PrefUtils.getBoolean(this, "isRemember", true);

        // This guest styling is set before the saved user is restored. The USERNAME check further
        // down overrides it in both of its branches.
        if (!TextUtils.isEmpty(etUserName.getText()) && etUserName.getText().toString().equals("guest")) {
            llPwd.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_pwd_));
            etPwd.setEnabled(false);
            etPwd.setHint(R.string.go_to_login);
        }

        // With no saved user, the field keeps the text set in initView, which is USERNAME. The
        // hint is only visible if the field is empty.
        if (user == null) {
            etUserName.setHint(R.string.please_input_username);
        } else {
            etUserName.setText(user);
        }

        // The saved password comes first. Without one, the outcome depends on isRemember: with it
        // on, USERNAME gets PASSWORD; with it off, an empty, unchecked field.
        if (etUserName.getText().toString().equals(USERNAME)) {
            llPwd.setBackgroundDrawable(null);
            etPwd.setHint(R.string.please_input_pwd);
            etPwd.setEnabled(true);
            if (pwd != null) {
                etPwd.setText(pwd);
                cbRememberPwd.setChecked(true);
                tvRememberPwd.setTextColor(getResources().getColor(R.color.blue_a));
            } else {
                if (isRemember) {
                    etPwd.setText(PASSWORD);
                    cbRememberPwd.setChecked(true);
                } else {
                    etPwd.setText("");
                    cbRememberPwd.setChecked(false);
                    tvRememberPwd.setTextColor(getResources().getColor(R.color.gray_k));
                }
            }
        } else {
            // Every other account gets the disabled, empty password field, matching the login path
            // that sends "guest".
            llPwd.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_pwd_));
            etPwd.setEnabled(false);
            etPwd.setHint(R.string.go_to_login);
            etPwd.setText("");
        }

        // A caller can start this screen with "ischangePwd" set to true. That clears the password
        // field even after the restore above, so the user has to type the new one.
        boolean ischangePwd = getIntent().getBooleanExtra("ischangePwd", false);

        if (ischangePwd) {
            etPwd.setText("");
            etPwd.setFocusable(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the username field opens the account picker instead of the keyboard choice.
            case R.id.et_userName:
                showSelectUserPopwindow();
                break;
            case R.id.iv_back:
                finish();
                break;
            // Choosing the USERNAME entry clears and re-enables the password field and saves the
            // choice under "user", so onResume restores it later.
            case R.id.tv_admin:
                String admin = tvAdmin.getText().toString();
                etUserName.setText(admin);
                etPwd.setText("");
                selectUserPopWindow.dismiss();
                llPwd.setBackgroundDrawable(null);
                etPwd.setHint(R.string.please_input_pwd);
                etPwd.setEnabled(true);
                PrefUtils.putString(this, "user", etUserName.getText().toString());
                break;
            // Choosing the guest entry clears and disables the password field and saves the name
            // under "user". The login then sends the password "guest".
            case R.id.tv_guest:
                String guest = tvGuest.getText().toString();
                etUserName.setText(guest);
                etPwd.setText("");
                etPwd.setHint(R.string.go_to_login);
                etPwd.setHintTextColor(getResources().getColor(R.color.gray_g));
                selectUserPopWindow.dismiss();
                llPwd.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_pwd_));
                etPwd.setEnabled(false);
                PrefUtils.putString(this, "user", etUserName.getText().toString());
                break;
            case R.id.iv_look_pwd:
                // Toggles between the masked and visible password variations of TYPE_CLASS_TEXT
                // and swaps the eye icon to match.
                if (eyeOpen) {
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivLookPwd.setImageResource(R.mipmap.ic_password_off);
                    eyeOpen = false;
                } else {
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivLookPwd.setImageResource(R.mipmap.ic_password_on);
                    eyeOpen = true;
                }
                break;
            case R.id.tv_login:
                // An empty username stops the login with a toast before anything is saved.
                if (TextUtils.isEmpty(etUserName.getText())) {
                    ToastUtils.showToast(this, getResources().getString(R.string.username_is_not_null));
                    return;
                }
                // Only the USERNAME account needs a non-empty password; other names log in with
                // "guest".
                if (etUserName.getText().toString().equals(USERNAME)) {
                    if (TextUtils.isEmpty(etPwd.getText())) {
                        ToastUtils.showToast(this, getResources().getString(R.string.please_input_pwd));
                        return;
                    }
                }
                // With the box checked, the current password text is saved, even when it is empty
                // for a guest account. Unchecked saves null, so onResume falls back on isRemember.
                if (cbRememberPwd.isChecked()) {
                    String pwd = etPwd.getText().toString();
                    if (pwd != null) {
                        PrefUtils.putString(this, "pwd", pwd);
                    }
                } else {
                    PrefUtils.putString(this, "pwd", null);
                }
                // Discovery runs next. The actual login starts only after a device is found and
                // message 1 is handled.
                initDevice();
                break;
        }

    }

    private void initDevice() {
        // A second tap during discovery returns at once, so only one discovery runs at a time.
        if (isIniting) {
            return;
        }
        isIniting = true;
        // Called with null for both filter arguments. The callback delivers a List<Device>, which
        // is cast without a check.
        apiNetWork.discoverDevice(null, null, new HlinkCallBack() {
            @Override
            public void success(Object obj) {
                List<Device> list = (List<Device>) obj;
                if (list.size() > 0) {
                    if (list.size() == 0) {
                        ToastUtils.showToast(LoginLanActivity.this, getResources().getString(R.string.not_find_device_wifi));
                        return;
                    }

                    // The discovered list is saved through userApi, then posted as message 1 so
                    // the login can run.
                    userApi.saveDeviceList(list);
                    Message msg = mHandler.obtainMessage(1, list);
                    mHandler.sendMessage(msg);
                    // The loading dialog is stopped and the guard cleared right after posting. The
                    // login is still in progress, so a new tap could start a second discovery.
                    LoadingDialog.stop();
                    isIniting = false;
                } else {
                    // An empty list means no device answered. The user sees a toast asking them to
                    // connect to the device's network.
                    ToastUtils.showToast(LoginLanActivity.this, getResources().getString(R.string.plause_conn_device_wifi));
                    LoadingDialog.stop();
                    isIniting = false;
                }
            }

            @Override
            public void exception(Exception arg0) {
                // Exceptions and errors reset the guard and stop the loading dialog without
                // telling the user.
                isIniting = false;
                LoadingDialog.stop();
            }

            @Override
            public void error(Object arg0) {
                isIniting = false;
                LoadingDialog.stop();
            }
        });
    }


    /**
     * 弹出选择用户名的弹窗
     */
    private void showSelectUserPopwindow() {
        int width;
        View view = View.inflate(this, R.layout.select_user_popwindow, null);
        // The popup takes the width of llAccount so the dropdown lines up with the account row.
        // getWidth is 0 until the layout is done, which is already true by the time a user can
        // tap.
        width = llAccount.getWidth();
        selectUserPopWindow = new PopupWindow(view, width, LayoutParams.WRAP_CONTENT);
        selectUserPopWindow.setFocusable(true);
        selectUserPopWindow.setOutsideTouchable(true);
        selectUserPopWindow.setBackgroundDrawable(new BitmapDrawable());

        // tvAdmin and tvGuest are assigned only here. onClick can read them only after the popup
        // has been opened at least once, which is the only way their clicks can reach it.
        tvAdmin = (TextView) view.findViewById(R.id.tv_admin);
        tvGuest = (TextView) view.findViewById(R.id.tv_guest);

        tvAdmin.setOnClickListener(this);
        tvGuest.setOnClickListener(this);

        // Drops down directly below the account row.
        selectUserPopWindow.showAsDropDown(llAccount);
    }

    /**
     * app更新描述的adapter
     *
     */
    class AppNewVersionDescAdapter extends BaseAdapter {
        /**
         * Holds the descriptions supplied by showCheckNewVersionPopwindow, one per row.
         */
        private List<String> list;

        public AppNewVersionDescAdapter(List<String> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // Always 1 here, because showCheckNewVersionPopwindow adds a single description.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppHolder aHolder = null;
            // Reuses a recycled row and its AppHolder from the view tag when the ListView supplies
            // one, so each row inflates and looks up its TextView only once.
            if (convertView == null) {
                convertView = View.inflate(LoginLanActivity.this, R.layout.app_desc_item, null);
                aHolder = new AppHolder();
                aHolder.tvAppDesc = (TextView) convertView.findViewById(R.id.tv_app_desc);
                convertView.setTag(aHolder);
            } else {
                aHolder = (AppHolder) convertView.getTag();
            }
            // The trailing newline adds a blank line below the description text.
            aHolder.tvAppDesc.setText(list.get(position) + "\n");
            return convertView;
        }
    }

    /**
     * Caches the description TextView of one row, stored as that row's view tag.
     */
    class AppHolder {
        public TextView tvAppDesc;
    }
}
