/*
 * From a cloud login, taps links on two Home tabs and checks where each one goes. A brand link
 * must open WebViewActivity with a given address and title, and the shop link must leave the app
 * with ACTION_VIEW. The help row must load the bundled user_help.html asset, and other settings
 * must open and close with its back button.
 */
package com.allarel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.activity.HLUserHelpActivity;
import com.allarel.activity.HomeActivity;
import com.allarel.activity.OtherSettingActivity;
import com.allarel.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

/** Brand links open WebViewActivity with their address (or the outside app), user help, other settings. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndHelpJobTest {

    @Test
    public void linksOpenTheirAddressesAndHelpAndOtherSettingsOpen() throws Exception {
        // A nanoTime-based address gives each run its own new cloud account.
        String account = "j31-" + System.nanoTime() + "@example.com";
        AppDriver.createCloudAccount(account, "j31-pass1");
        HomeActivity home = AppDriver.loginCloud(account, "j31-pass1");
        // Both fragment views are fetched once, and every later tap reuses them.
        View orico = AppDriver.fragment(home, OricoFragment.class).getView();
        View my = AppDriver.fragment(home, MyFragment.class).getView();

        // A brand page: the address travels through ParamsCached to the WebView, which is never fetched.
        orico.findViewById(R.id.rl_official_forum).performClick();
        WebViewActivity web = AppDriver.follow(home, WebViewActivity.class);
        // Runs tasks queued on the main looper, so the WebView load has happened before its last
        // loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://bbs.examplebrand-cn.example/portal.php", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.official_forum), ((TextView) web.findViewById(R.id.tv_title)).getText().toString());

        // The shop link leaves the app.
        orico.findViewById(R.id.rl_tmall).performClick();
        // The shop link starts an outside ACTION_VIEW intent rather than WebViewActivity.
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertTrue(shop.getDataString().startsWith("https://examplebrand.tmall.com/index.htm"));

        my.findViewById(R.id.rl_user_help).performClick();
        HLUserHelpActivity help = AppDriver.follow(home, HLUserHelpActivity.class);
        assertEquals("file:///android_asset/user_help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        // The "\\A" delimiter makes the whole asset one token, so the check covers the entire
        // file's content.
        try (InputStream in = help.getAssets().open("user_help.html"); Scanner s = new Scanner(in, "UTF-8")) {
            assertTrue(s.useDelimiter("\\A").next().contains("<h1>User help</h1>"));
        }

        my.findViewById(R.id.rl_other).performClick();
        OtherSettingActivity other = AppDriver.follow(home, OtherSettingActivity.class);
        other.findViewById(R.id.iv_back).performClick();
        // Back finishes the settings screen, which isFinishing confirms.
        assertTrue(other.isFinishing());
    }
}
