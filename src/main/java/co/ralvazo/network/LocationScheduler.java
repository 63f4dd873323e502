/*
 * Debounces location syncing, keeping at most one pending Timer for each SyncTask. Scheduling the
 * same task again cancels its earlier timer, then a new Timer starts a LocationSyncer after
 * timeToSchedule milliseconds.
 */
package co.ralvazo.network;

import android.content.Context;
import android.util.Log;

import co.ralvazo.location.LocationSyncer;
import co.ralvazo.location.LocationSyncer.SyncTask;

import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class LocationScheduler {
	
    private static long counter = 1;
    // Pending timer for each location task
    private static WeakHashMap<SyncTask, Timer> scheduledTimers = new WeakHashMap<SyncTask, Timer>();
    
    public static void scheduleLocationTask(final Context context, final SyncTask task, int timeToSchedule) {
        Timer timerToRun = scheduledTimers.get(task);
        if(timerToRun != null)
        {
            Log.i("LocationSyncManager", "Cancelling LCOATION existing " + task + " task");
            // Only a run that has not fired yet is dropped; a LocationSyncer already started keeps
            // running.
            timerToRun.cancel();
        }
        
        // A cancelled Timer cannot schedule again, so each call creates a new one.
        timerToRun = new Timer();
        timerToRun.schedule(new TimerTask() {
                @Override
                public void run() {
                    new LocationSyncer(context, task).start();
                }
            }, timeToSchedule);
        scheduledTimers.put(task, timerToRun);
    }

}
