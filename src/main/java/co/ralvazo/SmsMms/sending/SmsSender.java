/*
 * Sends a draft's text to each of its recipients through SmsManager, first storing one sent-box
 * row per recipient in the thread. Each send carries a pending broadcast whose data is that row's
 * URI. One receiver, registered on the application context, turns a result other than OK into the
 * row's failed type and an explicit broadcast to MessageFailedReceiver. After all sends it
 * broadcasts SMS_ACTION with the thread id.
 */
package co.ralvazo.SmsMms.sending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import co.ralvazo.SmsMms.receiver.MessageFailedReceiver;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Sends a draft as SMS: the text is the draft's first argument, the recipients its second. Each
 * message is stored in the sent box of its thread; a failed send marks it failed and reaches
 * MessageFailedReceiver.
 */
public class SmsSender {
    /** Broadcast when a thread got a new message, with its id as String extra "thread_id". */
    public static final String SMS_ACTION = "co.ralvazo.SmsMms.SMS_ACTION";
    private static final String SENT_ACTION = "co.ralvazo.SmsMms.SMS_SENT";
    /**
     * The context the sent receiver was last registered with; since that is always the application
     * context, registration happens once per process.
     */
    private static Context registeredWith;

    private final Context context;

    public SmsSender(Context context) {
        this.context = context.getApplicationContext();
        registerSentReceiver(this.context);
    }

    /** The sent results come back to the application context, where one receiver handles them. */
    private static synchronized void registerSentReceiver(Context context) {
        // Compared by identity, which works because every caller passes the application context.
        if (registeredWith == context) {
            return;
        }
        IntentFilter filter = new IntentFilter(SENT_ACTION);
        // The sent intents carry a content URI as data, and a filter without a data scheme would
        // not match them.
        filter.addDataScheme("content");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getResultCode() != Activity.RESULT_OK) {
                    ContentValues values = new ContentValues();
                    values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
                    // The intent's data is the row inserted in send, so only that message's type
                    // becomes failed.
                    context.getContentResolver().update(intent.getData(), values, null, null);
                    context.sendBroadcast(new Intent(context, MessageFailedReceiver.class));
                }
            }
        }, filter);
        registeredWith = context;
    }

    /** With no thread (0 or less) the recipients' thread is found or made. */
    public void send(MessageDraft draft, long threadId) {
        // getAddress gives the message text and getAddresses gives the recipients.
        String text = draft.getAddress();
        String[] recipients = draft.getAddresses();
        if (threadId <= 0) {
            // The set drops duplicate recipients for the thread lookup; the send loop below still
            // uses the array as given.
            threadId = Telephony.Threads.getOrCreateThreadId(context,
                    new HashSet<>(Arrays.asList(recipients)));
        }
        SmsManager smsManager = SmsManager.getDefault();
        for (String recipient : recipients) {
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.THREAD_ID, threadId);
            values.put(Telephony.Sms.ADDRESS, recipient);
            values.put(Telephony.Sms.BODY, text);
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.READ, 1);
            values.put(Telephony.Sms.SEEN, 1);
            // Inserted before sending so that the pending intent can name this row.
            Uri message = context.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
            // Request code 0 is shared, but each intent's data is a different row URI, so the
            // pending intents stay distinct.
            PendingIntent sent = PendingIntent.getBroadcast(context, 0,
                    new Intent(SENT_ACTION, message).setPackage(context.getPackageName()), 0);
            smsManager.sendTextMessage(recipient, null, text, sent, null);
        }
        context.sendBroadcast(new Intent(SMS_ACTION).putExtra("thread_id", Long.toString(threadId)));
    }

    public void sendMessage(MessageDraft draft, long threadId) {
        send(draft, threadId);
    }
}
