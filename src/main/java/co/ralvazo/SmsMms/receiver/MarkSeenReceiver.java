/*
 * Starts MarkSeenService on every broadcast it receives and passes no extras. The service then
 * marks all messages seen and clears notifications, outside the receiver.
 */
package co.ralvazo.SmsMms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.ralvazo.SmsMms.service.MarkSeenService;

public class MarkSeenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MarkSeenService.class));
    }
}
