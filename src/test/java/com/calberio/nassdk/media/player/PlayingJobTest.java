/*
 * Checks music playback end to end. Tapping one song in a NAS folder starts `PlayMusicService`,
 * which Robolectric does not run by itself. The test builds it by hand from the started intent and
 * wires it in as the binder answering `bindService`. Each listed file's loopback HTTP URI is
 * registered with `ShadowMediaPlayer` so the player can prepare it. The test then drives play,
 * pause, next and previous from `PlayingActivity`'s buttons and from the notification's pending
 * broadcasts, and waits after each step for the expected song and player state. Closing from the
 * notification must leave the player stopped, and the service must then be destroyable.
 */
package com.calberio.nassdk.media.player;

import static com.allarel.StandIns.idleUntil;
import static com.allarel.activity.UploadJobTest.idle;
import static com.allarel.activity.UploadJobTest.local;
import static com.allarel.activity.UploadJobTest.nasFolder;
import static com.allarel.activity.UploadJobTest.openNasFolder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.activity.HomeActivity;
import com.allarel.activity.UploadJobTest;
import com.calberio.nassdk.R;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.http.HLNanoSmbFileHttpd;
import com.calberio.nassdk.service.play.PlayServiceImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A tapped song plays the folder's songs through the local HTTP server, driven from the screen and the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlayingJobTest {

    @After
    public void removeNasFolders() throws Exception {
        // Reuses the upload test's cleanup of NAS folders.
        new UploadJobTest().removeNasFolders();
    }

    @Test
    public void tappedSongPlaysTheFolderFromTheScreenAndTheNotification() throws Exception {
        // A per-run tag, so the folder name is unique on the shared disk.
        String tag = "j17-" + System.nanoTime();
        File folder = nasFolder(tag);
        local(new File(folder, "a.mp3"), 30000);
        byte[] b = local(new File(folder, "b.mp3"), 40000);
        local(new File(folder, "c.mp3"), 50000);
        // A non-audio file in the same folder, which the playlist must leave out.
        local(new File(folder, "notes.txt"), 100);
        Application app = RuntimeEnvironment.getApplication();

        HomeActivity home = AppDriver.loginLan("admin", "admin");
        HLBaseFileItemAdapter files = openNasFolder(home, tag);
        HomeSteps.awaitListing(files, tag, "a.mp3", "b.mp3", "c.mp3", "notes.txt");
        for (Object item : files.getList()) {
            Uri uri = HLNanoSmbFileHttpd.getRequestUri((FileItem) item);
            // `ShadowMediaPlayer` only prepares data sources it knows; each served URI gets a
            // 180000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), new MediaInfo(180000, 0));
        }

        HomeSteps.row(files, home.findViewById(com.allarel.R.id.lv_fileList), "b.mp3").performClick();
        Intent started;
        do {
            // The tap may start other services first; they are taken off the queue until the music
            // service's intent comes up.
            started = shadowOf(app).getNextStartedService();    // passing HomeActivity's services by
        } while (!PlayMusicService.class.getName().equals(started.getComponent().getClassName()));
        // `create` then `startCommand` with flags 0 and start id 1 replays what the system would
        // do with the started intent.
        ServiceController<PlayMusicService> service = Robolectric.buildService(PlayMusicService.class, started)
                .create().startCommand(0, 1);
        // Makes a `bindService` for this intent receive the live service's own binder, so the
        // screen talks to the running service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayMusicService.class),
                new ComponentName(app, PlayMusicService.class), service.get().onBind(started));
        PlayingActivity screen = AppDriver.follow(home, PlayingActivity.class);

        HLMediaPlayer player = PlayServiceImpl.getInstance().getMediaPlayer();
        awaitPlaying(player, "b.mp3", State.STARTED);
        // Only the three `.mp3` files, in name order; `notes.txt` is dropped.
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), names(player.getPlayListFileItem()));
        Uri uri = HLMediaPlayer.getFileItemUri(player.getCurrentFileItem());
        // The player's data source must be the same loopback URI registered above.
        assertEquals(DataSource.toDataSource(uri.toString()), shadowOf(player).getDataSource());
        // Fetching that URI yields `b.mp3`'s exact bytes, proving the server streams the NAS file.
        assertArrayEquals(b, read(uri));
        idle();
        // Idling first lets the screen apply the song name posted to the main thread.
        assertEquals("b.mp3", ((TextView) screen.findViewById(R.id.tv_music_name)).getText().toString());

        // The same button toggles: one click pauses, the next resumes.
        screen.findViewById(R.id.iv_play_pause).performClick();
        awaitPlaying(player, "b.mp3", State.PAUSED);
        screen.findViewById(R.id.iv_play_pause).performClick();
        awaitPlaying(player, "b.mp3", State.STARTED);
        screen.findViewById(R.id.iv_next).performClick();
        awaitPlaying(player, "c.mp3", State.STARTED);
        screen.findViewById(R.id.iv_last).performClick();
        awaitPlaying(player, "b.mp3", State.STARTED);

        // The notification's buttons, as the service made them.
        notificationButton("next");
        awaitPlaying(player, "c.mp3", State.STARTED);
        notificationButton("pause");
        awaitPlaying(player, "c.mp3", State.PAUSED);
        notificationButton("last");
        awaitPlaying(player, "b.mp3", State.STARTED);

        // Close: the player stops, and the service it stops then destroys without error.
        notificationButton("cancel");
        idle();
        assertEquals(State.STOPPED, shadowOf(player).getState());
        // Destroying after the stop must not throw.
        service.destroy();
    }

    static void notificationButton(String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent button = new Intent(action).setClass(app, NotificationBroadcastReceiver.class);
        // FLAG_NO_CREATE only returns a pending intent that already exists, so it returns null if
        // the service never made this button, and `send` then throws.
        PendingIntent.getBroadcast(app, 0, button, PendingIntent.FLAG_NO_CREATE).send();
    }

    static void awaitPlaying(HLMediaPlayer player, String name, State state) {
        idleUntil(name + " " + state, () -> {
            // Idling on each poll lets queued main-thread work, such as track changes, run between
            // checks.
            idle();
            FileItem item = player.getCurrentFileItem();
            // Both the current song and the shadow player's state must match, so a stale state
            // from the previous song does not pass.
            return item != null && item.getName().equals(name) && shadowOf(player).getState() == state;
        });
    }

    static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    static byte[] read(Uri uri) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(uri.toString()).openStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
