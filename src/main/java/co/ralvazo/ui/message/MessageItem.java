/*
 * Builds a display model for one message from the current row of a messages cursor, using the
 * column positions held in a ChatMessages.MessageCursor. The constructor reads the id for every
 * row but fills the other fields only when the type is "sms": it maps the status column to a
 * DeliveryStatus, builds the message uri, resolves the shown contact and formats the date.
 * isFailed, isSms and isMms classify the item from its type and box type.
 */
package co.ralvazo.ui.message;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.SmsMms.util.PhoneNormalizer;
import co.ralvazo.play.R;
import co.ralvazo.utils.DateFormatter;

import java.util.regex.Pattern;

public class MessageItem {
    private static String TAG = "MessageItem";
    public static enum DeliveryStatus {
        NONE, INFO, FAILED, PENDING, RECEIVED
    }
    public static int NO_ID = -1;
    final Context context;
    public Uri uri;
    public final String type;
    public final long msgId;
    public int boxType = 0;
    public String contact;
    public String address;
    public String body;
    public String timestamp;
    public int subscription;
    public long date;
    public boolean read;
    public boolean locked;
    public Pattern highlightPattern;
    public ChatMessages.MessageCursor columnIndexes;
    public DeliveryStatus deliveryStatus;


    @SuppressLint("NewApi")
    public MessageItem(final Context context, final String type, final Cursor cursor,
                       final ChatMessages.MessageCursor columnIndexes,
                       final Pattern highlightPattern,
                       final boolean includeFromAddress) {

        this.context = context;
        this.msgId = cursor.getLong(columnIndexes.idIndex);
        this.highlightPattern = highlightPattern;
        this.type = type;
        this.columnIndexes = columnIndexes;

        if ("sms".equals(type)) {
            read = false;
            // Status maps as follows: -1 gives NONE, values at or above STATUS_FAILED (64) give
            // FAILED, values from STATUS_PENDING (32) up to 63 give PENDING, and anything lower,
            // such as STATUS_COMPLETE (0), gives RECEIVED; a status of 32 fails the first range
            // test and passes the second.
            long status = cursor.getLong(columnIndexes.statusIndex);
            if (status == -1) {
                deliveryStatus = DeliveryStatus.NONE;
            }else if (status >= Telephony.Sms.STATUS_FAILED) {
                deliveryStatus = DeliveryStatus.FAILED;
            } else if (status >= Telephony.Sms.STATUS_PENDING) {
                deliveryStatus = DeliveryStatus.PENDING;
            } else {
                deliveryStatus = DeliveryStatus.RECEIVED;
            }

            uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
            boxType = cursor.getInt(columnIndexes.boxTypeIndex);
            address = cursor.getString(columnIndexes.addressIndex);
            // Outgoing messages show the localized self label instead of a looked-up contact name.
            if (PhoneNormalizer.isOutgoing(boxType)) {
                contact = context.getString(R.string.messagelist_sender_self);
            } else {
                AvatarFactory sender =
                        AvatarFactory.get(address, includeFromAddress);
                contact = sender.getName();
            }

            body = cursor.getString(columnIndexes.bodyIndex);
            // isFailed reads boxType, so boxType has to be set above first; outbox, failed and
            // queued messages keep date 0 and a null timestamp.
            if (!isFailed()) {
                date = cursor.getLong(columnIndexes.dateIndex);
                timestamp = DateFormatter.format(context, date);
            }

            locked = cursor.getInt(columnIndexes.lockedIndex) != 0;
            subscription = cursor.getInt(columnIndexes.subscriptionIndex);
        }
    }

    public boolean isMms() {
        return type.equals("mms");
    }

    public boolean isSms() {
        return type.equals("sms");
    }

    /**
     * MMS counts as failed only while in the outbox; SMS counts as failed in the outbox, failed or
     * queued boxes, so unsent messages fall under it too.
     */
    public boolean isFailed() {
        boolean isMmsFailed =
                (isMms() && (boxType == Telephony.Mms.MESSAGE_BOX_OUTBOX));
        boolean isSmsFailed =
                (isSms() && ((boxType == Telephony.Sms.MESSAGE_TYPE_OUTBOX) ||
                        (boxType == Telephony.Sms.MESSAGE_TYPE_FAILED) ||
                        (boxType == Telephony.Sms.MESSAGE_TYPE_QUEUED)));
        return isMmsFailed || isSmsFailed;
    }

    public int getBoxType() {
        return boxType;
    }

    @Override
    public String toString() {
        return "type: " + type + " box: " + boxType +
                " uri: " + uri +
                " address: " + address +
                " contact: " + contact +
                " read: " + read +
                " delivery status: " + deliveryStatus;

    }
}
