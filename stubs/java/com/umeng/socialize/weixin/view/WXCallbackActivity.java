/*
 * Stand-in for the social sign-in SDK's WeChat callback screen (the SDK is served by no
 * registry). The stand-in signs in without the WeChat app, so nothing ever arrives here to
 * handle: the screen closes as soon as it opens, as the real one does after passing the result on.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
