/*
 * Drives photo backup end to end under Robolectric. It seeds a new DCIM album of random photos
 * into the phone's media store and opens the backup screen from the tools tab with the album
 * backup service bound. It then takes that one album through a stopped pass, a pass paused by a
 * Wi-Fi broadcast, a full pass, an auto backup of a new photo, and a browse of the backed-up
 * folder. Each step waits with idleUntil on the screen's texts or adapters, and passEnded waits on
 * the service's backupLock before the next pass starts. The NAS copy of the album is deleted in
 * finally.
 */
package com.allarel.activity;

import static com.allarel.StandIns.idleUntil;
import static com.allarel.StandIns.nasDisk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.adapter.HLAlbumBackupAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.backup.AlbumBackupServiceImpl;
import com.calberio.nassdk.service.backup.BackupFolderMapping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

/** Photo backup from the tools tab: album picker, backup, stop, auto backup, browsing. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBackupJobTest {
    /**
     * Forty photos of 300 KB each (about 12 MB) make a pass long enough to stop part-way, which
     * the check that fewer than PHOTOS files arrived depends on.
     */
    private static final int PHOTOS = 40;

    @Test
    public void chosenAlbumBacksUpStopsAutoBacksUpANewPhotoAndIsBrowsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneProviders.install();
        // The nanoTime suffix gives each run its own album name, so leftovers from another run
        // cannot match the picker row or the NAS folder.
        String album = "Album" + System.nanoTime();
        File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
        albumDir.mkdirs();
        for (int i = 0; i < PHOTOS; i++) {
            byte[] bytes = new byte[300 * 1024];
            new Random().nextBytes(bytes);
            // The photo is written to the album folder first, then handed to PhoneProviders so the
            // phone's media content provider lists it.
            PhoneProviders.addImage(app.getContentResolver(), photo(albumDir, "IMG_" + i + ".jpg", bytes));
        }
        // Backup/robolectric/Photo/<album> on the NAS disk is where the copies are expected to
        // land; the assertions and the cleanup both read this folder.
        File nasAlbum = new File(nasDisk("sda1"), "Backup/robolectric/Photo/" + album);
        try {
            ServiceController<AlbumBackupServiceImpl> service = JobSteps.bindable(AlbumBackupServiceImpl.class);
            HLBackUpPhotoActivity1 screen = JobSteps.open(JobSteps.toolsTab(), R.id.ll_backUp_pic, HLBackUpPhotoActivity1.class);
            JobSteps.started(service);
            TextView status = screen.findViewById(R.id.tv_dest);
            // Each poll advances the main looper's clock by 200 ms so posted and delayed work
            // runs, until tv_dest has any text.
            idleUntil("photo service bound", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return status.getText().length() > 0;
            });

            // Album picker: the phone's album is listed; check it and back it up.
            screen.findViewById(R.id.rl_select).performClick();
            // The picker is a popup window, so the list is taken from Robolectric's latest popup
            // and not from the activity's own views.
            ListView albums = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_album);
            // Waiting on the adapter's type, not on its count, means the loop below only runs once
            // the album adapter has been set.
            idleUntil("albums listed", () -> albums.getAdapter() instanceof HLAlbumBackupAdapter);
            ListAdapter rows = albums.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                // Only the row whose source folder is this run's album is clicked, so no other
                // album gets checked.
                if (((BackupFolderMapping) rows.getItem(i)).getSrcFolder().getName().equals(album)) {
                    rows.getView(i, null, albums).performClick();
                }
            }
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_backup_pop).performClick();

            // Stop while it runs: fewer photos arrive and the screen says it was interrupted.
            TextView backup = screen.findViewById(R.id.tv_backup);
            // While a pass runs, the backup button reads stop_backup and the progress view must be
            // visible.
            idleUntil("backing up", () -> backup.getText().toString().equals(screen.getString(R.string.stop_backup)));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
            backup.performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_stop).performClick();
            idleUntil("stopped", () -> status.getText().toString().equals(screen.getString(R.string.backup_interrupted)));
            // Without this wait, the next tap could start a pass while the stopped one still holds
            // backupLock.
            passEnded(service);
            assertTrue(nasAlbum.list().length < PHOTOS);

            // Back up again: a Wi-Fi state change pauses it.
            backup.performClick();
            idleUntil("backing up again", () -> backup.getText().toString().equals(screen.getString(R.string.stop_backup)));
            // A bare WIFI_STATE_CHANGED_ACTION broadcast with no extras is enough to pause the
            // pass, and it shows the same backup_interrupted status as a stop.
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
            idleUntil("paused", () -> status.getText().toString().equals(screen.getString(R.string.backup_interrupted)));
            passEnded(service);

            // And once more: every photo arrives, byte for byte, and the counts show it.
            backup.performClick();
            idleUntil("backed up", () -> status.getText().toString().equals(screen.getString(R.string.backup_end)));
            for (int i = 0; i < PHOTOS; i++) {
                assertArrayEquals(Files.readAllBytes(new File(albumDir, "IMG_" + i + ".jpg").toPath()),
                        Files.readAllBytes(new File(nasAlbum, "IMG_" + i + ".jpg").toPath()));
            }
            String items = screen.getString(R.string.xiang);
            // A count reads as prefix plus number plus unit, e.g. local_count + "40" + xiang. The
            // local and cloud counts must both be 40.
            assertEquals(screen.getString(R.string.local_count) + PHOTOS + items, text(screen, R.id.tv_surplus));
            assertEquals(screen.getString(R.string.cloud_count) + PHOTOS + items, text(screen, R.id.tv_cloud));

            // Auto backup on: a new photo goes up by itself.
            JobSteps.tap(screen.findViewById(R.id.toggleView));
            File fresh = photo(albumDir, "IMG_new.jpg", "new photo".getBytes());
            PhoneProviders.addImage(app.getContentResolver(), fresh);
            // This waits for equal length rather than for the file to exist, so a partly written
            // copy does not pass. The new file is the 9 bytes of "new photo".
            idleUntil("new photo backed up", () -> new File(nasAlbum, "IMG_new.jpg").length() == fresh.length());
            JobSteps.tap(screen.findViewById(R.id.toggleView));

            // Browse the backups: the album's folder, then its photos.
            screen.findViewById(R.id.rl_look_album).performClick();
            ListView browse = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_album);
            idleUntil("backups listed", () -> browse.getAdapter() != null && browse.getAdapter().getCount() > 0);
            for (int i = 0; i < browse.getAdapter().getCount(); i++) {
                // Folder entries end in a slash, so the album's row is matched as album + "/".
                if (((FileItem) browse.getAdapter().getItem(i)).getName().equals(album + "/")) {
                    browse.getAdapter().getView(i, null, browse).performClick();
                }
            }
            // The same list then shows the folder's contents: 41 entries (40 photos plus
            // IMG_new.jpg), the first named IMG_.
            idleUntil("album browsed", () -> browse.getAdapter().getCount() == PHOTOS + 1
                    && ((FileItem) browse.getAdapter().getItem(0)).getName().startsWith("IMG_"));
        } finally {
            // list() returns null when the folder does not exist, e.g. after a failure before any
            // photo arrived. An empty array is used then, and the folder delete just returns
            // false.
            for (String name : nasAlbum.list() == null ? new String[0] : nasAlbum.list()) {
                new File(nasAlbum, name).delete();
            }
            nasAlbum.delete();
        }
    }

    /** A stop or pause shows at once; the pass ends after its current photo. The user waits for that. */
    private static void passEnded(ServiceController<AlbumBackupServiceImpl> service) {
        // The backup pass holds the service's private backupLock while it runs, read here by
        // reflection. An unlocked lock means the pass, including its last photo, is over.
        idleUntil("pass ended", () -> !((ReentrantLock) ReflectionHelpers.getField(service.get(), "backupLock")).isLocked());
    }

    private static File photo(File dir, String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
