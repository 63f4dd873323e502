package co.ralvazo.SmsMms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ralvazo.SmsMms.service.MarkReadService;
import co.ralvazo.ui.popup.IMReplyActivity;

public class MarkReadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();

        // getLong yields 0 when thread_id is absent.
        final long threadId = extras.getLong("thread_id");
        final Intent markRead = new Intent(context, MarkReadService.class);
        // All extras are passed on, so the service also receives userId and picks its branch from
        // it.
        markRead.putExtras(extras);

        // Mark the message as read in the database
        context.startService(markRead);
		 // Close IMReply if the thread it shows was handled while it is visible
		 if(IMReplyActivity.resumed && Long.toString(threadId).equals(IMReplyActivity.threadId)) {
			 IMReplyActivity.exitApp();
		 }
    }
}
