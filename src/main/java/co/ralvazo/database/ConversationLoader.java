/*
 * Gathers two message sources into one SortedList: rows from the app's own message table and
 * SMS/MMS conversations with a non-zero message count. Each MessageItem keeps its cursor and row
 * position, so both cursors stay open after loadItems and must be released through close() once
 * the items are no longer read.
 */
package co.ralvazo.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.util.SortedList;

import co.ralvazo.SmsMms.model.ConversationQuery;
import co.ralvazo.SmsMms.provider.SmsContract;
import co.ralvazo.chat.ChatListAdapter;

public class ConversationLoader {

    private Context context;
    private Cursor smsCursor;
    private Cursor cursor;
    private DatabaseManager contactStore;

    public ConversationLoader(Context mainContext) {
        this.contactStore = DatabaseManager.getInstance(mainContext);
        this.context = mainContext;
    }

    public void loadItems(SortedList<MessageItem> items, ChatListAdapter adapter) {

        cursor = contactStore.getCursorAll();
        if (cursor != null) {
            // An empty result leaves isAfterLast true at once, so no item is added.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long time = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                items.add(new MessageItem(cursor, cursor.getPosition(), time));
                cursor.moveToNext();
            }
        }

        smsCursor = this.context.getContentResolver()
                .query(SmsContract.CONVERSATIONS_URI, ConversationQuery.PROJECTION,
                        "message_count!= 0", null, "date DESC");

        if (smsCursor != null) {
            smsCursor.moveToFirst();
            while (!smsCursor.isAfterLast()) {
                // column 1 holds the conversation date
                long time = smsCursor.getLong(1);
                items.add(new MessageItem(smsCursor, smsCursor.getPosition(), time));
                smsCursor.moveToNext();
            }
        }

    }


    /**
     * Closes whichever cursors were opened and are not already closed; errors while closing are
     * ignored.
     */
    public void close() {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (smsCursor != null && !smsCursor.isClosed()) {
                smsCursor.close();
            }

        } catch (Exception e) {
            // ignore
        }
    }
}
