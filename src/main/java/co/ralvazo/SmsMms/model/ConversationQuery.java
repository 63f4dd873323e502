package co.ralvazo.SmsMms.model;

/**
 * Columns read from the thread list (SmsContract.CONVERSATIONS_URI).
 */
public final class ConversationQuery {
    /** The thread's date is at index 1. */
    public static final String[] PROJECTION = {
            "_id", "date", "message_count", "recipient_ids", "snippet", "read"
    };
}
