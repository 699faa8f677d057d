/*
 * A static screen with no state of its own: extending BaseActivity keeps it in AtyContainer while
 * open, and its two listeners do the same thing, so either way the user lands on the login screen
 * with this one gone.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;

/**
 * Shown after a phone or e-mail registration succeeded. Both the back arrow and the login link
 * open LoginActivity and finish this screen, as ForgotPwdActivity3 does.
 */
public class RegSuccessActivity extends BaseActivity {

    private ImageView ivBack;

    private TextView tvLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reg_success);

        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvLogin = (TextView) findViewById(R.id.tv_login);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoginActivity is started before this screen finishes, so the login screen comes
                // up in its place and Back from there does not return here.
                startActivity(new Intent(RegSuccessActivity.this, LoginActivity.class));
                RegSuccessActivity.this.finish();
            }
        });
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegSuccessActivity.this, LoginActivity.class));
                RegSuccessActivity.this.finish();
            }
        });
    }
}
