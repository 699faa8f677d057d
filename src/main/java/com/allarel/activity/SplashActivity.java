/*
 * Shows a fading splash image, sets the app language to Chinese or English, forces portrait and
 * loads user info. After 1000 ms it opens LoginToastActivity on first launch, or
 * OricoLoginActivity otherwise, and clears the "first_toast" preference. onStop cancels the
 * pending jump and onRestart schedules it again.
 */
package com.allarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allarel.R;
import com.allarel.global.GlobalContent;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.utils.PrefUtils;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;

import java.util.Locale;

public class SplashActivity extends Activity{
    private RelativeLayout rlSplash;
    private ImageView ivSplash;
    private UserApi userApi;
    private UserInfo userInfo;
    /**
     * Read from preferences in onResume, which runs before the 1000 ms jump message fires.
     */
    private boolean first_toast;
    public static final int GOTO_ORICO= 3;

    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what){
              case GOTO_ORICO:
                  // Finishing first keeps the splash out of the back stack once the next screen
                  // opens.
                  finish();
                  Intent intent=null;
                  // Only the first launch goes to LoginToastActivity. The flag is written false
                  // right after, so later launches open OricoLoginActivity.
                  if(first_toast){
                      intent = new Intent(SplashActivity.this, LoginToastActivity.class);
                  }else
                      intent=new Intent(SplashActivity.this, OricoLoginActivity.class);
                  PrefUtils.putBoolean(SplashActivity.this,"first_toast",false);
                  startActivity(intent);
                  overridePendingTransition(R.anim.anim_activity_alpha_2,R.anim.anim_activity_alpha_1);
                  break;
          }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If another activity already roots this task, the splash closes instead of showing again.
        if(!isTaskRoot()){
            finish();
            return;
        }
        /**
         * 禁止标题栏
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        boolean isZh = SingletonSetting.getInstance().isZh(this);
        // Any non-Chinese result falls back to English.
        if(isZh)
            SingletonSetting.getInstance().setLanguage(this, Locale.CHINESE);
        else{
            SingletonSetting.getInstance().setLanguage(this, Locale.ENGLISH);
        }
        /** 强制为竖屏 */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        userApi= UserApiImpl.getInstance();

        userInfo = userApi.getUsersInfo(this);

        GlobalContent.getInstance().setPreview(true);
        rlSplash = (RelativeLayout) findViewById(R.id.rl_splash);
        ivSplash = (ImageView) findViewById(R.id.iv_splash);
        // The splash image follows the language check, with the "_en" drawable used for English.
        if(SingletonSetting.getInstance().isZhLanguage(this)){
            ivSplash.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_boot_page));
        }else{
            ivSplash.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_boot_page_en));
        }
        startAlphaAnim();
        handler.sendEmptyMessageDelayed(GOTO_ORICO, 1000);
    }
    private void startAlphaAnim( ){
        AlphaAnimation alphaAnim = new AlphaAnimation(0.2f, 1.0f);
        // The fade from 0.2 to full opacity lasts 3000 ms, longer than the 1000 ms delay, so the
        // next screen opens while the fade is still running.
        alphaAnim.setDuration(3000);
        alphaAnim.setFillAfter(true);
        rlSplash.startAnimation(alphaAnim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        first_toast=PrefUtils.getBoolean(this,"first_toast",true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop removed the pending jump, so coming back re-posts it with the same 1000 ms delay.
        handler.sendEmptyMessageDelayed(GOTO_ORICO, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passing null removes every pending message and callback, so no navigation happens while
        // the splash is not visible.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
