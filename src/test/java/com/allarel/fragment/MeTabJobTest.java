/*
 * Checks the Me tab in two setups. With a cloud login, a device that reports itself and is bound
 * to the new account must make the tab show a count of 1, the account name and the placeholder
 * avatar; with no storage volumes, the download-folder row must only show a toast. With a LAN
 * login and two mounted volumes, the preview toggle must flip the global and stored setting, the
 * download folder must move to the second card, and clearing the cache must delete a seeded file.
 * post sends a request to the cloud the way a device does, outside the app's own API.
 */
package com.allarel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.activity.HomeActivity;
import com.allarel.activity.IsBindDeviceActivity1;
import com.allarel.global.GlobalContent;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.utils.PrefUtils;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The Me tab: account and bound devices (remote); preview, download folder and cache (LAN). */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobTest {

    @Test
    public void remoteShowsAccountAvatarAndDeviceCount() throws Exception {
        String account = "j27-" + System.nanoTime() + "@example.com";
        AppDriver.createCloudAccount(account, "j27-pass1");
        // Logs in through UserApiImpl directly, because binding below needs the token and userId
        // from that login.
        UserInfo user = new UserInfo(AppDriver.cloud(cb -> UserApiImpl.getInstance().login(account, "j27-pass1", "", null, cb)), false);
        // A device of this test's own (the stand-in lists devices that report themselves), bound to the account.
        String sysId = "J27" + System.nanoTime();
        // The device reports itself first so the cloud knows it, then it is bound to the account;
        // a unique sysId keeps the count at exactly 1.
        post("Device", "reportDevice", new JSONObject().put("sysId", sysId).put("name", "Me tab NAS")
                .put("productId", "p27").put("companyId", "c27").put("model", "M27").put("desc", "d").put("versionCode", 1));
        AppDriver.cloud(cb -> UserApiImpl.getInstance().bindDevice(user.getToken(), user.getUserId(), sysId, cb));

        HomeActivity home = AppDriver.loginCloud(account, "j27-pass1");
        View my = AppDriver.fragment(home, MyFragment.class).getView();
        TextView count = my.findViewById(R.id.tv_device_count);
        // The count loads asynchronously, so the looper idles until any text appears.
        StandIns.idleUntil("device count", () -> count.getText().length() > 0);
        assertEquals("1", count.getText().toString().trim());
        assertEquals(account, ((TextView) my.findViewById(R.id.tv_account)).getText().toString());
        // No avatar uploaded yet: the placeholder shows.
        ImageView avatar = my.findViewById(R.id.iv_user_icon);
        assertEquals(R.mipmap.personal_img, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        my.findViewById(R.id.rl_my_device).performClick();
        // The row only starts IsBindDeviceActivity1, checked through the recorded intent.
        assertEquals(IsBindDeviceActivity1.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // No storage card: the download folder row only says so, and the tab stays.
        my.findViewById(R.id.rl_download_path).performClick();
        // No storage volume was added in this test, so the row shows this toast instead of a
        // picker.
        assertEquals(home.getString(R.string.no_store_permissions), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void lanPreviewToggleDownloadFolderAndClearCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "j27-cache.bin");
        // A 64 KiB file ensures the cache size shown starts above "0M".
        Files.write(cached.toPath(), new byte[64 * 1024]);
        // The phone's two storage cards.
        File card1 = Environment.getExternalStorageDirectory();
        File card2 = Files.createTempDirectory("j27-card2").toFile();
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // Both volumes are mounted so the download-path popup offers two choices; the second is a
        // fresh temp directory.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("c1", card1, "card 1", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("c2", card2, "card 2", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).build());

        HomeActivity home = AppDriver.loginLan("admin", "admin");
        View my = AppDriver.fragment(home, MyFragment.class).getView();

        // Preview off: pictures get their type icon instead of a thumbnail; the choice is kept.
        View toggle = my.findViewById(R.id.toggleView);
        // A single ACTION_UP at (1,1) flips the toggle.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(GlobalContent.getInstance().isPreview());
        // The default true means this is false only if the app stored false.
        assertFalse(PrefUtils.getBoolean(app, "preview_auto", true));
        ImageView thumb = new ImageView(home);
        // With preview off, the view gets the icon resource for the file's type, compared with
        // getIconIdByFileName below.
        PlayServiceImpl.getInstance().getFileItemPreView(home, new LocalFileItem(new File(card1, "j27.jpg")), thumb);
        assertEquals(((PlayServiceImpl) PlayServiceImpl.getInstance()).getIconIdByFileName("j27.jpg"),
                shadowOf(thumb.getDrawable()).getCreatedFromResId());
        // A second tap turns preview back on, so later tests see it enabled.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(GlobalContent.getInstance().isPreview());

        // Download folder: the second card (the app-wide setting is put back for the tests after this one).
        String before = GlobalContent.getInstance().getDownloadFolderPath();
        try {
            my.findViewById(R.id.rl_download_path).performClick();
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            popup.findViewById(R.id.ll_download_path_2).performClick();
            popup.findViewById(R.id.tv_confirm).performClick();
            // The app appends "/HL/" to the chosen card and creates that folder; a card at
            // /tmp/j27-card2X gives /tmp/j27-card2X/HL/.
            assertEquals(card2.getPath() + "/HL/", GlobalContent.getInstance().getDownloadFolderPath());
            assertTrue(new File(card2, "HL").isDirectory());
        } finally {
            GlobalContent.getInstance().setDownloadFolderPath(before);
        }

        // Clear cache: the size shown drops to nothing and the cached file is gone.
        TextView size = my.findViewById(R.id.cache_size);
        assertNotEquals("0M", size.getText().toString());
        my.findViewById(R.id.rl_cache).performClick();
        // Advances the clock three seconds for delayed work, then idles until the size text reads
        // "0M".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StandIns.idleUntil("cache cleared", () -> "0M".equals(size.getText().toString()));
        assertFalse(cached.exists());
    }

    /** One request to the cloud stand-in, as a device (not the app) sends it. */
    static JSONObject post(String url, String action, JSONObject p) throws Exception {
        // The body is {"action": action, "p": p}, sent to nas.cloud.url plus url. Asking for the
        // output stream after setDoOutput turns the request into a POST, and the reply body is
        // parsed as one JSON object.
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("nas.cloud.url") + url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("action", action).put("p", p).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
