/*
 * Shows and changes how the current device reaches the network: PPPoE dialing, static IP,
 * automatic IP or WiFi relay. On creation a worker thread asks the device for its current setting.
 * Every device reply, including WiFi scan results and relay join or removal, is posted as a
 * numbered message to one main-thread Handler. That handler switches the visible form, fills the
 * scan list and starts or stops the loading dialog. The stored type field decides which form
 * switchView shows and which request confirm sends, and isChangeType must be true before confirm
 * runs. Each popup dims the window while open and restores full opacity when dismissed.
 */
package com.allarel.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.bean.ScanInfo;
import com.allarel.global.GlobalContent;
import com.allarel.utils.HLUtils;
import com.allarel.utils.ToastUtils;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.utils.EditTextInputUtils;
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
 * @description : 网络设置界面
 */
public class ConnectNetworkActivity extends BaseActivity implements OnClickListener {

    private ImageView ivBack;
    private TextView tvTitle;
    private RelativeLayout rlNetType;
    /**
     * Set only when the type-choice popup is built; the option clicks copy this text into the type
     * label, so it is read only after that popup has been shown.
     */
    private TextView tvNetNum;
    private TextView tvStaticIp;
    private TextView tvDllIp;
    private TextView tvRelay;
    private TextView tvNetType;
    private EditText etNet;
    private EditText etPwd;
    private ImageView ivLook;
    /**
     * Rebuilt on every opening of the type-choice popup; the option and cancel clicks dismiss the
     * latest instance.
     */
    private PopupWindow networkPopWindow;
    /**
     * Tracks whether the PPPoE password is shown as plain text; starts false to match the masked
     * input.
     */
    private boolean eyeOpen = false;
    private TextView tvCancel;
    private TextView tvConfirm;
    /**
     * Main confirm button of the PPPoE and static IP forms; its id, tv_confirm, is also used by
     * the confirm button inside the WiFi password popup.
     */
    private TextView tvConfirm2;
    private LinearLayout llIP;
    private EditText etIp;
    private EditText etSubNet;
    private EditText etGateway;
    private EditText etDns;
    private LinearLayout llCallNum;
    private ImageView ivSearch;
    /**
     * Current network type as set from the device reply or the type popup: 1 PPPoE, 2 static IP, 3
     * automatic IP, 4 WiFi relay. switchView and confirm read it through getType.
     */
    int type;
    private RelativeLayout rlRelayedWifi;
    private RelativeLayout rlScan;
    private LinearLayout llWifiList;
    private TextView tvWifiSSID;
    /**
     * Password popup for a chosen scan result, rebuilt on each row click; message 2 dismisses the
     * latest one after a successful join.
     */
    private PopupWindow wifiScanPopwindow;
    /**
     * Relay-removal popup, rebuilt on each opening; message 4 dismisses the latest one.
     */
    private PopupWindow removeRekayPopupWindow;
    private TextView title;
    /**
     * Password field of the newest WiFi popup; the join request reads it at click time, and the
     * delete icon clears it.
     */
    private EditText et_add;
    private ImageView ivDelete;
    /**
     * True only after the user picks PPPoE, static IP or automatic IP in the popup. The device
     * reply resets it to false, so confirming an unchanged setting shows a notice instead of
     * sending.
     */
    private boolean isChangeType = false;
    private TextView tvCancel2;
    private ListView scan_ssid_list;
    /**
     * Scan results shared with the adapter, which keeps this same list instance; message 1 clears
     * and refills it before setting a new adapter.
     */
    private List<ScanInfo> list = new ArrayList<ScanInfo>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connect_network);
        initView();
        // The settings request runs on a ThreadManager worker; success hands the raw response to
        // the handler as message 0, so views are only touched on the main thread.
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                GlobalContent.getInstance().getCurrentDevice().getNetworkSetting(new DeviceRequestCallback() {

                    @Override
                    public void success(DeviceResponse response) {
                        // obtainMessage takes a pooled Message with what 0 and the response as
                        // obj.
                        Message msg = handler.obtainMessage(0, response);
                        handler.sendMessage(msg);
                    }

                    // Exception and error are left empty, so the form keeps its initial layout
                    // with no type label.
                    @Override
                    public void exception(ApiException exception) {
                    }

                    @Override
                    public void error(ApiError apiError) {
                    }
                });
            }
        });
    }

    /**
     * Created during activity construction on the main thread, so the no-argument Handler binds to
     * the main looper and every case below runs there. Codes: 0 current setting, 1 scan list, 2
     * relay joined with its SSID, 3 and 5 start the setting and loading dialogs, 4 relay removed.
     */
    private Handler handler = new Handler() {

        // Reused as the holder for each scan entry; each loop pass assigns a new ScanInfo, so list
        // entries stay distinct objects.
        private ScanInfo info;
        private String apcli_ssid;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DeviceResponse response = (DeviceResponse) msg.obj;
                    String result = response.getResult();
                    try {
                        // The reply is a JSON object with an int type. A missing or non-numeric
                        // type throws before setType, which leaves the previous type and layout in
                        // place.
                        JSONObject json = new JSONObject(result);
                        int type = json.getInt("type");
                        setType(type);
                        // The form now shows the device's own setting, so confirm is blocked until
                        // the user picks another type.
                        isChangeType = false;
                        // Relay mode also carries the joined access point's SSID, which is shown
                        // in the relayed row.
                        if (type == 4) {
                            apcli_ssid = json.getString("apcli_ssid");//获取连接AP的SSID
                            json.getString("mac");//所连接设备的mac地址
                            showRelayView();
                            tvWifiSSID.setText(apcli_ssid);
                        } else if (type == 1) {
                            // Types 1 to 3 all go through switchView, which reads the type just
                            // stored; any other value keeps the current layout.
                            switchView();
                        } else if (type == 2) {
                            switchView();
                        } else if (type == 3) {
                            switchView();
                        }
                        // Sets the label last; for a type outside 1 to 4 the label keeps its old
                        // text.
                        getNetType(type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    DeviceResponse res = (DeviceResponse) msg.obj;
                    String sResult = res.getResult();
                    System.out.println("sResult ->" + sResult);
                    try {
                        JSONObject jsobj = new JSONObject(sResult);
                        // Expects a scanlist array whose entries each hold bssid, channel,
                        // security, signal and ssid as strings.
                        JSONArray jsonArr = jsobj.getJSONArray("scanlist");
                        // Cleared before parsing so a new scan replaces the old results instead of
                        // appending to them. If an entry lacks a key, the JSONException stops the
                        // loop and the entries parsed before it are kept.
                        list.clear();
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject j = jsonArr.getJSONObject(i);
                            String bssid = j.getString("bssid");
                            String channel = j.getString("channel");
                            String security = j.getString("security");
                            String signal = j.getString("signal");
                            String ssid = j.getString("ssid");
                            System.out.println("bssid ->" + bssid + ", channel :" + channel +
                                    ", security :" + security + ", signal :" + signal + ", ssid :" + ssid);
                            info = new ScanInfo();
                            info.setBssid(bssid);
                            info.setChannel(channel);
                            info.setSecurity(security);
                            info.setSignal(signal);
                            info.setSsid(ssid);
                            list.add(info);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Also runs after a JSONException, so the list is redrawn with whatever
                    // entries were read and the dialog is closed.
                    WifiScanListAdapter wifiScanListAdapter = new WifiScanListAdapter(ConnectNetworkActivity.this, list);
                    scan_ssid_list.setAdapter(wifiScanListAdapter);
                    LoadingDialog.stop();
                    break;
                case 2:
                    // The SSID comes from the scan entry captured by the password popup, not from
                    // the device reply.
                    String ssid = (String) msg.obj;
                    LoadingDialog.stop();
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.relay_success));
                    wifiScanPopwindow.dismiss();
                    rlRelayedWifi.setVisibility(View.VISIBLE);
                    tvWifiSSID.setText(ssid);
                    // Only the label switches to relay here; the stored type and the visible form
                    // are not changed.
                    getNetType(4);
                    break;

                case 3:
                    // Shown for both relay join and relay removal. Each path closes it through
                    // message 2 or 4, or through stopLoading on failure.
                    LoadingDialog.start(ConnectNetworkActivity.this, R.string.setting).show();
                    break;

                case 4:
                    LoadingDialog.stop();
                    // Arrives ten seconds after the removal request succeeded, as scheduled in the
                    // removal popup.
                    removeRekayPopupWindow.dismiss();
                    rlRelayedWifi.setVisibility(View.GONE);
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.remove_relay_success));
                    break;

                case 5:
                    // Requested from the worker started by the scan row; message 1 or stopLoading
                    // closes it.
                    LoadingDialog.start(ConnectNetworkActivity.this, R.string.loading_ing).show();
                    break;
            }
        }
    };


    /**
     * 显示网络设置类型
     */
    protected void getNetType(int type) {
        // Only changes the label text; the stored type and the visible form are handled by setType
        // and switchView.
        switch (type) {
            //1-PPPoE拨号上网, 2-静态IP 3-自动获取IP 4-WIFI中继
            case 1:
                tvNetType.setText(R.string.network_number);
                break;
            case 2:
                tvNetType.setText(R.string.static_ip);
                break;
            case 3:
                tvNetType.setText(R.string.dll_ip);
                break;
            case 4:
                tvNetType.setText(R.string.wifi_relay);
                break;

            default:
                break;
        }
    }

    /**
     * initView
     */
    private void initView() {
        // Binds the main layout's views; popup views are bound later, when each popup is built.
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        rlNetType = (RelativeLayout) findViewById(R.id.rl_netType);
        tvNetType = (TextView) findViewById(R.id.tv_netType);

        etNet = (EditText) findViewById(R.id.et_userName);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        ivLook = (ImageView) findViewById(R.id.iv_look_pwd);
        tvConfirm2 = (TextView) findViewById(R.id.tv_confirm);

        llIP = (LinearLayout) findViewById(R.id.ll_ip);
        etIp = (EditText) findViewById(R.id.et_ip);
        etSubNet = (EditText) findViewById(R.id.et_subnet_mask);
        etGateway = (EditText) findViewById(R.id.et_gateway);
        etDns = (EditText) findViewById(R.id.et_dns);
        llCallNum = (LinearLayout) findViewById(R.id.ll_call_number);

        ivSearch = (ImageView) findViewById(R.id.ic_item_search);
        rlRelayedWifi = (RelativeLayout) findViewById(R.id.rl_relayed_wifi);
        tvWifiSSID = (TextView) findViewById(R.id.tv_wifi_ssid);
        rlScan = (RelativeLayout) findViewById(R.id.rl_scan);
        llWifiList = (LinearLayout) findViewById(R.id.ll_wifi_list);

        // Only these six views get the activity listener here; popup buttons register when their
        // popup is created.
        rlNetType.setOnClickListener(this);
        rlScan.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        rlRelayedWifi.setOnClickListener(this);
        ivLook.setOnClickListener(this);
        tvConfirm2.setOnClickListener(this);
        tvTitle.setText(R.string.netWorking);
        // The scan list has no adapter until the first scan result arrives as message 1.
        scan_ssid_list = (ListView) findViewById(R.id.scan_ssid_list);
    }

    @Override
    public void onClick(View v) {
        // Clicks from the main layout and from the popups land in this one switch, keyed by view
        // id.
        switch (v.getId()) {
            case R.id.et_scan:
                // This branch runs on the main thread, so the dialog is started directly. The scan
                // reply returns as message 1, and failures close the dialog through stopLoading.
                LoadingDialog.start(ConnectNetworkActivity.this, R.string.loading_ing).show();
                ThreadManager.exec(new Runnable() {

                    @Override
                    public void run() {
                        GlobalContent.getInstance().getCurrentDevice().setScan(new DeviceRequestCallback() {

                            @Override
                            public void success(DeviceResponse response) {
                                Message msg = handler.obtainMessage(1, response);
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void exception(ApiException exception) {
                                stopLoading();
                            }

                            @Override
                            public void error(ApiError apiError) {
                                stopLoading();
                            }
                        });
                    }
                });
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_delete:
                // Clears the password field of the latest WiFi popup; the field exists only after
                // such a popup has been shown.
                et_add.setText("");
                break;
            case R.id.iv_look_pwd:
                // Switching the input type swaps between masked and visible password; the icon and
                // eyeOpen follow so the next click reverses it.
                if (eyeOpen) {
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivLook.setImageResource(R.mipmap.ic_password_off);
                    eyeOpen = false;
                } else {
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivLook.setImageResource(R.mipmap.ic_password_on);
                    eyeOpen = true;
                }
                break;
            case R.id.rl_netType:
                showNetWorkingTypePopWindow();
                break;
            case R.id.rl_relayed_wifi:
                // Tapping the relayed row asks whether to remove the relay.
                showRemoveRelayPopWindow();
                break;
            case R.id.rl_scan://扫描
                ThreadManager.exec(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on a worker thread, so the loading dialog is requested through
                        // message 5 instead of being started here. Success goes through message
                        // 1; exception and error print and stop the dialog.
                        handler.sendEmptyMessage(5);
                        GlobalContent.getInstance().getCurrentDevice().setScan(new DeviceRequestCallback() {

                            @Override
                            public void success(DeviceResponse response) {
                                Message msg = handler.obtainMessage(1, response);
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void exception(ApiException exception) {
                                System.out.println("//////////////");
                                stopLoading();
                            }

                            @Override
                            public void error(ApiError apiError) {
                                System.out.println("..............");
                                stopLoading();
                            }
                        });
                    }
                });
                break;
            case R.id.tv_cancel:
                // Each cancel dismisses the latest popup of its kind; its dismiss listener then
                // restores window opacity.
                networkPopWindow.dismiss();
                break;
            case R.id.tv_cancel2:
                wifiScanPopwindow.dismiss();
                break;
            case R.id.tv_cancel_remove_relay:
                removeRekayPopupWindow.dismiss();
                break;
            case R.id.tv_confirm:
                // Blocks resending the type the device already has. Choosing relay leaves this
                // flag unchanged, and the relay layout hides this button.
                if (!isChangeType) {
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.current_net_type));
                    return;
                }
                confirm();
                break;
            case R.id.tv_dll_ip:
                // Automatic IP: showDllIpView hides all input groups but leaves the confirm button
                // untouched, so it is made visible explicitly here.
                isChangeType = true;
                tvNetType.setText(tvDllIp.getText());
                networkPopWindow.dismiss();
                showDllIpView();
                tvConfirm2.setVisibility(View.VISIBLE);
                setType(3);
                break;
            case R.id.tv_network_number://PPPoE拨号
                isChangeType = true;
                // The label copies the option's own text, so it matches the popup wording.
                tvNetType.setText(tvNetNum.getText());
                networkPopWindow.dismiss();
                showPPPoEView();
                // The stored type decides which request confirm sends.
                setType(1);
                break;
            case R.id.tv_static_ip:
                isChangeType = true;
                tvNetType.setText(tvStaticIp.getText());
                networkPopWindow.dismiss();
                showStaticIPView();
                setType(2);
                break;
            // Relay has no confirm step: the join happens by tapping a scan result, and
            // isChangeType is not set.
            case R.id.tv_wifi_relay:
                tvNetType.setText(tvRelay.getText());
                networkPopWindow.dismiss();
                showRelayView();
                setType(4);
                break;

            default:
                break;
        }
    }

    /**
     * Validates the form for the stored type and sends the matching WAN request. It runs on the
     * main thread from the confirm click, so the validation toasts use showToast, while the device
     * callbacks use showToastOnUiThread. Types other than 1 to 3 send nothing.
     */
    private void confirm() {

        NasDevice nasDevice = GlobalContent.getInstance().getCurrentDevice();
        // Without a current device, nothing is validated or sent.
        if (nasDevice == null) {
            ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.empty_device));//当前设备为空！
            return;
        }
        int t = getType();
        switch (t) {
            case 1://call number
                String number = etNet.getText().toString();
                String pwd = etPwd.getText().toString();

                // Checks run in order and stop at the first failure: empty account, then empty
                // password, then each must pass HLUtils.isNumeric.
                if (TextUtils.isEmpty(number)) {
                    //宽带账号不能为空!
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.account_not_null));
                    return;
                }
                if (TextUtils.isEmpty(pwd)) {
                    //宽带密码不能为空！
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.pwd_not_null));
                    return;
                }
                if (!HLUtils.isNumeric(number)) {

                    //请输入正确的宽带账号
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.please_input_success_account));
                    return;
                }
                if (!HLUtils.isNumeric(pwd)) {
                    //请输入正确的宽带密码!
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.please_input_success_pwd));
                    return;
                }

                // Passes the PPPoE type code 1, just as the static and dynamic calls pass 2 and 3.
                nasDevice.setRouterWANToPPPoe(1, number, pwd, new DeviceRequestCallback() {

                    @Override
                    public void success(DeviceResponse response) {
                        String result = response.getResult();
                        // A null result carries an error code instead. Codes 205 to 208 each show
                        // the dial failure text with the code appended; for example, 206 gives
                        // that text followed by 206. Other codes show nothing.
                        if (result == null) {
                            int error = response.getError();
                            switch (error) {
                                case 205:
                                    ToastUtils.showToastOnUiThread(
                                            ConnectNetworkActivity.this, getResources().getString(R.string.call_number_error) + error);
                                    break;
                                case 206:
                                    ToastUtils.showToastOnUiThread(
                                            ConnectNetworkActivity.this, getResources().getString(R.string.call_number_error) + error);
                                    break;
                                case 207:
                                    ToastUtils.showToastOnUiThread(
                                            ConnectNetworkActivity.this, getResources().getString(R.string.call_number_error) + error);
                                    break;
                                case 208:
                                    ToastUtils.showToastOnUiThread(
                                            ConnectNetworkActivity.this, getResources().getString(R.string.call_number_error) + error);
                                    break;
                            }
                            return;
                        }
                        // Only the result 101 counts as success; any other non-null result shows
                        // no message.
                        if (result.equals("101")) {
                            //拨号设置成功!
                            ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.call_number_success));
                        }
                    }

                    @Override
                    public void exception(ApiException exception) {
                        //拨号设置异常！
                        ToastUtils.showToastOnUiThread(
                                ConnectNetworkActivity.this, getResources().getString(R.string.call_number_exception));
                    }

                    @Override
                    public void error(ApiError apiError) {
                        //拨号设置失败！
                        ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.call_number_error));
                    }
                });
                break;
            case 2:// static ip
                String ip = etIp.getText().toString();
                String subNet = etSubNet.getText().toString();
                String gateway = etGateway.getText().toString();
                String dns = etDns.getText().toString();
                // All four fields are first checked for emptiness in the order IP, subnet mask,
                // gateway, DNS, and only then for address format in the same order. The first
                // failing check shows its message and stops.
                if (TextUtils.isEmpty(ip)) {
                    //IP地址不能为空
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.ip_not_null_1));
                    return;
                }
                if (TextUtils.isEmpty(subNet)) {
                    //子网掩码不能为空!
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.ip_not_null_2));
                    return;
                }
                if (TextUtils.isEmpty(gateway)) {
                    //网关不能为空!
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.ip_not_null_3));
                    return;
                }
                if (TextUtils.isEmpty(dns)) {
                    //DNS不能为空!
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.ip_not_null_4));
                    return;
                }

                if (!HLUtils.isIPAddress(ip)) {
                    //请输入正确的IP地址！
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.please_input_success_ip));
                    return;
                }
                if (!HLUtils.isIPAddress(subNet)) {
                    //请输入正确的子网掩码
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.please_input_success_subnet));
                    return;
                }
                if (!HLUtils.isIPAddress(gateway)) {
                    //请输入正确的网关
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.please_input_success_gateway));
                    return;
                }
                if (!HLUtils.isIPAddress(dns)) {
                    //请输入正确的DNS
                    ToastUtils.showToast(ConnectNetworkActivity.this, getResources().getString(R.string.please_input_success_dns));
                    return;
                }

                // Reads the fields again instead of reusing the checked locals; nothing runs
                // between check and call, so the values are the same.
                nasDevice.setRouterWANToStaticIp(2, etIp.getText().toString(), etSubNet.getText().toString(),
                        etGateway.getText().toString(), etDns.getText().toString(), new DeviceRequestCallback() {

                            @Override
                            public void success(DeviceResponse response) {
                                // As with PPPoE, only 101 shows success and other results are
                                // silent.
                                if ("101".equals(response.getResult())) {
                                    //固定IP接入设置成功!
                                    ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.ip_conn_success));
                                }
                            }

                            @Override
                            public void exception(ApiException exception) {
                                //固定IP接入设置异常
                                ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.ip_conn_exception));
                            }

                            @Override
                            public void error(ApiError apiError) {
                                //固定IP接入设置失败
                                ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.ip_conn_error));
                            }
                        });
                break;
            case 3:// dymanic ip
                // Automatic IP needs no input, only the type code 3.
                nasDevice.setRouterWANToDynamicIp(3, new DeviceRequestCallback() {

                    @Override
                    public void success(DeviceResponse response) {
                        // A null response is reported with the ip_dynamic_conn_exception text
                        // before getResult would be called on it.
                        if (response == null) {
                            //动态IP接入设置失败
                            ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.ip_dynamic_conn_exception));
                            return;
                        }
                        if ("101".equals(response.getResult())) {
                            //动态IP接入设置成功！
                            ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.ip_dynamic_conn_success));
                        }
                    }

                    @Override
                    public void exception(ApiException exception) {
                        // 动态IP接入设置异常
                        ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.ip_dynamic_conn_exception));
                    }

                    @Override
                    public void error(ApiError apiError) {
                        //动态IP接入设置失败
                        ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.ip_dynamic_conn_error));
                    }
                });
                break;
        }
    }

    /**
     * PPPoE拨号上网
     */
    private void showPPPoEView() {
        // Shows the account and password group with the confirm button, and hides the IP group,
        // relayed row and WiFi list.
        llWifiList.setVisibility(View.GONE);
        llCallNum.setVisibility(View.VISIBLE);
        tvConfirm2.setVisibility(View.VISIBLE);
        llIP.setVisibility(View.GONE);
        rlRelayedWifi.setVisibility(View.GONE);
    }

    /**
     * 静态IP
     */
    private void showStaticIPView() {
        // Shows the four address fields and the confirm button, and hides the other groups.
        llIP.setVisibility(View.VISIBLE);
        tvConfirm2.setVisibility(View.VISIBLE);
        llCallNum.setVisibility(View.GONE);
        rlRelayedWifi.setVisibility(View.GONE);
        llWifiList.setVisibility(View.GONE);
    }

    /**
     * 动态IP
     */
    private void showDllIpView() {
        // Hides every input group but keeps the confirm button's current visibility, which is why
        // the automatic IP option sets it visible itself.
        llWifiList.setVisibility(View.GONE);
        llCallNum.setVisibility(View.GONE);
        llIP.setVisibility(View.GONE);
        rlRelayedWifi.setVisibility(View.GONE);
    }

    /**
     * wifi中继
     */
    private void showRelayView() {
        // Relay is applied from the scan list, so the confirm button is hidden and the relayed row
        // and WiFi list are shown.
        tvConfirm2.setVisibility(View.GONE);
        rlRelayedWifi.setVisibility(View.VISIBLE);
        llWifiList.setVisibility(View.VISIBLE);
        llCallNum.setVisibility(View.GONE);
        llIP.setVisibility(View.GONE);
    }

    /**
     * Picks the form from the stored type; values outside 1 to 4 change nothing.
     */
    private void switchView() {
        int t = getType();
        switch (t) {
            case 1:
                showPPPoEView();
                break;
            case 2:
                showStaticIPView();
                break;
            case 3:
                showDllIpView();
                break;
            case 4:
                showRelayView();
                break;
        }
    }


    /**
     * Plain accessors for the current type, read by switchView and confirm.
     */
    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }

    /**
     * 弹出确认移除中继对话框
     */
    private void showRemoveRelayPopWindow() {
        // Builds a new popup on each call, full width and 400 pixels high. Cancel goes through
        // onClick, while confirm has its own listener below.
        View view = View.inflate(this, R.layout.popwindow_remove_relay, null);
        removeRekayPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, 400);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel_remove_relay);
        TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm_remove_relay);
        tvCancel.setOnClickListener(this);

        removeRekayPopupWindow.setFocusable(true);// PopupWindow可获得焦点
        removeRekayPopupWindow.setOutsideTouchable(true);
        // The empty background drawable together with outside touch lets a tap outside close the
        // popup, which then runs the dismiss listener.
        removeRekayPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        removeRekayPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // 设置背景颜色变暗
        backgroundAlpha(0.5f);
        // The window is dimmed before showing; this listener returns it to full opacity however
        // the popup closes.
        removeRekayPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            //在dismiss中恢复透明度
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        removeRekayPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);// 设置动画
        // Anchored to rlScan; with Gravity.BOTTOM and zero offsets, the popup sits at the bottom
        // of the window.
        removeRekayPopupWindow.showAtLocation(rlScan, Gravity.BOTTOM, 0, 0);
        tvConfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ThreadManager.exec(new Runnable() {

                    @Override
                    public void run() {
                        // Sent from the worker thread, because the dialog belongs to the main
                        // thread and must be opened through the handler. Success closes it
                        // through message 4, and failures close it at once.
                        handler.sendEmptyMessage(3);
                        // Removal reuses setScanSetting, with empty strings and -1 where the join
                        // passes the scan entry, the password and 1.
                        GlobalContent.getInstance().getCurrentDevice().setScanSetting("", "", "", "", "", -1, new DeviceRequestCallback() {

                            @Override
                            public void success(DeviceResponse response) {

                                // Waits 10 * 1000 ms, that is ten seconds, before message 4 closes
                                // the dialog and hides the relayed row, so the setting dialog
                                // stays up for that long.
                                handler.sendEmptyMessageDelayed(4, 10 * 1000);

                            }

                            @Override
                            public void exception(ApiException exception) {
                                // Failures close the dialog at once and leave the popup open, so
                                // the user can retry or cancel.
                                stopLoading();
                                ToastUtils.showToastOnUiThread(
                                        ConnectNetworkActivity.this, getResources().getString(R.string.remove_relay_exception));
                            }

                            @Override
                            public void error(ApiError apiError) {
                                stopLoading();
                                ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.remove_relay_error));
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * 弹出联网类型选择
     */
    private void showNetWorkingTypePopWindow() {
        // Builds the type menu anew on each call and stores its option views in fields, because
        // onClick copies their text into the type label. Every option and the cancel button route
        // to onClick.
        View view = View.inflate(this, R.layout.network_encrypt_type, null);
        tvNetNum = (TextView) view.findViewById(R.id.tv_network_number);
        tvStaticIp = (TextView) view.findViewById(R.id.tv_static_ip);
        tvDllIp = (TextView) view.findViewById(R.id.tv_dll_ip);
        tvRelay = (TextView) view.findViewById(R.id.tv_wifi_relay);
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvNetNum.setOnClickListener(this);
        tvStaticIp.setOnClickListener(this);
        tvDllIp.setOnClickListener(this);
        tvRelay.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // Full width and content height; like the other popups, it takes focus and closes on an
        // outside touch.
        networkPopWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        networkPopWindow.setFocusable(true);// PopupWindow可获得焦点
        networkPopWindow.setOutsideTouchable(true);
        networkPopWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置背景颜色变暗
        backgroundAlpha(0.5f);


        networkPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            //在dismiss中恢复透明度
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        networkPopWindow.setAnimationStyle(R.style.popwindow_anim_style);// 设置动画
        // Anchored to the type row and placed at the bottom of the window.
        networkPopWindow.showAtLocation(rlNetType, Gravity.BOTTOM, 0, 0);
    }


    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window: 0.5 dims everything behind an open popup
        // and 1 restores it. setAttributes is needed for the changed attributes to take effect.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    private void stopLoading() {
        // Posts the stop to the main-thread handler, so device callbacks on any thread can close
        // the dialog without touching views themselves.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.stop();
            }
        });
    }

    private void showKeyBoard() {
        // Even with zero delay, the toggle is queued behind the current click, so it runs after
        // the password popup has been shown. toggleSoftInput shows the keyboard when it is hidden
        // and hides it otherwise.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //显示软键盘
                InputMethodManager imm = (InputMethodManager) ConnectNetworkActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 0);
    }

    /**
     * An inner class, so it can open popups, post to the handler and set the activity's popup
     * fields; it keeps the list it is given, which is the activity's shared scan list.
     */
    class WifiScanListAdapter extends BaseAdapter {

        private Context context;
        private List<ScanInfo> list;

        public WifiScanListAdapter(Context ct, List<ScanInfo> li) {
            this.context = ct;
            this.list = li;
        }

        /**
         * Swaps in another list and redraws; the handler instead creates a fresh adapter on each
         * scan.
         */
        public void setData(List<ScanInfo> li) {
            this.list = li;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered, rebinding both texts and the click
            // listener for the new position.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.listview_item_ssid, null);
            }
            final ScanInfo wifi = list.get(position);
            TextView tv_lv_ssidname = (TextView) convertView.findViewById(R.id.tv_lv_ssidname);
            TextView tv_lv_bssid = (TextView) convertView.findViewById(R.id.tv_lv_bssid);
            tv_lv_ssidname.setText(wifi.getSsid());
            tv_lv_bssid.setText(wifi.getBssid());
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A row tap opens the password popup for that entry, then brings up the
                    // keyboard.
                    showNetworkPopwindow(wifi);
                    showKeyBoard();
                }
            });

            return convertView;
        }

        protected void showNetworkPopwindow(final ScanInfo wifi) {
            // Each call builds a new popup and stores its views in the activity fields, so
            // onClick's delete and cancel cases act on the newest popup.
            View view = View.inflate(ConnectNetworkActivity.this, R.layout.newforder_popwindow, null);
            wifiScanPopwindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // The entry's values are captured here; the password is read only when confirm is
            // tapped.
            final String ssid = wifi.getSsid();
            final String bssid = wifi.getBssid();
            final String security = wifi.getSecurity();
            final String channel = wifi.getChannel();

            et_add = (EditText) view.findViewById(R.id.et_newforder);
            // Both EditTextInputUtils rules are applied before the field is cleared and its hint
            // set; the second setHint below replaces the first, so the password hint is the one
            // shown.
            EditTextInputUtils.setEditTextInhibitInputSpace(et_add);
            EditTextInputUtils.setEditTextInhibitInputSpeChat(context, et_add);
            et_add.setHint(getResources().getString(R.string.netWorking));

            title = (TextView) view.findViewById(R.id.tv_newfolder_rename_title);
            tvCancel2 = (TextView) view.findViewById(R.id.tv_cancel2);
            tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
            ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
            tvCancel2.setOnClickListener(ConnectNetworkActivity.this);
            // This activity listener is replaced by the one set on tvConfirm further down, so this
            // popup's confirm never reaches the main tv_confirm case.
            tvConfirm.setOnClickListener(ConnectNetworkActivity.this);
            ivDelete.setOnClickListener(ConnectNetworkActivity.this);
            et_add.setText("");
            et_add.setHint(getResources().getString(R.string.please_input_wifi_pwd));
            wifiScanPopwindow.setFocusable(true);// PopupWindow可获得焦点
            wifiScanPopwindow.setOutsideTouchable(true);
            wifiScanPopwindow.setBackgroundDrawable(new BitmapDrawable());
            wifiScanPopwindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // 设置背景颜色变暗
            backgroundAlpha(0.5f);
            wifiScanPopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                //在dismiss中恢复透明度
                public void onDismiss() {
                    backgroundAlpha(1f);
                }
            });
            wifiScanPopwindow.setAnimationStyle(R.style.popwindow_anim_style);// 设置动画
            // Anchored to rlScan and shown at the bottom of the window, over the dimmed activity.
            wifiScanPopwindow.showAtLocation(rlScan, Gravity.BOTTOM, 0, 0);

            tvConfirm.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ThreadManager.exec(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(3);
                            // Sends the captured entry, the typed password and 1; success returns
                            // the SSID through message 2, which closes the dialog and this popup.
                            GlobalContent.getInstance().getCurrentDevice().setScanSetting(ssid, bssid, security, channel, et_add.getText().toString(), 1, new DeviceRequestCallback() {

                                @Override
                                public void success(DeviceResponse response) {
                                    Message msg = handler.obtainMessage(2, ssid);
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void exception(ApiException exception) {
                                    // Failures close the dialog but keep the popup open with its
                                    // password for another try.
                                    stopLoading();
                                    ToastUtils.showToastOnUiThread(
                                            ConnectNetworkActivity.this, getResources().getString(R.string.relay_exception));
                                }

                                @Override
                                public void error(ApiError apiError) {

                                    stopLoading();
                                    ToastUtils.showToastOnUiThread(ConnectNetworkActivity.this, getResources().getString(R.string.relay_error));
                                }
                            });

                        }
                    });
                }
            });
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list == null ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, since the scan entries have no stable keys.
            return position;
        }
    }
}
