/*
 * Receives push broadcasts and passes them to GcmIntentService, taking a wake lock that holds
 * until the service has finished with the intent.
 */
package co.ralvazo.listeners;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import co.ralvazo.service.GcmIntentService;

/**
 * Hands a push message (c2dm RECEIVE) to GcmIntentService and keeps the device awake until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // setClass makes the received intent explicit for the service, with its extras and action
        // kept.
        startWakefulService(context, intent.setClass(context, GcmIntentService.class));
    }
}
