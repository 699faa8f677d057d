/*
 * Checks the LAN login screen's update flow from end to end. placePackage writes a package file
 * with a new version into the cloud.root updates folder, and updatePopup waits for the popup that
 * names that version before each test taps install. The first test registers an installer activity
 * beforehand so the install intent can resolve. It then checks the intent's content URI authority,
 * its read grant, and that the downloaded copy matches the placed bytes. The second test changes
 * the placed file after the popup appears and waits for the file-check error toast. Both delete
 * the placed file in finally.
 */
package com.allarel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Update check on the LAN login screen, download, MD5 check, install intent through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobTest {

    private static final String APK = "application/vnd.android.package-archive";

    @Test
    public void newVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // nanoTime makes the bytes differ on every run, so a copy left in external storage by an
        // earlier run cannot pass the byte comparison at the end.
        byte[] apk = ("update package " + System.nanoTime()).getBytes("UTF-8");
        File placed = placePackage(apk);
        try {
            // Registered before the screen opens; without an activity matching the install intent,
            // that intent would have nothing to resolve to.
            phoneHasAnInstaller();
            LoginLanActivity lan = AppDriver.openLan();
            View popup = updatePopup(lan, placed);
            popup.findViewById(R.id.tv_install).performClick();
            // Waits with a peek rather than a get, so the same intent is still queued for
            // getNextStartedActivity on the next line.
            StandIns.idleUntil("install intent", () -> APK.equals(lastStartedType(lan)));
            Intent install = shadowOf(lan).getNextStartedActivity();
            Uri uri = install.getData();
            assertEquals("com.calberio.fileprovider", uri.getAuthority());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The downloaded package is expected at the root of external storage, under the same
            // file name as the placed one.
            File downloaded = new File(Environment.getExternalStorageDirectory(), placed.getName());
            assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        } finally {
            placed.delete();
        }
    }

    @Test
    public void packageWhoseMd5DiffersShowsFileCheckError() throws Exception {
        File placed = placePackage("the announced package".getBytes("UTF-8"));
        try {
            LoginLanActivity lan = AppDriver.openLan();
            View popup = updatePopup(lan, placed);
            // The file changes only after the popup has announced the update, so the package the
            // app now fetches differs from the one it announced.
            Files.write(placed.toPath(), "a damaged package".getBytes("UTF-8"));
            popup.findViewById(R.id.tv_install).performClick();
            String error = lan.getString(R.string.file_check_error);
            StandIns.idleUntil(error, () -> error.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            placed.delete();
        }
    }

    /** An update package in the cloud stand-in, named package-version-versionCode. */
    private static File placePackage(byte[] bytes) throws Exception {
        // For example, nanoTime 123456789 gives 56789 and code 156789, so each run announces a
        // version not seen before.
        long code = 100000 + System.nanoTime() % 100000;
        File dir = new File(System.getProperty("cloud.root", "/tmp/cloud-standin"), "updates/app");
        // For example, "com.allarel-9.156789-156789.apk"; split("-")[1] of that name is
        // "9.156789", which updatePopup expects at the end of the popup title.
        File file = new File(dir, "com.allarel-9." + code + "-" + code + ".apk");
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Waits for the update popup and checks that it names the placed version. */
    private static View updatePopup(LoginLanActivity lan, File placed) {
        StandIns.idleUntil("update popup", () -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Also requires the install button, so a showing popup of another kind does not end
            // the wait.
            return p != null && p.isShowing() && p.getContentView().findViewById(R.id.tv_install) != null;
        });
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String title = ((TextView) popup.findViewById(R.id.tv_check_version_title)).getText().toString();
        // The title's last space-separated word must equal the version part of the file name.
        assertEquals(placed.getName().split("-")[1], title.substring(title.lastIndexOf(' ') + 1));
        return popup;
    }

    /** The phone's package installer, which takes APKs shared through a content URI. */
    private static void phoneHasAnInstaller() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(APK);
        // The activity is added first because Robolectric only attaches an intent filter to an
        // activity the package manager already knows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    /**
     * Reads the type of the next queued started activity without consuming it; returns null while
     * nothing is queued.
     */
    private static String lastStartedType(LoginLanActivity lan) {
        Intent peek = shadowOf(lan).peekNextStartedActivity();
        return peek == null ? null : peek.getType();
    }
}
