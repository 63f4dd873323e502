/*
 * Stand-in for the phone's SMS/MMS store (the telephony provider, authorities "sms" and
 * "mms-sms"), which Robolectric lacks. SQLite-backed, SMS only: content://sms[/<box>][/<id>], the
 * thread list content://mms-sms/conversations, one thread's messages
 * content://mms-sms/conversations/<id>, content://mms-sms/threadID?recipient=... (what
 * Telephony.Threads.getOrCreateThreadId asks) and content://mms-sms/canonical-address/<id>.
 * Tests register it under both authorities with Robolectric.setupContentProvider.
 */
package co.ralvazo.stubs.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class TelephonyProvider extends ContentProvider {
    /** Box names in the order of their Telephony.Sms.MESSAGE_TYPE_* values. */
    private static final List<String> BOXES =
            Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    /** What the real provider's triggers keep up to date in the thread list. */
    private static final String UPDATE_THREADS = "UPDATE threads SET"
            + " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id),"
            + " date = COALESCE((SELECT MAX(date) FROM sms WHERE thread_id = threads._id), date),"
            + " snippet = (SELECT body FROM sms WHERE thread_id = threads._id ORDER BY date DESC LIMIT 1),"
            + " read = NOT EXISTS (SELECT 1 FROM sms WHERE thread_id = threads._id AND read = 0)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "telephony.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER,"
                        + " address TEXT, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                        + " type INTEGER, body TEXT, locked INTEGER DEFAULT 0,"
                        + " sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0,"
                        + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT,"
                        + " read INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
                // A thread's messages as the mms-sms provider lists them.
                db.execSQL("CREATE VIEW messages AS SELECT 'sms' AS transport_type, *,"
                        + " date AS normalized_date FROM sms");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> path = uri.getPathSegments();
        Cursor cursor;
        if ("sms".equals(uri.getAuthority())) {
            Where where = smsWhere(uri, selection, args);
            cursor = db.query("sms", projection, where.selection, where.args, null, null, sort);
        } else if (path.get(0).equals("threadID")) {
            cursor = threadOf(db, uri.getQueryParameters("recipient"));
        } else if (path.get(0).equals("canonical-address")) {
            cursor = db.query("canonical_addresses", projection, "_id = ?",
                    new String[] {path.get(1)}, null, null, sort);
        } else if (path.size() > 1) {
            Where where = new Where(selection, args).and("thread_id", path.get(1));
            cursor = db.query("messages", projection, where.selection, where.args, null, null, sort);
        } else {
            cursor = db.query("threads", projection, selection, args, null, null, sort);
        }
        // As the real providers do: any change to the store reaches every open cursor.
        cursor.setNotificationUri(getContext().getContentResolver(),
                "sms".equals(uri.getAuthority()) ? Telephony.Sms.CONTENT_URI : Telephony.MmsSms.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (!uri.getPathSegments().isEmpty()) {
            values.put(Telephony.Sms.TYPE, BOXES.indexOf(uri.getPathSegments().get(0)));
        }
        // Rows keep only the thread_id and date the caller gives. The platform SMS provider fills
        // a missing thread_id from the address through its thread lookup, and a missing date with
        // the current time.
        long id = helper.getWritableDatabase().insert("sms", null, values);
        changed();
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        Where where = smsWhere(uri, selection, args);
        int count = helper.getWritableDatabase().update("sms", values, where.selection, where.args);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Where where = smsWhere(uri, selection, args);
        int count = helper.getWritableDatabase().delete("sms", where.selection, where.args);
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the platform provider gives a MIME type for the URIs it serves.
        return null;
    }

    /** content://sms/<box>/<id>: the box and the id narrow the selection. */
    private static Where smsWhere(Uri uri, String selection, String[] args) {
        Where where = new Where(selection, args);
        for (String segment : uri.getPathSegments()) {
            if (TextUtils.isDigitsOnly(segment)) {
                where.and(Telephony.Sms._ID, segment);
            } else {
                where.and(Telephony.Sms.TYPE, Integer.toString(BOXES.indexOf(segment)));
            }
        }
        return where;
    }

    private void changed() {
        // A thread left with no messages stays in the list with a count of zero. The platform
        // provider removes such threads when it updates them.
        helper.getWritableDatabase().execSQL(UPDATE_THREADS);
        getContext().getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_URI, null);
    }

    /** The thread of exactly these recipients, made on first use, as an _id cursor. */
    private Cursor threadOf(SQLiteDatabase db, List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String recipient : recipients) {
            ids.add(addressId(db, recipient));
        }
        String[] key = {TextUtils.join(" ", ids)};
        Cursor thread = db.query("threads", new String[] {"_id"}, "recipient_ids = ?", key, null, null, null);
        if (thread.getCount() == 0) {
            thread.close();
            ContentValues values = new ContentValues();
            values.put("recipient_ids", key[0]);
            values.put("date", System.currentTimeMillis());
            db.insert("threads", null, values);
            thread = db.query("threads", new String[] {"_id"}, "recipient_ids = ?", key, null, null, null);
        }
        return thread;
    }

    /** Phone numbers match as the real provider matches them; other addresses only exactly. */
    private static long addressId(SQLiteDatabase db, String address) {
        Cursor known = db.query("canonical_addresses", null, null, null, null, null, null);
        try {
            while (known.moveToNext()) {
                String other = known.getString(1);
                if (address.equals(other) || (PhoneNumberUtils.isWellFormedSmsAddress(address)
                        && PhoneNumberUtils.compare(address, other))) {
                    return known.getLong(0);
                }
            }
        } finally {
            known.close();
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return db.insert("canonical_addresses", null, values);
    }

    /** A selection and its arguments, narrowed by "column = ?" clauses. */
    private static final class Where {
        String selection;
        String[] args;

        Where(String selection, String[] args) {
            this.selection = selection;
            this.args = (args != null) ? args : new String[0];
        }

        Where and(String column, String value) {
            selection = column + " = ?" + ((selection != null) ? " AND (" + selection + ")" : "");
            String[] all = new String[args.length + 1];
            all[0] = value;
            System.arraycopy(args, 0, all, 1, args.length);
            args = all;
            return this;
        }
    }
}
