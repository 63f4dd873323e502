/*
 * Holds the projection for an mms-sms conversation query and, in MessageCursor, the column
 * positions of a cursor built from it. Looking the indexes up once per cursor lets row readers use
 * getString or getLong with fixed positions instead of looking up names on every row.
 */
package co.ralvazo.ui.message;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.Telephony;

/**
 * The columns read from the messages of one mms-sms conversation.
 */
public final class ChatMessages {

    /**
     * The first column tells sms rows from mms rows; the other names are taken from Telephony.Sms,
     * so mms rows use the same column names.
     */
    public static final String[] PROJECTION = {
            Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN,
            BaseColumns._ID,
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.TYPE,
            Telephony.Sms.STATUS,
            Telephony.Sms.LOCKED,
            Telephony.Sms.SUBSCRIPTION_ID
    };

    /**
     * The column indexes of such a cursor ("sms" or "mms" in columnType, the row id in columnId
     * and idIndex).
     */
    public static class MessageCursor {
        public final int columnType;
        public final int columnId;
        public final int idIndex;
        public final int statusIndex;
        public final int boxTypeIndex;
        public final int addressIndex;
        public final int bodyIndex;
        public final int dateIndex;
        public final int lockedIndex;
        public final int subscriptionIndex;

        /**
         * Positions come from the cursor itself, so they stay right even if the projection order
         * changes; getColumnIndex gives -1 for a column the cursor does not have.
         */
        public MessageCursor(Cursor cursor) {
            columnType = cursor.getColumnIndex(Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN);
            columnId = cursor.getColumnIndex(BaseColumns._ID);
            // idIndex and columnId always hold the same position; both read the _ID column.
            idIndex = columnId;
            statusIndex = cursor.getColumnIndex(Telephony.Sms.STATUS);
            boxTypeIndex = cursor.getColumnIndex(Telephony.Sms.TYPE);
            addressIndex = cursor.getColumnIndex(Telephony.Sms.ADDRESS);
            bodyIndex = cursor.getColumnIndex(Telephony.Sms.BODY);
            dateIndex = cursor.getColumnIndex(Telephony.Sms.DATE);
            lockedIndex = cursor.getColumnIndex(Telephony.Sms.LOCKED);
            subscriptionIndex = cursor.getColumnIndex(Telephony.Sms.SUBSCRIPTION_ID);
        }
    }
}
