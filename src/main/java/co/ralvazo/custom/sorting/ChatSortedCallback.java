/*
 * Drives a SortedList of MessageItem rows for the chat list: compare sets the order,
 * areItemsTheSame says which old and new entries are the same row, and areContentsTheSame says
 * whether that row needs a redraw. The base class passes each resulting insert, move, change and
 * removal on to the ChatListAdapter it was given.
 */
package co.ralvazo.custom.sorting;

import android.support.v7.widget.util.SortedListAdapterCallback;

import co.ralvazo.chat.ChatListAdapter;
import co.ralvazo.database.MessageItem;

/**
 * Keeps the chat list sorted newest first by each conversation's sort date, and tells the adapter
 * about every change. An item is one row of one cursor.
 */
public class ChatSortedCallback extends SortedListAdapterCallback<MessageItem> {

    public ChatSortedCallback(ChatListAdapter adapter) {
        super(adapter);
    }

    @Override
    public int compare(MessageItem first, MessageItem second) {
        // Swapping the arguments reverses MessageItem's own compareTo, so whatever that ranks last
        // comes first here.
        return second.compareTo(first);
    }

    @Override
    public boolean areContentsTheSame(MessageItem oldItem, MessageItem newItem) {
        // Only sortKey is compared, so a row whose other fields change while its sortKey stays
        // equal is not reported as changed and is not rebound.
        return oldItem.sortKey.equals(newItem.sortKey);
    }

    @Override
    public boolean areItemsTheSame(MessageItem first, MessageItem second) {
        // Identity is the same cursor object (reference equality) and the same row position; rows
        // from a new cursor never match old ones, even with the same position.
        return first.getCursor() == second.getCursor() && first.getPosition() == second.getPosition();
    }
}
