/*
 * Cancels the notification whose id arrives as the conversation_id extra. A missing extra defaults
 * to -1, and in that case nothing is cancelled.
 */
package co.ralvazo.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

public class MessageReadReceiver extends BroadcastReceiver {
	
	private final static String logTag = MessageReadReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(logTag, "onReceive");
		int conversationId = intent.getIntExtra("conversation_id", -1);
		if (conversationId != -1) {
			Log.d(logTag, "Conversation " + conversationId + " was read");
			NotificationManagerCompat.from(context).cancel(conversationId);
			
		}
	}
}
