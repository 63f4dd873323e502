/*
 * Builds a snapshot of one SMS thread from the thread-list provider: its id, date, snippet and the
 * contacts of its recipients. The thread row lists its recipients as space-separated ids. Each id
 * is resolved through the canonical-address provider to an address, and then to the shared
 * AvatarFactory contact for that address. load fetches one row by thread id and falls back to an
 * empty snapshot, so callers always get an object.
 */
package co.ralvazo.SmsMms.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import co.ralvazo.SmsMms.model.ConversationQuery;
import co.ralvazo.SmsMms.provider.SmsContract;

/**
 * One SMS thread of the thread list: its id, date, latest text and recipients.
 */
public class ConversationLoader {
    private long id;
    private long date;
    private String body;
    private final RecipientList recipients = new RecipientList();

    /** Reads the current row of a thread-list cursor; the recipients are looked up now. */
    public static ConversationLoader from(Context context, Cursor cursor) {
        return from(context, cursor, true);
    }

    private static ConversationLoader from(Context context, Cursor cursor, boolean canBlock) {
        ConversationLoader conversation = new ConversationLoader();
        // Columns are read by name, so the cursor must come from a query that includes them, as
        // ConversationQuery.PROJECTION does.
        conversation.id = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Threads._ID));
        conversation.date = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Threads.DATE));
        conversation.body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Threads.SNIPPET));
        String recipientIds =
                cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Threads.RECIPIENT_IDS));
        // For example, recipient_ids "3 7" gives two queries, canonical-address/3 and
        // canonical-address/7, and two contacts in that order; an id with no row is skipped.
        for (String recipientId : recipientIds.split(" ")) {
            Cursor address = context.getContentResolver().query(
                    Uri.parse("content://mms-sms/canonical-address/" + recipientId),
                    null, null, null, null);
            if (address != null) {
                if (address.moveToFirst()) {
                    // With canBlock false the contact may keep an empty name until some caller
                    // looks it up.
                    conversation.recipients.add(AvatarFactory.get(address.getString(
                            address.getColumnIndexOrThrow(Telephony.CanonicalAddressesColumns.ADDRESS)),
                            canBlock));
                }
                address.close();
            }
        }
        return conversation;
    }

    /** The thread with this id; an unknown thread has no recipients. */
    public static ConversationLoader load(Context context, long threadId, boolean canBlock) {
        ConversationLoader conversation = null;
        Cursor cursor = context.getContentResolver().query(SmsContract.CONVERSATIONS_URI,
                ConversationQuery.PROJECTION, Telephony.Threads._ID + " = ?",
                new String[] {Long.toString(threadId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                conversation = from(context, cursor, canBlock);
            }
            cursor.close();
        }
        // With no row or no cursor, the id is set but the date is 0, the body is null and the
        // recipient list is empty.
        if (conversation == null) {
            conversation = new ConversationLoader();
            conversation.id = threadId;
        }
        return conversation;
    }

    public static ConversationLoader get(Context context, long threadId, boolean canBlock) {
        return load(context, threadId, canBlock);
    }

    /** The thread of this number, made if there is none yet. */
    public static long getThreadId(Context context, String number) {
        return Telephony.Threads.getOrCreateThreadId(context, number);
    }

    public RecipientList getRecipients() {
        return recipients;
    }

    public long getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public String getBody() {
        return body;
    }
}
