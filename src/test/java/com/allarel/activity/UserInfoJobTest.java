/*
 * Tests changing the user's avatar and logging out while signed in to a fresh cloud account. A
 * black 48 by 48 PNG is written to DCIM and added to the phone's image provider. The test opens
 * UserInfoActivity from MyFragment, catches the pick intent, and answers it with the URI of that
 * image's row. It then waits until the account's avatar is an http URL and checks that the file
 * stored under cloud.root has the picture's bytes and that the image loader cached that URL. Last,
 * it logs out and expects LoginActivity and cleared user data.
 */
package com.allarel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.fragment.MyFragment;
import com.calberio.user.api.UserApiImpl;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** User info: a picture from the media store becomes the avatar on the cloud; logout. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoJobTest {

    @Test
    public void avatarUploadsAndShowsThenLogoutReturnsToLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The phone's providers are installed first so addImage and the pick query have a media
        // store to use.
        PhoneProviders.install();
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/j29-avatar.png");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        PhoneProviders.addImage(app.getContentResolver(), picture);

        String account = "j29-" + System.nanoTime() + "@example.com";
        AppDriver.createCloudAccount(account, "j29-pass1");
        HomeActivity home = AppDriver.loginCloud(account, "j29-pass1");
        AppDriver.fragment(home, MyFragment.class).getView().findViewById(R.id.rl_user_account).performClick();
        UserInfoActivity info = AppDriver.follow(home, UserInfoActivity.class);
        assertEquals(account, ((TextView) info.findViewById(R.id.tv_user_account)).getText().toString());

        info.findViewById(R.id.rl_user_icon).performClick();
        // The tap only records the pick intent; the test plays the gallery's part by sending back
        // a result.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked;
        // The first image row's id is appended to the pick URI, giving the content URI of the
        // picture added above.
        try (Cursor c = app.getContentResolver().query(pick.getData(), new String[] {MediaStore.Images.Media._ID}, null, null, null)) {
            c.moveToFirst();
            picked = ContentUris.withAppendedId(pick.getData(), c.getLong(0));
        }
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The avatar field changes to an http URL once the upload succeeds, so the test waits for
        // that prefix.
        StandIns.idleUntil("avatar upload", () -> UserApiImpl.getInstance().getUsersInfo(app).getAvatar().startsWith("http"));
        String url = UserApiImpl.getInstance().getUsersInfo(app).getAvatar();
        // The stored file is named by the URL's last path segment, for example .../avatars/abc.png
        // maps to cloud.root/avatars/abc.png.
        File stored = new File(System.getProperty("cloud.root"), "avatars/" + url.substring(url.lastIndexOf('/') + 1));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(stored.toPath()));
        assertEquals(info.getString(R.string.update_succ), ShadowToast.getTextOfLatestToast());
        // The avatar view loads the uploaded picture from the cloud.
        StandIns.idleUntil("avatar shown", () -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(url)));

        // ll_cancel logs out: the screen finishes, LoginActivity is started, the cached user is
        // null and the stored user id is empty.
        info.findViewById(R.id.ll_cancel).performClick();
        assertTrue(info.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertNull(UserApiImpl.getInstance().getUserInfo());
        assertEquals("", UserApiImpl.getInstance().getUsersInfo(app).getUserId());
    }
}
