/*
 * Reads the contacts provider, writes a backup file and restores one, with no shared state between
 * calls. getAllContacts walks the Contacts table and, for each row, runs separate Data queries for
 * phone numbers and e-mails through queryData, so each contact costs up to two extra queries.
 * contactsToFile serializes one ArrayList, and fileToContacts reads it back through an
 * ObjectInputStream that accepts only the classes that list holds. restoreContact feeds each
 * contact to insertContact, which creates an account-less raw contact first and then attaches
 * name, phone and e-mail data rows to its id.
 */
package com.calberio.nassdk.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.calberio.nassdk.callback.ActionCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the phone's contacts, writes them to a backup file (.hlc, a Java-serialized
 * ArrayList of HLContact), reads such a file back and restores its contacts into the phone.
 */
public class HLContactUtils {

    /**
     * HAS_PHONE_NUMBER is read so that getAllContacts can skip the phone query for contacts whose
     * flag is 0.
     */
    private static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER
    };

    /**
     * Every row of the contacts table with its phone numbers and e-mails. Never null: an
     * unavailable provider or a missing READ_CONTACTS permission gives the contacts read so far.
     */
    public static List<HLContact> getAllContacts(ContentResolver resolver) {
        // Contacts are added as each row is read, so a SecurityException part-way through returns
        // the ones already built.
        List<HLContact> contacts = new ArrayList<HLContact>();
        Cursor cursor = null;
        try {
            // No selection and no sort order, so every Contacts row comes back in the provider's
            // own order.
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null, null);
            // The resolver may return null when the provider cannot be reached; that gives an
            // empty list.
            if (cursor == null) {
                return contacts;
            }
            // getColumnIndex returns -1 for a column the cursor lacks; the check below relies on
            // that.
            int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int hasPhoneIndex = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            while (cursor.moveToNext()) {
                HLContact contact = new HLContact();
                String contactId = cursor.getString(idIndex);
                contact.setContactId(contactId);
                contact.setName(cursor.getString(nameIndex));
                // A missing flag column (-1) still queries phones; otherwise a flag of 0 leaves
                // setPhones uncalled for that contact.
                if (hasPhoneIndex < 0 || cursor.getInt(hasPhoneIndex) > 0) {
                    contact.setPhones(queryData(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId));
                }
                // E-mails are queried for every contact because the projection has no e-mail flag.
                // With 3 contacts that have numbers this makes 1 + 3 + 3 = 7 queries.
                contact.setEmails(queryData(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId));
                contacts.add(contact);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on the normal path, the early return and the
            // exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * The "data1" values (number or address) of one contact's rows in uri, or null when it has
     * none.
     */
    private static String[] queryData(ContentResolver resolver, Uri uri, String contactIdColumn, String contactId) {
        // The id is bound through the "?" placeholder. "data1" is the column that Phone.NUMBER and
        // Email.ADDRESS both name in the Data table.
        Cursor cursor = resolver.query(uri, new String[]{"data1"}, contactIdColumn + "=?", new String[]{contactId}, null);
        if (cursor == null) {
            return null;
        }
        // The finally block closes the cursor even if reading a row throws; exceptions from the
        // query itself go to the caller.
        try {
            List<String> values = new ArrayList<String>();
            int index = cursor.getColumnIndex("data1");
            while (cursor.moveToNext()) {
                values.add(cursor.getString(index));
            }
            // No rows gives null rather than an empty array, which insertContact tests for. Two
            // phone rows give a String[2] in cursor order.
            return values.isEmpty() ? null : values.toArray(new String[values.size()]);
        } finally {
            cursor.close();
        }
    }

    /**
     * The number of rows in the contacts table, the same rows getAllContacts and a backup
     * hold; 0 when it cannot be read.
     */
    public static int getContactsCount(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            // Only _ID is requested because only the row count is used.
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                    null, null, null);
            return cursor == null ? 0 : cursor.getCount();
        } catch (SecurityException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the contacts to path (parent folders are created), replacing any file there.
     * Returns false when the file could not be written.
     */
    public static boolean contactsToFile(List<HLContact> contacts, String path) {
        // For a bare file name getParentFile is null, so no folder is created.
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; a folder that still does not exist makes the
            // FileOutputStream throw, and the method returns false.
            parent.mkdirs();
        }
        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the old backup is replaced.
            out = new ObjectOutputStream(new FileOutputStream(file));
            // Copying into a new ArrayList means the stream always holds ArrayList, a class
            // fileToContacts accepts, whatever List the caller passed. A null list writes an empty
            // one.
            out.writeObject(contacts == null ? new ArrayList<HLContact>() : new ArrayList<HLContact>(contacts));
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // A failure while closing is only logged; it does not change the value already
            // returned.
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
     * The contacts in a file written by contactsToFile. A missing or unreadable file, or one of
     * another kind, gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<HLContact> fileToContacts(String path) {
        // Every failure path returns this list, so callers never get null.
        List<HLContact> contacts = new ArrayList<HLContact>();
        // Missing paths and directories are rejected before any stream is opened.
        if (path == null || !new File(path).isFile()) {
            return contacts;
        }
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            // fileIn is kept separately because the ObjectInputStream constructor reads the stream
            // header and can throw before "in" is assigned.
            fileIn = new FileInputStream(path);
            in = new ObjectInputStream(fileIn) {
                // Only the classes contactsToFile writes are read; any other stops the read.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Names are compared exactly. A rejected class throws InvalidClassException,
                    // which the catch below logs, and an empty list is returned.
                    if (!Arrays.asList(ArrayList.class.getName(), HLContact.class.getName(), String[].class.getName())
                            .contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not part of a contact backup");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Only the first object in the file is read.
            Object obj = in.readObject();
            // A top-level object that is not a List is ignored, and list items that are not
            // HLContact, null among them, are skipped.
            if (obj instanceof List) {
                for (Object item : (List<Object>) obj) {
                    if (item instanceof HLContact) {
                        contacts.add((HLContact) item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing "in" also closes the file stream it wraps; fileIn is closed directly only
            // when the wrapper was never built.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return contacts;
    }

    /**
     * Inserts each contact into the phone as a new raw contact with its name, phone numbers
     * (mobile) and e-mails (home). Runs on the caller's thread. acb gets onProcessing(contact)
     * after each contact and onFinished(contacts) at the end; an error stops the restore with
     * onException(e).
     */
    public static void restoreContact(ContentResolver resolver, List<HLContact> contacts, ActionCallBack acb) {
        // acb is called without a null check. A null contacts list goes straight to
        // onFinished(null).
        try {
            if (contacts != null) {
                for (HLContact contact : contacts) {
                    // Each contact is inserted before onProcessing, and contacts inserted before a
                    // failure stay in the phone.
                    insertContact(resolver, contact);
                    acb.onProcessing(contact);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            acb.onException(e);
            return;
        }
        // onFinished is outside the try, so an exception it throws reaches the caller.
        acb.onFinished(contacts);
    }

    private static void insertContact(ContentResolver resolver, HLContact contact) {
        ContentValues values = new ContentValues();
        // Null account type and name make a raw contact that belongs to no account.
        values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        // The raw contact is inserted first because every data row below needs its id.
        Uri rawUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
        if (rawUri == null) {
            throw new IllegalStateException("contacts provider refused a new raw contact");
        }
        // parseId takes the last path segment of the returned URI; for example,
        // .../raw_contacts/57 gives 57.
        long rawId = ContentUris.parseId(rawUri);

        if (contact.getName() != null) {
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName());
            // Data inserts are not checked; a refused row is skipped silently.
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        if (contact.getPhones() != null) {
            for (String phone : contact.getPhones()) {
                if (phone == null) {
                    continue;
                }
                values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
                // Every number is stored as mobile because the backup keeps only the "data1"
                // value, not the original type.
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
        if (contact.getEmails() != null) {
            for (String email : contact.getEmails()) {
                if (email == null) {
                    continue;
                }
                values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Email.DATA, email);
                // Every e-mail is stored as home, for the same reason as phone numbers.
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
    }
}
