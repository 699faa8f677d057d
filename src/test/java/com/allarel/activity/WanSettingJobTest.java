package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Iterator;

/** The NAS's WAN type is shown; PPPoE, static (bad address refused), DHCP and the relay are saved on the NAS. */
@RunWith(RobolectricTestRunner.class)
public class WanSettingJobTest {

    /**
     * Set by the test and used by every helper below.
     */
    private ConnectNetworkActivity screen;

    @Test
    public void savesEachWanTypeAndTheRelay() throws Exception {
        // Saved before any change so finally can restore every WAN field.
        JSONObject before = NasAdmin.state().getJSONObject("wan");
        try {
            screen = ConnectedClientsJobTest.openFromTools(ConnectNetworkActivity.class, R.id.ll_internet);
            // Indexed by the NAS's WAN type number; slot 0 is a placeholder, so type 2, for
            // example, should show static_ip.
            int[] labels = {0, R.string.network_number, R.string.static_ip, R.string.dll_ip, R.string.wifi_relay};
            TextView type = screen.findViewById(R.id.tv_netType);
            StandIns.idleUntil("WAN type shown", () -> type.getText().toString()
                    .equals(screen.getString(labels[before.getInt("type")])));

            choose(R.id.tv_network_number);
            text(R.id.et_userName, "20181234");
            text(R.id.et_pwd, "654321");
            // Type 1 is PPPoE.
            confirm(R.string.call_number_success, 1);
            assertEquals("20181234", NasAdmin.state().getJSONObject("wan").getString("pppoe_name"));

            choose(R.id.tv_static_ip);
            // 300 is not a valid octet, so confirming must show the invalid-IP toast and leave the
            // type unchanged.
            text(R.id.et_ip, "192.168.1.300");
            text(R.id.et_subnet_mask, "255.255.255.0");
            text(R.id.et_gateway, "192.168.1.1");
            text(R.id.et_dns, "192.168.1.1");
            screen.findViewById(R.id.tv_confirm).performClick();
            assertEquals(screen.getString(R.string.please_input_success_ip), ShadowToast.getTextOfLatestToast());
            text(R.id.et_ip, "192.168.1.30");
            // Type 2 is static IP.
            confirm(R.string.ip_conn_success, 2);
            assertEquals("192.168.1.30", NasAdmin.state().getJSONObject("wan").getString("static_ip"));

            choose(R.id.tv_dll_ip);
            // Type 3 is DHCP.
            confirm(R.string.ip_dynamic_conn_success, 3);

            ListView networks = screen.findViewById(R.id.scan_ssid_list);
            int neighbours = NasAdmin.state().getJSONArray("neighbours").length();
            // Scanning twice and getting the same count each time shows that a rescan replaces the
            // list rather than adding to it.
            for (int scan = 0; scan < 2; scan++) {
                screen.findViewById(R.id.rl_scan).performClick();
                StandIns.idleUntil("scan list", () -> networks.getAdapter() != null && networks.getAdapter().getCount() > 0);
                assertEquals(neighbours, networks.getAdapter().getCount());
            }
            // Tapping the first network opens a password popup; after confirming, the NAS's relay
            // ssid must match that neighbour.
            networks.getAdapter().getView(0, null, networks).performClick();
            View popup = latestPopup();
            ((EditText) popup.findViewById(R.id.et_newforder)).setText("relay-pass-1");
            popup.findViewById(R.id.tv_confirm).performClick();
            String ssid = NasAdmin.state().getJSONArray("neighbours").getJSONObject(0).getString("ssid");
            StandIns.idleUntil("relay shown", () -> ((TextView) screen.findViewById(R.id.tv_wifi_ssid)).getText().toString().equals(ssid));
            assertEquals(ssid, NasAdmin.state().getJSONObject("wan").getString("apcli_ssid"));

            screen.findViewById(R.id.rl_relayed_wifi).performClick();
            latestPopup().findViewById(R.id.tv_confirm_remove_relay).performClick();
            // Removing the relay puts the NAS back on type 3, DHCP.
            StandIns.idleUntil("relay removed", () -> NasAdmin.state().getJSONObject("wan").getInt("type") == 3);
            // Ten seconds of looper time are run so the screen's delayed refresh can hide the
            // relay row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(View.GONE, screen.findViewById(R.id.rl_relayed_wifi).getVisibility());
        } finally {
            JSONObject params = new JSONObject();
            // Each saved key is copied as it was, so the restore sends the WAN values that held
            // before the test.
            for (Iterator<String> keys = before.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, before.get(key));
            }
            NasAdmin.rpc("127.0.0.1", "router_wan_setting", params);
        }
    }

    /**
     * Opens the WAN type popup and taps one of its options.
     */
    private void choose(int option) {
        screen.findViewById(R.id.rl_netType).performClick();
        latestPopup().findViewById(option).performClick();
    }

    private void text(int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /** Confirms and waits for the type on the NAS and the screen's success toast. */
    private void confirm(int toast, int type) {
        // Waits for both the type number on the NAS and the screen's toast, since the NAS may
        // change before the screen reports success.
        screen.findViewById(R.id.tv_confirm).performClick();
        StandIns.idleUntil("WAN type " + type, () -> NasAdmin.state().getJSONObject("wan").getInt("type") == type
                && screen.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
