/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. SQLite-backed, phone rows only: ContactsContract.CommonDataKinds.Phone.CONTENT_URI (query,
 * insert; a "photo" blob given on insert is kept as a file that the row's photo_uri names) and
 * ContactsContract.PhoneLookup.CONTENT_FILTER_URI/<number>.
 */
package co.ralvazo.stubs.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsProvider extends ContentProvider {
    private static final String[] LOOKUP_COLUMNS =
            {"_id", "display_name", "number", "photo_uri", "photo_thumb_uri"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // data1 number, data2 type (2 = mobile), data3 label
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                        + " display_name TEXT, data1 TEXT, data2 INTEGER DEFAULT 2, data3 TEXT,"
                        + " version INTEGER DEFAULT 1, photo_uri TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        SQLiteDatabase db = helper.getReadableDatabase();
        if (!"phone_lookup".equals(uri.getPathSegments().get(0))) {
            return db.query("phones", projection, selection, args, null, null, sort);
        }
        String number = uri.getLastPathSegment();
        String[] columns = (projection != null) ? projection : LOOKUP_COLUMNS;
        MatrixCursor found = new MatrixCursor(columns);
        Cursor phones = db.rawQuery("SELECT contact_id AS _id, display_name, data1 AS number,"
                + " photo_uri, photo_uri AS photo_thumb_uri FROM phones", null);
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(2))) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = phones.getString(phones.getColumnIndexOrThrow(columns[i]));
                }
                found.addRow(row);
            }
        }
        phones.close();
        return found;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        byte[] photo = values.getAsByteArray("photo");
        values.remove("photo");
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insert("phones", null, values);
        if (photo != null) {
            File file = new File(getContext().getFilesDir(), "contact-photo-" + id);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ContentValues photoUri = new ContentValues();
            photoUri.put("photo_uri", Uri.fromFile(file).toString());
            db.update("phones", photoUri, "_id = ?", new String[] {Long.toString(id)});
        }
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    /**
     * Nothing changes and 0 is returned, unlike the platform contacts provider, which updates the
     * matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /**
     * Nothing is deleted and 0 is returned, unlike the platform contacts provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    /**
     * Null here for every Uri; the platform contacts provider gives its Uris MIME types, such as
     * vnd.android.cursor.dir/phone_v2 for Phone.CONTENT_URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
