/*
 * Builds the settings screen of a file-browsing app. Rows are shown or hidden by whether the app
 * runs in remote account mode or on the local network, and, on the local network, by whether the
 * user is the guest account. Remote mode loads the signed-in user's name, avatar and bound devices
 * and refreshes the device count through a shared Handler. Other rows clear the cache, pick a
 * download folder from mounted storage, or open other screens. State is shared through the
 * GlobalContent singleton and PrefUtils keys "preview_auto", "ll_download_path" and "auto_delete",
 * and popup views and fields are filled only when their popup is built.
 */
package com.allarel.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.ChangePwdActivity;
import com.allarel.activity.HLUserHelpActivity;
import com.allarel.activity.HomeActivity;
import com.allarel.activity.IsBindDeviceActivity1;
import com.allarel.activity.OtherSettingActivity;
import com.allarel.activity.UserInfoActivity;
import com.allarel.fragment.base.BaseFragment;
import com.allarel.global.GlobalContent;
import com.allarel.utils.DataCleanManager;
import com.allarel.utils.ToastUtils;
import com.allarel.view.ToggleView;
import com.calberio.device.api.Device;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.utils.PrefUtils;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves every settings row and the views inside the popups this fragment creates;
 * onClick tells them apart by view id.
 */
public class MyFragment extends BaseFragment implements View.OnClickListener {
    public static final String LOG_TAG = "MyFragment";
    private TextView cacheSize;
    private ToggleView toggle;
    private ToggleView toggleDeleteLocal;

    private RelativeLayout rlCache;
    private RelativeLayout rlDownloadPath;
    private RelativeLayout rlFeedback;
    private RelativeLayout rlUpdate;
    private TextView tvAccount;
    private RelativeLayout rlUserAccount;
    private RelativeLayout rlPreView;
    private RelativeLayout rlMyDevice;
    private RelativeLayout rlBackup;
    private RelativeLayout rlOther;
    private RelativeLayout rlUserHelp;
    private RelativeLayout rlChangePwd;

    /**
     * Filled only by showFileUploadPath; onClick reads index 0 or 1, and the second row is visible
     * only when the list holds at least two entries.
     */
    private List<FileItem> mountedCards;
    private TextView tvSurplus1;
    private TextView tvSurplus2;
    /**
     * Storage entry picked in the download-path popup. It is set from the current download folder,
     * from a row tap, or by falling back to the first card. It is never cleared, so it keeps the
     * last choice between popup openings.
     */
    private FileItem DownloadFileItem;
    private ImageView ivDownload1;
    private ImageView ivDownload2;
    private LinearLayout llDownloadPath1;
    private LinearLayout llDownloadPath2;
    private TextView tvPath;
    private TextView tvConfirm;
    private TextView tvCancel;
    private PopupWindow downloadPathPopWindow;
    private PopupWindow backupSettingPopwindow;
    private PopupWindow chengePwdPopWindow;
    private ImageView ivUserIcon;

    /**
     * Divider views shown or hidden together with the rows they separate; numbers 2 has no field
     * here.
     */
    private View line1;
    private View line3;
    private View line4;
    private View line5;
    private View line6;
    private View line7;
    private View line8;
    private View line9;
    private View line10;
    private View line11;
    private View line12;
    private View line13;
    private RelativeLayout rlChangeAdminPwd;
    private RelativeLayout rlChangeGuestPwd;
    private TextView tvDevcieCount;


    /**
     * Binds views, picks the remote or local-network layout once, shows the cache size, wires row
     * listeners and connects the preview toggle to shared state.
     */
    @Override
    public View initView() {
        View view = View.inflate(mActivity, R.layout.fragment_my, null);
        rlCache = view.findViewById(R.id.rl_cache);
        rlDownloadPath = view.findViewById(R.id.rl_download_path);
        rlFeedback = view.findViewById(R.id.rl_feedback);
        rlUpdate = view.findViewById(R.id.rl_update);
        cacheSize = view.findViewById(R.id.cache_size);
        toggle = view.findViewById(R.id.toggleView);
        rlUserAccount = view.findViewById(R.id.rl_user_account);
        rlPreView = view.findViewById(R.id.rl_pre_view);
        ivUserIcon = view.findViewById(R.id.iv_user_icon);
        tvAccount = view.findViewById(R.id.tv_account);
        rlMyDevice = view.findViewById(R.id.rl_my_device);
        tvDevcieCount = view.findViewById(R.id.tv_device_count);
        line1 = view.findViewById(R.id.line1);
        line5 = view.findViewById(R.id.line5);
        line6 = view.findViewById(R.id.line6);
        line9 = view.findViewById(R.id.line9);
        line7 = view.findViewById(R.id.line7);
        line8 = view.findViewById(R.id.line8);
        line4 = view.findViewById(R.id.line4);
        line3 = view.findViewById(R.id.line3);
        line10 = view.findViewById(R.id.line10);
        line11 = view.findViewById(R.id.line11);
        line12 = view.findViewById(R.id.line12);
        line13 = view.findViewById(R.id.line13);
        rlBackup = view.findViewById(R.id.rl_backup);
        rlChangePwd = view.findViewById(R.id.rl_change_pwd);
        rlOther = view.findViewById(R.id.rl_other);
        rlUserHelp = view.findViewById(R.id.rl_user_help);

        // The mode is checked only here, so switching between remote and local-network mode needs
        // the view to be inflated again.
        if (GlobalContent.getInstance().isRemote()) {
            showRemoteView();
        } else {
            showLANView();
        }
        // If measuring the cache throws, the exception is printed and the label keeps whatever
        // text the layout gives it.
        try {
            cacheSize.setText(DataCleanManager.getTotalCacheSize(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        rlCache.setOnClickListener(this);
        rlDownloadPath.setOnClickListener(this);
        rlFeedback.setOnClickListener(this);
        rlUpdate.setOnClickListener(this);
        rlUserAccount.setOnClickListener(this);
        rlMyDevice.setOnClickListener(this);
        rlBackup.setOnClickListener(this);
        rlChangePwd.setOnClickListener(this);
        rlOther.setOnClickListener(this);
        rlUserHelp.setOnClickListener(this);

        // The toggle starts from the singleton's value. Each change updates the singleton and is
        // stored under "preview_auto", which onResume reads back in local-network mode with a
        // default of true.
        toggle.setToggleState(GlobalContent.getInstance().isPreview());
        toggle.setOnToggleStateLinstener(new ToggleView.OnToggleStateChangeListener() {
            @Override
            public void onToggleState(boolean on) {
                GlobalContent.getInstance().setPreview(on);
                PrefUtils.putBoolean(MyFragment.this.mActivity, "preview_auto", on);
            }
        });
        return view;
    }

    /**
     * Remote account mode: the account and device rows are visible, and the preview, download
     * path, backup, password and feedback rows are hidden along with their dividers.
     */
    private void showRemoteView() {
        rlUserAccount.setVisibility(View.VISIBLE);
        rlMyDevice.setVisibility(View.VISIBLE);
        rlFeedback.setVisibility(View.GONE);
        rlPreView.setVisibility(View.GONE);
        rlDownloadPath.setVisibility(View.GONE);
        rlBackup.setVisibility(View.GONE);
        rlChangePwd.setVisibility(View.GONE);

        line1.setVisibility(View.VISIBLE);
        line5.setVisibility(View.VISIBLE);
        line4.setVisibility(View.GONE       );
        line6.setVisibility(View.GONE);
        line7.setVisibility(View.GONE);
        line8.setVisibility(View.GONE);
        line9.setVisibility(View.GONE);
        line10.setVisibility(View.GONE);
        line11.setVisibility(View.GONE);
        line12.setVisibility(View.GONE);
        line13.setVisibility(View.GONE);
    }

    /**
     * The guest branch only hides the password and backup rows and their dividers and leaves every
     * other row as the layout defines it. The other branch sets the full local-network layout, and
     * backup stays hidden in both branches.
     */
    private void showLANView() {
        //如果是访客用户隐藏备份 ，修改密码功能
        if ("guest".equals(SingletonSetting.getInstance().getUserName())) {
            rlChangePwd.setVisibility(View.GONE);
            line11.setVisibility(View.GONE);
            line12.setVisibility(View.GONE);
            line13.setVisibility(View.GONE);
            rlBackup.setVisibility(View.GONE);
            line10.setVisibility(View.GONE);
            line9.setVisibility(View.GONE);
            line8.setVisibility(View.GONE);
        } else {
            rlUserAccount.setVisibility(View.GONE);
            rlMyDevice.setVisibility(View.GONE);
            rlFeedback.setVisibility(View.GONE);
            rlPreView.setVisibility(View.VISIBLE);
            rlDownloadPath.setVisibility(View.VISIBLE);
            rlBackup.setVisibility(View.GONE);
            rlChangePwd.setVisibility(View.VISIBLE);
            line1.setVisibility(View.GONE);
            line4.setVisibility(View.VISIBLE);
            line5.setVisibility(View.VISIBLE);
            line6.setVisibility(View.GONE);
            line9.setVisibility(View.GONE);
            line8.setVisibility(View.GONE);
            line7.setVisibility(View.GONE);
            line10.setVisibility(View.GONE);
            line11.setVisibility(View.VISIBLE);
            line12.setVisibility(View.VISIBLE);
            line13.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Both are assigned in onResume; getBindDevice reads the token and user id from userInfo, so
     * it has to run after that assignment.
     */
    private UserApi userApi;
    private UserInfo userInfo;

    /**
     * A Handler built with no Looper binds to the thread that creates the fragment. Message 0
     * starts cache clearing in the background, 1 reports the result on this thread, and 2 redraws
     * the device count.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Deleting files runs on a ThreadManager worker. It then posts message 1, so
                    // the dialog, toast and label change happen back on the handler's thread.
                    ThreadManager.exec(new Runnable() {
                        @Override
                        public void run() {
                            DataCleanManager.clearAllCache(mActivity);
                            // Besides the app caches, the playback temporary folder is deleted as
                            // well; case 1 recreates it empty.
                            LocalFileItem mTmpItem = new LocalFileItem(PlayServiceImpl.tmpFolderPath);
                            mTmpItem.detele();
                            mHandler.sendEmptyMessage(1);
                        }
                    });
                    break;

                case 1:
                    LoadingDialog.stop();
                    ToastUtils.showToast(mActivity, getResources().getString(R.string.clear_success));
                    // The label is set straight to "0M" without measuring the cache again.
                    cacheSize.setText("0M");
                    LocalFileItem mTmpItem = new LocalFileItem(PlayServiceImpl.tmpFolderPath);
                    // The folder is created again only if the delete removed it, so an existing
                    // folder is left alone.
                    if (!mTmpItem.exist()) {
                        mTmpItem.mkDirs();
                    }
                case 2:
                    // The count comes from the singleton's device list and is written with a
                    // trailing space. For example, two devices give "2 ", which the rl_my_device
                    // click trims before comparing with "0".
                    int deviceCount = GlobalContent.getInstance().getDevice().size();
                    tvDevcieCount.setText(deviceCount + " ");
                    break;
            }
        }
    };
    /**
     * Avatar options: cached in memory and on disk, drawn as a circle, stretched to the view,
     * decoded as RGB_565 at two bytes per pixel.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true)
            .displayer(new CircleBitmapDisplayer())
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * Remote mode refreshes the avatar, the account name and the bound devices on every resume.
     * Local-network mode reloads the preview setting, defaulting to true, into both the toggle and
     * the singleton.
     */
    @Override
    public void onResume() {
        super.onResume();
        userApi = UserApiImpl.getInstance();
        boolean preview_auto = PrefUtils.getBoolean(mActivity, "preview_auto", true);
        if (GlobalContent.getInstance().isRemote()) {

            userInfo = userApi.getUsersInfo(mActivity);
            HomeActivity activity = (HomeActivity) getActivity();
            // An avatar string ending in "null" counts as no avatar and shows the bundled default
            // picture; anything else is loaded through the player service with the circle options.
            if (userInfo.getAvatar().endsWith("null")) {
                ivUserIcon.setImageDrawable(getResources().getDrawable(R.mipmap.personal_img));
            } else {
                PlayServiceImpl.getInstance().playImage(activity, userInfo.getAvatar(), ivUserIcon, options);
            }
            System.out.println("update icon MyFragment onResume ->" + userInfo.getAvatar());
            // Concatenating with an empty string turns a null name into the text "null" rather
            // than passing null to setText.
            tvAccount.setText(userInfo.getUserName() + "");
            getBindDevice();

        } else {

            toggle.setToggleState(preview_auto);
            GlobalContent.getInstance().setPreview(preview_auto);
        }

    }

    /**
     * Asynchronous request for the devices bound to the signed-in user. On success the message is
     * parsed as an object whose "result" array is first saved raw and then turned into one
     * NasDevice per entry. The list is saved to both the singleton and the user API, and message 2
     * then redraws the count.
     */
    private void getBindDevice() {
        userApi.getBindDevice(userInfo.getToken(), userInfo.getUserId(), new ApiCallBack() {
            @Override
            public void success(ApiResponse response) {
                // A null response is ignored, so the stored devices and the count label stay
                // unchanged.
                if (response != null) {
                    String msg = response.getMessage();
                    System.out.println("getBindDevice msg success -> " + msg);
                    try {
                        JSONObject msgObj = new JSONObject(msg);
                        JSONArray jsArray = msgObj.getJSONArray("result");
                        GlobalContent.getInstance().saveDeivces(jsArray);
                        List<Device> devs = new ArrayList<Device>();
                        // Every key except "isNeedUpdate" is read with a throwing getter. One
                        // entry missing a key aborts the loop, so the raw array is saved but the
                        // typed list and the count are not updated.
                        for (int i = 0; i < jsArray.length(); i++) {
                            JSONObject dev = jsArray.getJSONObject(i);
                            String deviceId = dev.getString("deviceId");
                            boolean isNeedUpdate = false;
                            // "isNeedUpdate" is optional and defaults to false when the entry
                            // lacks it.
                            if (dev.has("isNeedUpdate")) {
                                isNeedUpdate = dev.getBoolean("isNeedUpdate");
                            }
                            String deviceName = dev.getString("name");
                            String version = dev.getString("version");
                            int versionCode = dev.getInt("versionCode");
                            JSONObject dev_product = dev.getJSONObject("product");
                            String companyId = dev_product.getString("companyId");
                            String companyId_int = dev_product.getString("companyId");
                            int deviceTypeId = dev_product.getInt("deviceTypeId");
                            String model = dev_product.getString("model");
                            String productId = dev.getString("productId");
                            int devtState = dev.getInt("state");
                            String sysId = dev.getString("sysId");
                            Device device = new Device();
                            device.setBind(true);

                            device.setName(deviceName);
                            device.setN_company(companyId_int);
                            device.setN_devType(deviceTypeId);
                            device.setN_model(model);
                            device.setState(devtState);
                            device.setSysId(sysId);
                            device.setRemote(true);
                            device.setNeedUpdate(isNeedUpdate);
                            device.setCompanyId(companyId);
                            device.setProductId(productId);
                            device.setDeviceId(deviceId);
                            device.setN_producteId(productId);
                            device.setVersion(version);
                            device.setVersionCode(versionCode);
                            // The populated Device is turned into its NasDevice subclass, and only
                            // that converted object goes into the list.
                            NasDevice nasDevice = (NasDevice) device.instanceSubClass(NasDevice.class);
                            devs.add(nasDevice);

                        }
                        GlobalContent.getInstance().saveDeivces(devs);
                        userApi.saveDeviceList(devs);

                        // The count label is not changed here; the update goes through the handler
                        // so it runs on the handler's thread.
                        mHandler.sendEmptyMessage(2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // API exceptions are ignored, leaving the previous device count on screen.
            @Override
            public void exception(ApiException exception) {
            }

            @Override
            public void error(ApiError error) {
                // Only error state 5003 gives feedback, a toast posted to the UI thread; every
                // other error state is ignored.
                if (error.getState() == 5003) {
                    ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.user_no_bind_device));
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The row-selection cases depend on views and mountedCards that exist only after
            // showFileUploadPath has built the popup.
            case R.id.ll_download_path_1:
                ivDownload1.setImageResource(R.mipmap.ic_file_list_selected);
                ivDownload2.setImageResource(R.mipmap.ic_file_list_deselect);
                DownloadFileItem = mountedCards.get(0);
                tvPath.setText(getResources().getString(R.string.file_download_path_1) + DownloadFileItem.getPath());
                break;
            case R.id.ll_download_path_2:
                ivDownload1.setImageResource(R.mipmap.ic_file_list_deselect);
                ivDownload2.setImageResource(R.mipmap.ic_file_list_selected);
                DownloadFileItem = mountedCards.get(1);
                tvPath.setText(getResources().getString(R.string.file_download_path_1) + DownloadFileItem.getPath());
                break;
            case R.id.rl_backup:
                showBackUpSettingPopwindow();
                break;
            case R.id.rl_cache:    //加载 清理缓存
                // Any open dialog is stopped first so only one shows. Message 0 is delayed 3000
                // ms, so the clearing dialog stays up at least three seconds before deletion
                // starts.
                LoadingDialog.stop();
                LoadingDialog.start(getActivity(), R.string.chearing).show();
                mHandler.sendEmptyMessageDelayed(0, 3000);
                break;
            case R.id.rl_change_admin_pwd:
                chengePwdPopWindow.dismiss();
                startActivity(new Intent(mActivity, ChangePwdActivity.class));

            case R.id.rl_change_guest_pwd:
                chengePwdPopWindow.dismiss();
                Intent intent = new Intent(mActivity, ChangePwdActivity.class);
                intent.putExtra("guest", "guest");
                startActivity(intent);
                break;
            case R.id.rl_change_pwd:  //修改密码
                // Password change opens only in local-network mode; in remote mode the row is
                // hidden anyway.
                if (!GlobalContent.getInstance().isRemote()) {
                    startActivity(new Intent(mActivity, ChangePwdActivity.class));
                }
                break;
            case R.id.rl_download_path:  // 选择下载缓存路径
                // After the popup is built, the path text is replaced by the stored
                // "ll_download_path" value, or by the chosen entry's path when none is stored,
                // plus "/HL/". For example, a stored "/sdcard" shows "/sdcard/HL/".
                showFileUploadPath();
                if (tvPath != null && DownloadFileItem != null) {
                    String path = PrefUtils.getString(mActivity, "ll_download_path", DownloadFileItem.getPath());
                    tvPath.setText(path + "/HL/");
                }
                break;
            case R.id.rl_feedback:
                SingletonSetting.getInstance();
                Uri uri = Uri.parse("http://bbs.example");
                Intent intentFeed = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intentFeed);
                break;
            case R.id.rl_my_device:
                // A count of "0 " trims to "0" and gives a toast instead of opening the device
                // list. If the count was never loaded, the comparison uses the layout's default
                // text.
                if (tvDevcieCount.getText().toString().trim().equals("0")) {
                    ToastUtils.showToast(mActivity, getResources().getString(R.string.user_no_bind_device));
                    return;
                } else {
                    startActivity(new Intent(mActivity, IsBindDeviceActivity1.class));
                }
                break;
            case R.id.rl_other:
                startActivity(new Intent(mActivity, OtherSettingActivity.class));
                break;
            case R.id.rl_user_account:
                startActivity(new Intent(mActivity, UserInfoActivity.class));
                break;
            case R.id.rl_user_help:
                startActivity(new Intent(mActivity, HLUserHelpActivity.class));
                break;
            case R.id.tv_cancel:
                // Cancel only closes the popup; nothing is saved, but DownloadFileItem keeps the
                // row last tapped.
                downloadPathPopWindow.dismiss();
                break;
            case R.id.tv_confirm:
                // Confirm makes the selection the active download folder and stores it under
                // "ll_download_path", the key the rl_download_path case reads.
                GlobalContent.getInstance().setDownloadFolderPath(DownloadFileItem.getPath());
                PrefUtils.putString(mActivity, "ll_download_path", DownloadFileItem.getPath());
                downloadPathPopWindow.dismiss();
                break;
        }
    }

    private void showChangePwdPopwindow() {
        View view = View.inflate(mActivity, R.layout.select_change_pwd_popwindow, null);
        rlChangeAdminPwd = view.findViewById(R.id.rl_change_admin_pwd);
        rlChangeGuestPwd = view.findViewById(R.id.rl_change_guest_pwd);
        rlChangeAdminPwd.setOnClickListener(this);
        rlChangeGuestPwd.setOnClickListener(this);

        chengePwdPopWindow = new PopupWindow(view, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        chengePwdPopWindow.setFocusable(true);
        chengePwdPopWindow.setOutsideTouchable(true);
        chengePwdPopWindow.setBackgroundDrawable(new BitmapDrawable());
        backgroundAlpha(0.5f);
        chengePwdPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1);

            }
        });
        chengePwdPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        chengePwdPopWindow.showAtLocation(rlChangePwd, Gravity.BOTTOM, 0, 0);

    }

    /*
     * 备份设置
     */
    private void showBackUpSettingPopwindow() {
        View view = View.inflate(mActivity, R.layout.backup_setting_popwindow, null);
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        //取得窗口属性
        Rect frame = new Rect();
        // The top of the visible display frame is where the status bar ends, so frame.top is used
        // as the status bar height.
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        //窗口的高度
        int statusBarHeight = frame.top;
        int screenHeigh = dm.heightPixels;
        int height = screenHeigh - statusBarHeight;

        backupSettingPopwindow = new PopupWindow(view, ActionBar.LayoutParams.MATCH_PARENT, height);
        backupSettingPopwindow.setFocusable(true);
        backupSettingPopwindow.setOutsideTouchable(true);
        // The empty background drawable, together with outside-touchable, lets a touch outside the
        // popup dismiss it on older platform versions.
        backupSettingPopwindow.setBackgroundDrawable(new BitmapDrawable());
        // The activity window is dimmed to half opacity while the panel is open; the dismiss
        // listener restores full opacity, whichever way the panel closes.
        backgroundAlpha(0.5f);
        backupSettingPopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1);
            }
        });
        backupSettingPopwindow.setAnimationStyle(R.style.popwindow_anim_style);
        backupSettingPopwindow.showAtLocation(rlBackup, Gravity.BOTTOM, 0, 0);
        // This ToggleView is found in the popup's own layout, so it is a different view from the
        // fragment's preview toggle, even though the two share an id.
        toggleDeleteLocal = (ToggleView) view.findViewById(R.id.toggleView);
        ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupSettingPopwindow.dismiss();
            }
        });
        toggleDeleteLocal.setOnToggleStateLinstener(new ToggleView.OnToggleStateChangeListener() {
            @Override
            public void onToggleState(boolean on) {
                GlobalContent.getInstance().setAutoDelete(on);
                PrefUtils.putBoolean(MyFragment.this.mActivity, "auto_delete", on);
            }
        });
    }


    /**
     * 显示下载路径选择弹窗
     */
    private void showFileUploadPath() {
        View mView = View.inflate(mActivity, R.layout.file_download_path_popwindow, null);
        llDownloadPath1 = (LinearLayout) mView.findViewById(R.id.ll_download_path_1);
        ivDownload1 = (ImageView) mView.findViewById(R.id.iv_download_1);
        tvSurplus1 = (TextView) mView.findViewById(R.id.tv_surplus_1);
        llDownloadPath1.setOnClickListener(this);

        llDownloadPath2 = (LinearLayout) mView.findViewById(R.id.ll_download_path_2);
        ivDownload2 = (ImageView) mView.findViewById(R.id.iv_download_2);
        tvSurplus2 = (TextView) mView.findViewById(R.id.tv_surplus_2);
        tvPath = (TextView) mView.findViewById(R.id.tv_path);
        tvConfirm = (TextView) mView.findViewById(R.id.tv_confirm);
        llDownloadPath2.setOnClickListener(this);
        tvCancel = (TextView) mView.findViewById(R.id.tv_cancel);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        LocalFileItem file;
        // Views and listeners are bound before this check, so tvPath already points at the new
        // layout even when the method returns early.
        mountedCards = GlobalContent.getInstance().getMountedCards(getActivity());
        if (mountedCards.size() == 0) {
            ToastUtils.showToast(getActivity(), getResources().getString(R.string.no_store_permissions));
            return;
        }
        if (mountedCards.size() >= 1) {
            // Row 2 is hidden first and shown again only when a second entry exists.
            llDownloadPath2.setVisibility(View.GONE);
            file = (LocalFileItem) mountedCards.get(0);
            // Free space is read from the entry's File and formatted by Disk.convertFileSize after
            // the remaining-space label.
            tvSurplus1.setText(getResources().getString(R.string.remaining_space) + Disk.convertFileSize(file.getFile().getFreeSpace()));
            if (GlobalContent.getInstance().getDownloadFolderPath().startsWith(file.getPath())) {
                ivDownload1.setImageResource(R.mipmap.ic_file_list_selected);
                DownloadFileItem = file;
                tvPath.setText(getResources().getString(R.string.file_download_location) + file.getPath());
            } else {
                ivDownload1.setImageResource(R.mipmap.ic_file_list_deselect);
            }

        }
        if (mountedCards.size() >= 2) {
            llDownloadPath2.setVisibility(View.VISIBLE);
            file = (LocalFileItem) mountedCards.get(1);
            tvSurplus2.setText(getResources().getString(R.string.remaining_space) + Disk.convertFileSize(file.getFile().getFreeSpace()));
            if (GlobalContent.getInstance().getDownloadFolderPath().startsWith(file.getPath())) {
                ivDownload2.setImageResource(R.mipmap.ic_file_list_selected);
                DownloadFileItem = file;
                tvPath.setText(getResources().getString(R.string.file_download_location) + file.getPath());
            } else {
                ivDownload2.setImageResource(R.mipmap.ic_file_list_deselect);
            }

        }

        // Falls back to the first entry so confirm always has a path to save when no entry matches
        // the current folder.
        if (DownloadFileItem == null) {
            DownloadFileItem = mountedCards.get(0);
        }
        downloadPathPopWindow = new PopupWindow(mView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        downloadPathPopWindow.setFocusable(true);
        downloadPathPopWindow.setOutsideTouchable(true);
        downloadPathPopWindow.setBackgroundDrawable(new BitmapDrawable());
        // The window is dimmed while the popup is open; the dismiss listener sets the alpha back
        // to 1.
        backgroundAlpha(0.5f);
        downloadPathPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1);

            }
        });
        downloadPathPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        downloadPathPopWindow.showAtLocation(rlDownloadPath, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha 屏幕透明度0.0-1.0 1表示完全不透明
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        mActivity.getWindow().setAttributes(lp);
    }
}
