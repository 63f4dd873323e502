/*
 * Marks messages read on a worker thread, one intent at a time. Without a userId extra, it loads
 * the Conversation for the thread_id extra and marks it read. With a userId, it updates the
 * database rows for that sender and cancels the notification whose id is that userId's hashCode.
 */
package co.ralvazo.SmsMms.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ralvazo.SmsMms.model.Conversation;
import co.ralvazo.database.DatabaseManager;

public class MarkReadService extends IntentService {
    public MarkReadService() {
        super("MarkReadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		
        Bundle extras = intent.getExtras();
		
		final long threadId = extras.getLong("thread_id");
		final String userId = extras.getString("userId");

		if(userId == null) {
			Conversation conversation = new Conversation(MarkReadService.this, threadId);
			conversation.markRead();
		} else {
			
			DatabaseManager db = DatabaseManager.getInstance(this); 

			db.markStatusByFrom(userId);
			
			NotificationManager mNotificationManager = (NotificationManager)
			this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			mNotificationManager.cancel(userId.hashCode());
		}
    }
}
