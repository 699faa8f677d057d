/*
 * Drives the device manager screen end to end against a separate NAS and the cloud service. The
 * test writes the NAS's state into the cloud's devices folder, registers and logs in a fresh
 * account, and binds the NAS through the user API. It then walks the screen through rename,
 * switch, firmware check and upgrade, and unbind, checking the UI, the cloud database and the NAS
 * state after each step. The rows and list fields let the helpers rebuild row 0 on demand. The
 * finally block unbinds through the API and deletes the device file even when an assertion fails.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.CloudAccountTest;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The device manager lists the account's device; rename, switch, firmware check and upgrade with
 * progress, unbind. The device is a NAS stand-in of the test's own, made known to the cloud stand-in by a
 * file in its devices folder, so the upgrade and the binding touch no shared device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerJobTest {

    /**
     * The adapter unwrapped from the HeaderViewListAdapter, so index 0 is the first device rather
     * than a header row.
     */
    private ListAdapter rows;
    /**
     * The refreshable ListView, passed as parent whenever row() builds a row view.
     */
    private ListView list;

    @Test
    public void renamesSwitchesUpgradesAndUnbinds() throws Exception {
        // Try-with-resources closes the NAS only after the inner finally block has unbound it and
        // removed its device file.
        try (SecondNas nas = new SecondNas("0", "sda1")) {
            JSONObject device = nas.state();
            String sysId = device.getString("sysId");
            // The cloud's root folder comes from the cloud.root system property. The file name
            // carries the sysId, so each NAS gets its own entry.
            File known = new File(System.getProperty("cloud.root", "/tmp/cloud-standin"), "devices/j26-" + sysId + ".json");
            known.getParentFile().mkdirs();
            // JSONObject.put returns the same object, so device itself keeps state 1 after this
            // write. The later reads of name and online_fw come from that same object.
            Files.write(known.toPath(), device.put("state", 1).toString().getBytes(StandardCharsets.UTF_8));
            // A newly registered account means the device list holds only this NAS, which the
            // count of 1 below relies on.
            String mobile = CloudAccountTest.register();
            UserInfo user = CloudAccountTest.logIn(mobile);
            try {
                AtomicReference<Object> bound = new AtomicReference<>();
                UserApiImpl.getInstance().bindDevice(user.getToken(), user.getUserId(), sysId, reply(bound));
                // The cast fails with ClassCastException if the bind ended in exception or error,
                // because reply() stores those objects instead of an ApiResponse.
                assertEquals(2006, ((ApiResponse) StandIns.await("bind", bound)).getState());

                HomeActivity home = AppDriver.loginCloud(mobile, "secret-123");
                home.findViewById(R.id.ll_mine).performClick();
                // Waits until the Mine tab has loaded the count from the cloud before opening the
                // device screen; the text is trimmed before comparing to "1".
                StandIns.idleUntil("device count", () -> ((TextView) home.findViewById(R.id.tv_device_count)).getText().toString().trim().equals("1"));
                home.findViewById(R.id.rl_my_device).performClick();
                IsBindDeviceActivity1 screen = AppDriver.follow(home, IsBindDeviceActivity1.class);
                list = ((PullToRefreshListView) screen.findViewById(R.id.lv_device_list)).getRefreshableView();
                rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
                // startsWith is used because the row may append a tag to the name, as the
                // "name(current)" form checked further down shows.
                assertTrue(name(row()).startsWith(device.getString("name")));

                // One row view is kept for the clicks that follow. Each click opens a fresh popup,
                // and popup() always reads the latest window, so each lookup sees the popup just
                // opened.
                View row = row();
                row.performClick();
                popup().findViewById(R.id.ll_dev_rename).performClick();
                ((EditText) popup().findViewById(R.id.et_newforder)).setText("J26nas");
                popup().findViewById(R.id.tv_confirm).performClick();
                // The rename is checked first in the cloud database's deviceNames map, then in a
                // row rebuilt by row() from the adapter's current data.
                StandIns.idleUntil("renamed on the cloud", () -> "J26nas".equals(NasAdmin.cloudDb().getJSONObject("deviceNames").optString(sysId)));
                StandIns.idleUntil("renamed row", () -> name(row()).startsWith("J26nas"));

                row.performClick();
                popup().findViewById(R.id.ll_switch_dev).performClick();
                // assertSame passes only if switching stores the adapter's own device object as
                // current, not an equal copy.
                assertSame(rows.getItem(0), SingletonSetting.getInstance().getCurrentDevice());
                // This reads the kept view, not a rebuilt one, so it passes only if the screen
                // refreshes the shown row in place with the current-device suffix.
                assertEquals("J26nas(" + screen.getString(R.string.current_device) + ")", name(row));

                row.performClick();
                popup().findViewById(R.id.ll_check_new_firmware).performClick();
                // The expected version is the NAS's own online_fw entry; the popup must show it
                // with a V prefix.
                JSONObject offer = device.getJSONObject("online_fw");
                // tv_update appears in the latest popup only once the check has produced an offer.
                StandIns.idleUntil("new firmware offered", () -> popup().findViewById(R.id.tv_update) != null);
                assertEquals("V" + offer.getString("version"), ((TextView) popup().findViewById(R.id.tv_version)).getText().toString());
                popup().findViewById(R.id.tv_update).performClick();
                // The progress bar and version text live inside the kept row view, so the download
                // is watched on that same view.
                ProgressBar bar = row.findViewById(R.id.pro_progressbar);
                StandIns.idleUntil("download progress", () -> bar.getProgress() > 0 && ((TextView) row.findViewById(R.id.tv_dev_version))
                        .getText().toString().startsWith(screen.getString(R.string.downloading_apk)));
                // The install is confirmed on the NAS side by polling its state until its
                // versionCode equals the offered one.
                StandIns.idleUntil("firmware installed", () -> nas.state().getInt("versionCode") == offer.getInt("versionCode"));

                row.performClick();
                popup().findViewById(R.id.ll_dev_unbind).performClick();
                popup().findViewById(R.id.tv_confirm).performClick();
                // The unbind is checked in four places: the list, the toast, the cloud's
                // deviceOwners map, and the cleared current device in SingletonSetting.
                StandIns.idleUntil("row gone", () -> rows.getCount() == 0);
                assertEquals(screen.getString(R.string.device_cancel_bind_success), ShadowToast.getTextOfLatestToast());
                assertFalse(NasAdmin.cloudDb().getJSONObject("deviceOwners").has(sysId));
                assertNull(SingletonSetting.getInstance().getCurrentDevice());

                // Back is sent to onKeyDown directly; the screen must then have started
                // HomeActivity.
                screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                Intent next = shadowOf(screen).getNextStartedActivity();
                assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
            } finally {
                // Unbinding again here also covers runs where the UI unbind never happened. Its
                // reply is awaited but not checked, so a refusal after a successful UI unbind does
                // not fail the test.
                AtomicReference<Object> unbound = new AtomicReference<>();
                UserApiImpl.getInstance().unbindDevice(user.getToken(), user.getUserId(), sysId, reply(unbound));
                StandIns.await("unbind", unbound);
                known.delete();
            }
        }
    }

    /**
     * A null convertView makes the adapter inflate a fresh view from its current data.
     */
    private View row() {
        return rows.getView(0, null, list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tv_dev_name)).getText().toString();
    }

    /**
     * Unlike the null-checking helper in DiskBackupJobTest, this assumes a popup has already been
     * shown.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Stores whichever result arrives (response, exception or error) in the reference that
     * StandIns.await polls.
     */
    private static ApiCallBack reply(AtomicReference<Object> to) {
        return new ApiCallBack() {
            public void success(ApiResponse r) { to.set(r); }
            public void exception(ApiException e) { to.set(e); }
            public void error(ApiError e) { to.set(e); }
        };
    }
}
