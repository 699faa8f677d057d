/*
 * Sixth step, shown when binding fails: displays a failure text and lets the user either open the
 * system Wi-Fi picker or restart the flow at BindDeviceActivity1. The optional "account" extra
 * chooses between a plain message and one that names the account. The back icon, the retry text
 * and the hardware back key all restart the flow instead of returning to the previous screen.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.calberio.nassdk.view.HLCenterTextView;

/**
 * 第6步 绑定失败
 *
 */
public class BindDeviceActivity6 extends BaseActivity implements View.OnClickListener{

    private TextView tvNetSetting;
    private TextView tvAgain;
    private HLCenterTextView tvMiaoShu;
    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind_device6);
         // In the shown flow only the state 5012 path of BindDeviceActivity4 sets this extra;
         // after states 5009 and 4012 it stays null.
         account = getIntent().getStringExtra("account");
        initView();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
         tvAgain = (TextView) findViewById(R.id.tv_again);
         tvNetSetting = (TextView) findViewById(R.id.tv_net_setting);
         tvMiaoShu = (HLCenterTextView) findViewById(R.id.tv_miaoshu);
        // Without an account (states 5009/4012) the plain bind-failed text is shown; otherwise the
        // message is built from three string resources, with account inserted between them twice.
        tvMiaoShu.setText(account == null ? this.getResources().getString(R.string.device_bind_lose1) : this.getResources().getString(R.string.device_bind_lose6)+account+this.getResources().getString(R.string.device_bind_lose7)+account+this.getResources().getString(R.string.device_bind_lose8));
        tvTitle.setText(R.string.add_device);
        tvAgain.setOnClickListener(this);
        tvNetSetting.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_net_setting:
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
                // Unlike step one, this screen finishes after opening the Wi-Fi picker, so
                // returning from the picker does not come back here.
                finish();
                break;
            case R.id.iv_back:
            case R.id.tv_again:
                startActivity(new Intent(this, BindDeviceActivity1.class));
                finish();
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Makes the back key act like the retry text; returning true consumes the event, so the
        // default finish-only handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, BindDeviceActivity1.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
