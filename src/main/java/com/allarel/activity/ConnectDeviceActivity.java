/*
 * Lists the clients connected to the current NAS device and shows details for one of them in a
 * popup. onCreate shows a loading dialog and requests the online clients on a ThreadManager
 * worker. A usable reply is posted to the activity handler as message 0, where
 * performHandleMessage parses the JSON into DeviceInfo rows, binds them through
 * DeviceOnlineAdapter and closes the dialog. Failure paths close the dialog through stopLoading,
 * with an error toast on two of them. Tapping a row opens a popup whose two toggles write internet
 * and storage values back into that row's DeviceInfo.
 */
package com.allarel.activity;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.bean.DeviceInfo;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.allarel.view.ToggleView;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler of this activity receives the request result; parsed rows accumulate in list, which
 * the adapter receives directly.
 */
public class ConnectDeviceActivity extends BaseActivity {

    private ListView lvConnectDevice;
    private ImageView ivBack;
    private TextView tvTitle;
    /**
     * Device taken from GlobalContent in onCreate; used for the request and handed to every
     * DeviceInfo built from the reply.
     */
    private NasDevice currentDevice;
    /**
     * Backing list shared with the adapter by reference; rows are only appended, in reply order.
     */
    private List<DeviceInfo> list = new ArrayList<>();


    /**
     * Handles message 0, whose obj is the DeviceResponse posted by the success callback. The
     * result must be a JSON object with int fields count, internet_access and storage_access and a
     * devices array. A missing key or wrong type throws JSONException, which is only printed; rows
     * parsed before it stay in the list, and the adapter is still set and the dialog still closed.
     */
    @Override
    protected void performHandleMessage(@NonNull Message msg) {
        super.performHandleMessage(msg);
        if (msg.what == 0) {
            DeviceResponse deviceInfo = (DeviceResponse) msg.obj;
            String result = deviceInfo.getResult();

            System.out.println("哈哈 -> 设备管理->>" + result);
            try {
                JSONObject object = new JSONObject(result);
                int count = object.getInt("count");
                int internet_access = object.getInt("internet_access");
                int storage_access = object.getInt("storage_access");

                JSONArray devices = object.getJSONArray("devices");

                // Each element needs connectTime, connectType, internet, ip, mac, name and
                // storage, read as ints or strings as below, and becomes one DeviceInfo that also
                // carries currentDevice.
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject json = devices.getJSONObject(i);
                    int connectTime = json.getInt("connectTime");
                    int connectType = json.getInt("connectType");
                    int internet = json.getInt("internet");
                    String ip = json.getString("ip");
                    String mac = json.getString("mac");
                    String name = json.getString("name");
                    int storage = json.getInt("storage");
                    DeviceInfo deviceInfo1 = new DeviceInfo(connectTime, connectType, internet, ip, mac, name, storage, currentDevice);
                    list.add(deviceInfo1);

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Built after parsing so the adapter sees the complete list; a new adapter is set on
            // every message 0.
            DeviceOnlineAdapter deviceOnlineAdapter = new DeviceOnlineAdapter(this, list);
            lvConnectDevice.setAdapter(deviceOnlineAdapter);
            LoadingDialog.stop();


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connect_device);
        // Read before the request starts, because the worker calls getOnlineDevice on it.
        currentDevice = GlobalContent.getInstance().getCurrentDevice();
        initView();
        // Shown before the request starts; closed in performHandleMessage once the list is bound,
        // or by stopLoading when the request fails.
        LoadingDialog.start(this, R.string.loading_device).show();

        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                // The success path hands the result to mHandler, and the failure paths use
                // showToastOnUiThread and runOnUiThread, so no callback touches views directly.
                currentDevice.getOnlineDevice(new DeviceRequestCallback() {
                    @Override
                    public void success(DeviceResponse response) {

                        if (response != null && response.getResult() != null) {
                            Message message = mHandler.obtainMessage(0, response);
                            mHandler.sendMessage(message);
                        } else {
                            // A null response, or a NAS error reply without a result, never reaches
                            // the handler, so no rows are added.
                            ToastUtils.showToastOnUiThread(ConnectDeviceActivity.this, getResources().getString(R.string.error_info));
                            stopLoading();

                        }


                    }

                    @Override
                    public void exception(ApiException exception) {
                        // An exception only closes the dialog; unlike the other failure paths it
                        // shows no toast.
                        stopLoading();
                    }

                    @Override
                    public void error(ApiError error) {

                        String desc = error.getDesc();
                        ToastUtils.showToastOnUiThread(ConnectDeviceActivity.this, getResources().getString(R.string.error_info));
                        stopLoading();
                    }
                });
            }
        });

    }

    /**
     * Closes the loading dialog from a callback thread when the request fails.
     */
    private void stopLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.stop();
            }
        });
    }

    private void initView() {
        lvConnectDevice = (ListView) findViewById(R.id.lv_connect_device);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.device_manage);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Adapter over the activity's row list. It also builds the detail popup for a tapped row and
     * keeps the most recently shown popup in deviceInfoPopWindow for that popup's back button.
     */
    class DeviceOnlineAdapter extends BaseAdapter {


        private Context context;
        private List<DeviceInfo> list;
        private TextView tvDeviceName;
        private ImageView ivCard;
        private PopupWindow deviceInfoPopWindow;
        private TextView tvDate;
        private TextView tvMac;

        public DeviceOnlineAdapter(Context context, List<DeviceInfo> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list reads as zero rows.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list == null ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a layout is inflated only when convertView is null, and the name,
         * icon and click listener are set again on every call, so a reused view never keeps the
         * previous row's data. The shared tvDeviceName and ivCard fields are overwritten each
         * time.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (null == convertView) {
                convertView = View.inflate(context, R.layout.device_manager_item, null);
            }
            tvDeviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
            ivCard = (ImageView) convertView.findViewById(R.id.iv_card);

            final DeviceInfo deviceInfo = list.get(position);
            tvDeviceName.setText(deviceInfo.getName());
            ivCard.setImageResource(getDeviceIcon(deviceInfo.getName()));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Looks the row up again by the captured position when tapped.
                    DeviceInfo deviceInfo1 = list.get(position);

                    showDeviceInfoPopWindow(deviceInfo1);

                }
            });


            return convertView;
        }

        /**
         * 设置卡片图标
         * @param deviceName
         * @return
         */
        private int getDeviceIcon(String deviceName) {
            // Picks the card icon by case-insensitive substring test: null or unmatched names get
            // the PC icon, names containing "iphone" the iOS icon, and names containing any listed
            // substring the Android icon. Example: "Xiaomi-Phone" lowercases to "xiaomi-phone",
            // which contains "mi", so it gets the Android icon; the iphone test runs first, so
            // "iPhone mini" stays iOS.
            if (deviceName == null) {
                return R.mipmap.ic_device_management_pc;
            } else {
                deviceName = deviceName.toLowerCase();
                if (deviceName.contains("iphone")) {
                    return R.mipmap.ic_device_management_ios;
                } else if (deviceName.contains("android") || deviceName.contains("mi") || deviceName.contains("honor") || deviceName.contains("huawei")
                        || deviceName.contains("vivi") || deviceName.contains("oppo") || deviceName.contains("zte") || deviceName.contains("glaxy")) {

                    return R.mipmap.ic_device_management_android;
                } else {
                    return R.mipmap.ic_device_management_pc;
                }

            }
        }
        /**
         * 设置图标
         * @param deviceName
         * @return
         */
        private int getDeviceIcon2(String deviceName) {
            // Same matching as getDeviceIcon but returns the popup icon set, and a null name maps
            // to the iOS variant instead of the PC one.
            if (deviceName == null) {
                return R.mipmap.ic_device_management_ios2;
            } else {
                deviceName = deviceName.toLowerCase();
                if (deviceName.contains("iphone")) {
                    return R.mipmap.ic_device_management_ios2;
                } else if (deviceName.contains("android") || deviceName.contains("mi") || deviceName.contains("honor") || deviceName.contains("huawei")
                        || deviceName.contains("vivi") || deviceName.contains("oppo") || deviceName.contains("zte") || deviceName.contains("glaxy")) {

                    return R.mipmap.ic_device_management_andriod2;
                } else {
                    return R.mipmap.ic_device_management_pc2;
                }

            }
        }

        /**
         * Builds the popup for one row: fills in name, IP and MAC, sets both toggles from the row
         * values, and shows it anchored at the bottom of the window.
         */
        protected void showDeviceInfoPopWindow(final DeviceInfo deviceInfo) {

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // Popup height is the screen height minus the status bar; for example, a 1920-pixel
            // display whose visible frame starts at 72 gives 1848.
            int statusBarHeight = frame.top;
            int screenHeigh =  dm.heightPixels;
            int height = screenHeigh - statusBarHeight;

            View underSettingView = View.inflate(context, R.layout.deviceinfo_popwindow, null);


            ImageView ivBack = (ImageView) underSettingView.findViewById(R.id.iv_back);
            TextView tvSubTitle = (TextView) underSettingView.findViewById(R.id.tv_title);

            ImageView iv_icon = (ImageView) underSettingView.findViewById(R.id.iv_icon);
            iv_icon.setImageResource(getDeviceIcon2(deviceInfo.getName()));

            TextView tvDeviceName = (TextView) underSettingView.findViewById(R.id.tv_deviceName);
            TextView tvIP = (TextView) underSettingView.findViewById(R.id.tv_ip);
            tvMac = (TextView) underSettingView.findViewById(R.id.tv_mac);

            ToggleView ToggleVieNet = (ToggleView) underSettingView.findViewById(R.id.toggleView_net);

            ToggleView ToggleVieDisk = (ToggleView) underSettingView.findViewById(R.id.toggleView_disk);

            tvSubTitle.setText(deviceInfo.getName());
            tvSubTitle.setTextColor(getResources().getColor(R.color.white));
            tvDeviceName.setText(deviceInfo.getName());
            tvIP.setText(deviceInfo.getIp());
            tvMac.setText(deviceInfo.getMac());

            // Only the value 1 turns a toggle on; 0 or any other value leaves it off.
            boolean isNetOpen = false;
            boolean isDiskOpen = false;
            if (deviceInfo.getInternet() == 1) {
                isNetOpen = true;
            }
            if (deviceInfo.getStorage() == 1) {
                isDiskOpen = true;
            }

            ToggleVieNet.setToggleState(isNetOpen);
            ToggleVieDisk.setToggleState(isDiskOpen);


            deviceInfoPopWindow = new PopupWindow(underSettingView,
                    LinearLayout.LayoutParams.MATCH_PARENT,  height);
            // Focusable plus outside-touchable with a background drawable lets a touch outside the
            // popup dismiss it, in addition to the back button.
            deviceInfoPopWindow.setFocusable(true);
            deviceInfoPopWindow.setOutsideTouchable(true);
            deviceInfoPopWindow.setBackgroundDrawable(new BitmapDrawable());
            deviceInfoPopWindow.setAnimationStyle(R.style.popwindow_anim_style);

            // 相对Activity顶层view位置Gravity.BOTTOM
            deviceInfoPopWindow.showAtLocation(tvTitle, Gravity.BOTTOM, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // Each toggle change writes 1 or 0 into this row's DeviceInfo on a ThreadManager
            // worker.
            ToggleVieNet.setOnToggleStateLinstener(new ToggleView.OnToggleStateChangeListener() {
                @Override
                public void onToggleState(final boolean state) {

                    ThreadManager.exec(new Runnable() {
                        @Override
                        public void run() {
                            if (state == true) {
                                deviceInfo.setInternet(1);
                            } else {
                                deviceInfo.setInternet(0);
                            }

                        }
                    });

                }
            });

            // Same pattern for the storage value.
            ToggleVieDisk.setOnToggleStateLinstener(new ToggleView.OnToggleStateChangeListener() {
                @Override
                public void onToggleState(final boolean state) {
                    ThreadManager.exec(new Runnable() {
                        @Override
                        public void run() {
                            if (state == true) {
                                deviceInfo.setStorage(1);
                            } else {
                                deviceInfo.setStorage(0);
                            }

                        }
                    });

                }
            });


            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the popup held in the adapter field, which is the one this method
                    // created most recently.
                    deviceInfoPopWindow.dismiss();
                }
            });

        }


    }
}
