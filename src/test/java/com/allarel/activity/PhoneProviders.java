/*
 * Gives Robolectric tests a working media store and contacts provider. install() registers two
 * SQLite-backed providers, the add helpers write rows the way the camera and contacts apps would,
 * and contactNames reads them back. Each provider keeps one in-memory database made in onCreate.
 * query wraps the provider's per-URI SELECT as a subquery, so the caller's projection, selection
 * and sort order apply to that subquery's columns. The subquery's own '?' values are bound before
 * the caller's. delete and update change nothing and report 0, and getType returns null.
 */
package com.allarel.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: the phone's media store and contacts, as small SQLite-backed providers registered
 * with Robolectric under the "media" and "com.android.contacts" authorities. They answer the
 * queries and inserts the app makes (images/video with _data; contacts, phones, e-mails; raw
 * contacts and data rows).
 */
final class PhoneProviders {
    /**
     * These MIME types are stored in the mimetype column on insert and used as filters in
     * Contacts.view.
     */
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

    private PhoneProviders() {
    }

    /**
     * Registers one instance of each provider under the platform authority, so ContentResolver
     * calls on those URIs reach them.
     */
    static void install() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Indexes a picture file as the camera app would. */
    static void addImage(android.content.ContentResolver resolver, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // DATE_MODIFIED is in seconds, while lastModified is in milliseconds, hence the division
        // by 1000.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        // Media.insert takes the kind from this URI's second path segment, "images" here.
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Adds a contact with one phone number and one e-mail, as the phone's contacts app would. */
    static void addContact(android.content.ContentResolver resolver, String name, String phone, String email) {
        // An empty ContentValues makes a bare raw contact; its new id, parsed from the returned
        // URI, links the data rows.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        // Each pair is a MIME type and its data1 value: the name, the number or the address.
        String[][] rows = {{NAME, name}, {PHONE, phone}, {EMAIL, email}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            values.put(ContactsContract.Data.MIMETYPE, row[0]);
            values.put("data1", row[1]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /** The display names of the phone's contacts. */
    static List<String> contactNames(android.content.ContentResolver resolver) {
        List<String> names = new ArrayList<>();
        // display_name comes from the contacts view's subquery and is null for a raw contact
        // without a name row.
        try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            }
        }
        return names;
    }

    /** Base: one in-memory database; query runs the selection over the view a URI names. */
    abstract static class Sql extends ContentProvider {
        /**
         * One database per provider instance; it stays null until onCreate runs.
         */
        SQLiteDatabase db;

        /** The SQL of the rows a URI names, its '?' values in args. */
        abstract String view(Uri uri, List<String> args);

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lives only as long as the provider.
            db = SQLiteDatabase.create(null);
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null projection selects every column the view yields.
            String columns = projection == null ? "*" : String.join(",", projection);
            List<String> all = new ArrayList<>();
            // Example: an images query with selection "_data = ?" and args ["/x.jpg"] gives all =
            // ["images", "/x.jpg"] and SQL SELECT * FROM (…WHERE kind = ?) WHERE _data = ?. The
            // view's placeholder comes first, so its value must be added first.
            String sql = "SELECT " + columns + " FROM (" + view(uri, all) + ")"
                    + (selection == null ? "" : " WHERE " + selection)
                    + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
            // The caller's values are appended after the view's, matching the placeholder order in
            // sql.
            if (args != null) {
                all.addAll(Arrays.asList(args));
            }
            return db.rawQuery(sql, all.toArray(new String[0]));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static class Media extends Sql {
        @Override
        public boolean onCreate() {
            super.onCreate();
            // Images and video share one table, with kind telling them apart.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, _data TEXT, date_modified INTEGER)");
            return true;
        }

        private static String kind(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        String view(Uri uri, List<String> args) {
            args.add(kind(uri));
            return "SELECT _id, _data, date_modified FROM files WHERE kind = ?";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put("kind", kind(uri));
            // The new row id is appended so callers can read it back with ContentUris.parseId.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }
    }

    public static class Contacts extends Sql {
        @Override
        public boolean onCreate() {
            super.onCreate();
            db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 TEXT)");
            return true;
        }

        @Override
        String view(Uri uri, List<String> args) {
            // Paths seen here include /contacts, /data/phones, /data/emails and /raw_contacts.
            String path = uri.getPath();
            if (path.startsWith("/contacts")) {
                args.add(NAME);
                args.add(PHONE);
                // One row per raw contact, so a contact's _id equals its raw id. has_phone_number
                // is 1 or 0 from EXISTS.
                return "SELECT r._id AS _id,"
                        + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = ?) AS display_name,"
                        + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = ?) AS has_phone_number"
                        + " FROM raw r";
            }
            // Phone and e-mail paths filter by their MIME type; any other data path binds "%",
            // which LIKE matches against every row.
            args.add(path.startsWith("/data/phones") ? PHONE : path.startsWith("/data/emails") ? EMAIL : "%");
            // contact_id is aliased from raw_contact_id, since each raw contact serves as its own
            // contact.
            return "SELECT _id, raw_contact_id AS contact_id, raw_contact_id, mimetype, data1, data2 FROM data"
                    + " WHERE mimetype LIKE ?";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // raw_contacts URIs go to the raw table; every other insert goes to data.
            String table = uri.getPath().startsWith("/raw_contacts") ? "raw" : "data";
            // SQLite cannot insert a row with no columns and no null-column hack, so an explicit
            // null account_type gives a row holding only its new id.
            if (values.size() == 0) {
                values.putNull("account_type");
            }
            return ContentUris.withAppendedId(uri, db.insert(table, null, values));
        }
    }
}
