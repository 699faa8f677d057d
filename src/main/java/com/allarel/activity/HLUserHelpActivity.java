/*
 * Shows a help page bundled in the app's assets inside a WebView, with JavaScript, zoom and
 * single-column fitting enabled, under a title bar whose back arrow just closes the screen.
 */
package com.allarel.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;

/**
 * 用户帮助
 */
public class HLUserHelpActivity extends BaseActivity {

    private ImageView ivBack;
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hl_user_help);

        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // SINGLE_COLUMN together with overview mode makes the help page fit the screen width
        // instead of needing horizontal scrolling.
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //自适应屏幕
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);
        webview.loadUrl("file:///android_asset/user_help.html");

        tvTitle.setText(getResources().getString(R.string.user_help));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain finish returns to whichever screen launched the help page.
                finish();
            }
        });
    }
}
