/*
 * First step of the add-device flow: the user joins the device's Wi-Fi through the system picker,
 * then taps the confirm text, and discovery checks that a device is reachable before moving on.
 * The confirm tap shows a loading dialog and runs an asynchronous discovery through the shared
 * network API. A non-empty result starts BindDeviceActivity2 and finishes this screen, so back
 * from step two does not return here. Each failure callback stops the dialog.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.utils.ToastUtils;
import com.calberio.HlinkCallBack;
import com.calberio.device.api.Device;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiNetWork;
import com.calberio.network.impl.ApiNetWorkHttpImpl;

import java.util.List;

/**
 * 第一步  请连接设备名的wifi
 *
 */
public class BindDeviceActivity1 extends BaseActivity implements View.OnClickListener{

    private TextView tvWifi;
    private TextView tvYlj;
    private ApiNetWork apiNetWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind_device1);
        // Shared network client obtained as a singleton; in this class only the discovery call in
        // onClick uses it.
        apiNetWork = ApiNetWorkHttpImpl.getInstance();
        initView();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        tvWifi = (TextView) findViewById(R.id.tv_wifi);
        tvYlj = (TextView) findViewById(R.id.tv_yilianjie);
        tvTitle.setText(R.string.add_device);
        tvWifi.setOnClickListener(this);
        tvYlj.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_wifi:
                Intent intent = new Intent();
                // Opens the system Wi-Fi selection screen by its action string; this screen is not
                // finished, so the user comes back here after choosing a network.
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
                break;
            case R.id.tv_yilianjie:
                // The static dialog started here is closed with LoadingDialog.stop() inside the
                // callbacks below.
                LoadingDialog.start(this,R.string.loading_device_).show();
                apiNetWork.discoverDevice(null, null, new HlinkCallBack() {
                    @Override
                    public void success(Object o) {
                        if (o != null) {
                            // The untyped result is cast to a device list; an empty list means
                            // nothing was found, so a toast asks the user to join the device Wi-Fi
                            // and the screen stays open for another try.
                            List<Device> devices = (List<Device>) o;
                            if(devices.size() == 0){
                                ToastUtils.showToast(BindDeviceActivity1.this,
                                        BindDeviceActivity1.this.getResources().getString(R.string.plause_conn_device_wifi));
                                LoadingDialog.stop();
                                return;
                            }
                            LoadingDialog.stop();
                            startActivity(new Intent(BindDeviceActivity1.this,BindDeviceActivity2.class));
                            finish();
                        }
                    }
                    @Override
                    public void exception(Exception e) {
                        LoadingDialog.stop();
                    }
                    @Override
                    public void error(Object o) {
                        LoadingDialog.stop();
                    }
                });
                break;
            case R.id.iv_back:
                this.finish();
                break;
        }
    }
}
