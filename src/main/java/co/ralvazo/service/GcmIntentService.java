package co.ralvazo.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.ralvazo.listeners.GcmBroadcastReceiver;
import co.ralvazo.utils.messaging.MessageStorer;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.jivesoftware.smack.packet.Message;

/**
 * Turns a GCM push into an XMPP Message and stores it. It also starts InTouchService so the live
 * connection is brought back.
 */
public class GcmIntentService extends IntentService {
	private MessageStorer messageStore;

	public GcmIntentService() {
		super("GcmIntentService");
		messageStore = new MessageStorer(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try{
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);
	
			// None of these branches acts, so every push type falls through to the steps below.
			// Null extras throw and are logged by the outer catch.
			if (!extras.isEmpty()) { 
				if ("send_error".equals(messageType)) {
				} else if ("deleted_messages".equals(messageType)) {
				} else if ("gcm".equals(messageType)) {
				}
			}

			//We need to instantiate our service
			Intent i = new Intent(getApplicationContext(), InTouchService.class);
			// Starting an already running service only delivers another start command, so repeated
			// pushes do not create a second instance.
			getApplicationContext().startService(i);

			// Construct a message
			final Message msg = new Message();
			final String from = extras.getString("fromid");
			final String msgBody = extras.getString("msgbody");
			msg.setBody(msgBody);
			msg.setFrom(from);
			if(extras.getString("subject") != null) {
				msg.setSubject(extras.getString("subject"));
			}
			final String messageId = extras.getString("messageid");
			msg.setStanzaId(messageId);
			
			// Determine message type
			if(from != null && messageId != null) {
				// Only pushes carrying both a sender and an id are stored. A sender with "@muc."
				// after its first character is a group chat. A match at index 0 still counts as a
				// one-to-one chat.
				if(from.indexOf("@muc.") > 0) {
					msg.setType(Message.Type.groupchat);
				}
				else {
					msg.setType(Message.Type.chat);
				}
				Log.i("GCM_INTENT", "GCM is storing message ...");
				messageStore.storeIncoming(msg);
			}
		}
		catch(Exception e) {
			Log.w("GCM_INTENT", Log.getStackTraceString(e));
        } finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
