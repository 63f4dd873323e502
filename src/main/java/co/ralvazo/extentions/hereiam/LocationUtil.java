/*
 * Coordinates two location flows over XMPP: sharing the device's own position with chosen
 * contacts, and periodically fetching contacts' positions. Sharing starts AndroidLocationService
 * and registers heartbeatReceiver, which pushes each broadcast fix to the server on a background
 * task and stops everything once the user's sharing deadline passes. Tracking keeps a set of
 * active contacts and a repeating alarm whose broadcast returns to this class's onReceive.
 * onReceive fetches those contacts' locations and stores them per jid in cachedLocations. All
 * state is static, so every caller shares the same contact sets, cache, alarm manager and
 * receiver.
 */
package co.ralvazo.extentions.hereiam;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.search.ReportedData;
import org.jxmpp.jid.BareJid;

import co.ralvazo.model.Location2;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;

/**
 * Class for sending and retrieving location information from XMPP
 */
public class LocationUtil extends BroadcastReceiver {

    private static final String TAG = "LocationUtil";

    /**
     * Keyed by contact jid string; each value holds that contact's recent distinct fixes, filled
     * by addLocation.
     */
    public static final Map<String, LocationCache> cachedLocations = Collections.synchronizedMap(new HashMap<String, LocationCache>());

    /**
     * Contacts whose positions are fetched on each alarm; the set ignores duplicates, so a contact
     * tracked twice is removed by a single stopTracking.
     */
    private static final Set<BareJid> activeContacts = new CopyOnWriteArraySet<BareJid>();

    /**
     * Contacts the device's own position is shared with; when this set empties, stopSharingWith
     * ends the location broadcast.
     */
    public static final Set<BareJid> sharingContacts = new HashSet<BareJid>();
    /**
     * Fetched lazily from the first context passed to scheduling or cancelling, then reused.
     */
    private static AlarmManager alarmManager = null;

    // LOCATION MANAGER - to be killed when  no active chats
    private static BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
        // Receives the service's fix broadcast; the network send runs in SendLocationTask, off the
        // calling thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                Location location = data.getParcelable("result");
                if (location != null) {
                    Log.i(TAG, " HEARTBEAT  sending my Location.. ===> " + location);
                    new SendLocationTask(location, context).execute();

                    // The returned instance is discarded and the deadline comes from the static
                    // getTimeMaxShare. Because the check follows the send, a fix that arrives
                    // after the deadline still goes out once.
                    UserPrefs.getInstance(context);
                    long endTime = UserPrefs.getTimeMaxShare();
                    if (Calendar.getInstance().getTimeInMillis() > endTime) {
                        Log.i(TAG, " Shutting down location broadcast.. ");
                        stopLocationBroadcast(context);
                    }
                }
            }
        }
    };

    /**
     * Send own current location
     *
     * @param location
     * @param context
     */
    public static boolean sendLocation(Location location, Context context) {

        // Starts true and turns false only when an exception is caught, so true means the request
        // went out without error.
        boolean locationSent = true;
        try {
            XmppConnectionManager connectionManager = XmppConnectionManager.getInstance(context);

            Log.i(TAG, "Sending location information ..");
            XmppLocationClient iqClient = new XmppLocationClient(connectionManager.getAuthenticatedConnection());
            // The target address is the server's service name, not a contact jid.
            iqClient.sendLocation(connectionManager.getAuthenticatedConnection().getServiceName().toString(), location);

        } catch (XMPPException | SmackException | IOException e) {
            locationSent = false;
            Log.w(TAG, "Error sending location data " + e.getMessage());
        } catch (Exception e) {
            locationSent = false;
            Log.w(TAG, "XXX Unknown Exception while retrieving location " + e.getMessage());
        }
        return locationSent;
    }

    public static boolean fetchContactLocations(Context context) {

        boolean locationSent = true;
        try {
            XmppConnectionManager connectionManager = XmppConnectionManager.getInstance(context);


            Log.i(TAG, "Getting location information for all Active contacts: " + activeContacts);
            XmppLocationClient iqClient = new XmppLocationClient(connectionManager.getAuthenticatedConnection());
            // One request covers every active contact; the rows of the reply are read below by
            // their jid, lat and lon variables.
            ReportedData data = iqClient.fetchLocations(connectionManager.getAuthenticatedConnection().getServiceName().toString(),
                    activeContacts);


            Log.i(TAG, "Fetched location information for all contacts " + activeContacts);
            if (data != null && data.getRows() != null) {
                for (ReportedData.Row row : data.getRows()) {
                    String jid = null;
                    // If a column holds several values, the last one wins; a missing jid stays
                    // null.
                    for (Object value : row.getValues("jid")) {
                        jid = value.toString();
                    }

                    // A missing coordinate stays 0. Double.valueOf throws on non-numeric text,
                    // which lands in the generic catch and ends the loop over the remaining rows.
                    double lat = 0;
                    for (Object value : row.getValues("lat")) {
                        lat = Double.valueOf(value.toString());
                    }
                    double lon = 0;
                    for (Object value : row.getValues("lon")) {
                        lon = Double.valueOf(value.toString());
                    }

                    Log.i(TAG, "Fetched location for " + jid + " lat:" + lat + " / lon:" + lon);
                    // A row is kept unless both coordinates are 0: for example, 0/0 is dropped,
                    // while 0/12.5 is cached and announced.
                    if (lat != 0 || lon != 0) {
                        Intent signal = new Intent("com.kronos.androidapp.xmpp.hereiam.locationreceiver");
                        // The extra is only a marker with no coordinates; the position itself goes
                        // into cachedLocations before the broadcast is sent.
                        signal.putExtra("result", "data");
                        addLocation(jid, new Location2(lat, lon));
                        context.sendBroadcast(signal);
                        Log.i(TAG, "Broadcast location "  + signal);
                    }
                }
            }


        } catch (XMPPException | SmackException | IOException | NullPointerException e) {
            // NullPointerException is grouped with the network errors here and also yields false.
            locationSent = false;
            Log.w(TAG, "General Exception while retrieving location " + e.getMessage());
        } catch (Exception e) {
            locationSent = false;
            Log.w(TAG, "XXX Unknown Exception while retrieving location " + e.getMessage());
        }
        return locationSent;
    }


    /**
     * Start/stop sharing location with a friend
     * @param contactId - the friend jid
     * @param context   -  the context
     * @param mode      -  "add" or  "remove"
     */
    public static boolean setContactSharing(String contactId, Context context, String mode) {
        boolean modifiedIq = true;
        try {
            XmppConnectionManager connectionManager = XmppConnectionManager.getInstance(context);
            Log.i(TAG, "Modifying contact to share location ..");
            XmppLocationClient iqClient = new XmppLocationClient(connectionManager.getAuthenticatedConnection());
            // mode is passed through unchanged as the sharing status.
            iqClient.setSharing(connectionManager.getAuthenticatedConnection().getServiceName().toString(), contactId, mode);
        } catch (XMPPException | SmackException | IOException e) {
            modifiedIq = false;
            Log.w(TAG, "Error modifying contact " + e.getMessage());
        } catch (Exception e) {
            modifiedIq = false;
            Log.w(TAG, "XXX Unknown Exception while modifying contact for location " + e.getMessage());
        }
        return modifiedIq;
    }

    /**
     * Synchronized so two fetches for the same contact cannot both create a cache and lose one.
     * The put also runs for an existing cache, where it just re-stores the same object.
     */
    public static synchronized void addLocation(String contactId, Location2 location) {

        LocationCache cache = cachedLocations.get(contactId);
        if (cache == null)
            cache = new LocationCache();

        // Duplicates are skipped, and the cache keeps at most 50 entries.
        cache.addUnique(location);

        Log.i(TAG, "Added location for " + contactId + " =>" + location.latitude + "/" + location.longitude);
        cachedLocations.put(contactId, cache);
    }

    public static boolean startTracking(BareJid contactId, Context ctx) {
        // After this add the set is non-empty, so scheduleTracking always sets the alarm and
        // returns true unless it throws.
        activeContacts.add(contactId);
        return scheduleTracking(ctx);
    }

    public static boolean stopTracking(BareJid contactId, Context ctx) {
        // The alarm is cancelled only once no active contacts remain; otherwise false is returned
        // and fetching goes on for the others.
        activeContacts.remove(contactId);
        return cancelTracking(ctx);
    }

    private static boolean scheduleTracking(Context ctx) {
        boolean scheduled = false;
        Log.i(TAG, "Starting track contacts ..." + activeContacts);
        if (activeContacts.size() >= 1) {

            Log.i(TAG, "We have active contacts for fetching location ..");
            Intent alarmIntent = new Intent(ctx, LocationUtil.class);
            // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this broadcast before
            // creating a fresh one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, alarmIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            if (alarmManager == null)
                alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes a wall-clock time, so 3 * 1000 milliseconds lies in the past and
            // the first alarm is due at once. Later alarms repeat roughly every
            // AppConfig.timeoutMillis and may wake the device.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    3 * 1000, AppConfig.timeoutMillis, pendingIntent);
            scheduled = true;
        }
        return scheduled;
    }

    private static boolean cancelTracking(Context ctx) {
        boolean cancelled = false;
        Log.i(TAG, "Stop tracking contacts ..." + activeContacts);
        if (activeContacts.size() <= 0) {
            Log.i(TAG, "TERMINATE all track contacts");
            if (alarmManager == null)
                alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            Intent alarmIntent = new Intent(ctx, LocationUtil.class);
            PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, alarmIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // cancel removes any alarm whose intent matches this one, and this intent is built the
            // same way as in scheduleTracking.
            alarmManager.cancel(sender);
            cancelled = true;
        } else
            Log.i(TAG, "Stopping tracking contacts aborted. We have active chats");
        return cancelled;
    }

    /**
     * Looks up a one-off fix without registering for updates: first the best enabled provider's
     * last known location, else the first enabled provider that has one. Returns null if none has
     * a fix, or if an exception was caught and logged.
     */
    public static Location getCurrentLocation(Context context) {

        Location lLocation = null;
        try {
            // Acquire a reference to the system Location Manager
            LocationManager lLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);
            // Unlike the service's criteria, these also ask for a medium power level.
            criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
            String lProviderName = lLocationManager.getBestProvider(criteria, true);

            if (lProviderName != null) {
                Log.i(TAG, "Found best location provider: " + lProviderName);
                lLocation = lLocationManager.getLastKnownLocation(lProviderName);
            }

            if (lLocation == null) {
                for (String s : lLocationManager.getProviders(true)) {
                    lLocation = lLocationManager.getLastKnownLocation(s);
                    if (lLocation != null)
                        break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
        return lLocation;
    }

    public static void startLocationBroadcast(Context ctx) {
        Log.i(TAG, "Starting timer to broadcast my location");
        Intent gpsTrackerIntent = new Intent(ctx, AndroidLocationService.class);
        // The receiver is registered before the service starts, so the service's first broadcast
        // can be received; once only, on the application context, where a stop finds it.
        try {
            ctx.getApplicationContext().unregisterReceiver(heartbeatReceiver);
        } catch (IllegalArgumentException e) {
        }
        ctx.getApplicationContext().registerReceiver(heartbeatReceiver, new IntentFilter("co.intouch.location.signal.send"));
        // Starting a service that is already running only delivers another start command, which
        // re-runs its startLocationUpdates.
        ctx.startService(gpsTrackerIntent);
    }

    public static void startSharingWith(BareJid aContact, Context ctx) {
        sharingContacts.add(aContact);
        // Local broadcasting starts before the server is told; the boolean result of
        // setContactSharing is not checked.
        startLocationBroadcast(ctx);
        setContactSharing(aContact.toString(), ctx, "add");

    }
    public static void stopSharingWith(BareJid aContact, Context ctx) {
        sharingContacts.remove(aContact);
        // The server is told to remove the contact even if it was not in the set; the broadcast
        // stops only when no contact is left.
        setContactSharing(aContact.toString(), ctx, "remove");

        if (sharingContacts.size() < 1) {
            Log.i(TAG, "Sharing location with no one. Destroying service ...");
            stopLocationBroadcast(ctx);
        }
    }
    public static void stopLocationBroadcast(Context ctx) {
        // Also called by the service and by the heartbeat receiver once the deadline passes. Every
        // exception is swallowed, for example when unregistering a receiver that was never
        // registered.
        Log.i(TAG, "STOPPING timer to broadcast my location");
        try {

            Intent trackingService = new Intent(ctx, AndroidLocationService.class);
            ctx.stopService(trackingService);
            ctx.getApplicationContext().unregisterReceiver(heartbeatReceiver);
        } catch (Exception e) {
        }
    }

    /* Tracking Location AlarmManager -  receive alarm and start tracking */
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "Scheduled HEARTBEAT for getting location of contacts [Tracking Contacts..]");
        // Fetching does network I/O, so it runs in an AsyncTask rather than on the receiver's
        // thread.
        new HeartbeatTask(context).execute();
    }

    /**
     * Holds the receiver's context for the background fetch; the fetch result is discarded.
     */
    private static class HeartbeatTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        public HeartbeatTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            fetchContactLocations(context);
            return null;
        }
    }

    //AsyncTask for sending location info
    private static class SendLocationTask extends AsyncTask<Void, Void, Void> {
        private final Location location;
        private final Context context;

        public SendLocationTask(Location location, Context context) {
            this.location = location;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The success flag from sendLocation is dropped; a failed send is only logged there.
            sendLocation(location, context);
            return null;
        }
    }
}
