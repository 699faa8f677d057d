/*
 * Builds a tools screen of seven tappable rows and routes each tap to another screen. initView
 * inflates the layout, sizes a divider to a third of the screen width and points every row's
 * clicks at onClick. The photo-backup, contact-backup and companion rows first ask the current NAS
 * device about the phone (by MAC), parse the reply's "devices" array, and open their screen only
 * when the storage flag that the loop leaves behind is not 0. The camera row opens a bottom popup
 * that dims the window through backgroundAlpha. Its camera option requests runtime permissions
 * with code 1, and onRequestPermissionsResult then opens the camera only if every requested
 * permission was granted.
 */
package com.allarel.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.allarel.R;
import com.allarel.activity.ConnectDeviceActivity;
import com.allarel.activity.ConnectNetworkActivity;
import com.allarel.activity.DigitalPartnerActivity1;
import com.allarel.activity.HLBackUpPhotoActivity1;
import com.allarel.activity.LookAlbumActivity;
import com.allarel.activity.PhotoBackUpActivity1;
import com.allarel.activity.WifiSettingActivity;
import com.allarel.fragment.base.BaseFragment;
import com.allarel.utils.ToastUtils;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.camera.CameraActivity;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.NetWorkUtils;
import com.calberio.nassdk.view.ScrollingTextView;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolsFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout llBackUpPic;
    private LinearLayout llBackUpContact;
    private LinearLayout llCompanion;
    private LinearLayout llWifiSetting;
    private LinearLayout llInternet;
    private LinearLayout llFixing;
    private LinearLayout llCamera;
    /**
     * Kept as a field so the anonymous listeners in showCameraPopWindow can dismiss it; replaced
     * by a new instance on every camera tap.
     */
    private PopupWindow cameraPopWindow;

    public static final String LOG_TAG = "ToolsFragment";
    /**
     * Inflates the tools layout, looks up the seven rows, sizes the divider and registers this
     * fragment as the click listener of each row, so all taps arrive in onClick.
     */
    @Override
    public View initView() {
        View view = View.inflate(mActivity, R.layout.fragment_tools, null);
        llBackUpPic = (LinearLayout) view.findViewById(R.id.ll_backUp_pic);
        llBackUpContact = (LinearLayout) view.findViewById(R.id.ll_backUp_contact);
        llCompanion = (LinearLayout) view.findViewById(R.id.ll_companion);
        llWifiSetting = (LinearLayout) view.findViewById(R.id.ll_wifiSetting);
        llInternet = (LinearLayout) view.findViewById(R.id.ll_internet);
        llFixing = (LinearLayout) view.findViewById(R.id.ll_fixing);
        llCamera = (LinearLayout) view.findViewById(R.id.ll_camera);

        View tools_line = view.findViewById(R.id.tools_line);
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the default display's pixel size, read through the host activity's window
        // manager.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels; //获取屏幕宽度
        int screenHeight = dm.heightPixels; //获取屏幕高度
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tools_line.getLayoutParams();
        // The divider spans one third of the screen width, for example 1080 / 3 = 360 pixels;
        // integer division drops any remainder.
        params.width = screenWidth / 3;
        tools_line.setLayoutParams(params);

        llBackUpPic.setOnClickListener(this);
        llBackUpContact.setOnClickListener(this);
        llCompanion.setOnClickListener(this);
        llWifiSetting.setOnClickListener(this);
        llInternet.setOnClickListener(this);
        llFixing.setOnClickListener(this);
        llCamera.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The MAC and current device are read on every click, even for rows that never use them.
        String mac = NetWorkUtils.getMac();
        NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();
        switch (v.getId()){
            case R.id.ll_backUp_pic:
                // If either the MAC or the current device is null, the tap does nothing at all.
                if (mac != null && nas != null) {
                    // The reply arrives in a callback, so the screen opens later or not at all.
                    // The error and exception bodies are empty, so on failure the user sees
                    // neither a message nor a new screen.
                    nas.getConnDevice(mac, new DeviceRequestCallback() {
                        @Override
                        public void success(DeviceResponse response) {
                            String result = response.getResult();
                            // A null result shows the data-error toast through the UI-thread toast
                            // helper and stops.
                            if (result == null) {
                                ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.get_data_error));
                                return;
                            }
                            JSONObject json2 = null;
                            JSONArray array;
                            // Starts at 1 so that an empty "devices" array, a missing array or a
                            // parse failure before the first entry still lets the screen open.
                            int storage = 1;
                            try {
                                json2 = new JSONObject(result);
                                array = json2.getJSONArray("devices");
                                // Each entry overwrites storage, so only the last entry decides.
                                // For [{storage:1},{storage:0}] the value is 0 and the toast
                                // shows. An entry missing "internet" or "name" throws before its
                                // storage is read, leaving the previous value in place.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    int internet = jsonObject.getInt("internet");
                                    String name = jsonObject.getString("name");
                                    storage = jsonObject.getInt("storage");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A storage flag of 0 shows the toggle-closed toast instead of opening
                            // the backup screen.
                            if (storage == 0) {
                                ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.interent_toggle_close));
                                return;
                            }
                            Intent intent = new Intent(mActivity, HLBackUpPhotoActivity1.class);
                            startActivity(intent);
                        }

                        @Override
                        public void error(ApiError error) {

                        }

                        @Override
                        public void exception(ApiException exception) {

                        }
                    });

                }
                break;
            case R.id.ll_backUp_contact:
                // Same check as the photo-backup row, but a passing reply opens
                // PhotoBackUpActivity1.
                if (mac != null && nas != null) {
                    nas.getConnDevice(mac, new DeviceRequestCallback() {
                        @Override
                        public void success(DeviceResponse response) {
                            String result = response.getResult();
                            if (result == null) {
                                ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.get_data_error));
                                return;
                            }
                            JSONObject json2 = null;
                            JSONArray array;
                            int storage = 1;
                            try {
                                json2 = new JSONObject(result);
                                array = json2.getJSONArray("devices");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    int internet = jsonObject.getInt("internet");
                                    String name = jsonObject.getString("name");
                                    storage = jsonObject.getInt("storage");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (storage == 0) {
                                ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.interent_toggle_close));
                                return;
                            }
                            Intent intent = new Intent(mActivity, PhotoBackUpActivity1.class);
                            startActivity(intent);
                        }

                        @Override
                        public void error(ApiError error) {

                        }

                        @Override
                        public void exception(ApiException exception) {

                        }
                    });
                }

                break;
            case R.id.ll_companion:
                // Same storage check again; a passing reply opens DigitalPartnerActivity1.
                if (mac != null && nas != null) {
                    nas.getConnDevice(mac, new DeviceRequestCallback() {
                        @Override
                        public void success(DeviceResponse response) {
                            String result = response.getResult();
                            if (result == null) {
                                ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.get_data_error));
                                return;
                            }
                            JSONObject json = null;
                            JSONArray array = null;
                            int storage = 1;
                            try {
                                json = new JSONObject(result);
                                array = json.getJSONArray("devices");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    int internet = jsonObject.getInt("internet");
                                    String name = jsonObject.getString("name");
                                    storage = jsonObject.getInt("storage");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (storage == 0) {
                                ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.interent_toggle_close));
                                return;
                            }
                            startActivity(new Intent(mActivity, DigitalPartnerActivity1.class));
                        }

                        @Override
                        public void error(ApiError error) {

                        }

                        @Override
                        public void exception(ApiException exception) {

                        }
                    });
                }
                break;
            case R.id.ll_wifiSetting:
                // These three rows open their screens directly, without asking the device first.
                startActivity(new Intent(mActivity, WifiSettingActivity.class));
                break;
            case R.id.ll_internet:
                startActivity(new Intent(mActivity, ConnectNetworkActivity.class));
                break;
            case R.id.ll_fixing:
                startActivity(new Intent(mActivity, ConnectDeviceActivity.class));
                break;
            case R.id.ll_camera:
                showCameraPopWindow();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the camera popup on every call. It shows the last photo target's path if one is set,
     * dims the window while the popup is visible, and wires the take-photo and view-album options.
     */
    private void showCameraPopWindow() {
        View view = View.inflate(mActivity, R.layout.popwindow_camera, null);
        RelativeLayout rlCamera = (RelativeLayout) view.findViewById(R.id.rl_camera);
        RelativeLayout rlLook = (RelativeLayout) view.findViewById(R.id.rl_look);
        ScrollingTextView tvPath = (ScrollingTextView) view.findViewById(R.id.tv_path);
        FileItem takePhotoFileItem = SingletonSetting.getInstance().getTakePhotoFileItem();
        if (takePhotoFileItem != null) {
            // The regex "\\\\" matches one backslash, so a path such as "Photos\Camera" is shown
            // as "Photos/Camera".
            String relativePath = takePhotoFileItem.getRelativePath().replaceAll("\\\\", "/");
            tvPath.setText("" + relativePath);
        }
        cameraPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cameraPopWindow.setFocusable(true);
        cameraPopWindow.setOutsideTouchable(true);
        // PopupWindow needs a background drawable before outside touches and the back key can
        // dismiss it on older platform versions.
        cameraPopWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dims the activity window to half opacity; the dismiss listener below restores 1.0, so
        // every way of closing the popup undims the screen.
        backgroundAlpha(0.5f);

        cameraPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1.0f);
            }
        });

        cameraPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // llCamera only supplies the window token; bottom gravity with zero offsets places the
        // popup at the bottom edge of the window.
        cameraPopWindow.showAtLocation(llCamera, Gravity.BOTTOM, 0, 0);
        rlCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first, so its listener restores the window alpha before
                // any new screen or dialog appears.
                cameraPopWindow.dismiss();
                PackageManager pm = mActivity.getPackageManager();
                // Only the camera permission is checked here, but the request below asks for five
                // permissions.
                int permission = pm.checkPermission(Manifest.permission.CAMERA, mActivity.getPackageName());
                if (permission == PackageManager.PERMISSION_GRANTED){
                    startActivity(new Intent(mActivity, CameraActivity.class));
                }else {
                    ToastUtils.showToast(mActivity, getResources().getString(R.string.please_open_all_pormissions));
                    // On API 23 and above, permissions are requested at runtime with code 1, which
                    // onRequestPermissionsResult matches.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{
                                Manifest.permission.READ_PHONE_STATE,               //获取Phone 权限
                                Manifest.permission.CAMERA,                     //Camera权限
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,     //读取SD卡,写入SD卡
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO
                        }, 1);
                    } else {
                        //6.0 以下的系统没有动态权限，打开应用详情设置页
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                        intent.setData(uri);
                        // Request code 2 keeps this settings launch apart from permission request
                        // 1.
                        startActivityForResult(intent,2);
                    }
                }
            }
        });
        rlLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the popup, which restores the window alpha, and opens the album screen.
                cameraPopWindow.dismiss();
                Intent intent = new Intent(mActivity, LookAlbumActivity.class);
                startActivity(intent);
             }
        });
    }

    /**
     * Handles only request code 1, the camera permission request made in showCameraPopWindow;
     * other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 所有权限都被允许才打开相机
                if (grantResults.length == 0) {
                    return;
                }
                // One denial among the five requested permissions is enough to skip the camera,
                // for example a denied RECORD_AUDIO even when CAMERA was granted.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                startActivity(new Intent(mActivity,CameraActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Sets the alpha of the whole host activity window, not just this fragment's view: 0.5 dims it
     * and 1.0 restores full opacity.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        mActivity.getWindow().setAttributes(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifecycle trace logged at error level under LOG_TAG.
        Log.e(LOG_TAG, "ToolsFragment onCreate ->>");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(LOG_TAG, "ToolsFragment onCreateView ->>");
        // View creation is passed on to BaseFragment unchanged; the override only adds the log
        // line.
        return super.onCreateView(inflater, container, savedInstanceState) ;
    }
}
