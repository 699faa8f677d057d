package com.allarel.fragment;

import static com.allarel.HomeSteps.awaitListing;
import static com.allarel.HomeSteps.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.activity.HomeActivity;
import com.calberio.nassdk.activity.ShowPhotoViewPagerActivity;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.service.play.PlayFileService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

/** Open an image (viewer at the tapped picture), a document (cached copy) and a video (local HTTP server). */
@RunWith(RobolectricTestRunner.class)
public class OpenFileJobTest {
    private final String top = "open-" + System.nanoTime();
    private final File dir = new File(StandIns.nasDisk("sda1"), top);

    @After
    public void removeFiles() throws Exception {
        // Sorting the paths in reverse puts each child before its parent, since a child's path
        // sorts after the parent's. `File.delete` only removes empty directories, so this order is
        // what lets the folder itself go last.
        Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }

    @Test
    public void imagesDocumentsAndVideosOpen() throws Exception {
        dir.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            Files.write(new File(dir, name).toPath(), new byte[] {1, 2, 3});
        }
        // Seeded by length, so these contents are the same on every run. At 200000 bytes the video
        // needs many 8192-byte reads in `read`.
        byte[] doc = bytes(3000);
        byte[] video = bytes(200000);
        // The name carries `top`, so it is unique to this run.
        Files.write(new File(dir, "notes-" + top + ".txt").toPath(), doc);
        Files.write(new File(dir, "clip.mp4").toPath(), video);
        HomeSteps.onWifi();
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        HLBaseFileItemAdapter files = HomeSteps.openDisk(home, "/sda1");
        View list = home.findViewById(R.id.lv_fileList);
        // The new folder must appear in the disk's listing before its row can be found and tapped.
        awaitListing(files, "sda1", top);
        row(files, list, top).performClick();
        awaitListing(files, top, "b.jpg", "clip.mp4");

        // An image: the viewer pages the folder's pictures, starting at the tapped one.
        row(files, list, "b.jpg").performClick();
        ShowPhotoViewPagerActivity viewer = AppDriver.follow(home, ShowPhotoViewPagerActivity.class);
        ViewPager pages = (ViewPager) viewer.findViewById(com.calberio.nassdk.R.id.vp_photo);
        // Three `.jpg` files were written, and `b.jpg` is expected at index 1, after `a.jpg`.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        // A document: fetched to the cache, then handed out as ACTION_VIEW of that copy.
        row(files, list, "notes-" + top + ".txt").performClick();
        Intent view = chosen(home);
        // The data URI's path names the copy fetched into the cache; reading it back proves the
        // whole document arrived byte for byte.
        File cached = new File(view.getData().getPath());
        assertEquals("file", view.getData().getScheme());
        assertArrayEquals(doc, Files.readAllBytes(cached.toPath()));
        // Removed so the cached copy does not outlive the test.
        cached.delete();

        // A video: ACTION_VIEW of the app's local HTTP server, which serves the file from Samba.
        row(files, list, "clip.mp4").performClick();
        Uri uri = chosen(home).getData();
        assertEquals("http", uri.getScheme());
        assertEquals("127.0.0.1", uri.getHost());
        // A real HTTP GET to the loopback server, read to the end.
        assertArrayEquals(video, read(new URL(uri.toString())));

        // The minute's tick starts that server's service again when it is not running.
        shadowOf(home.getApplication()).clearStartedServices();
        home.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The broadcast is only delivered once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayFileService.class.getName(), shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /** The ACTION_VIEW intent inside the chooser the screen started. */
    static Intent chosen(HomeActivity home) {
        // Polls until a chooser is the next started activity. Any other activity seen first is
        // taken off the queue, so it cannot hide the chooser behind it.
        HomeSteps.runUntil("chooser", () -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            if (next != null && !Intent.ACTION_CHOOSER.equals(next.getAction())) {
                shadowOf(home).getNextStartedActivity();   // e.g. a permission request
                return false;
            }
            // Reached with a chooser on top, or with nothing started yet; only the first ends the
            // wait.
            return next != null;
        });
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // A chooser wraps the intent it offers in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view;
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with `n` makes each size give the same bytes on every call and every run.
        new Random(n).nextBytes(b);
        return b;
    }

    static byte[] read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // `read` returns -1 at the end of the stream, which ends the loop; the buffer is never
            // empty, so 0 does not occur.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
