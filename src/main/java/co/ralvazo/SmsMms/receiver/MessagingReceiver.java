/*
 * Turns an incoming SMS broadcast into one inbox row: the parts are joined into one body, the
 * sender's thread is found or made, and the row is stored unread. The row's URI and the thread id
 * then go to open chats, NotificationService and the notification. The widget count is refreshed
 * last, so it includes the new row.
 */
package co.ralvazo.SmsMms.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import co.ralvazo.SmsMms.prompt.DefaultSmsPrompt;
import co.ralvazo.SmsMms.sending.SmsSender;
import co.ralvazo.SmsMms.service.NotificationService;
import co.ralvazo.SmsMms.util.NotificationHelper;

/**
 * Handles an incoming SMS: stores it in the inbox under its thread, tells open chats, starts
 * NotificationService for the popup, notifies and refreshes the widget.
 */
public class MessagingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The default SMS app gets both broadcasts: it handles the message once, on SMS_DELIVER.
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())
                && DefaultSmsPrompt.isDefault(context)) {
            return;
        }
        // A long message comes in several parts from one sender.
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) {
            body.append(part.getDisplayMessageBody());
        }
        // Sender and sent time are taken from the first part only.
        String address = parts[0].getDisplayOriginatingAddress();
        long threadId = Telephony.Threads.getOrCreateThreadId(context, address);

        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.THREAD_ID, threadId);
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body.toString());
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.DATE_SENT, parts[0].getTimestampMillis());
        // Stored unread and unseen, so the widget's READ = 0 count and Conversation.markRead both
        // pick it up.
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        Uri message = context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);

        // Uses the same action and String thread_id extra as SmsSender does after sending.
        context.sendBroadcast(new Intent(SmsSender.SMS_ACTION)
                .putExtra("thread_id", Long.toString(threadId)));
        context.startService(new Intent(context, NotificationService.class)
                .putExtra("uri", message.toString())
                .putExtra("popup", true));
        // The notification's title needs a contact lookup, done here with blocking allowed, inside
        // onReceive.
        NotificationHelper.notifyNewMessage(context, threadId, address, body.toString());
        NotificationHelper.refreshWidget(context);
    }
}
