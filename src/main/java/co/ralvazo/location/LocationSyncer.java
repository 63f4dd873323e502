/*
 * Runs one SyncTask on its own thread. run hands the task given to the constructor to executeTask,
 * which acts only on GET_CONTACTS_LOCATION by calling LocationUtil.fetchContactLocations with the
 * stored context; every other task does nothing, and any exception is logged as a warning so the
 * thread still ends normally.
 */
package co.ralvazo.location;

import android.content.Context;
import android.util.Log;

import co.ralvazo.extentions.hereiam.LocationUtil;

public class LocationSyncer extends Thread {

    private static String TAG = "LocationSyncer";

    private SyncTask task;

    private Context context;

    public LocationSyncer(Context context, SyncTask task)
    {
        this.context = context;
        this.task = task;
    }

    @Override
    public void run() {
        super.run();
        executeTask( task);
    }

    /**
     * Only params[0] is read. A null task makes the enum switch throw, and that exception is
     * caught and logged like any other.
     */
    protected void executeTask(SyncTask ...params) {
        Log.i(TAG, "Contact utils got a job ");
        try {
            switch (params[0]) {
                case GET_CONTACTS_LOCATION:
                    LocationUtil.fetchContactLocations(context);
                    break;
                default:
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "error in backgrond sync contacts " + e.getMessage());
        }
    }


    public enum SyncTask {
        GET_MY_LOCATION,
        UPLOAD_MY_OCATION,
        GET_CONTACTS_LOCATION,
        ALL_TASKS
    }

}
