package com.calberio.nassdk.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.calberio.nassdk.R;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.utils.ThreadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a picture with the phone's camera app and uploads it into the current NAS's camera folder
 * (SingletonSetting.getTakePhotoFileItem()) as a transfer task. It is started with no extras and
 * closes itself once the upload is queued, or when the picture is cancelled.
 */
public class CameraActivity extends Activity {

    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final String STATE_PHOTO_PATH = "photoPath";
    // The FileProvider authority declared in the manifest.
    private static final String FILE_PROVIDER_AUTHORITY = "com.calberio.fileprovider";

    /**
     * The file the camera app writes the full picture to. Null when no such file could be
     * offered, in which case only the result's thumbnail is uploaded.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated while the camera app was in front: its result is still to come.
            String path = savedInstanceState.getString(STATE_PHOTO_PATH);
            if (path != null) {
                photoFile = new File(path);
            }
            return;
        }
        takePhoto();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString(STATE_PHOTO_PATH, photoFile.getAbsolutePath());
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
            File file = new File(dir, "IMG_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
            try {
                Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                photoFile = file;
            } catch (IllegalArgumentException e) {
                // The provider's paths do not cover the file: the camera returns a thumbnail.
                e.printStackTrace();
            }
        }
        try {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            HLToastUtil.createToast(this, R.string.camera_unavailable).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO) {
            return;
        }
        if (resultCode != RESULT_OK) {
            if (photoFile != null && photoFile.length() == 0) {
                photoFile.delete();
            }
            finish();
            return;
        }
        File picture = null;
        if (photoFile != null && photoFile.length() > 0) {
            picture = photoFile;
        } else if (data != null && data.getExtras() != null
                && data.getExtras().get("data") instanceof Bitmap) {
            picture = saveThumbnail((Bitmap) data.getExtras().get("data"));
        }
        if (picture == null) {
            finish();
            return;
        }
        upload(picture);
    }

    /**
     * Writes the result's thumbnail as a JPEG, into the offered file if there is one, else into
     * the cache directory. Returns null when it cannot be written.
     */
    private File saveThumbnail(Bitmap bitmap) {
        File file = photoFile != null ? photoFile : new File(getCacheDir(), "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues the picture's upload into the camera folder. The folder is looked up on a worker
     * thread, since getTakePhotoFileItem checks and creates it on the NAS.
     */
    private void upload(final File picture) {
        final SingletonSetting setting = SingletonSetting.getInstance();
        if (setting.getCurrentDevice() == null) {
            HLToastUtil.createToast(this, R.string.not_find_device_wifi).show();
            finish();
            return;
        }
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                final FileItem folder = setting.getTakePhotoFileItem();
                if (folder != null) {
                    TransferServiceImpl.getInstance().uploadFile(new LocalFileItem(picture), folder);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no mounted disk there is no camera folder to upload into.
                        HLToastUtil.createToast(CameraActivity.this,
                                folder != null ? R.string.add_transfer_list : R.string.empty_disk).show();
                        finish();
                    }
                });
            }
        });
    }
}
