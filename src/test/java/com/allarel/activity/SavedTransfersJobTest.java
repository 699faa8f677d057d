/*
 * Checks that a paused upload survives a simulated restart. A 24 MB local file is uploaded into a
 * fresh NAS folder, paused after its first bytes and saved with saveTaskList, and then all tasks
 * are dropped as a process exit would drop them. A second LAN login must bring back exactly one
 * upload task, which then completes to a byte-identical copy. UploadJobTest's cleanup removes the
 * NAS folders after the test.
 */
package com.allarel.activity;

import static com.allarel.StandIns.idleUntil;
import static com.allarel.activity.UploadJobTest.assertArrives;
import static com.allarel.activity.UploadJobTest.local;
import static com.allarel.activity.UploadJobTest.nasFolder;
import static com.allarel.activity.UploadJobTest.openNasFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.allarel.AppDriver;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.task.TaskState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** An unfinished transfer saved on exit is back in the transfer list after the next login, and carries on. */
@RunWith(RobolectricTestRunner.class)
public class SavedTransfersJobTest {

    @After
    public void removeNasFolders() throws Exception {
        new UploadJobTest().removeNasFolders();
    }

    @Test
    public void unfinishedUploadSavedOnExitCarriesOnAfterTheNextLogin() throws Exception {
        String tag = "j15-saved-" + System.nanoTime();
        File folder = nasFolder(tag);
        File big = new File(Environment.getExternalStorageDirectory(), tag + "-big.bin");
        // 24 MB is large enough that the pause lands before the upload finishes, which the length
        // check below requires.
        byte[] bigBytes = local(big, 24 * 1024 * 1024);
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        HLBaseFileItemAdapter files = openNasFolder(home, tag);
        TransferService transfers = TransferServiceImpl.getInstance();
        Task upload = transfers.uploadFile(new LocalFileItem(big), files.getFileItem());
        // This polls off the looper until some bytes have moved, so the pause hits a running
        // upload rather than a queued one.
        while (upload.getTransferSize() == 0) {
            Thread.sleep(1);
        }
        transfers.pauseTask(upload);
        idleUntil("paused", () -> upload.getStatus() == TaskState.TASK_STATE_PAUSE);
        assertTrue(new File(folder, big.getName()).length() < bigBytes.length);

        // Home's exit path saves the list; then the process ends, and its tasks with it.
        transfers.saveTaskList();
        // After removeAllTask the upload count must be 0, so a count of 1 after the next login can
        // only come from the saved list.
        transfers.removeAllTask();
        assertEquals(0, transfers.getUploadTasksCount());

        AppDriver.loginLan("admin", "admin");
        idleUntil("upload restored", () -> transfers.getUploadTasksCount() == 1);
        assertArrives(bigBytes, new File(folder, big.getName()));
    }
}
