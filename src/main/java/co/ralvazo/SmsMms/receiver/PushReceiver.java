/*
 * Receives broadcasts and does nothing with them, because onReceive has an empty body.
 */
package co.ralvazo.SmsMms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
