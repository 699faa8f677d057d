/*
 * Drives the transfer screen against real tasks from TransferServiceImpl. A 120000-byte file
 * placed in a fresh NAS folder is downloaded, and a 48 MB local file is uploaded into that folder.
 * On the upload tab a row tap pauses and resumes the upload, with tv_state showing its percent.
 * The finished tab lists the download, and on the download tab edit mode deletes its task but
 * keeps the file, which DownloadFileActivity also lists. The local big file is deleted in finally.
 */
package com.allarel.activity;

import static com.allarel.StandIns.idleUntil;
import static com.allarel.activity.UploadJobTest.assertArrives;
import static com.allarel.activity.UploadJobTest.idle;
import static com.allarel.activity.UploadJobTest.indexOf;
import static com.allarel.activity.UploadJobTest.local;
import static com.allarel.activity.UploadJobTest.nasFolder;
import static com.allarel.activity.UploadJobTest.openNasFolder;
import static com.allarel.activity.UploadJobTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.R;
import com.allarel.global.GlobalContent;
import com.allarel.pager.FinishPager;
import com.allarel.pager.UploadPager;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.task.TaskState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The transfer list shows the queues, pauses, resumes and deletes tasks, and lists finished downloads. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobTest {

    @After
    public void removeNasFolders() throws Exception {
        new UploadJobTest().removeNasFolders();
    }

    @Test
    public void queuesPauseResumeDeleteAndFinishedDownloads() throws Exception {
        String tag = "j15-" + System.nanoTime();
        File folder = nasFolder(tag);
        // The file written into the NAS folder is the download source, and its returned bytes are
        // compared with the downloaded copy.
        byte[] onNas = local(new File(folder, tag + "-a.bin"), 120000);
        File big = new File(Environment.getExternalStorageDirectory(), tag + "-big.bin");
        byte[] bigBytes = local(big, 48 * 1024 * 1024);
        try {
            HomeActivity home = AppDriver.loginLan("admin", "admin");
            HLBaseFileItemAdapter files = openNasFolder(home, tag);
            HomeSteps.awaitListing(files, tag, tag + "-a.bin");
            FileItem onNasItem = null;
            for (Object item : files.getList()) {
                // The last item named tag-a.bin wins; awaitListing above has already made sure one
                // is listed.
                onNasItem = ((FileItem) item).getName().equals(tag + "-a.bin") ? (FileItem) item : onNasItem;
            }

            TransferService transfers = TransferServiceImpl.getInstance();
            Task download = (Task) transfers.downloadFiles(Collections.singletonList(onNasItem), null).get(0);
            idleUntil("download", () -> download.getStatus() == TaskState.TASK_STATE_FINISH);
            File downloaded = new File(GlobalContent.getInstance().getDownloadFolderFileItem().getPath(), tag + "-a.bin");
            assertArrayEquals(onNas, Files.readAllBytes(downloaded.toPath()));
            // The upload is queued before the transfer screen opens, so it is in the upload count
            // the tab title shows.
            Task upload = transfers.uploadFile(new LocalFileItem(big), files.getFileItem());

            home.findViewById(R.id.ll_orico_sub_transfer).performClick();
            TransferActivity screen = AppDriver.follow(home, TransferActivity.class);
            ViewPager pager = screen.findViewById(R.id.vp_ViewPager);
            // Page 1's title reads upload_list + "(" + count + ")", e.g. ending in "(1)" with one
            // upload, and it is compared with the service's live count.
            idleUntil("tab counts", () -> pager.getAdapter().getPageTitle(1).toString()
                    .equals(screen.getString(R.string.upload_list) + "(" + transfers.getUploadTasksCount() + ")"));

            // Upload page: pause the running upload from its row, then resume it.
            pager.setCurrentItem(1);
            idle();
            AbsListView uploads = ((UploadPager) screen.getCurrentPager()).mRootView.findViewById(R.id.lv_transfer);
            int at = taskRow(uploads, upload);
            // The row tap must pause a running upload, so this waits until bytes have moved.
            while (upload.getTransferSize() == 0) {
                Thread.sleep(1);
            }
            row(uploads, at).performClick();
            idleUntil("paused", () -> upload.getStatus() == TaskState.TASK_STATE_PAUSE);
            long sent = new File(folder, big.getName()).length();
            // A pause part-way must leave the NAS copy larger than 0 and smaller than 48 MB.
            assertTrue(sent > 0 && sent < bigBytes.length);
            idle();
            // A paused row shows the task's progress in tv_state as a percent, e.g. "37%"; the
            // idle lets the row redraw first.
            assertEquals(upload.getProgress() + "%", text(row(uploads, at), R.id.tv_state));
            // Tapping the same row again resumes the upload.
            row(uploads, at).performClick();
            idleUntil("upload done", () -> upload.getStatus() == TaskState.TASK_STATE_FINISH);
            assertArrives(bigBytes, new File(folder, big.getName()));
            idle();
            assertEquals("100%", text(row(uploads, at), R.id.tv_state));

            // Finished page: the downloaded file is listed.
            pager.setCurrentItem(2);
            View finished = ((FinishPager) screen.getCurrentPager()).mRootView.findViewById(R.id.lv_finish);
            idleUntil("finished list", () -> indexOf(finished, downloaded.getName()) >= 0);

            // Download page: select the download and delete its task.
            pager.setCurrentItem(0);
            idle();
            AbsListView downloads = ((UploadPager) screen.getCurrentPager()).mRootView.findViewById(R.id.lv_transfer);
            // The count is taken before the delete so that exactly one task must go.
            int count = transfers.getDownloadTasksCount();
            screen.findViewById(R.id.tv_edit).performClick();
            idle();
            row(downloads, taskRow(downloads, download)).performClick();
            HomeSteps.popup().findViewById(R.id.ll_delete).performClick();
            idle();
            assertEquals(count - 1, transfers.getDownloadTasksCount());
            // The task must be gone from the list's adapter, while the downloaded file itself
            // stays on disk.
            assertEquals(-1, taskRowOrMissing(downloads, download));
            assertTrue(downloaded.exists());

            // The downloaded files screen lists it too.
            DownloadFileActivity done = Robolectric.buildActivity(DownloadFileActivity.class).setup().get();
            idleUntil("downloaded files", () -> indexOf(done.findViewById(R.id.lv_download_file), downloaded.getName()) >= 0);
        } finally {
            big.delete();
        }
    }

    /**
     * Idles first so the adapter reflects recent changes, then matches by identity so only this
     * Task object counts; returns -1 when it is absent.
     */
    static int taskRowOrMissing(AbsListView list, Task task) {
        idle();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == task) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same lookup, but a missing task fails the test with "task not listed".
     */
    static int taskRow(AbsListView list, Task task) {
        int at = taskRowOrMissing(list, task);
        assertTrue("task not listed", at >= 0);
        return at;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
