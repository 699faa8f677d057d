/*
 * Checks each edit-bar action against the real files of a per-run folder on sda1, with the app
 * logged in over the LAN. The main test seeds the folder, opens it, then repeatedly selects rows
 * with check, taps an edit-bar button with bar, and waits for the result on disk, in the adapter,
 * in the download folder, in a started intent or in a toast. Cut and copy leave Home through
 * CutToActivity and SelectDirectoryActivity, which pasteInto walks. PhoneWallpaper replaces
 * WallpaperManager.setBitmap so the bitmap the app sets can be read. A second test only checks
 * that a folder picker started without its cached disk survives its whole lifecycle.
 */
package com.allarel.fragment;

import static com.allarel.HomeSteps.adapterOf;
import static com.allarel.HomeSteps.awaitListing;
import static com.allarel.HomeSteps.names;
import static com.allarel.HomeSteps.popup;
import static com.allarel.HomeSteps.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.activity.CutToActivity;
import com.allarel.activity.HomeActivity;
import com.allarel.activity.SelectDirectoryActivity;
import com.allarel.global.GlobalContent;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.adapter.HLBaseFileItemCustomHeaderAndBottomAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The edit bar: rename, delete (one, several), download, share, wallpaper, cut and copy into another folder. */
@RunWith(RobolectricTestRunner.class)
public class EditBarJobTest {
    /**
     * The per-run folder name also goes into the dl- and sh- file names, so their copies in the
     * phone's download folder never collide with earlier runs.
     */
    private final String top = "edit-" + System.nanoTime();
    private final File dir = new File(StandIns.nasDisk("sda1"), top);

    @After
    public void removeFiles() throws Exception {
        // pickerWithoutItsDiskCanBeLeft never creates dir, and Files.walk throws on a missing
        // start path, hence the exists guard; the reverse sort deletes children before their
        // folders.
        if (dir.exists()) Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }

    @Test
    @Config(shadows = EditBarJobTest.PhoneWallpaper.class)
    public void editBarActsOnTheCheckedFiles() throws Exception {
        // target is the destination of both cut and copy; each small text file holds its own name.
        new File(dir, "target").mkdirs();
        for (String name : new String[] {"r.txt", "d1.txt", "d2.txt", "d3.txt", "mv.txt", "cp.txt"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        // Download and share get the same 40000 bytes, so both copies can be compared byte for
        // byte with data.
        byte[] data = OpenFileJobTest.bytes(40000);
        Files.write(new File(dir, "dl-" + top + ".txt").toPath(), data);
        Files.write(new File(dir, "sh-" + top + ".txt").toPath(), data);
        // An 8x6 image, whose width of 8 later ties the wallpaper bitmap back to this file.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "wp.png"));
        HomeSteps.onWifi();
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        HLBaseFileItemAdapter files = HomeSteps.openDisk(home, "/sda1");
        View list = home.findViewById(R.id.lv_fileList);
        awaitListing(files, "sda1", top);
        row(files, list, top).performClick();
        awaitListing(files, top, "r.txt", "wp.png", "target");

        // Rename (more → rename).
        check(files, list, "r.txt");
        bar(files, R.id.ll_more);
        popup().findViewById(R.id.tv_rename).performClick();
        View form = popup();
        ((EditText) form.findViewById(R.id.et_newforder)).setText("renamed.txt");
        form.findViewById(R.id.tv_confirm).performClick();
        awaitListing(files, top, "renamed.txt");
        assertFalse(new File(dir, "r.txt").exists());
        assertTrue(new File(dir, "renamed.txt").isFile());

        // Delete one, then two at once.
        check(files, list, "d1.txt");
        delete(home, files);
        // Waits until both the disk and the adapter have dropped d1.txt, so the next check cannot
        // find a stale row.
        HomeSteps.runUntil("d1 deleted", () -> !new File(dir, "d1.txt").exists() && !names(files).contains("d1.txt"));
        // With two names, d2.txt is long-pressed and d3.txt tapped, leaving both checked for one
        // delete.
        check(files, list, "d2.txt", "d3.txt");
        delete(home, files);
        HomeSteps.runUntil("d2, d3 deleted", () -> !new File(dir, "d2.txt").exists() && !new File(dir, "d3.txt").exists());

        // Download to the phone's download folder.
        check(files, list, "dl-" + top + ".txt");
        bar(files, R.id.ll_download);
        File downloaded = new File(GlobalContent.getInstance().getDownloadFolderPath(), "dl-" + top + ".txt");
        // The wait polls until the full 40000 bytes are written; only then are the contents
        // compared.
        HomeSteps.runUntil("download", () -> downloaded.length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(downloaded.toPath()));

        // Share: fetched to the phone, then offered with ACTION_SEND.
        check(files, list, "sh-" + top + ".txt");
        bar(files, R.id.ll_share);
        // peekNextStartedActivity leaves the intent queued for getNextStartedActivity below. That
        // intent is a chooser whose EXTRA_INTENT carries the ACTION_SEND intent.
        HomeSteps.runUntil("share chooser", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI points at the phone-side copy, which must hold the same bytes as the NAS
        // file.
        assertArrayEquals(data, Files.readAllBytes(new File(stream.getPath()).toPath()));

        // Set as wallpaper (more → wallpaper).
        check(files, list, "wp.png");
        bar(files, R.id.ll_more);
        popup().findViewById(R.id.tv_wallpaper).performClick();
        String set = home.getString(R.string.has_set_to_wall_paper);
        // The toast is the app's visible confirmation; the shadow below records what was set.
        HomeSteps.runUntil("wallpaper", () -> set.equals(ShadowToast.getTextOfLatestToast()));
        // A width of 8 shows the bitmap came from wp.png.
        assertEquals(8, PhoneWallpaper.bitmap.getWidth());

        // Cut, then copy (more → copy), into the folder "target".
        check(files, list, "mv.txt");
        bar(files, R.id.ll_cut);
        // The cut button opens CutToActivity, and pasteInto finishes the move from there.
        pasteInto(home, "target");
        HomeSteps.runUntil("moved", () -> new File(dir, "target/mv.txt").isFile() && !new File(dir, "mv.txt").exists());
        check(files, list, "cp.txt");
        bar(files, R.id.ll_more);
        popup().findViewById(R.id.tv_copy).performClick();
        pasteInto(home, "target");
        HomeSteps.runUntil("copied", () -> new File(dir, "target/cp.txt").isFile());
        // Unlike the cut, a copy leaves the source file in place.
        assertTrue(new File(dir, "cp.txt").isFile());
    }

    /**
     * The phone's wallpaper setter. Robolectric's own WallpaperManager shadow cannot load on SDK 35
     * (it refers to a class of a later SDK), so this one keeps the bitmap the app sets.
     */
    @Implements(WallpaperManager.class)
    public static class PhoneWallpaper {
        /**
         * Static because the shadow instance is made by Robolectric; it holds the last bitmap set
         * and is read after the app's call.
         */
        static Bitmap bitmap;

        @Implementation
        protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
            bitmap = fullImage;
            return 1;
        }
    }

    /** Long-presses the first row (edit mode) and taps the others to check them. */
    /** A picker brought back after the app's process restarted has lost its cached disk; leaving it must not crash. */
    @Test
    public void pickerWithoutItsDiskCanBeLeft() {
        // Runs setup, pause, stop and destroy with a "disk" extra the app has no cached entry for;
        // the test passes as long as no step throws.
        Robolectric.buildActivity(SelectDirectoryActivity.class, new Intent().putExtra("disk", "params_lost"))
                .setup().pause().stop().destroy();
    }

    /**
     * Requires at least one name. Waiting out any edit mode left by an earlier action lets the
     * long-press start a fresh selection. Later names are tapped, and the final count proves that
     * exactly these rows are checked.
     */
    static void check(HLBaseFileItemAdapter files, View list, String... names) {
        HomeSteps.runUntil("not in edit mode", () -> !files.isCheckboxMode());
        row(files, list, names[0]).performLongClick();
        for (int i = 1; i < names.length; i++) {
            row(files, list, names[i]).performClick();
        }
        assertEquals(names.length, files.getCheckedList().size());
    }

    /** Taps a button of the edit bar. */
    static void bar(HLBaseFileItemAdapter files, int id) {
        ((HLBaseFileItemCustomHeaderAndBottomAdapter) files).checkModeBottomPopwindow.getContentView()
                .findViewById(id).performClick();
    }

    /**
     * Taps delete on the edit bar, then confirms in the dialog popup that follows.
     */
    static void delete(HomeActivity home, HLBaseFileItemAdapter files) {
        bar(files, R.id.ll_delete);
        popup().findViewById(R.id.tv_confirm).performClick();
    }

    /** CutToActivity → the disk sda1 → SelectDirectoryActivity: into this test's folder, then the target, then paste. */
    void pasteInto(HomeActivity home, String target) {
        // AppDriver.follow returns the activity that Home started after the cut or copy tap.
        CutToActivity cut = AppDriver.follow(home, CutToActivity.class);
        ListView disks = (ListView) cut.findViewById(R.id.lv_device);
        // The disk rows load asynchronously, so the loop below waits until at least one row
        // exists.
        HomeSteps.runUntil("disks to paste on", () -> disks.getAdapter() != null && disks.getAdapter().getCount() > 0);
        ListAdapter rows = disks.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Clicks the row whose Disk name is /sda1, which leads into SelectDirectoryActivity.
            if ("/sda1".equals(((Disk) rows.getItem(i)).getName())) {
                rows.getView(i, null, disks).performClick();
            }
        }
        SelectDirectoryActivity select = AppDriver.follow(cut, SelectDirectoryActivity.class);
        View folders = select.findViewById(R.id.lv_list);
        HLBaseFileItemAdapter dirs = (HLBaseFileItemAdapter) adapterOf(folders);
        // The picker lists folders in edit mode from the start, which is where its bottom popup
        // with the paste button lives.
        HomeSteps.runUntil("picker in edit mode", () -> dirs.isCheckboxMode());
        awaitListing(dirs, "sda1", top);
        row(dirs, folders, top).performClick();
        awaitListing(dirs, top, target);
        row(dirs, folders, target).performClick();
        // Paste is tapped only once target itself is open, so the file lands inside target.
        awaitListing(dirs, target);
        ((HLBaseFileItemCustomHeaderAndBottomAdapter) dirs).checkModeBottomPopwindow.getContentView()
                .findViewById(R.id.ll_paste).performClick();
        // Both activities finishing marks the end of the paste; the caller then checks the files
        // on disk.
        HomeSteps.runUntil("picker closed", () -> select.isFinishing() && cut.isFinishing());
    }
}
