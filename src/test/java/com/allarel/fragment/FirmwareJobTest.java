/*
 * Checks the firmware upgrade path end to end with a LAN admin login. The test writes an update
 * package into the cloud's updates folder, named after the NAS's product id, with a newer version
 * and version code. It then logs in, accepts the offer popup, and waits for the package to appear
 * on sda1 and for the progress popup to pass 50 percent. Finally it asks the NAS for its upgrade
 * state through HomeJobTest.rpc. popup and progressOf read the latest popup window and its
 * progress text without failing when none is showing.
 */
package com.allarel.fragment;

import static com.allarel.HomeSteps.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.activity.HomeActivity;
import com.allarel.global.GlobalContent;
import com.calberio.nassdk.NasDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A LAN admin's Home finds new firmware in the cloud, downloads it, puts it on the NAS and starts the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobTest {

    @Test
    public void adminUpgradesTheNasFirmware() throws Exception {
        // state.json sits two levels above a disk folder, and its pid, version and versionCode
        // describe the NAS.
        JSONObject state = new JSONObject(new String(Files.readAllBytes(
                new File(StandIns.nasDisk("x").getParentFile().getParentFile(), "state.json").toPath()), StandardCharsets.UTF_8));
        long n = System.nanoTime() % 100000;
        // n runs from 0 to 99999. For example, n=4217 gives version "9.4217", code 904217 and the
        // file "<pid>-9.4217-904217.bin".
        String version = "9." + n;
        // A package for the NAS's product, newer than it; the image names the NAS's own version, so
        // the upgrade leaves the stand-in as it was.
        String name = state.getString("pid") + "-" + version + "-" + (900000 + n) + ".bin";
        byte[] image = new JSONObject().put("version", state.getString("version"))
                .put("v_code", state.getInt("versionCode")).put("pad", "firmware " + n).toString().getBytes(StandardCharsets.UTF_8);
        File pkg = new File(System.getProperty("cloud.root", "/tmp/cloud-standin"), "updates/device/" + name);
        File onNas = new File(StandIns.nasDisk("sda1"), name);
        // The package must exist before login, because the offer is awaited right after it.
        Files.write(pkg.toPath(), image);
        try {
            HomeActivity home = AppDriver.loginLan("admin", "admin");
            // popup(home) returns a blank View while no popup is shown, so findViewById yields
            // null until the offer appears.
            runUntil("new firmware offered", () -> popup(home).findViewById(R.id.tv_install) != null);
            View offer = popup(home);
            assertEquals(home.getString(R.string.checked_new_firmware_version) + version,
                    ((TextView) offer.findViewById(R.id.tv_check_version_title)).getText().toString());
            offer.findViewById(R.id.tv_install).performClick();

            View progress = popup(home);
            // The copy on the NAS must reach the image's full length before its bytes are
            // compared.
            runUntil("firmware on the NAS", () -> onNas.length() == image.length);
            assertArrayEquals(image, Files.readAllBytes(onNas.toPath()));
            runUntil("upgrade started", () -> progressOf(progress) > 50);   // the NAS answered upgrade_state 2
            assertEquals(home.getString(R.string.new_firmware_updateing),
                    ((TextView) progress.findViewById(R.id.tv_download_title)).getText().toString());
            NasDevice nas = GlobalContent.getInstance().getCurrentDevice();
            // Queries the NAS directly; the assertion below accepts either upgrade_state 2 or 3.
            int upgrade = new JSONObject(HomeJobTest.rpc(cb -> nas.getCheckFirmwareVersionInfo(0, "", "", cb))).getInt("upgrade_state");
            assertTrue(upgrade == 2 || upgrade == 3);
        } finally {
            // Deleting both copies keeps later logins from being offered this firmware.
            pkg.delete();
            onNas.delete();
        }
    }

    static View popup(HomeActivity home) {
        // A fresh View stands in when no popup exists, so callers polling with findViewById never
        // dereference null.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == null ? new View(home)
                : shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static int progressOf(View progress) {
        String text = ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString();
        // For "73%" this gives 73; text without a trailing % counts as 0, which keeps the wait
        // going.
        return text.endsWith("%") ? Integer.parseInt(text.substring(0, text.length() - 1)) : 0;
    }
}
