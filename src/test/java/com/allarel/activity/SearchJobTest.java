/*
 * Exercises NAS search from a folder opened in the file list. A fresh folder holds two files whose
 * names contain the run's key, one of them in a subfolder, and one file that does not. The test
 * checks the empty-query toast and that a partial key finds both matches. It then deletes a hit
 * through the long-press edit bar and checks that a new search leaves one hit. The @After removes
 * the whole folder tree.
 */
package com.allarel.activity;

import static com.allarel.HomeSteps.adapterOf;
import static com.allarel.HomeSteps.awaitListing;
import static com.allarel.HomeSteps.names;
import static com.allarel.HomeSteps.popup;
import static com.allarel.HomeSteps.row;
import static com.allarel.HomeSteps.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.adapter.HLBaseFileItemCustomHeaderAndBottomAdapter;
import com.calberio.nassdk.view.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** Search the NAS by a part of the name from the folder shown; the edit bar works on the hits. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    /**
     * key is "q" plus nanoTime digits, and top and dir derive from it, so each test instance gets
     * its own folder under sda1.
     */
    private final String key = "q" + System.nanoTime();
    private final String top = "search-" + key;
    private final File dir = new File(StandIns.nasDisk("sda1"), top);

    @After
    public void removeFiles() throws Exception {
        // Sorting the paths in reverse puts children before their parent, so each folder is
        // already empty when its delete runs.
        Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }

    @Test
    public void aNamePartFindsTheFiles() throws Exception {
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "a-" + key + ".txt").toPath(), new byte[] {1});
        // This match sits one level down, so a count of 2 shows the search reaches into
        // subfolders.
        Files.write(new File(dir, "sub/b-" + key + "-x.txt").toPath(), new byte[] {2});
        Files.write(new File(dir, "other.txt").toPath(), new byte[] {3});
        HomeSteps.onWifi();
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        HLBaseFileItemAdapter files = HomeSteps.openDisk(home, "/sda1");
        View list = home.findViewById(R.id.lv_fileList);
        awaitListing(files, "sda1", top);
        row(files, list, top).performClick();
        awaitListing(files, top, "sub");
        home.findViewById(R.id.ll_orico_search).performClick();
        SearchActivity search = HomeSteps.opened(home, SearchActivity.class);
        EditText text = (EditText) search.findViewById(R.id.et_search);

        // An empty query must be refused with the search_hint toast.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);   // nothing typed
        assertEquals(search.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());

        // Dropping the first three characters, e.g. "q1234567" to "34567", searches by a part of
        // the name that both matches share and other.txt lacks.
        text.setText(key.substring(3));
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View hitsView = search.findViewById(R.id.lv_search);
        runUntil("hits", () -> adapterOf(hitsView) != null && adapterOf(hitsView).getCount() == 2);
        HLBaseFileItemAdapter hits = (HLBaseFileItemAdapter) adapterOf(hitsView);
        assertEquals(new HashSet<>(Arrays.asList("a-" + key + ".txt", "b-" + key + "-x.txt")), new HashSet<>(names(hits)));
        assertFalse(LoadingDialog.getInstance(search).isShowing());

        // The edit bar on a hit: delete it; searching again lists what is left.
        row(hits, hitsView, "b-" + key + "-x.txt").performLongClick();
        ((HLBaseFileItemCustomHeaderAndBottomAdapter) hits).checkModeBottomPopwindow.getContentView()
                .findViewById(R.id.ll_delete).performClick();
        popup().findViewById(R.id.tv_confirm).performClick();
        // Both the file's removal from disk and the adapter leaving checkbox mode are awaited
        // before searching again.
        runUntil("hit deleted", () -> !new File(dir, "sub/b-" + key + "-x.txt").exists() && !hits.isCheckboxMode());
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A new search sets a new adapter, and the identity check against hits makes sure the
        // count is read from the new results.
        runUntil("hits again", () -> adapterOf(hitsView) != hits && adapterOf(hitsView).getCount() == 1);
        assertEquals(Arrays.asList("a-" + key + ".txt"), names((HLBaseFileItemAdapter) adapterOf(hitsView)));
        assertTrue(new File(dir, "other.txt").exists());
    }
}
