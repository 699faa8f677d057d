/*
 * Logs in as LAN admin, waits for the NAS session, and opens the connected-devices screen from the
 * Tools tab. It taps the media-box row, checks that its popup shows the MAC, and taps the storage
 * toggle until NasAdmin reports the opposite value. It then restarts the NAS through an RPC and
 * opens the screen again, so that screen's request fails, and checks its loading dialog closes.
 * The finally block puts the storage value read at the start back. openFromTools and tap are
 * package-visible helpers.
 */
package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.view.LoadingDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Tools tab lists the NAS's clients; a client's storage toggle changes it on the NAS. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedClientsJobTest {

    static final String MAC = "b8:27:eb:ab:cd:ef"; // the stand-in's "media-box"

    @Test
    public void listsClientsAndTogglesStorageOnTheNas() throws Exception {
        // The value before the test; the goal is 1 minus it, so 1 becomes 0 and 0 becomes 1.
        int storage = NasAdmin.state().getJSONObject("clients").getJSONObject(MAC).getInt("storage");
        try {
            ConnectDeviceActivity screen = openFromTools(ConnectDeviceActivity.class, R.id.ll_fixing);
            ListView clients = screen.findViewById(R.id.lv_connect_device);
            StandIns.idleUntil("client list", () -> clients.getAdapter() != null);
            ListAdapter rows = clients.getAdapter();
            // Each row is built with getView and a null convertView; every row whose name is
            // media-box is clicked.
            for (int i = 0; i < rows.getCount(); i++) {
                View view = rows.getView(i, null, clients);
                if (((TextView) view.findViewById(R.id.tv_device_name)).getText().toString().equals("media-box")) {
                    view.performClick();
                }
            }
            // The latest popup is the one the row click opened.
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            assertEquals(MAC, ((TextView) popup.findViewById(R.id.tv_mac)).getText().toString());
            // The toggle gets touch events instead of performClick.
            tap(popup.findViewById(R.id.toggleView_disk));
            StandIns.idleUntil("storage switched on the NAS", () -> NasAdmin.state().getJSONObject("clients")
                    .getJSONObject(MAC).getInt("storage") == 1 - storage);

            // The NAS restarts and drops the app's session: the request fails, and its loading dialog closes.
            NasAdmin.rpc("127.0.0.1", "router_restart", new JSONObject());
            // A fresh screen, so its first request meets the session the restart dropped.
            Robolectric.buildActivity(ConnectDeviceActivity.class).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof LoadingDialog);
            StandIns.idleUntil("loading dialog closed", () -> !loading.isShowing());
        } finally {
            // sw carries the original value back to the NAS.
            NasAdmin.rpc("127.0.0.1", "router_equip_storage", new JSONObject().put("mac", MAC).put("sw", storage));
        }
    }

    /** LAN admin login, then the Tools tab entry (once Home has logged its NAS in). */
    static <T extends android.app.Activity> T openFromTools(Class<T> screen, int entry) {
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        // The Tools entries are tapped only after the current device reports it is logged in.
        StandIns.idleUntil("NAS session", () -> SingletonSetting.getInstance().getCurrentDevice() != null
                && SingletonSetting.getInstance().getCurrentDevice().isLogin());
        home.findViewById(R.id.ll_tools).performClick();
        home.findViewById(entry).performClick();
        return AppDriver.follow(home, screen);
    }

    static void tap(View view) {
        // The down and up touches share one timestamp and land at point (1, 1), inside the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
