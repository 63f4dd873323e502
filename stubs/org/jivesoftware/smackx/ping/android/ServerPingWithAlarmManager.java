// Stands in for smack-android-extensions' ServerPingWithAlarmManager, which is not served at
// Smack 4.2.x: an AlarmManager alarm every half hour pings the server of each connection that
// getInstanceFor was called for.
package org.jivesoftware.smackx.ping.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingManager;

public final class ServerPingWithAlarmManager {

    private static final String PING_ALARM_ACTION = "org.igniterealtime.smackx.ping.ACTION";
    private static final Map<XMPPConnection, ServerPingWithAlarmManager> INSTANCES = new WeakHashMap<>();

    private static final BroadcastReceiver ALARM_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (final XMPPConnection connection : connections()) {
                new Thread() {
                    @Override
                    public void run() {
                        PingManager.getInstanceFor(connection).pingServerIfNecessary();
                    }
                }.start();
            }
        }
    };

    private ServerPingWithAlarmManager() {
    }

    public static synchronized ServerPingWithAlarmManager getInstanceFor(XMPPConnection connection) {
        ServerPingWithAlarmManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new ServerPingWithAlarmManager();
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private static synchronized ArrayList<XMPPConnection> connections() {
        return new ArrayList<>(INSTANCES.keySet());
    }

    /**
     * Nothing here unregisters the receiver or cancels the alarm; the library has onDestroy for
     * that.
     */
    public static void onCreate(Context context) {
        context = context.getApplicationContext();
        context.registerReceiver(ALARM_RECEIVER, new IntentFilter(PING_ALARM_ACTION));
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(PING_ALARM_ACTION), 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, alarm);
    }
}
