/*
 * Shows the activity_forgot_pwd3 layout and sends both its back arrow and its login link to
 * LoginActivity, finishing itself each time so that pressing back from the login screen does not
 * return here.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;

public class ForgotPwdActivity3 extends BaseActivity {

	private TextView tvTitle;

    private ImageView ivBack;

    private TextView tvLogin2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws;
		// the order relative to super.onCreate is not what matters.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forgot_pwd3);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvLogin2 = (TextView) findViewById(R.id.tv_login2);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the login screen explicitly instead of just finishing, so the user lands
                // on login whatever screen opened this one.
                startActivity(new Intent(ForgotPwdActivity3.this, LoginActivity.class));
                ForgotPwdActivity3.this.finish();
            }
        });
        tvLogin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ForgotPwdActivity3.this, LoginActivity.class));
                ForgotPwdActivity3.this.finish();
            }
        });
	}
}
