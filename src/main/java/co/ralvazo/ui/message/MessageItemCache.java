/*
 * LRU cache of MessageItem objects keyed by message type and id, building a missing item from the
 * caller's cursor on demand with the context, columns and pattern given at construction.
 */
package co.ralvazo.ui.message;

import android.content.Context;
import android.database.Cursor;
import android.util.LruCache;

import co.ralvazo.utils.CursorUtils;

import java.util.regex.Pattern;

public class MessageItemCache extends LruCache<Long, MessageItem> {
    private final String tag = "MessageItemCache";

    private Context context;
    private ChatMessages.MessageCursor columns;
    private Pattern pattern;

    @Override
    protected void entryRemoved(boolean evicted, Long key, MessageItem oldValue, MessageItem newValue) {
        onItemEvicted(evicted, key, oldValue, newValue);
    }

    public MessageItemCache(Context context, ChatMessages.MessageCursor cursor, Pattern pattern, int maxSize) {
        super(maxSize);

        this.context = context;
        this.columns = cursor;
        this.pattern = pattern;
    }

    /**
     * Called from entryRemoved for every eviction, removal or replacement; empty here so
     * subclasses can override it.
     */
    protected void onItemEvicted(boolean evicted, Long key, MessageItem oldValue, MessageItem newValue) {
    }

    /**
     * Negates MMS ids so SMS and MMS share one key space: SMS 12 maps to 12, MMS 12 to -12.
     */
    public long makeKey(String type, long msgId) {
        return type.equals("mms") ? msgId * -1 : msgId;
    }

    /**
     * On a miss the item is built from the cursor's current row; with an invalid cursor a miss
     * returns null.
     */
    public MessageItem getMessageItem(String type, long msgId, Cursor cursor) {
        MessageItem item = get(makeKey(type, msgId));
        if (item == null && CursorUtils.isValid(cursor)) {
            item = new MessageItem(context, type, cursor, columns, pattern, false);

            put(makeKey(item.type, item.msgId), item);
        }

        return item;
    }
}
