/*
 * Reports a failed message by showing a long toast and then posting a failure notification through
 * NotificationHelper. The broadcast intent's contents are not read.
 */
package co.ralvazo.SmsMms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import co.ralvazo.SmsMms.util.NotificationHelper;
import co.ralvazo.play.R;

public class MessageFailedReceiver extends BroadcastReceiver {

    private final String tag =  "MessageFailedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, R.string.toast_message_failure, Toast.LENGTH_LONG).show();
		
		NotificationHelper.notifyMessageFailed(context);
    }
}
