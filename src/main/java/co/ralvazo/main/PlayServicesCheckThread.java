/*
 * Checks on a separate thread whether Google Play services can be used on the device and, if so,
 * has GcmRegistrar check the registration for the activity. Exceptions from either step are caught
 * and logged, so the thread ends without throwing.
 */
package co.ralvazo.main;

import android.app.Activity;
import android.util.Log;

import co.ralvazo.gcm.GcmRegistrar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesCheckThread extends Thread {

    private Activity activity;

    public PlayServicesCheckThread(Activity activity){
        this.activity=activity;
    }

    @Override
    public void run() {
        // Thread.run only runs a Runnable passed to the Thread constructor; none is passed here,
        // so this call does nothing.
        super.run();
        try {
            Log.i("Play GCM INit", "Checking GCM connections ...");
            if (PlayServicesCheckThread.isPlayServicesAvailable(activity)) {
                GcmRegistrar.checkRegistration(activity);
            }
        } catch (Exception e) {
            Log.e("Play GCM INit", "Error connecting to server " + e.getMessage());
            Log.w("Play GCM INit", Log.getStackTraceString(e));
        }
    }

    // User-recoverable errors still count as available
    public static boolean isPlayServicesAvailable(Activity context) {
        boolean available = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS
                && !GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            Log.i("UTIL", "This device is not supported.");
            available = false;
        }
        return available;
    }

}
