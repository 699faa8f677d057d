package com.calberio.nassdk;

import static com.allarel.StandIns.idleUntil;
import static com.allarel.StandIns.nasDisk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.file.RemoteFileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.task.TaskState;
import com.calberio.user.api.CloudAccountTest;
import com.calberio.user.api.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** The NAS from outside: cloud login, the bound device as remote, listing and transfers over MQTT and the relay. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNasTest {

    @Test
    public void boundNasIsBrowsedAndTransfersFilesRemotely() throws Exception {
        String folder = "remote-test-" + System.nanoTime();
        File nasFolder = new File(nasDisk("sda1"), folder);
        // 300000 random bytes, large enough for a transfer that is not a single small read.
        byte[] onNas = bytes(300000);
        nasFolder.mkdirs();
        Files.write(new File(nasFolder, "on-nas.bin").toPath(), onNas);

        // A fresh account on each run, so no earlier binding is in the way.
        UserInfo user = CloudAccountTest.logIn(CloudAccountTest.register());
        String sysId = CloudAccountTest.bindTheNas(user);
        try {
            NasDevice nas = (NasDevice) CloudAccountTest.listBoundDevices(user).get(0);
            // Remote mode plus the current device route the SDK's file calls away from the LAN
            // path; both are undone in `finally`.
            SingletonSetting.getInstance().setRemote(true);
            SingletonSetting.getInstance().setCurrentDevice(nas);

            FileItem root = LanNasTest.firstDisk(nas).getDiskRootFileItem();
            // The class check proves the listing really took the remote path.
            assertEquals(RemoteFileItem.class, root.getClass());
            RemoteFileItem dir = (RemoteFileItem) child(root, folder);
            RemoteFileItem file = (RemoteFileItem) child(dir, "on-nas.bin");
            assertEquals(onNas.length, file.getSize());

            TransferService transfers = TransferServiceImpl.getInstance();
            File local = Files.createTempDirectory("remote-download").toFile();
            // Downloads into a new temp directory. `finish` blocks until the task reports finish
            // or error.
            finish(transfers.downloadFile(file, new LocalFileItem(local.getPath()), false, true));
            assertArrayEquals(onNas, Files.readAllBytes(new File(local, "on-nas.bin").toPath()));

            File upload = new File(local, "from-phone.bin");
            byte[] fromPhone = bytes(250000);
            Files.write(upload.toPath(), fromPhone);
            finish(transfers.uploadFile(new LocalFileItem(upload.getPath()), dir, false, true));
            // Read back from the NAS's own directory, so the upload is proven on the far side.
            assertArrayEquals(fromPhone, Files.readAllBytes(new File(nasFolder, "from-phone.bin").toPath()));
        } finally {
            SingletonSetting.getInstance().setRemote(false);
            CloudAccountTest.unbind(user, sysId);
            // The folder only ever holds plain files here, so one level of deletes empties it for
            // `nasFolder.delete`.
            for (File f : nasFolder.listFiles()) {
                f.delete();
            }
            nasFolder.delete();
        }
    }

    static FileItem child(FileItem dir, String name) {
        for (FileItem item : dir.listFiles()) {
            // Matches the listed name exactly, with no slash stripping, so remote folder names
            // must come back without a trailing slash.
            if (item.getName().equals(name)) {
                return item;
            }
        }
        // Fails with the missing name and the folder searched, rather than with a null later on.
        throw new AssertionError(name + " not listed in " + dir.getPath());
    }

    static void finish(Task task) {
        idleUntil("transfer of " + task.getTransferName(), () -> {
            TaskState state = task.getStatus();
            // An error state fails at once instead of polling until `idleUntil` gives up.
            if (state == TaskState.TASK_STATE_ERROR) {
                throw new AssertionError("transfer failed");
            }
            return state == TaskState.TASK_STATE_FINISH;
        });
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Unseeded, so the contents differ on every run.
        new Random().nextBytes(b);
        return b;
    }
}
