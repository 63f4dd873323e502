/*
 * Reads one SMS row by id at construction and answers its thread, body and the sender's contact
 * data from that snapshot.
 */
package co.ralvazo.SmsMms.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.Telephony;

import co.ralvazo.SmsMms.data.AvatarFactory;

/**
 * One message of the SMS store, by id: its thread, text and sender.
 */
public class Message2 {
    private long threadId;
    private String address;
    private String body;

    public Message2(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id),
                new String[] {Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY},
                null, null, null);
        if (cursor.moveToFirst()) {
            // Indexes 0 to 2 follow the projection order above; when no row matches, threadId
            // stays 0 and address and body stay null.
            threadId = cursor.getLong(0);
            address = cursor.getString(1);
            body = cursor.getString(2);
        }
        cursor.close();
    }

    public long getThreadId() {
        return threadId;
    }

    public String getBody() {
        return body;
    }

    public String getContactName() {
        // Blocks for a contact lookup the first time an address is asked for; later calls reuse
        // the shared cached contact.
        return AvatarFactory.get(address, true).getName();
    }

    /** The sender's contact photo, or null. */
    public Bitmap getPhoto() {
        return AvatarFactory.get(address, true).getPhoto();
    }
}
