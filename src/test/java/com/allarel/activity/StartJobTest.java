/*
 * Walks through the first start. The splash finishes after one second of looper time, and a
 * three-page guide advances by itself. Then the login chooser's buttons set SingletonSetting to
 * remote or LAN mode. A second splash must go straight to the chooser, so the guide shows only on
 * the first start.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.allarel.AppDriver;
import com.allarel.R;
import com.calberio.nassdk.SingletonSetting;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Splash, the first-run guide (once), and the login chooser that sets LAN or remote mode. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstStartShowsTheGuideOnceThenTheChooserSetsTheMode() {
        // The permission is granted before the splash is built, so the run does not hinge on a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(splash.isFinishing());
        LoginToastActivity guide = AppDriver.follow(splash, LoginToastActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_ViewPager);
        assertTrue(guide.findViewById(R.id.indicator) instanceof CirclePageIndicator);
        assertEquals(3, pager.getAdapter().getCount());
        // Two seconds of looper time must move the guide exactly one page, from 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, pager.getCurrentItem());

        guide.findViewById(R.id.tv_go).performClick();
        OricoLoginActivity chooser = AppDriver.follow(guide, OricoLoginActivity.class);
        chooser.findViewById(R.id.tv_remote_login).performClick();
        AppDriver.follow(chooser, LoginActivity.class);
        assertTrue(SingletonSetting.getInstance().isRemote());
        // The same chooser instance is used again to switch the mode back to LAN.
        chooser.findViewById(R.id.tv_lan_login).performClick();
        AppDriver.follow(chooser, LoginLanActivity.class);
        assertFalse(SingletonSetting.getInstance().isRemote());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AppDriver.follow(again, OricoLoginActivity.class);
    }
}
