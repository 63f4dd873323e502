/*
 * Debounces contact syncing, keeping at most one pending Timer for each TaskType. Scheduling a
 * type again cancels its earlier timer, then a new Timer starts a ContactSyncTask after
 * timeToSchedule milliseconds.
 */
package co.ralvazo.network;

import android.content.Context;
import android.util.Log;

import co.ralvazo.contacts.ContactSyncTask;
import co.ralvazo.contacts.ContactSyncTask.TaskType;

import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class ConnectionScheduler {
	
    private static long counter = 1;
    // Pending timer for each task type
    private static WeakHashMap<TaskType, Timer> scheduledTimers = new WeakHashMap<TaskType, Timer>();
    
    public static void scheduleConnectionTask(final Context context, final TaskType task, int timeToSchedule) {
        Timer timerToRun = scheduledTimers.get(task);
        if(timerToRun != null)
        {
            Log.i("TimerManager", "Cancelling existing " + task + " task");
            // Cancelling drops a run that has not fired yet, so only the latest request for this
            // type runs; a sync that already started keeps going.
            timerToRun.cancel();
        }
        
        // Each call starts a fresh Timer, because a cancelled Timer cannot schedule again.
        timerToRun = new Timer();
        timerToRun.schedule(new TimerTask() {
                @Override
                public void run() {
                    new ContactSyncTask(context, task).start();
                }
            }, timeToSchedule);
        scheduledTimers.put(task, timerToRun);
    }

}
