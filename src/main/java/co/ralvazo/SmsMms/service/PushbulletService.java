/*
 * Bridges Pushbullet messaging to SMS. A reply arrives with a thread id string, the decimal form
 * that NotificationService mirrors, and is wrapped in a MessageDraft addressed to that
 * conversation's addresses and passed to SmsSender. After sending, an open quick-reply popup on
 * the same thread is closed and notifications are cleared. Dismissing a conversation remotely
 * marks it read.
 */
package co.ralvazo.SmsMms.service;

import co.ralvazo.SmsMms.model.Conversation;
import co.ralvazo.SmsMms.sending.MessageDraft;
import co.ralvazo.SmsMms.sending.SmsSender;
import co.ralvazo.SmsMms.util.NotificationHelper;
import co.ralvazo.ui.popup.IMReplyActivity;

import com.pushbullet.android.extension.MessagingExtension;

public class PushbulletService extends MessagingExtension {

    private final String tag =  "PushbulletService";

    @Override
    protected void onMessageReceived(String threadId, String message) {
        long id = Long.parseLong(threadId);

        Conversation conversation = new Conversation(getApplicationContext(), id);

        // The reply text goes in the draft's first argument, and the conversation's addresses
        // become the recipients.
        MessageDraft draft = new MessageDraft(message, conversation.getAddresses());
        SmsSender smsSender = new SmsSender(this);

        smsSender.sendMessage(draft, conversation.getThreadId());
		
		// Close IMReply if a reply is sent to the thread it shows while it is visible
		if(IMReplyActivity.resumed && conversation.getThreadId() == Long.parseLong(IMReplyActivity.threadId)) {
			IMReplyActivity.exitApp();
		}
		
		NotificationHelper.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onConversationDismissed(String threadId) {
        long id = Long.parseLong(threadId);

        Conversation conversation = new Conversation(getApplicationContext(), id);
        conversation.markRead();
    }
}
