/*
 * Checks the file adapter's sort orders on local items built from a temp folder in the app cache.
 * One test uses a sparse 3 GiB file to prove size comparison does not overflow an `int`. Folders
 * count as smaller than any file in both size orders. The other test builds 40 mixed entries with
 * many equal dates and applies every `SortType` once. It then asserts that newest-first leaves the
 * dates non-increasing.
 */
package com.calberio.nassdk.adapter;

import static com.allarel.HomeSteps.names;
import static org.junit.Assert.assertEquals;

import com.allarel.adapter.HLListViewFileListWithNavigationAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.utils.SortType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file list's sort orders: sizes past 2 GiB, and big folders of equal dates and many folders. */
@RunWith(RobolectricTestRunner.class)
public class FileSortTest {

    @Test
    public void sizesPastTwoGibSortRight() throws Exception {
        File dir = Files.createTempDirectory(RuntimeEnvironment.getApplication().getCacheDir().toPath(), "sort").toFile();
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "big.iso"), "rw")) {
            // 3L << 30 is 3 GiB, which is past `Integer.MAX_VALUE`, so a size compare done in
            // `int` would put this file on the wrong side. `setLength` only extends the file, so
            // no data is written.
            big.setLength(3L << 30);   // sparse
        }
        Files.write(new File(dir, "small.txt").toPath(), new byte[1]);
        new File(dir, "folder").mkdir();
        HLBaseFileItemAdapter adapter = adapter(dir);
        adapter.setSortType(SortType.FROM_BIG_TO_SMALL);
        // The folder comes last in big-to-small and first in small-to-big, so it sorts as smaller
        // than a 1-byte file.
        assertEquals(Arrays.asList("big.iso", "small.txt", "folder"), names(adapter));
        adapter.setSortType(SortType.FROM_SMALL_TO_BIG);
        assertEquals(Arrays.asList("folder", "small.txt", "big.iso"), names(adapter));
    }

    @Test
    public void bigFoldersOfEqualDatesAndManyFoldersSort() throws Exception {
        File dir = Files.createTempDirectory(RuntimeEnvironment.getApplication().getCacheDir().toPath(), "sort").toFile();
        for (int i = 0; i < 40; i++) {
            // 7919 and 40 share no factor, so `i` runs over all names f0 to f39 once each,
            // shuffled against creation order. For example, i=1 gives f39 and i=2 gives f38.
            File f = new File(dir, "f" + (i * 7919 % 40));
            // Even `i` makes folders and odd `i` makes files of `i` bytes, so folders and files
            // interleave.
            if (i % 2 == 0) {
                f.mkdir();
            } else {
                Files.write(f.toPath(), new byte[i]);
            }
            // Only three distinct times, a second apart, so most entries tie on date.
            f.setLastModified(1500000000000L + (i % 3) * 1000);
        }
        HLBaseFileItemAdapter adapter = adapter(dir);
        // Every sort order runs once over the tied, mixed list; none of them may throw.
        for (SortType type : SortType.values()) {
            adapter.setSortType(type);
        }
        adapter.setSortType(SortType.FROM_NEW_TO_OLD);
        List<FileItem> sorted = new ArrayList<FileItem>(adapter.getList());
        // Each adjacent pair must be non-increasing; ties are allowed.
        for (int i = 1; i < sorted.size(); i++) {
            assertEquals(true, sorted.get(i - 1).lastModified() >= sorted.get(i).lastModified());
        }
    }

    static HLBaseFileItemAdapter adapter(File dir) {
        List<FileItem> items = new ArrayList<FileItem>();
        for (File f : dir.listFiles()) {
            items.add(new LocalFileItem(f));
        }
        return new HLListViewFileListWithNavigationAdapter(items, RuntimeEnvironment.getApplication());
    }
}
