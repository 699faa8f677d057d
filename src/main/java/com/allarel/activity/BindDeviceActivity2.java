/*
 * Second step: on confirm, discovers devices again and reads the first one's system id and name,
 * then hands both to BindDeviceActivity3 as the extras "sysId" and "wifiName" and finishes itself.
 * An empty discovery result finishes this screen without opening the next one. A missing system id
 * keeps the user here with a toast asking to connect to the network. The loading dialog opened by
 * initDevice is stopped on each success branch and in both failure callbacks.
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
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;

import java.util.List;

public class BindDeviceActivity2 extends BaseActivity implements View.OnClickListener{

    private TextView tvYlj;
    private ApiNetWork apiNetWork;
    private UserApi userApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind_device2);
        apiNetWork = ApiNetWorkHttpImpl.getInstance();
        userApi = UserApiImpl.getInstance();
        initView();
    }

    /**
     * Starts an asynchronous discovery on each tap of the confirm text; the HlinkCallBack reply
     * decides whether the flow moves on.
     */
    private void initDevice() {
        LoadingDialog.start(this,R.string.loading_device_2).show();
        apiNetWork.discoverDevice(null, null, new HlinkCallBack() {
            @Override
            public void success(Object o) {
                if (o != null) {
                    List<Device> devices = (List<Device>) o;
                    if(devices.size() == 0){
                        LoadingDialog.stop();
                        finish();
                        return;
                    }
                    // Only the device at index 0 is used, so with two devices in the list the
                    // second is ignored.
                    String sysId = devices.get(0).getSysId();
                    String name = devices.get(0).getName();
                    devices.get(0).getState();
                    // A null sysId stops the flow here: a toast is shown and the screen stays open
                    // so the user can tap again.
                    if(sysId == null){
                        ToastUtils.showToast(BindDeviceActivity2.this,
                                BindDeviceActivity2.this.getResources().getString(R.string.plause_conn_net));
                        LoadingDialog.stop();
                        return;
                    }
                    LoadingDialog.stop();
                    Intent intent = new Intent();
                    // These keys must match the names BindDeviceActivity3 reads with
                    // getStringExtra.
                    intent.putExtra("sysId",sysId);
                    intent.putExtra("wifiName",name);
                    intent.setClass(BindDeviceActivity2.this,BindDeviceActivity3.class);
                    startActivity(intent);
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
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        TextView tvMiaoShu = (TextView) findViewById(R.id.tv_miaoshu3);
        tvYlj = (TextView) findViewById(R.id.tv_yilianjie);
        tvTitle.setText(R.string.add_device);
        ivBack.setOnClickListener(this);
        tvMiaoShu.setOnClickListener(this);
        tvYlj.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_miaoshu3:
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_yilianjie:
                initDevice();
                break;
        }
    }
}
