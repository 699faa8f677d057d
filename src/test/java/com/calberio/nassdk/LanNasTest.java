package com.calberio.nassdk;

import static com.allarel.StandIns.await;
import static com.allarel.StandIns.nasDisk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calberio.HlinkCallBack;
import com.calberio.device.api.Device;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.network.impl.ApiNetWorkHttpImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The NAS over the LAN: discovery, router_login, disks, and folders on the SMB shares. */
@RunWith(RobolectricTestRunner.class)
public class LanNasTest {

    @Test
    public void adminFindsTheNasAndManagesAFolderOnItsShare() {
        NasDevice nas = login("admin", "admin");
        Disk disk = firstDisk(nas);
        // The disk's name may carry slashes, so they are stripped before comparing it with the
        // share name.
        assertEquals("sda1", disk.getName().replace("/", ""));
        assertTrue(disk.getTotalSize() > 0);

        FileItem root = disk.getDiskRootFileItem();
        String name = "lan-test-" + System.nanoTime();
        call(cb -> root.mkDirs(name, cb));
        // Checked on the backing directory itself, not only through the SDK's own listing.
        assertTrue(new File(nasDisk("sda1"), name).isDirectory());
        assertTrue(names(root.listFiles()).contains(name));

        // Folder items are addressed by name with a trailing slash; `names` strips that slash for
        // comparison.
        FileItem folder = root.getChildItem(name + "/");
        call(cb -> folder.rename(name + "-renamed", cb));
        assertTrue(new File(nasDisk("sda1"), name + "-renamed").isDirectory());

        FileItem renamed = root.getChildItem(name + "-renamed/");
        call(cb -> renamed.detele(cb));
        assertFalse(new File(nasDisk("sda1"), name + "-renamed").exists());
    }

    @Test
    public void guestUsesTheGuestShare() {
        NasDevice nas = login("guest", "guest");
        FileItem root = firstDisk(nas).getDiskRootFileItem();
        String name = "guest-test-" + System.nanoTime();
        call(cb -> root.mkDirs(name, cb));
        // A guest's disk root maps to the `guest` subfolder of sda1, not the share's top.
        assertTrue(new File(nasDisk("sda1"), "guest/" + name).isDirectory());
        call(cb -> root.getChildItem(name + "/").detele(cb));
    }

    @Test
    public void wrongAdminPasswordIsRefused() {
        NasDevice nas = discover();
        // A refused login still finishes through `onFinished`, with the value false.
        assertEquals(false, call(cb -> nas.login("admin", "not-the-password", cb)));
    }

    static NasDevice discover() {
        AtomicReference<Object> found = new AtomicReference<>();
        // Success, failure and error all land in the same reference, so `await` returns whichever
        // came first. A string or exception there fails the cast on the next line.
        ApiNetWorkHttpImpl.getInstance().discoverDevice(null, null, new HlinkCallBack() {
            public void success(Object o) { found.set(o); }
            public void exception(Exception e) { found.set(e); }
            public void error(Object o) { found.set("error " + o); }
        });
        List<Device> devices = (List<Device>) await("discovery", found);
        assertFalse(devices.isEmpty());
        // Discovery yields generic `Device` objects; `instanceSubClass` gives the NAS-specific
        // form.
        return (NasDevice) devices.get(0).instanceSubClass(NasDevice.class);
    }

    static NasDevice login(String user, String password) {
        NasDevice nas = discover();
        // These settings are stored before `login`, so the SDK code that reads them sees this user
        // and host.
        SingletonSetting.getInstance().setUserName(user);
        SingletonSetting.getInstance().setPassWord(password);
        SingletonSetting.getInstance().setIp(nas.getHost());
        assertEquals(true, call(cb -> nas.login(user, password, cb)));
        return nas;
    }

    static Disk firstDisk(NasDevice nas) {
        AtomicReference<Object> disks = new AtomicReference<>();
        nas.getMountedDisk(new HlinkCallBack() {
            public void success(Object o) { disks.set(o); }
            public void exception(Exception e) { disks.set(e); }
            public void error(Object o) { disks.set("error " + o); }
        }, false);
        // Takes index 0, so an empty disk list fails here.
        return ((List<Disk>) await("disks", disks)).get(0);
    }

    interface Action {
        void run(ActionCallBack cb);
    }

    static Object call(Action action) {
        AtomicReference<Object> result = new AtomicReference<>();
        action.run(new ActionCallBack() {
            public void onProcessing(Object o) { }
            // A null result is stored as the string "null", so a call that finishes with nothing
            // still leaves a non-null value in the reference.
            public void onFinished(Object o) { result.set(o == null ? "null" : o); }
            public void onException(Exception e) { result.set(e); }
        });
        // Returns what the callback stored: the finished value, "null", or the exception.
        return await("action", result);
    }

    static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            // Strips the slash that folder names carry, so plain names can be compared.
            names.add(item.getName().replace("/", ""));
        }
        return names;
    }
}
