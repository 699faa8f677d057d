/*
 * Logs in through the QQ and WeChat buttons of the cloud login under a zh locale. Each login must
 * land on Home in remote mode with a user carrying that provider's id. socialLogin returns the
 * user so the test can check that the two logins got different tokens.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.user.api.UserInfo;
import com.calberio.user.api.UserApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** QQ and WeChat login (shown in a Chinese locale) through the sign-in stand-in and the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class SocialLoginJobTest {

    @Test
    public void qqAndWechatLogInToHome() {
        UserInfo qq = socialLogin(R.id.ll_qq_login);
        assertTrue(qq.getUserName().startsWith("QQ user"));
        assertTrue(!qq.getqId().isEmpty());

        UserInfo wechat = socialLogin(R.id.ll_wechat_login);
        assertTrue(wechat.getUserName().startsWith("WeChat user"));
        assertTrue(!wechat.getWeId().isEmpty());
        assertTrue(!wechat.getToken().equals(qq.getToken()));
    }

    private static UserInfo socialLogin(int button) {
        LoginActivity login = AppDriver.openCloud();
        login.findViewById(button).performClick();
        StandIns.idleUntil("social login", login::isFinishing);
        HomeActivity home = AppDriver.follow(login, HomeActivity.class);
        assertTrue(SingletonSetting.getInstance().isRemote());
        UserInfo user = UserApiImpl.getInstance().getUserInfo();
        // The token of the user held by the user API must equal the one getUsersInfo returns for
        // the Home screen.
        assertEquals(user.getToken(), UserApiImpl.getInstance().getUsersInfo(home).getToken());
        return user;
    }
}
