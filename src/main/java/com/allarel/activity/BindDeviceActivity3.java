/*
 * Third step: shows the device's Wi-Fi name received from the previous screen. When the bind text
 * is tapped, it forwards the received system id to BindDeviceActivity4 under the same "sysId" key
 * and finishes itself. The id is neither read nor checked here.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;

public class BindDeviceActivity3 extends BaseActivity implements View.OnClickListener{

    private TextView tvBind;
    private TextView tvMiaoShu2;
    private String sysId;
    private String wifiName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind_device3);
        sysId = getIntent().getStringExtra("sysId");
        wifiName = getIntent().getStringExtra("wifiName");
        initView();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        TextView tvMiaoShu = (TextView) findViewById(R.id.tv_miaoshu3);
        tvBind = (TextView) findViewById(R.id.tv_bind);
        tvMiaoShu2 = (TextView) findViewById(R.id.tv_miaoshu2);
        // wifiName is null when the extra is missing, and the layout's own text is then kept.
        // Otherwise the name is appended directly after the device_bind5 string, with no
        // separator.
        if(wifiName != null){
            tvMiaoShu2.setText(this.getResources().getString(R.string.device_bind5)+wifiName);
        }
        tvTitle.setText(R.string.add_device);
        ivBack.setOnClickListener(this);
        tvMiaoShu.setOnClickListener(this);
        tvBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_miaoshu3:
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_bind:
                Intent intent = new Intent();
                intent.putExtra("sysId",sysId);
                intent.setClass(this,BindDeviceActivity4.class);
                startActivity(intent);
                finish();
                break;
        }
    }
}
