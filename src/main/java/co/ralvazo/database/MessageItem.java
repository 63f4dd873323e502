/*
 * Wraps one row of a shared Cursor, found by position, and reads it either as a stored message or
 * as a conversation thread. A cursor that has a MESSAGEID column is read directly by column name.
 * Any other cursor is handed to ConversationLoader, and its thread id, date, body and recipients
 * are mapped onto Message2 fields. getMessage fills a Message2 on first use and caches it, and
 * compareTo orders items by the sortKey given at construction.
 */
package co.ralvazo.database;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.SmsMms.data.ConversationLoader;
import co.ralvazo.model.Message2;
import co.ralvazo.main.KronosApplication;
import co.ralvazo.utils.ContactUtils;

public class MessageItem extends CursorRow implements Comparable{

    /**
     * Filled lazily by getMessage and reused after that.
     */
    private Message2 message = new Message2();

    private int position2;
    public Long sortKey;

    /**
     * Read once when the class loads; the static fillMessage needs it for ConversationLoader.
     */
    private static Context context = KronosApplication.getAppContext();

    public MessageItem(@NonNull Cursor cursor, int position, Long sortDate) {
        super(cursor,position);
        this.sortKey = sortDate;
        this.position2=position;
    }


    public String getMessageId(){
        Cursor cursor = getCursor();
        // The cursor is shared with other rows, so it is moved back to this row before every read.
        cursor.moveToPosition(getPosition());
        // A cursor without a MESSAGEID column is a conversation list, and the thread id stands in
        // for the message id.
        if (cursor.getColumnIndex("MESSAGEID") < 0){
            ConversationLoader item = ConversationLoader.from(context, cursor);
            return Long.toString(item.getId());
        } else {
            return cursor.getString(cursor.getColumnIndex("MESSAGEID"));
        }
    }

    public Long getTimestamp(){
        Cursor cursor = getCursor();
        cursor.moveToPosition(getPosition());
        // Conversation rows take their date from ConversationLoader, while message rows read
        // TIMESTAMP.
        if (cursor.getColumnIndex("MESSAGEID") < 0){
            ConversationLoader item = ConversationLoader.from(context, cursor);
            return item.getDate();
        } else {
            return cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        }
    }


    public Message2 getMessage(){
        // A null messageId marks the cache as not yet filled, so a row whose own MESSAGEID is null
        // is read again on every call.
        if(message.messageId==null) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(getPosition());
            fillMessage(cursor, message);
        }
        return message;
    }

    public static void fillMessage(Cursor cursor, Message2 message){
        if (cursor.getColumnIndex("MESSAGEID") < 0){
            ConversationLoader item  = ConversationLoader.from(context, cursor);
            AvatarFactory avatar = null;
            // Only a thread with exactly one recipient gives a sender; otherwise avatar stays
            // null.
            if(item.getRecipients().size()==1) {
                avatar = item.getRecipients().get(0);
            }
            message.msgType = 2;
            message.body = item.getBody();
            // A null body gives a content type of 34, and any body gives 0.
            message.contentType = (item.getBody() == null)?34:0;
            message.extra = Long.toString(item.getId());
            // The date also serves as the message id in text form, so a date of 42 gives the id
            // "42".
            message.messageId = Long.toString(item.getDate());
            message.status = 8;
            message.timestamp = item.getDate();
            // A thread of several recipients (or none) has no single sender.
            message.fromId = (avatar == null)?null:ContactUtils.getJidFromNumber(avatar.getAddress());
            message.fromName = (avatar == null)?null:avatar.getName();
            message.toId = message.fromId;
            message.toName =message.fromName;
        } else {
            message.body = cursor.getString(cursor.getColumnIndex("BODY"));
            message.direction = cursor.getInt(cursor.getColumnIndex("MESSAGE_DIRECTION"));
            message.fromId = cursor.getString(cursor.getColumnIndex("FROMID"));
            message.fromName = cursor.getString(cursor.getColumnIndex("FROMNAME"));
            message.extra = cursor.getString(cursor.getColumnIndex("THREADID"));
            message.subject = cursor.getString(cursor.getColumnIndex("SUBJECT"));
            message.toId = cursor.getString(cursor.getColumnIndex("TOID"));
            message.toName = cursor.getString(cursor.getColumnIndex("TONAME"));
            message.messageId = cursor.getString(cursor.getColumnIndex("MESSAGEID"));
            message.status = cursor.getInt(cursor.getColumnIndex("STATUS"));
            message.timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
            message.contentType = cursor.getInt(cursor.getColumnIndex("CONTENT_TYPE"));
            message.msgType = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
        }
    }
    @Override
    public int compareTo(Object another) {
        // Objects of any other type compare as equal.
        if(!(another instanceof MessageItem)){
            return 0;
        }
        MessageItem anotherMessage= (MessageItem)another;

        // Sorts in ascending sortKey order: keys 5 and 9 give a negative result, which puts 5
        // first.
        return this.sortKey.compareTo(anotherMessage.sortKey);
    }
}
