/*
 * Handles XMPP delivery receipts. It marks the message whose id is the receipt id as status 8 and
 * broadcasts ACTION_GROUP_MESSAGE with the sender's bare JID, that message id and the stored
 * message. It then schedules an UNDELIVERED resend check for that sender five seconds later.
 */
package co.ralvazo.network;

import android.content.Context;
import android.content.Intent;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.utils.messaging.MessageResender.ResendState;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ReceiptListener implements
		ReceiptReceivedListener {
	private Context context;
	
	public ReceiptListener(Context context){
		this.context = context;
	}

	@Override
	public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId,
			Stanza packet) {
    	String senderNode = fromJid.toString();
        // Any failure here skips the broadcast and the resend check without a trace.
        try {
			// Dropping the resource means the broadcast and the resend check name the contact
			// rather than one of its devices.
			String senderId = JidCreate.bareFrom(senderNode).toString();
			DatabaseManager db = DatabaseManager.getInstance(context);
			// The status is stored before the message is read back, so the broadcast carries the
			// updated record.
			db.updateStatus(8, receiptId);
			Intent intent = new Intent();
			intent.setAction("ACTION_GROUP_MESSAGE");
			intent.putExtra("userId", senderId);
			intent.putExtra("messageId", receiptId);
			intent.putExtra("messageModel", db.getMessage(receiptId));
			context.sendBroadcast(intent);

			// Check for undelivered messages in 5 s
			MessageScheduler.scheduleMessageTaskFor(context, ResendState.UNDELIVERED, (5 * 1000), senderId);
		} catch (XmppStringprepException e) {
		} catch (Exception ex){
		}
	}

}
