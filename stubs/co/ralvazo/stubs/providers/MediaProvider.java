/*
 * Stand-in for the phone's media store (authority media), which Robolectric lacks. SQLite-backed:
 * MediaStore.{Images,Audio,Video}.Media.EXTERNAL_CONTENT_URI rows (query, insert) with the
 * MediaColumns the app reads; _display_name defaults to the file name in _data. The scanner's
 * "scan_file" call (MediaStore.scanFile, which Android runs on a file:// camera output) lists the
 * file and answers its content Uri; a row's uri opens its file.
 */
package co.ralvazo.stubs.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
    /** content://media/external/<kind>/media, in the order of MediaStore.Files media types. */
    private static final List<String> KINDS = Arrays.asList("", "images", "audio", "video");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER,"
                        + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT,"
                        + " _size INTEGER, date_added INTEGER, date_modified INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String where = "media_type = ?" + ((selection != null) ? " AND (" + selection + ")" : "");
        String[] all = new String[(args != null) ? args.length + 1 : 1];
        all[0] = Integer.toString(KINDS.indexOf(uri.getPathSegments().get(1)));
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return helper.getReadableDatabase().query("files", projection, where, all, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        values.put("media_type", KINDS.indexOf(uri.getPathSegments().get(1)));
        if (!values.containsKey("_display_name")) {
            values.put("_display_name", new File(values.getAsString("_data")).getName());
        }
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("files", null, values));
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        String mime = URLConnection.guessContentTypeFromName(path);
        int type = 0;
        for (int i = 1; i < KINDS.size(); i++) {
            if (mime != null && mime.startsWith(KINDS.get(i).substring(0, 5))) {
                type = i;
            }
        }
        ContentValues values = new ContentValues();
        values.put("media_type", type);
        values.put("_data", path);
        values.put("_display_name", new File(path).getName());
        values.put("mime_type", mime);
        long id = helper.getWritableDatabase().insert("files", null, values);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(Uri.parse("content://media/external/"
                + ((type == 0) ? "file" : KINDS.get(type) + "/media")), id));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor row = query(uri, new String[] {"_data"}, "_id = ?", new String[] {uri.getLastPathSegment()}, null);
        try {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            row.close();
        }
    }

    /**
     * Nothing changes and 0 is returned, unlike the platform media store, which updates the
     * matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /**
     * Nothing is deleted and 0 is returned, unlike the platform media store.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    /**
     * Null here for every Uri; the platform media store answers a MIME type for its item and
     * directory Uris.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
