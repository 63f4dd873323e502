/*
 * Small helpers for the SMS store: marking every message seen, and telling outgoing box types from
 * incoming ones.
 */
package co.ralvazo.SmsMms.util;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony;

public final class PhoneNormalizer {
    /** Marks every SMS in the store seen. */
    public static void markAllSeen(Context context) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.SEEN, 1);
        // The SEEN = 0 filter limits the update to rows that actually change, across all threads.
        context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                Telephony.Sms.SEEN + " = ?", new String[] {"0"});
    }

    /** Sent, outbox, failed and queued messages are outgoing. */
    public static boolean isOutgoing(int boxType) {
        // Inbox and draft types give false, as does any other value.
        return boxType == Telephony.Sms.MESSAGE_TYPE_SENT
                || boxType == Telephony.Sms.MESSAGE_TYPE_OUTBOX
                || boxType == Telephony.Sms.MESSAGE_TYPE_FAILED
                || boxType == Telephony.Sms.MESSAGE_TYPE_QUEUED;
    }
}
