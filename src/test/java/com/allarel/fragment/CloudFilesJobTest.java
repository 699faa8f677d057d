/*
 * Drives the app through a cloud login against a NAS bound to a freshly registered account, and
 * checks that listing, opening, creating, renaming, deleting and searching act on the real folder
 * under StandIns.nasDisk("sda1"). logIn writes the test folder and its files, registers and logs
 * in an account, binds the NAS, and only then logs the app in, so Home starts with the bound
 * device. unbind undoes the binding and removes the files. Both tests use HomeSteps and
 * EditBarJobTest helpers and wait for a listing or a file state before each next tap.
 */
package com.allarel.fragment;

import static com.allarel.HomeSteps.adapterOf;
import static com.allarel.HomeSteps.awaitListing;
import static com.allarel.HomeSteps.names;
import static com.allarel.HomeSteps.popup;
import static com.allarel.HomeSteps.row;
import static com.allarel.HomeSteps.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.allarel.AppDriver;
import com.allarel.HomeSteps;
import com.allarel.R;
import com.allarel.StandIns;
import com.allarel.activity.HomeActivity;
import com.allarel.activity.SearchActivity;
import com.allarel.global.GlobalContent;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.RemoteFileItem;
import com.calberio.user.api.CloudAccountTest;
import com.calberio.user.api.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** From a cloud login: the bound NAS's disks, folders, files, edit bar and search, over the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudFilesJobTest {
    /**
     * The nanoTime suffix makes the folder name and the a-<key>.txt file name unique to this run,
     * so leftovers from other runs never share them.
     */
    private final String key = "c" + System.nanoTime();
    private final String top = "cloud-" + key;
    /**
     * The folder sits on disk sda1, so the app reaches it by opening /sda1 and then the row named
     * top.
     */
    private final File dir = new File(StandIns.nasDisk("sda1"), top);
    private UserInfo user;
    private String sysId;
    private HomeActivity home;

    @Before
    public void logIn() throws Exception {
        new File(dir, "inner").mkdirs();
        // Each file holds its own relative name as content, which the cached-copy check reads
        // back; inner/x.txt relies on the mkdirs above.
        for (String name : new String[] {"a-" + key + ".txt", "r.txt", "d.txt", "inner/x.txt"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        String account = CloudAccountTest.register();
        user = CloudAccountTest.logIn(account);
        // sysId is kept both for unbinding afterwards and for comparing with the device the app
        // picks as current.
        sysId = HomeSteps.bindTheNas(user);
        home = AppDriver.loginCloud(account, "secret-123");
    }

    @After
    public void unbind() throws Exception {
        CloudAccountTest.unbind(user, sysId);
        // Sorting paths in reverse puts every child before its parent (.../inner/x.txt before
        // .../inner), so each folder is already empty when it is deleted; entries the tests add,
        // such as made or renamed.txt, are removed the same way.
        Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }

    @Test
    public void homeFoldersAndFilesOfTheBoundNas() throws Exception {
        // Over the cloud, the same disk names must show as HomeJobTest reads from the disk folder,
        // compared as sorted sets so row order does not matter.
        assertEquals(HomeJobTest.standInDisks(), HomeJobTest.shown(HomeSteps.diskRows(home)));
        assertEquals(sysId, GlobalContent.getInstance().getCurrentDevice().getSysId());
        HLBaseFileItemAdapter files = HomeSteps.openDisk(home, "/sda1");
        View list = home.findViewById(R.id.lv_fileList);
        // Each awaitListing names the folder and the entries that must show in the adapter before
        // the next row is tapped.
        awaitListing(files, "sda1", top);
        row(files, list, top).performClick();
        awaitListing(files, top, "inner", "r.txt");
        assertTrue(files.getFileItem() instanceof RemoteFileItem);   // over the cloud, not Samba
        row(files, list, "inner").performClick();
        awaitListing(files, "inner", "x.txt");
        // Back climbs from inner to top, which the listing that follows confirms.
        home.findViewById(R.id.ivBack).performClick();
        awaitListing(files, top, "inner");

        // A document opens from its cached copy, fetched through the relay.
        HomeSteps.onWifi();
        row(files, list, "a-" + key + ".txt").performClick();
        // OpenFileJobTest.chosen returns the intent the open started; its data path is the local
        // copy fetched from the NAS.
        File cached = new File(OpenFileJobTest.chosen(home).getData().getPath());
        assertEquals("a-" + key + ".txt", new String(Files.readAllBytes(cached.toPath())));
        // Deleting the copy keeps it from lingering in the phone's cache after the test.
        cached.delete();

        home.findViewById(R.id.ll_orico_new).performClick();
        View form = popup();
        ((EditText) form.findViewById(R.id.et_newforder)).setText("made");
        form.findViewById(R.id.tv_confirm).performClick();
        awaitListing(files, top, "made");
        // The new folder must exist on the disk itself, not only as a row in the list.
        assertTrue(new File(dir, "made").isDirectory());
    }

    @Test
    public void editBarAndSearchOverTheCloud() {
        HLBaseFileItemAdapter files = HomeSteps.openDisk(home, "/sda1");
        View list = home.findViewById(R.id.lv_fileList);
        awaitListing(files, "sda1", top);
        row(files, list, top).performClick();
        // r.txt and d.txt are consumed below, one by the rename and one by the delete.
        awaitListing(files, top, "r.txt", "d.txt");

        EditBarJobTest.check(files, list, "r.txt");
        EditBarJobTest.bar(files, R.id.ll_more);
        popup().findViewById(R.id.tv_rename).performClick();
        View form = popup();
        ((EditText) form.findViewById(R.id.et_newforder)).setText("renamed.txt");
        form.findViewById(R.id.tv_confirm).performClick();
        // Only the disk is checked here: the old name must be gone and the new name present.
        runUntil("renamed", () -> new File(dir, "renamed.txt").isFile() && !new File(dir, "r.txt").exists());
        EditBarJobTest.check(files, list, "d.txt");
        EditBarJobTest.delete(home, files);
        runUntil("deleted", () -> !new File(dir, "d.txt").exists());

        home.findViewById(R.id.ll_orico_search).performClick();
        SearchActivity search = HomeSteps.opened(home, SearchActivity.class);
        EditText text = (EditText) search.findViewById(R.id.et_search);
        // The key text occurs in the file name a-<key>.txt, and the assertions below expect
        // exactly that one hit.
        text.setText(key);
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View hits = search.findViewById(R.id.lv_search);
        // The wait ends only when the hit list has an adapter with exactly one row, so the name
        // and type checks below can read row 0.
        runUntil("hits", () -> adapterOf(hits) != null && adapterOf(hits).getCount() == 1);
        assertEquals(Arrays.asList("a-" + key + ".txt"), names((HLBaseFileItemAdapter) adapterOf(hits)));
        assertTrue(((HLBaseFileItemAdapter) adapterOf(hits)).getList().get(0) instanceof RemoteFileItem);
    }
}
