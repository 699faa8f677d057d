package com.calberio.nassdk.camera;

import static com.allarel.StandIns.idleUntil;
import static com.allarel.StandIns.nasDisk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.HomeActivity;
import com.allarel.activity.JobSteps;
import com.allarel.activity.LookAlbumActivity;
import com.allarel.view.gridview.GridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/** A picture taken from the tools tab's camera goes to the NAS camera folder, shown by month. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {

    @Test
    public void pictureArrivesInTheCameraFolderAndIsShownByMonth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting the camera permission up front keeps a permission request from taking the place
        // of the capture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = JobSteps.toolsTab();
        File cameraFolder = new File(nasDisk("sda1"), "Backup/robolectric/Photo/HLCamera");

        // Camera: the phone's camera app writes the picture where CameraActivity asked for it.
        home.findViewById(R.id.ll_camera).performClick();
        // The camera button opens a popup; its camera entry starts `CameraActivity`.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_camera).performClick();
        CameraActivity camera = JobSteps.follow(home, CameraActivity.class);
        // The capture request `CameraActivity` started for a result; its output extra names where
        // the picture must go.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        byte[] picture = new byte[200 * 1024];
        new Random().nextBytes(picture);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file the provider's URI names (the host cannot open a provider's file descriptor).
        Files.write(new File(app.getExternalFilesDir(null), output.getPath().replace("/external_files/", "")).toPath(), picture);
        // RESULT_OK tells `CameraActivity` that the picture is at the output location.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        idleUntil("camera closed", camera::isFinishing);
        File[] arrived = new File[1];
        idleUntil("picture on the NAS", () -> {
            // `listFiles` gives null until the folder exists, which the next line treats as empty.
            File[] files = cameraFolder.listFiles((d, name) -> name.startsWith("IMG_") && name.endsWith(".jpg"));
            for (File f : files == null ? new File[0] : files) {
                // The cheap length check runs first; only files of the right size are read and
                // compared.
                if (f.length() == picture.length && java.util.Arrays.equals(Files.readAllBytes(f.toPath()), picture)) {
                    arrived[0] = f;
                }
            }
            return arrived[0] != null;
        });

        // The camera folder, by month: the picture sits under this month's header.
        home.findViewById(R.id.ll_camera).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_look).performClick();
        LookAlbumActivity album = JobSteps.follow(home, LookAlbumActivity.class);
        GridView grid = album.findViewById(R.id.asset_grid);
        ListAdapter cells = grid.getAdapter();
        String header = null;
        String month = null;
        // Headers precede their pictures in adapter order, so a single pass that carries the last
        // header forward pairs each picture with its month.
        for (int p = 0; p < cells.getCount(); p++) {
            Object item = cells.getItem(p);
            if (item == null) {
                View cell = cells.getView(p, null, grid);
                TextView text = cell.findViewById(R.id.header);
                // A header cell without a header text view keeps the previous header.
                header = text != null ? text.getText().toString() : header;
            } else if (((GridItem) item).getFileItem().getName().equals(arrived[0].getName())) {
                month = header;
            }
        }
        // Formatted with the default locale and time zone, the same `yyyy-MM` form as the header
        // text.
        assertEquals(new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(new Date(arrived[0].lastModified())), month);
    }
}
