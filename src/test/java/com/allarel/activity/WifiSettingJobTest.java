package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.allarel.R;
import com.allarel.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The NAS's Wi-Fi is shown and a new SSID / mode / password is saved; a short password is refused. */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingJobTest {

    @Test
    public void showsAndSavesTheNasWifi() throws Exception {
        JSONObject before = NasAdmin.state().getJSONObject("wifi");
        // The suffix is cut to at most five digits, for example nanoTime 123456789 gives
        // J22-56789.
        String ssid = "J22-" + System.nanoTime() % 100000;
        try {
            WifiSettingActivity screen = ConnectedClientsJobTest.openFromTools(WifiSettingActivity.class, R.id.ll_wifiSetting);
            EditText etSsid = screen.findViewById(R.id.et_ssid);
            EditText etPwd = screen.findViewById(R.id.et_ppwd);
            StandIns.idleUntil("Wi-Fi shown", () -> etSsid.getText().toString().equals(before.getString("ssid")));
            assertEquals(before.getString("password"), etPwd.getText().toString());

            etSsid.setText(ssid);
            screen.findViewById(R.id.rl_wifi_encryption).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.tv_wpa_psk).performClick();
            // "short" has five characters, which the screen refuses with the pwd_length2 toast
            // before anything is sent.
            etPwd.setText("short");
            screen.findViewById(R.id.rl_confirom).performClick();
            assertEquals(screen.getString(R.string.pwd_length2), ShadowToast.getTextOfLatestToast());

            etPwd.setText("j22-pass-word");
            screen.findViewById(R.id.rl_confirom).performClick();
            StandIns.idleUntil("Wi-Fi saved", () -> NasAdmin.state().getJSONObject("wifi").getString("ssid").equals(ssid));
            JSONObject after = NasAdmin.state().getJSONObject("wifi");
            // authMode 1 is what the NAS stores after tv_wpa_psk was chosen.
            assertEquals(1, after.getInt("authMode"));
            assertEquals("j22-pass-word", after.getString("password"));
            // The success toast appears only after a delay, so ten seconds of looper time are run
            // before it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(screen.getString(R.string.setting_success_wifi_pwd) + "(" + ssid + ")",
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Only these four fields are put back, which are the ones the screen can change.
            NasAdmin.rpc("127.0.0.1", "router_wifi_setting", new JSONObject().put("ssid", before.getString("ssid"))
                    .put("authMode", before.getInt("authMode")).put("password", before.getString("password"))
                    .put("hide", before.getInt("hide")));
        }
    }
}
