/*
 * Logs in over the LAN and checks that Home shows exactly the disks present in the disk folder and
 * picks the NAS with the expected sysId. It then has the NAS deny this phone storage, expects a
 * toast on tapping a disk, restores access, and opens the disk. rpc turns the NAS SDK's callback
 * calls into blocking calls that return the result string, and CloudFilesJobTest and
 * FirmwareJobTest reuse it along with standInDisks and shown.
 */
package com.allarel.fragment;

import static com.allarel.HomeSteps.diskRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListAdapter;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.activity.HomeActivity;
import com.allarel.global.GlobalContent;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.utils.NetWorkUtils;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** Home lists the NAS and its disks found on the LAN; a phone the NAS denies storage gets a toast. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    @Test
    public void lanHomeShowsTheDisksAndGatesStorage() {
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        assertEquals(standInDisks(), shown(diskRows(home)));
        NasDevice nas = GlobalContent.getInstance().getCurrentDevice();
        assertEquals(HomeSteps.nasSysId(), nas.getSysId());

        // The phone's MAC identifies it to the NAS in both calls below.
        String mac = NetWorkUtils.getMac();
        rpc(cb -> nas.getConnDevice(mac, cb));   // the NAS learns of this phone
        // Permission 0 denies storage; the finally block restores 1, so the openDisk below and
        // later tests can open disks again.
        rpc(cb -> nas.setStoragePermission(mac, 0, cb));
        try {
            HomeSteps.tapDisk(home, "/sda1");
            String denied = home.getString(R.string.interent_toggle_close);
            HomeSteps.runUntil("denial toast", () -> denied.equals(ShadowToast.getTextOfLatestToast()));
            // The upload view staying GONE shows the tap did not open the disk.
            assertEquals(View.GONE, home.findViewById(R.id.tv_upload).getVisibility());   // still on the disk list
        } finally {
            rpc(cb -> nas.setStoragePermission(mac, 1, cb));
        }
        HomeSteps.openDisk(home, "/sda1");
    }

    static Set<String> standInDisks() {
        Set<String> disks = new TreeSet<>();
        // The parent of any disk folder holds every disk. Each name gets a "/" prefix to match
        // Disk.getName(), so sda1 becomes /sda1; the TreeSet sorts the names and drops duplicates.
        for (String d : StandIns.nasDisk("x").getParentFile().list()) {
            disks.add("/" + d);
        }
        return disks;
    }

    static Set<String> shown(ListAdapter rows) {
        // Collects the disk name of every row into a sorted set, so the comparison with
        // standInDisks ignores row order.
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < rows.getCount(); i++) {
            names.add(((Disk) rows.getItem(i)).getName());
        }
        return names;
    }

    interface Rpc {
        void send(DeviceRequestCallback cb);
    }

    /**
     * Blocks until one of the three callbacks stores a reply in the reference, which
     * StandIns.await waits for. Success yields the result; a failure yields "error <detail>" or
     * the exception. The assertion fails with the reply as its message unless it is a String that
     * does not start with "error ", so a returned value is always a successful result.
     */
    static String rpc(Rpc rpc) {
        AtomicReference<Object> reply = new AtomicReference<>();
        rpc.send(new DeviceRequestCallback() {
            public void success(DeviceResponse r) { reply.set(r.isSuccess() ? r.getResult() : "error " + r.getError()); }
            public void exception(ApiException e) { reply.set(e); }
            public void error(ApiError e) { reply.set("error " + e.getState()); }
        });
        Object o = StandIns.await("NAS reply", reply);
        assertFalse(String.valueOf(o), !(o instanceof String) || ((String) o).startsWith("error "));
        return (String) o;
    }
}
