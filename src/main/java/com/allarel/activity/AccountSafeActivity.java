/*
 * A screen that shows which sign-in methods are linked to the stored user. Each time it resumes it
 * re-reads the local user info, so changes made on a bind screen appear on return. Each id, email
 * or mobile is marked bound when non-empty, and the same test sets a matching flag. A tapped row
 * opens AccountBindActivity with a numeric bind type, that flag and, for phone and email, the
 * bound value.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;

public class AccountSafeActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlPhoneNum, rlQQ, rlWeChat, rlEmail, rlFaceBook, rlTwitter;
    private View line_p, line_q, line_w, line_e, line_f, line_t;
    private ImageView ivBack;

    /**
     * Flags that mirror the bound or unbound text. They are refreshed in initView and read by
     * onClick to tell AccountBindActivity whether the chosen method is already linked.
     */
    private boolean isBindedMobile = false, isBindedEmail = false, isBindedQQ = false, isBindedWeChat = false, isBindedFaceBook = false, isBindedTwitter = false;

    /**
     * Bound phone and email values, kept so onClick can pass them on as "bind_name".
     */
    private String mobile, email;
    private UserApi userApi;

    public AccountSafeActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_safe);

        userApi = UserApiImpl.getInstance();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	 // Views, listeners and bound states are rebuilt on every resume rather than once in
    	 // onCreate. This is so a bind made on another screen shows up here.
    	 initView();
    }

    private void initView() {
    	
    	// Read first because every bound state below comes from this stored user.
    	final UserInfo userInfo = userApi.getUsersInfo(this);
    	
        rlPhoneNum = (RelativeLayout) findViewById(R.id.rl_phone_number);
        rlQQ = (RelativeLayout) findViewById(R.id.rl_qq);
        rlWeChat = (RelativeLayout) findViewById(R.id.rl_wechat);
        rlEmail = (RelativeLayout) findViewById(R.id.rl_email);
        rlFaceBook = (RelativeLayout) findViewById(R.id.rl_facebook);
        rlTwitter = (RelativeLayout) findViewById(R.id.rl_twitter);

        line_p = findViewById(R.id.line_p);
        line_q = findViewById(R.id.line_q);
        line_w = findViewById(R.id.line_w);
        line_e = findViewById(R.id.line_e);
        line_f = findViewById(R.id.line_f);
        line_t = findViewById(R.id.line_t);

        // The language check picks which set of rows and divider lines is visible. Both branches
        // currently show only the phone and email rows with their lines.
        if (SingletonSetting.getInstance().isZh(this)) {
            showZHView();
        } else {
            showENView();
        }
        
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);

        TextView tvBindPhoneNum = (TextView) findViewById(R.id.tv_bind_phone_number);
        TextView tvBindQQ = (TextView) findViewById(R.id.tv_bind_qq);
        TextView tvBindWeChat = (TextView) findViewById(R.id.tv_bind_wechat);
        TextView tvBindEmail = (TextView) findViewById(R.id.tv_bind_email);
        TextView tvBindFacebook = (TextView) findViewById(R.id.tv_bind_facebook);
        TextView tvBindTwitter = (TextView) findViewById(R.id.tv_bind_twitter);
        ivBack = (ImageView) findViewById(R.id.iv_back);

        tvBindPhoneNum = (TextView) findViewById(R.id.tv_bind_phone_number);
        tvBindQQ = (TextView) findViewById(R.id.tv_bind_qq);
        tvBindWeChat = (TextView) findViewById(R.id.tv_bind_wechat);
        tvBindEmail = (TextView) findViewById(R.id.tv_bind_email);

        tvTitle.setText(getResources().getString(R.string.account_safe));

        rlPhoneNum.setOnClickListener(this);
        rlQQ.setOnClickListener(this);
        rlWeChat.setOnClickListener(this);
        rlEmail.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        String fId = userInfo.getfId();
        String tId = userInfo.gettId();
        String qId = userInfo.getqId();
        String weId = userInfo.getWeId();
        email = userInfo.getEmail();
        mobile = userInfo.getMobile();

        // Each method follows one rule: an empty or null id shows the unbound text and clears its
        // flag; any other value shows the bound text and sets it.
        if (TextUtils.isEmpty(fId)) {
            tvBindFacebook.setText(getResources().getString(R.string.unbinded));
            isBindedFaceBook = false;

        } else {
            tvBindFacebook.setText(getResources().getString(R.string.binded));
            isBindedFaceBook = true;
        }
        if (TextUtils.isEmpty(tId)) {
            tvBindTwitter.setText(getResources().getString(R.string.unbinded));
            isBindedTwitter = false;

        } else {
            tvBindTwitter.setText(getResources().getString(R.string.binded));
            isBindedTwitter = true;
        }
        if (TextUtils.isEmpty(qId)) {
            tvBindQQ.setText(getResources().getString(R.string.unbinded));
            isBindedQQ = false;

        } else {
            tvBindQQ.setText(getResources().getString(R.string.binded));
            isBindedQQ = true;
        }
        if (TextUtils.isEmpty(weId)) {
            tvBindWeChat.setText(getResources().getString(R.string.unbinded));
            isBindedWeChat = false;

        } else {
            tvBindWeChat.setText(getResources().getString(R.string.binded));
            isBindedWeChat = true;
        }
        if (TextUtils.isEmpty(email)) {
            tvBindEmail.setText(getResources().getString(R.string.unbinded));
            isBindedEmail = false;

        } else {
            tvBindEmail.setText(getResources().getString(R.string.binded));
            isBindedEmail = true;
        }
        if (TextUtils.isEmpty(mobile)) {
            tvBindPhoneNum.setText(getResources().getString(R.string.unbinded));
            isBindedMobile = false;

        } else {
            tvBindPhoneNum.setText(getResources().getString(R.string.binded));
            isBindedMobile = true;
        }
    }

    /**
     * Hides the Facebook, Twitter, QQ and WeChat rows and their dividers, leaving phone and email.
     */
    private void showZHView() {
        rlFaceBook.setVisibility(View.GONE);
        rlTwitter.setVisibility(View.GONE);
        rlPhoneNum.setVisibility(View.VISIBLE);
        rlQQ.setVisibility(View.GONE);
        rlWeChat.setVisibility(View.GONE);
        rlEmail.setVisibility(View.VISIBLE);

        line_p.setVisibility(View.VISIBLE);
        line_q.setVisibility(View.GONE);
        line_w.setVisibility(View.GONE);
        line_e.setVisibility(View.VISIBLE);
        line_f.setVisibility(View.GONE);
        line_t.setVisibility(View.GONE);

    }

    /**
     * Sets the same visibility as showZHView: phone and email rows and lines visible, the others
     * gone.
     */
    private void showENView() {

        rlFaceBook.setVisibility(View.GONE);
        rlTwitter.setVisibility(View.GONE);
        rlPhoneNum.setVisibility(View.VISIBLE);
        rlQQ.setVisibility(View.GONE);
        rlWeChat.setVisibility(View.GONE);
        rlEmail.setVisibility(View.VISIBLE);

        line_p.setVisibility(View.VISIBLE);
        line_q.setVisibility(View.GONE);
        line_w.setVisibility(View.GONE);
        line_e.setVisibility(View.VISIBLE);
        line_f.setVisibility(View.GONE);
        line_t.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        // One intent is shared by all rows; each branch adds "bind_type" (phone 0, QQ 1, WeChat 2,
        // email 3, Facebook 4, Twitter 5) and the matching "binded" flag.
        Intent intent = new Intent();
        intent.setClass(this, AccountBindActivity.class);

        switch (v.getId()) {
            case R.id.rl_phone_number:
                intent.putExtra("bind_type", 0);
                intent.putExtra("binded", isBindedMobile);
                // Only the phone and email branches add "bind_name", carrying the bound value,
                // which may be empty when the method is unbound.
                intent.putExtra("bind_name", mobile);
                startActivity(intent);

                break;
            case R.id.rl_qq:
                intent.putExtra("bind_type", 1);
                intent.putExtra("binded", isBindedQQ);

                startActivity(intent);

                break;
            case R.id.rl_wechat:
                intent.putExtra("bind_type", 2);
                intent.putExtra("binded", isBindedWeChat);

                startActivity(intent);

                break;
            case R.id.rl_email:
                intent.putExtra("bind_type", 3);
                intent.putExtra("binded", isBindedEmail);
                intent.putExtra("bind_name", email);
                startActivity(intent);

                break;
            case R.id.rl_facebook:
                intent.putExtra("bind_type", 4);
                intent.putExtra("binded", isBindedFaceBook);

                startActivity(intent);

                break;
            case R.id.rl_twitter:
                intent.putExtra("bind_type", 5);
                intent.putExtra("binded", isBindedTwitter);

                startActivity(intent);

                break;
            case R.id.iv_back:
                // The back button only closes this screen; the prepared intent is not used.
                finish();

                break;

        }
    }
}
