/*
 * Runs as a started Android service that reads the device position and rebroadcasts it inside the
 * app. On each start command it picks a fine-accuracy enabled provider, registers itself for
 * updates and sends the last known fix at once. After that, every location or provider callback
 * goes through sendLocation. sendLocation first checks the user's sharing deadline, which may stop
 * the whole broadcast, then publishes the Location as the "result" extra of an intent restricted
 * to this package. LocationUtil's heartbeat receiver picks that intent up and sends it over XMPP.
 */
package co.ralvazo.extentions.hereiam;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

import co.ralvazo.main.AppConfig;
import co.ralvazo.main.UserPrefs;

public class AndroidLocationService extends Service implements LocationListener {

    /**
     * Assigned in startLocationUpdates; stopLocationUpdates and the provider callbacks use it, so
     * they rely on a start command having run first.
     */
    protected static LocationManager locationManager;

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startLocationUpdates();

        //How should be handle our Service if it gets destroyed by android?

        //NOT_STICY - Don't restart the service.
        //STICY - Recreate the service but don't recreate the last intent
        //REDELIVERY- Recreate the service and Recreate the last intent

        return START_STICKY;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void startLocationUpdates() {
        Log.i("AndroidLocationService", "startSendingLocationUpdates...");

        Location location = null;
        // Re-fetched on every start command, because onStartCommand can run several times for one
        // service instance.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        Criteria locationCritera = new Criteria();
        locationCritera.setAccuracy(Criteria.ACCURACY_FINE);
        locationCritera.setAltitudeRequired(false);
        locationCritera.setBearingRequired(false);
        locationCritera.setCostAllowed(false);
        String providerName = locationManager.getBestProvider(locationCritera, true);

        if (providerName != null) {
            Log.i("AndroidLocationService", "Found best location provider: " + providerName);
            // Updates arrive no more often than AppConfig.timeoutMillis and only after a move of
            // at least 50 metres; this service is the listener.
            locationManager.requestLocationUpdates(providerName, AppConfig.timeoutMillis, 50, this);

            // The cached fix is sent straight away, so a position goes out before the first real
            // update arrives.
            location = locationManager
                    .getLastKnownLocation(providerName);
        }

        // Fall back to the first enabled provider with a last known location
        if (location == null) {
            // Only enabled providers are tried; if none has a fix, null reaches sendLocation,
            // which then only checks the deadline.
            for (String s : locationManager.getProviders(true)) {
                Log.i("AndroidLocationService", "trying provider " + s);
                location = locationManager.getLastKnownLocation(s);
                if (location != null)
                    break;
            }
        }
        sendLocation(location);

    }

    private void stopLocationUpdates() {
        // Uses the static manager from startLocationUpdates, so it needs a start command to have
        // run before destroy.
        locationManager.removeUpdates(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
    }


    @Override
    public void onLocationChanged(Location location) {
        sendLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        sendLocation(locationManager
                .getLastKnownLocation(provider));

    }

    @Override
    public void onProviderEnabled(String provider) {
        sendLocation(locationManager
                .getLastKnownLocation(provider));
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void stopIfExpired() {
        long endTime = UserPrefs.getTimeMaxShare();
        if (Calendar.getInstance().getTimeInMillis() > endTime) {
            Log.i("AndroidLocationService", " Shutting down location broadcast.. ");
            LocationUtil.stopLocationBroadcast(this);
        }
    }

    public void sendLocation(Location location) {
        // Runs before the null check, so even a null location can shut sharing down once the
        // deadline has passed.
        stopIfExpired();

        if (location != null) {
            Intent signal = new Intent("co.intouch.location.signal.send");
            // Limits delivery to receivers in this app.
            signal.setPackage(getPackageName());
            location.setLatitude(location.getLatitude());
            location.setLongitude(location.getLongitude());
            // LocationUtil's heartbeat receiver reads this "result" extra and forwards the fix to
            // the server.
            signal.putExtra("result", location);
            sendBroadcast(signal);
        }
    }
}
