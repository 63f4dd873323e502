/*
 * Wraps one SMS thread id with its recipients, which are loaded once at construction from
 * ConversationLoader. markRead writes READ and SEEN on the thread's unread rows in the SMS store,
 * then updates the notification and the widget from that store.
 */
package co.ralvazo.SmsMms.model;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony;
import android.text.TextUtils;

import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.SmsMms.data.ConversationLoader;
import co.ralvazo.SmsMms.data.RecipientList;
import co.ralvazo.SmsMms.util.NotificationHelper;

/**
 * An SMS thread by id: its addresses, and marking it read.
 */
public class Conversation {
    private final Context context;
    private final long threadId;
    private final RecipientList recipients;

    public Conversation(Context context, long threadId) {
        this.context = context;
        this.threadId = threadId;
        // Passing false keeps construction free of contact lookups, so names stay empty until
        // loadRecipients(true) or another caller resolves them.
        this.recipients = ConversationLoader.load(context, threadId, false).getRecipients();
    }

    /** Marks the thread's messages read and seen, then clears the notification. */
    public void markRead() {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        // Only rows still unread are touched. The new-message notification is then cancelled as a
        // whole, even when it shows another thread.
        context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.READ + " = ?",
                new String[] {Long.toString(threadId), "0"});
        NotificationHelper.clearNotifications(context);
        NotificationHelper.refreshWidget(context);
    }

    public long getThreadId() {
        return threadId;
    }

    public String[] getAddresses() {
        String[] addresses = new String[recipients.size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = recipients.get(i).getAddress();
        }
        return addresses;
    }

    /** The addresses joined by spaces, the form MessageDraft(String, String) splits. */
    public String getAddress() {
        return TextUtils.join(" ", getAddresses());
    }

    /** The recipients' names joined by commas; with canBlock unknown ones are looked up now. */
    public String loadRecipients(boolean canBlock) {
        String[] names = new String[recipients.size()];
        for (int i = 0; i < names.length; i++) {
            // Each name goes through the shared contact cache; two contacts never resolved, read
            // with canBlock false, give ", " as the result.
            names[i] = AvatarFactory.get(recipients.get(i).getAddress(), canBlock).getName();
        }
        return TextUtils.join(", ", names);
    }
}
