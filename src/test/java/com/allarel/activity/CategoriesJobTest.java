/*
 * Writes 35 one-byte pictures across two subfolders, plus one music, video, document and archive
 * file, under a uniquely named folder on disk sda1. It then logs in as LAN admin and opens the
 * categories screen from the disk view. On the picture page it pulls up until the count stops
 * growing, then checks that no name repeats and every written picture is listed. It then waits for
 * each other type on pages 1 to 4. page finds the pager page whose adapter shows a given type, and
 * the @After method deletes the folder.
 */
package com.allarel.activity;

import static com.allarel.HomeSteps.adapterOf;
import static com.allarel.HomeSteps.names;
import static com.allarel.HomeSteps.popup;
import static com.allarel.HomeSteps.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.utils.FileType;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The categories screen lists the disk's pictures (30 a page, more on pull-up), music, videos, documents, archives. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesJobTest {
    /**
     * A new prefix for each test instance keeps these file names apart from files left on the disk
     * by other runs.
     */
    private final String top = "fenlei-" + System.nanoTime();
    private final File dir = new File(StandIns.nasDisk("sda1"), top);

    @After
    public void removeFiles() throws Exception {
        // Sorting paths in reverse puts children before their parents, so each directory is
        // already empty when it is deleted.
        Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }

    @Test
    public void categoriesListTheDisksFilesByType() throws Exception {
        List<String> pictures = new ArrayList<>();
        for (int i = 0; i < 35; i++) {   // two subfolders, so the pages run across folders
            String name = String.format("%s-%02d.jpg", top, i);
            // Files 0 to 19 go to p and 20 to 34 go to q, so a 30-item first page cannot come from
            // p alone.
            File folder = new File(dir, i < 20 ? "p" : "q");
            folder.mkdirs();
            Files.write(new File(folder, name).toPath(), new byte[] {1});
            pictures.add(name);
        }
        String[] others = {top + ".mp3", top + ".mp4", top + ".txt", top + ".zip"};
        for (String name : others) {
            Files.write(new File(dir, name).toPath(), new byte[] {2});
        }
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        HomeSteps.openDisk(home, "/sda1");
        home.findViewById(R.id.ll_orico_sub_fenlei).performClick();
        popup().findViewById(R.id.ll_picture).performClick();
        FenLeiActivity fenlei = AppDriver.follow(home, FenLeiActivity.class);
        ViewPager pager = (ViewPager) fenlei.findViewById(R.id.vp_ViewPager);

        PullToRefreshListView list = page(pager, FileType.IMG_FILE);
        HLBaseFileItemAdapter shown = (HLBaseFileItemAdapter) adapterOf(list);
        runUntil("first page", () -> shown.getCount() == 30);
        // size holds the count before a pull-up; the loop stops when a pull adds nothing. The
        // total may exceed 35 if other pictures are on the disk.
        for (int size = 0; size != shown.getCount(); ) {
            size = shown.getCount();
            HomeSteps.pull(list, true);
            runUntil("pull-up", () -> !list.isRefreshing());
        }
        List<String> all = names(shown);
        // Any picture listed twice would make the set smaller than the list.
        assertEquals(all.size(), new HashSet<>(all).size());   // no picture twice
        assertTrue(all.containsAll(pictures));

        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page);
            // Pages 1 to 4 map to audio, video, text and zip, the same order as others.
            FileType type = new FileType[] {FileType.AUDIO_FILE, FileType.MEDIA_FILE, FileType.TEXT_FILE, FileType.ZIP_FILE}[page - 1];
            HLBaseFileItemAdapter files = (HLBaseFileItemAdapter) adapterOf(page(pager, type));
            String name = others[page - 1];
            runUntil(type + " listed", () -> names(files).contains(name));
        }
    }

    /** The list of the page that shows the file type. */
    static PullToRefreshListView page(ViewPager pager, FileType type) {
        // A one-element array lets the lambda pass its result out.
        PullToRefreshListView[] found = new PullToRefreshListView[1];
        runUntil("page " + type, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // The list is the first child of each pager page; pages without an adapter yet are
                // skipped, and if several pages match, the last one wins.
                PullToRefreshListView l = (PullToRefreshListView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
                if (adapterOf(l) != null && ((HLBaseFileItemAdapter) adapterOf(l)).fileType == type) {
                    found[0] = l;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
