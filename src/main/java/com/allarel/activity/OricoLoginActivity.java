package com.allarel.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.brmanager.BroadcastManager;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.utils.CheckPermissionsUtils;

/**
 * Login chooser opened after the splash and the first-run guide. It sets the LAN or remote mode
 * that Home reads and opens the matching login screen. It closes itself on the "remote_login"
 * broadcast that both login screens send once the login has succeeded.
 */
public class OricoLoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvLanLogin, tvRemoteLogin;

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_orico_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        tvLanLogin = (TextView) findViewById(R.id.tv_lan_login);
        tvRemoteLogin = (TextView) findViewById(R.id.tv_remote_login);
        tvLanLogin.setOnClickListener(this);
        tvRemoteLogin.setOnClickListener(this);

        // Both login screens call getDeviceId() in onCreate, which needs the phone-state
        // permission; this set asks for it together with storage.
        if (Build.VERSION.SDK_INT >= 23) {
            CheckPermissionsUtils.verifyStoragePermissions(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_lan_login:
                if (!hasPhoneStatePermission()) {
                    return;
                }
                SingletonSetting.getInstance().setRemote(false);
                listenForLogin();
                startActivity(new Intent(this, LoginLanActivity.class));
                break;
            case R.id.tv_remote_login:
                if (!hasPhoneStatePermission()) {
                    return;
                }
                SingletonSetting.getInstance().setRemote(true);
                listenForLogin();
                startActivity(new Intent(this, LoginActivity.class));
                break;
        }
    }

    /**
     * The login screens release "remote_login" in their onDestroy, so a screen the user backed out
     * of takes the registration with it. It is made again each time a login screen is opened.
     */
    private void listenForLogin() {
        BroadcastManager.getInstance(this).addAction("remote_login", loginReceiver);
    }

    /**
     * Asks again, and opens no login screen, while the phone-state permission is missing.
     */
    private boolean hasPhoneStatePermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        CheckPermissionsUtils.verifyStoragePermissions(this);
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastManager.getInstance(this).destroy("remote_login");
    }
}
