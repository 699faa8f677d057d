package com.allarel.activity;

import static com.allarel.StandIns.idleUntil;
import static com.allarel.StandIns.nasDisk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.R;
import com.allarel.activity.PhoneProviders.Media;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.user.api.CloudAccountTest;
import com.calberio.user.api.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

/** Local files, music and photos go from Home's upload menu to a NAS folder. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {

    @Test
    public void lanUploadsFilesMusicAndPhotosToTheShare() throws Exception {
        // The nanoTime suffix gives each run its own file and folder names, so rows left by other
        // runs can't match indexOf.
        String tag = "j14-" + System.nanoTime();
        File phone = Environment.getExternalStorageDirectory();
        byte[] doc = local(new File(phone, tag + ".bin"), 300000);
        byte[] song = local(new File(phone, "Music/" + tag + ".mp3"), 200000);
        byte[] cover = local(new File(phone, "DCIM/" + tag + "/a.jpg"), 50000);
        byte[] shot = local(new File(phone, "DCIM/" + tag + "/b.jpg"), 60000);
        // Only the mp3 and the two jpgs go into the media store, which the music and photo screens
        // read; the .bin is picked from the phone's file listing.
        MediaFiles.index(new File(phone, "Music/" + tag + ".mp3"), new File(phone, "DCIM/" + tag + "/a.jpg"),
                new File(phone, "DCIM/" + tag + "/b.jpg"));
        // The folder is made before login so it is already in sda1's listing when openNasFolder
        // waits for it.
        File target = nasFolder(tag);

        HomeActivity home = AppDriver.loginLan("admin", "admin");
        openNasFolder(home, tag);

        // All files: check the file in the phone's root listing, upload to Home's folder.
        UploadActivity upload = uploadMenu(home, R.id.ll_file);
        // The edit button is pressed first; the row clicks that follow select the rows.
        upload.findViewById(R.id.tv_edit).performClick();
        clickRow(upload.findViewById(R.id.listview), tag + ".bin");
        upload.findViewById(R.id.tv_upload).performClick();
        // The upload goes into the folder open on Home, so the file lands directly under target.
        assertArrives(doc, new File(target, tag + ".bin"));

        // Music from the media store, into a folder made in the folder picker.
        UploadActivity music = uploadMenu(home, R.id.ll_music);
        // The music list fills in later, so this waits for at least one row before looking for the
        // track.
        idleUntil("music list", () -> rows(music.findViewById(R.id.listview)) > 0);
        clickRow(music.findViewById(R.id.listview), tag + ".mp3");
        music.findViewById(R.id.rl_path).performClick();
        View picker = HomeSteps.popup();
        // The picker may open before its list loads, so this waits until the tag folder is listed.
        idleUntil("picker", () -> indexOf(picker.findViewById(R.id.lv_path), tag) >= 0);
        clickRow(picker.findViewById(R.id.lv_path), tag);
        idleUntil("picker in " + tag, () -> pickerPath(picker).contains(tag));
        // tv_new opens a second popup for the folder name, and HomeSteps.popup now returns that
        // one rather than the picker.
        picker.findViewById(R.id.tv_new).performClick();
        View newFolder = HomeSteps.popup();
        ((EditText) newFolder.findViewById(R.id.et_newforder)).setText("songs");
        newFolder.findViewById(R.id.tv_confirm).performClick();
        idleUntil("new folder listed", () -> indexOf(picker.findViewById(R.id.lv_path), "songs") >= 0);
        clickRow(picker.findViewById(R.id.lv_path), "songs");
        idleUntil("picker in songs", () -> pickerPath(picker).contains("/songs"));
        // Confirming the path uploads into target/songs, the folder just made and entered.
        picker.findViewById(R.id.tv_upload_path).performClick();
        assertArrives(song, new File(target, "songs/" + tag + ".mp3"));

        // Photos: the whole album, then one photo picked in ShowImageActivity.
        UploadActivity album = uploadMenu(home, R.id.ll_picture);
        // Albums are listed by folder, so DCIM/tag shows up as an album named tag.
        AbsListView albums = album.findViewById(R.id.main_grid);
        idleUntil("albums", () -> indexOf(albums, tag) >= 0);
        clickRow(albums, tag);
        album.findViewById(R.id.tv_upload).performClick();
        // A whole album keeps its folder name on the NAS, so both photos land in target/tag rather
        // than in target.
        assertArrives(cover, new File(target, tag + "/a.jpg"));
        assertArrives(shot, new File(target, tag + "/b.jpg"));

        UploadActivity single = uploadMenu(home, R.id.ll_picture);
        AbsListView albums2 = single.findViewById(R.id.main_grid);
        idleUntil("albums", () -> indexOf(albums2, tag) >= 0);
        // The click goes to the row's group_image rather than to the row, which opens the album's
        // photos in ShowImageActivity instead of selecting it.
        row(albums2, indexOf(albums2, tag)).findViewById(R.id.group_image).performClick();
        ShowImageActivity photos = AppDriver.follow(single, ShowImageActivity.class);
        AbsListView grid = photos.findViewById(R.id.child_grid);
        row(grid, indexOf(grid, "b.jpg")).findViewById(R.id.child_image).performClick();
        photos.findViewById(R.id.tv_upload).performClick();
        assertArrives(shot, new File(target, "b.jpg"));
        // Only b.jpg was picked, so a.jpg must not appear at the top of target; its copy from the
        // album step stays under target/tag.
        assertFalse(new File(target, "a.jpg").exists());
    }

    @Test
    public void remoteRefusesFoldersAndUploadsFilesThroughTheRelay() throws Exception {
        String tag = "j14r-" + System.nanoTime();
        File phone = Environment.getExternalStorageDirectory();
        byte[] doc = local(new File(phone, tag + ".bin"), 250000);
        // A folder holding one file, to be selected next to a plain file.
        local(new File(phone, tag + "-dir/inside.bin"), 1000);
        File target = nasFolder(tag);
        String account = CloudAccountTest.register();
        UserInfo user = CloudAccountTest.logIn(account);
        // The sysId returned here is what the finally block passes back to unbind.
        String sysId = HomeSteps.bindTheNas(user);
        try {
            HomeActivity home = AppDriver.loginCloud(account, "secret-123");
            openNasFolder(home, tag);

            UploadActivity upload = uploadMenu(home, R.id.ll_file);
            upload.findViewById(R.id.tv_edit).performClick();
            // Selecting a folder together with a file in remote mode must give the no-folder toast
            // and leave the screen open.
            clickRow(upload.findViewById(R.id.listview), tag + "-dir");
            clickRow(upload.findViewById(R.id.listview), tag + ".bin");
            upload.findViewById(R.id.tv_upload).performClick();
            assertEquals(upload.getString(R.string.pause_no_support_folder_upload_and_download),
                    ShadowToast.getTextOfLatestToast());
            assertFalse(upload.isFinishing());

            // The second round selects only the file, which the relay then carries to the NAS.
            upload.findViewById(R.id.tv_edit).performClick();
            clickRow(upload.findViewById(R.id.listview), tag + ".bin");
            upload.findViewById(R.id.tv_upload).performClick();
            assertArrives(doc, new File(target, tag + ".bin"));
            assertFalse(new File(target, tag + "-dir").exists());
        } finally {
            // The remote flag lives in a singleton, so it is set back to LAN here for later tests
            // in the same process.
            SingletonSetting.getInstance().setRemote(false);
            CloudAccountTest.unbind(user, sysId);
        }
    }

    /**
     * The picker's path label, used to tell which folder the picker is showing.
     */
    static String pickerPath(View picker) {
        return ((TextView) picker.findViewById(R.id.tv_upload_path)).getText().toString();
    }

    /**
     * Static, so the public nasFolder can also be called from other tests; removeNasFolders
     * deletes each entry and then clears the list.
     */
    private static final List<File> nasFolders = new ArrayList<>();

    /** A new folder on the NAS stand-in's disk sda1; removeNasFolders removes it. */
    public static File nasFolder(String name) {
        // The name is used as the folder's name under sda1, for example target = sda1/j14-123.
        File folder = new File(nasDisk("sda1"), name);
        folder.mkdirs();
        nasFolders.add(folder);
        return folder;
    }

    @After
    public void removeNasFolders() throws IOException {
        for (File folder : nasFolders) {
            try (Stream<Path> tree = Files.walk(folder.toPath())) {
                // Reverse order puts each child before its parent, so directories are already
                // empty when they are deleted: songs/x.mp3 goes first, then songs, then the tag
                // folder.
                tree.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        nasFolders.clear();
    }

    /**
     * Returns the random bytes it wrote, so the test can compare them with the copy on the NAS;
     * the parent directories, such as Music or DCIM/tag, are made first.
     */
    public static byte[] local(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Opens disk sda1 on Home, then its folder named name; returns Home's file list adapter. */
    public static HLBaseFileItemAdapter openNasFolder(HomeActivity home, String name) {
        // Home is put on Wi-Fi before the disk is tapped.
        HomeSteps.onWifi();
        HomeSteps.tapDisk(home, "/sda1");
        idleUntil("disk files", () -> indexOf(home.findViewById(R.id.lv_fileList), name) >= 0);
        clickRow(home.findViewById(R.id.lv_fileList), name);
        HLBaseFileItemAdapter adapter = (HLBaseFileItemAdapter) HomeSteps.adapterOf(home.findViewById(R.id.lv_fileList));
        // Waiting for the adapter's current folder item confirms the listing is inside name, not
        // still showing sda1 with the row just clicked.
        idleUntil("folder " + name, () -> adapter.getFileItem() != null && HomeSteps.name(adapter.getFileItem()).equals(name));
        return adapter;
    }

    /**
     * Taps Home's upload button, picks the menu entry (file, music or picture), follows the
     * started UploadActivity and idles once so its views are laid out.
     */
    static UploadActivity uploadMenu(HomeActivity home, int entry) {
        home.findViewById(R.id.tv_upload).performClick();
        HomeSteps.popup().findViewById(entry).performClick();
        UploadActivity upload = AppDriver.follow(home, UploadActivity.class);
        idle();
        return upload;
    }

    static void assertArrives(byte[] bytes, File file) throws Exception {
        // The upload has finished once the file reaches its full length, for example 300000 bytes
        // for the .bin; the byte comparison then checks the content.
        idleUntil(file.getName() + " on the NAS", () -> file.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    public static void idle() {
        // Robolectric's main looper is paused, so its clock is moved on 100 ms to run posted work
        // and delayed callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static AbsListView list(View view) {
        // A PullToRefreshListView wraps the real list, so the inner refreshable view is the one
        // whose adapter holds the rows.
        return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (AbsListView) view;
    }

    static int rows(View view) {
        idle();
        // A missing view or a list with no adapter yet counts as zero rows, so idleUntil keeps
        // waiting instead of failing.
        Adapter adapter = view == null ? null : list(view).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The position of the row whose file item is named name, or -1. */
    static int indexOf(View view, String name) {
        idle();
        Adapter adapter = view == null ? null : list(view).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Every slash is stripped from the item's name, so an item named "songs/" or "/songs"
            // matches "songs"; rows whose item is not a FileItem are skipped.
            if (item instanceof FileItem && name.equals(((FileItem) item).getName().replace("/", ""))) {
                return i;
            }
        }
        return -1;
    }

    /** The list's row at position: the one on screen, else the one its adapter makes. */
    static View row(AbsListView list, int position) {
        // Children are numbered from the first visible position, so a row scrolled off screen
        // gives null and the adapter builds a detached view for it.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    static void clickRow(View view, String name) {
        int position = indexOf(view, name);
        // Fails with the missing name rather than clicking row -1.
        assertFalse(name + " not listed", position < 0);
        row(list(view), position).performClick();
        idle();
    }

    /** The phone's media store, with the files table's title column as well. */
    public static class MediaFiles extends Media {
        @Override
        String view(Uri uri, List<String> args) {
            // Wraps the parent's query so each row also has a title column equal to its _data
            // path.
            return "SELECT *, _data AS title FROM (" + super.view(uri, args) + ")";
        }

        static void index(File... files) {
            // Registers this provider under the MediaStore authority, so the app's media queries
            // reach it.
            Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
            for (File file : files) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // File times are in milliseconds and the media store keeps seconds, for example
                // 5000 ms is stored as 5.
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                // Jpgs go into the images table, which the photo albums read; other files, such as
                // the mp3, go into the general files table.
                Uri uri = file.getName().endsWith(".jpg") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri("external");
                RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
            }
        }
    }
}
