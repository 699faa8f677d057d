/*
 * Adds two contacts tagged for this run to the phone's providers, empties the NAS Contacts backup
 * folder, and opens the contact backup screen from the tools tab with its service bound. It then
 * runs a manual backup and checks the new .hlc file on the disk. It turns auto backup on and waits
 * for a second file after a third contact is added. It opens the backup list, shows the newest
 * backup's contacts, and restores all of them, so each name ends up twice on the phone. backups,
 * newest and names read the folder directly, and rows unwraps the list's adapter.
 */
package com.allarel.activity;

import static com.allarel.StandIns.idleUntil;
import static com.allarel.StandIns.nasDisk;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allarel.R;
import com.calberio.nassdk.contact.HLContact;
import com.calberio.nassdk.contact.HLContactUtils;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.backup.ContactBackupServiceImpl;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Contact backup from the tools tab, auto backup, the list of backups, view and restore. */
@RunWith(RobolectricTestRunner.class)
public class ContactBackupJobTest {

    @Test
    public void contactsBackUpAutoBackUpAndRestoreFromTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver phone = app.getContentResolver();
        // The providers are installed before permissions are granted and contacts are written.
        PhoneProviders.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The tag makes names, numbers and emails unique to this run.
        String tag = "" + System.nanoTime();
        PhoneProviders.addContact(phone, "Ann " + tag, "+100" + tag, "ann" + tag + "@example.com");
        PhoneProviders.addContact(phone, "Bob " + tag, "+200" + tag, "bob" + tag + "@example.com");
        // The first contact backup onto this NAS: no Contacts folder yet.
        File nasContacts = new File(nasDisk("sda1"), "Backup/robolectric/Contacts");
        // Paths are deleted deepest first, so each directory is empty by the time it is deleted.
        if (nasContacts.exists()) {
            Files.walk(nasContacts.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }

        // The service is made bindable before the screen opens and started after, so the screen
        // can bind to it.
        ServiceController<ContactBackupServiceImpl> service = JobSteps.bindable(ContactBackupServiceImpl.class);
        PhotoBackUpActivity1 screen = JobSteps.open(JobSteps.toolsTab(), R.id.ll_backUp_contact, PhotoBackUpActivity1.class);
        JobSteps.started(service);
        TextView local = screen.findViewById(R.id.tv_local);
        TextView copy = screen.findViewById(R.id.tv_copy);
        idleUntil("contacts counted", () -> {
            // Each poll moves the main looper forward 200 ms, so delayed work posted by the screen
            // gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The expected text is the local_count string followed by the count, for example that
            // string plus "2".
            return local.getText().toString().equals(screen.getString(R.string.local_count) + 2)
                    && copy.getText().toString().equals(screen.getString(R.string.backup_the));
        });

        // Manual backup: one .hlc with the phone's contacts.
        copy.performClick();
        // Waits for both the single file on the disk and the toast, since either can come first.
        idleUntil("backed up", () -> backups(nasContacts).size() == 1
                && screen.getString(R.string.backup_end).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(screen.getString(R.string.backup_end), ((TextView) screen.findViewById(R.id.tv_surplus)).getText().toString());
        // The backup holds exactly the two tagged contacts, Ann before Bob.
        assertEquals(List.of("Ann " + tag, "Bob " + tag), names(newest(nasContacts)));
        assertEquals(screen.getString(R.string.cloud_count) + 2, ((TextView) screen.findViewById(R.id.tv_cloud)).getText().toString());

        // Auto backup: a contact added on the phone is backed up by itself.
        JobSteps.tap(screen.findViewById(R.id.toggleView));
        PhoneProviders.addContact(phone, "Cy " + tag, "+300" + tag, "cy" + tag + "@example.com");
        // Two files, and three names in the newest: auto backup wrote a full new backup that
        // includes Cy.
        idleUntil("auto backup", () -> backups(nasContacts).size() == 2 && names(newest(nasContacts)).size() == 3);
        // A second tap turns auto backup off again.
        JobSteps.tap(screen.findViewById(R.id.toggleView));

        // The list of backups, newest first; the newest opens in ContactActivity.
        idleUntil("list enabled", () -> screen.findViewById(R.id.rl_lookCopyPhoto).isEnabled()
                && copy.getText().toString().equals(screen.getString(R.string.backup_the)));
        screen.findViewById(R.id.rl_lookCopyPhoto).performClick();
        ListView list = ((PullToRefreshListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_fileList)).getRefreshableView();
        idleUntil("backups listed", () -> list.getAdapter() != null && rows(list).getCount() == 2);
        // Item 0 of the list must be the same file that newest picks on the disk.
        FileItem first = (FileItem) rows(list).getItem(0);
        assertEquals(newest(nasContacts).getName(), first.getName());
        rows(list).getView(0, null, list).performClick();
        ContactActivity contacts = JobSteps.follow(screen, ContactActivity.class);
        ListView shown = contacts.findViewById(R.id.lv_contact_popwindow);
        idleUntil("contacts shown", () -> shown.getAdapter() != null && shown.getAdapter().getCount() == 3);

        // Restore all: the backup's contacts are written into the phone.
        contacts.findViewById(R.id.contacts_restore_all).performClick();
        idleUntil("restored", () -> contacts.getString(R.string.recover_end).equals(ShadowToast.getTextOfLatestToast()));
        List<String> names = PhoneProviders.contactNames(phone);
        Collections.sort(names);
        // Restoring adds the contacts rather than replacing them, so each of the three names
        // appears twice after sorting.
        assertEquals(List.of("Ann " + tag, "Ann " + tag, "Bob " + tag, "Bob " + tag, "Cy " + tag, "Cy " + tag), names);
    }

    private static ListAdapter rows(ListView list) {
        // The pull-to-refresh list wraps its adapter with header views; unwrapping it means only
        // backup rows are counted and fetched.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static List<File> backups(File dir) {
        List<File> files = new ArrayList<>();
        // listFiles returns null when the folder does not exist; that case gives an empty list.
        File[] all = dir.listFiles((d, name) -> name.endsWith(".hlc"));
        if (all != null) {
            Collections.addAll(files, all);
        }
        // Sorted by name; newest takes the last file in this order.
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private static File newest(File dir) {
        List<File> files = backups(dir);
        return files.get(files.size() - 1);
    }

    private static List<String> names(File hlc) {
        List<String> names = new ArrayList<>();
        for (HLContact contact : HLContactUtils.fileToContacts(hlc.getPath())) {
            names.add(contact.getName());
        }
        return names;
    }
}
