/*
 * Exercises the disk-to-disk copy screen against a separate NAS that has its own disk folders. The
 * first test writes a seeded random file to the source disk and picks the source and target in
 * popups. It then checks a full copy, an incremental run that adds a new file without touching the
 * existing copy, and a run stopped partway. The second test opens the screen with one disk and
 * reads its warning. Both tests prepare SingletonSetting through open(), and the popup helpers
 * read Robolectric's shadow application.
 */
package com.allarel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * With two disks the source disk is copied to the target with progress until done, then incrementally,
 * and a running copy is stopped; with one disk the screen warns. Runs on a NAS stand-in of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DiskBackupJobTest {

    /**
     * Set by each test before pick() runs, since pick looks up the picker views on it.
     */
    private DigitalPartnerActivity1 screen;

    @Test
    public void copiesTheSourceDiskToTheTarget() throws Exception {
        // The NAS gets two disk folders, sda1 as the source and sdb1 as the target.
        try (SecondNas nas = new SecondNas("250000", "sda1", "sdb1")) {
            // Two million bytes from a seeded Random give the same content each run. The size lets
            // progress show before the end and lets the stop below leave the copy short.
            byte[] bytes = new byte[2_000_000];
            new Random(24).nextBytes(bytes);
            Files.write(new File(nas.disk("sda1"), "big.bin").toPath(), bytes);
            // The copy lands under DiskBackup/<source disk name> on the target, here
            // DiskBackup/sda1/big.bin on sdb1.
            File copy = new File(nas.disk("sdb1"), "DiskBackup/sda1/big.bin");
            screen = open(nas);

            pick(R.id.rl_need_backup_disk, "/sda1");
            pick(R.id.rl_target_backup_disk, "/sdb1");
            TextView progress = screen.findViewById(R.id.tv_progress);
            screen.findViewById(R.id.tv_copy).performClick();
            StandIns.idleUntil("progress", () -> progress.getText().toString().startsWith(screen.getString(R.string.backuping)));
            StandIns.idleUntil("copy done", () -> screen.getString(R.string.backup_end).equals(ShadowToast.getTextOfLatestToast()));
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

            // ctime changes on any write or metadata change, so an equal value after the next run
            // shows the incremental run left big.bin alone.
            Object changed = Files.getAttribute(copy.toPath(), "unix:ctime");
            Files.write(new File(nas.disk("sda1"), "new.txt").toPath(), "new".getBytes());
            // The toggle reacts to touch events, so it is tapped with a down and up pair rather
            // than performClick.
            ConnectedClientsJobTest.tap(screen.findViewById(R.id.toggleView));
            // The reset stops the wait below from matching the first run's backup_end toast.
            ShadowToast.reset();
            screen.findViewById(R.id.tv_copy).performClick();
            StandIns.idleUntil("incremental copy done", () -> screen.getString(R.string.backup_end).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(new File(copy.getParentFile(), "new.txt").exists());
            assertEquals(changed, Files.getAttribute(copy.toPath(), "unix:ctime"));

            // Toggled again before the run that gets stopped; the final length check relies on
            // this run rewriting big.bin.
            ConnectedClientsJobTest.tap(screen.findViewById(R.id.toggleView));
            TextView button = screen.findViewById(R.id.tv_copy);
            button.performClick();
            // While running, the button's text becomes stop_backup. A second click asks for
            // confirmation in a popup with tv_stop.
            StandIns.idleUntil("copy running", () -> button.getText().toString().equals(screen.getString(R.string.stop_backup)));
            button.performClick();
            StandIns.idleUntil("stop asked", () -> latestPopup().findViewById(R.id.tv_stop) != null);
            latestPopup().findViewById(R.id.tv_stop).performClick();
            StandIns.idleUntil("copy stopped", () -> progress.getText().toString().equals(screen.getString(R.string.stop_backup)));
            // big.bin was complete before this run, so a shorter file shows the run was cut off
            // while rewriting it.
            assertTrue(copy.length() < bytes.length);
        }
    }

    @Test
    public void warnsWithFewerThanTwoDisks() throws Exception {
        try (SecondNas nas = new SecondNas("0", "sda1")) {
            screen = open(nas);
            // With one disk, the screen shows a popup whose tv_toast_desc joins current_one_disk,
            // "(1)" and current_one_disk2.
            StandIns.idleUntil("warning", () -> latestPopup() != null && latestPopup().findViewById(R.id.tv_toast_desc) != null);
            assertEquals(screen.getString(R.string.current_one_disk) + "(1)" + screen.getString(R.string.current_one_disk2),
                    ((TextView) latestPopup().findViewById(R.id.tv_toast_desc)).getText().toString());
            // Let the screen's status poll end (status 0 hides the progress): a poll left running outlives this NAS,
            // then polls the next test's NAS and its copy-end toast comes before that test's screen saw the end.
            StandIns.idleUntil("status poll ended", () -> screen.findViewById(R.id.tv_progress).getVisibility() == View.GONE);
        }
    }

    /** The screen with the NAS as the current LAN device of an admin login (as ToolsFragment opens it). */
    private static DigitalPartnerActivity1 open(SecondNas second) throws Exception {
        // A hand-built NasDevice with the host, sysId and versionCode read from the NAS state
        // becomes the current device, replacing any left by an earlier test.
        NasDevice nas = new NasDevice();
        nas.setHost(second.host);
        nas.setSysId(second.state().getString("sysId"));
        nas.setVersionCode(second.state().getInt("versionCode"));
        // The screen logs in to the NAS with these admin credentials.
        SingletonSetting.getInstance().setUserName("admin");
        SingletonSetting.getInstance().setPassWord("admin");
        SingletonSetting.getInstance().setCurrentDevice(nas);
        // setup() runs create, start and resume. The wait on nas.isLogin makes later clicks run
        // with a NAS session.
        DigitalPartnerActivity1 screen = Robolectric.buildActivity(DigitalPartnerActivity1.class).setup().get();
        StandIns.idleUntil("NAS session", nas::isLogin);
        return screen;
    }

    /** Opens a disk picker, checks the disk and confirms. */
    private void pick(int picker, String disk) {
        screen.findViewById(picker).performClick();
        // The list can exist before its adapter is set, so the wait requires all three to be
        // present.
        StandIns.idleUntil("disk picker", () -> latestPopup() != null && latestPopup().findViewById(R.id.lv_device) != null
                && ((ListView) latestPopup().findViewById(R.id.lv_device)).getAdapter() != null);
        View popup = latestPopup();
        ListView list = popup.findViewById(R.id.lv_device);
        ListAdapter rows = list.getAdapter();
        // Every row whose tv_device_name equals the disk is clicked; each row is built fresh with
        // a null convertView.
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_device_name)).getText().toString().equals(disk)) {
                row.performClick();
            }
        }
        // The popup's confirm button shares the tv_copy id with the screen's copy button, so it is
        // looked up in the popup.
        popup.findViewById(R.id.tv_copy).performClick();
    }

    /**
     * Returns null before any popup is shown, so waits can poll safely until the first one
     * appears.
     */
    private static View latestPopup() {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null ? null : popup.getContentView();
    }
}
