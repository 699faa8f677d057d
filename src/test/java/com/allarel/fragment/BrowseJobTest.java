package com.allarel.fragment;

import static com.allarel.HomeSteps.awaitListing;
import static com.allarel.HomeSteps.names;
import static com.allarel.HomeSteps.popup;
import static com.allarel.HomeSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.activity.HomeActivity;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Browse the NAS's folders over the LAN: taps, breadcrumb, back, sort, refresh, new folder. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own folder name.
     */
    private final String top = "browse-" + System.nanoTime();
    private final File dir = new File(StandIns.nasDisk("sda1"), top);

    @After
    public void removeFiles() throws Exception {
        // Reverse path order deletes children before their parents, so every directory is empty
        // when its turn comes.
        Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }

    @Test
    public void adminBrowsesFoldersOfTheDisk() throws Exception {
        new File(dir, "inner").mkdirs();
        Files.write(new File(dir, "small.txt").toPath(), new byte[10]);
        Files.write(new File(dir, "big.txt").toPath(), new byte[5000]);
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        HLBaseFileItemAdapter files = HomeSteps.openDisk(home, "/sda1");
        View list = home.findViewById(R.id.lv_fileList);
        awaitListing(files, "sda1", top);

        row(files, list, top).performClick();
        awaitListing(files, top, "inner", "small.txt", "big.txt");
        // The breadcrumb bar is one row high; the list below it shows the folder's rows.
        shadowOf(Looper.getMainLooper()).idle();
        int bar = home.findViewById(R.id.flowLayout).getHeight();
        assertTrue(bar > 0 && list.getHeight() > 4 * bar);
        ListView rows = ((PullToRefreshListView) list).getRefreshableView();
        // Besides headers, the three entries inner, small.txt and big.txt must all be on screen.
        assertTrue(rows.getChildCount() >= rows.getHeaderViewsCount() + 3);
        row(files, list, "inner").performClick();
        awaitListing(files, "inner");
        // The flowLayout's first child holds the scrolling row, and that row's first child holds
        // the tabs; after two levels down there are three.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.flowLayout)).getChildAt(0)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        // The tabs lie only in the scrolling row; nothing covers it.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.flowLayout)).getChildCount());

        // Tapping the second tab goes back to the test folder and drops the third tab.
        tabs.getChildAt(1).findViewById(R.id.item_tag).performClick();   // breadcrumb
        awaitListing(files, top, "inner");
        assertEquals(2, tabs.getChildCount());
        home.findViewById(R.id.ivBack).performClick();                     // title back
        awaitListing(files, "sda1", top);
        row(files, list, top).performClick();
        awaitListing(files, top, "inner");
        // The hardware back key must go up a level just like the title back button.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        awaitListing(files, "sda1", top);
        row(files, list, top).performClick();
        awaitListing(files, top, "inner");

        home.findViewById(R.id.ll_orico_sort).performClick();
        popup().findViewById(R.id.ll_d_x).performClick();                  // big to small
        // Sorting big to small puts 5000 bytes before 10 bytes and puts the folder last.
        assertEquals(Arrays.asList("big.txt", "small.txt", "inner"), names(files));  // folders last when descending

        // The file is written straight to disk, so it shows only after the refresh button is
        // pressed.
        Files.write(new File(dir, "later.txt").toPath(), new byte[1]);
        home.findViewById(R.id.ll_orico_refresh).performClick();
        awaitListing(files, top, "later.txt");

        home.findViewById(R.id.ll_orico_new).performClick();
        View form = popup();
        ((EditText) form.findViewById(R.id.et_newforder)).setText("made");
        form.findViewById(R.id.tv_confirm).performClick();
        awaitListing(files, top, "made");
        assertTrue(new File(dir, "made").isDirectory());

        home.findViewById(R.id.ll_orico_new).performClick();
        form = popup();
        ((EditText) form.findViewById(R.id.et_newforder)).setText("inner");
        form.findViewById(R.id.tv_confirm).performClick();
        // A name already used by inner is refused with a toast, and no renamed copy such as
        // inner(1) is made.
        assertEquals(home.getString(R.string.folder_name_existence), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "inner(1)").exists());
    }
}
