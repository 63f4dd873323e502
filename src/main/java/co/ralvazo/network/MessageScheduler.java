/*
 * Debounces message resending, keeping one pending Timer per ResendState. Scheduling a state again
 * cancels its earlier timer, then a new Timer starts a MessageResender after timeToSchedule
 * milliseconds, optionally limited to one JID.
 */
package co.ralvazo.network;

import android.content.Context;
import android.util.Log;

import co.ralvazo.utils.messaging.MessageResender;
import co.ralvazo.utils.messaging.MessageResender.ResendState;

import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class MessageScheduler {
	
    private static long counter = 1;
    // Pending timer for each resend state
    private static WeakHashMap<ResendState, Timer> scheduledTimers = new WeakHashMap<ResendState, Timer>();
    
    public static void scheduleMessageTask(final Context context, final ResendState task, int timeToSchedule) {
    	// A null jid is passed on to MessageResender unchanged.
    	scheduleMessageTaskFor(context, task, timeToSchedule, null);
    }
    
    public static void scheduleMessageTaskFor(final Context context, final ResendState task, int timeToSchedule, final String jid) {
        // Timers are keyed by state alone, so scheduling a state for one JID cancels a pending run
        // of that state for a different JID.
        Timer timerToRun = scheduledTimers.get(task);
        if(timerToRun != null)
        {
            Log.i("TimerManager", "Cancelling existing " + task + " task");
            // Only a run that has not fired yet is dropped.
            timerToRun.cancel();
        }
        
        timerToRun = new Timer();
        timerToRun.schedule(new TimerTask() {
                @Override
                public void run() {
                    new MessageResender(context, task, jid).start();
                }
            }, timeToSchedule);
        scheduledTimers.put(task, timerToRun);
    }

}
