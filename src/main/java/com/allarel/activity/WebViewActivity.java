/*
 * Shows a web page inside the app, chosen by the "url" extra, with a title bar and a back button.
 * onCreate builds the view, then initView looks the extra up in ParamsCached to get the address
 * and posts it to mHandler, which loads it. Each page start arms a 30-second Timer whose task also
 * reports through mHandler, and that stops a page still loading. A page finish, the timeout itself
 * or onDestroy cancels the timer. App URL schemes found while browsing are handed to other apps
 * instead of being loaded here.
 */
package com.allarel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private ImageView ivBack;
    private TextView tvTitle;
    /**
     * Replaced on every page start, so at most one watchdog is live. It stays null until the first
     * page starts.
     */
    private Timer timer;
    /**
     * Watchdog delay in milliseconds: 30 * 1000 = 30000, so 30 seconds.
     */
    private long timeout = 30 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);
        initView();
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.web_view);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The extra is used only as a key into ParamsCached. The address actually loaded is the
        // value cached under it.
        String path = getIntent().getStringExtra("url");
        String web_path = (String) ParamsCached.getParams(path);

        // Loading is posted rather than done here, so it runs on a later main-loop turn, after the
        // WebViewClient below is installed. This way the first page also gets the timeout
        // watchdog. When nothing is cached, no page loads and the title keeps its layout text.
        if (web_path != null) {
            Message message = mHandler.obtainMessage(0, web_path);
            mHandler.sendMessage(message);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Links on the listed app schemes open through an ACTION_VIEW intent. Every other
            // non-null URL is loaded in this same WebView and marked handled, so browsing never
            // leaves the activity.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                try {
                    if (url.startsWith("weixin://") //微信
                            || url.startsWith("tmall://") //天猫
                            || url.startsWith("openapp.jdmobile://") //京东
                            || url.startsWith("tbopen://") //淘宝
                            )
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // startActivity throws when no installed app handles the scheme. Returning
                    // false then lets the WebView try the URL itself.
                    return false;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cancels the watchdog of a page still loading, so an earlier page's timer cannot
                // stop the new one.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                TimerTask tt = new TimerTask() {

                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(1);
                    }
                };
                // First runs after 30000 ms and then repeats every 1 ms until cancelled. The
                // handler's case 1 cancels it on the first delivery it handles.
                timer.schedule(tt, timeout, 1);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                timer.cancel();
                timer.purge();
            }
        });
        // Picks the title by exact string match on the loaded address. Any address not listed
        // leaves the title unchanged.
        if (web_path != null) {
            switch (web_path) {
                case "http://www.examplebrand-cn.example":
                    tvTitle.setText(R.string.orico_official_website);
                    break;
                case "http://bbs.examplebrand-cn.example/portal.php":
                    tvTitle.setText(R.string.official_forum);
                    break;
                case "https://examplebrand.tmall.com/index.htm?spm=a1z10.1-b-s.w5001-15957632305.2.56223263CJlDBv":
                    tvTitle.setText(R.string.tmall);
                    break;
                case "https://mall.jd.com/index-1000000001.html":
                    tvTitle.setText(R.string.jingdong);
                    break;
                case "http://n.weixin12315.com/Custom/Index.aspx?m=10000001&id=100001&openid=":
                    tvTitle.setText(R.string.wechat_mall);
                    break;
                case "http://weibo.com/u/1000000001":
                    tvTitle.setText(R.string.orico_weibo);
                    break;
                case "https://twitter.com/ExampleBrand":
                    tvTitle.setText(R.string.twitter);
                    break;
                case "https://www.facebook.com/ExampleBrand":
                    tvTitle.setText(R.string.facebook);
                    break;
                case "https://www.youtube.com/user/ExampleBrandChannel":
                    tvTitle.setText(R.string.youtobe);
                    break;
                case "http://www.examplebrand.example/":
                    tvTitle.setText(R.string.orico_official_website);//官方网站
                default:
                    break;
            }
        }
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
                overridePendingTransition(R.anim.anim_activity_translation_left, R.anim.anim_activity_translation_right);
            }
        });

    }

    /**
     * Created with the activity on the main thread, so messages from the TimerTask's background
     * thread are handled there. That is where WebView calls must run. What 0 carries is an address
     * to load, and 1 means the watchdog fired.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    String path = (String) msg.obj;
                    webView.loadUrl(path);
                    break;
                case 1:
                    // When the timeout fires, the timer is stopped, and a page that is still
                    // loading is stopped as well.
                    timer.cancel();
                    timer.purge();
                    // Progress under 100 means the page has not finished in 30 seconds, so loading
                    // is abandoned. A finished page is left alone.
                    if (webView.getProgress() < 100) {
                        webView.stopLoading();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes the activity outright, with the same slide animation as the back
            // button, instead of stepping back through WebView history.
            case KeyEvent.KEYCODE_BACK:
                WebViewActivity.this.finish();
                overridePendingTransition(R.anim.anim_activity_translation_left, R.anim.anim_activity_translation_right);
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending watchdog, so its task cannot post to the handler after the activity is
        // gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
