/*
 * Sticky background service that sets up the chat session. On create, and whenever a connection
 * broadcast reports online, a new thread does the setup. It attaches the incoming-message listener
 * to the authenticated connection and resumes location sharing if its end time is still ahead. It
 * then announces available presence and schedules resends: not-sent messages after 3000 ms and
 * unacked messages after 7000 ms. The network monitor and the connection receiver live from
 * onCreate to onDestroy.
 */
package co.ralvazo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import co.ralvazo.extentions.hereiam.LocationUtil;
import co.ralvazo.listeners.IncomingMessageListener;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.network.MessageScheduler;
import co.ralvazo.network.NetworkMonitor;
import co.ralvazo.utils.messaging.MessageResender;

import java.io.IOException;
import java.util.Calendar;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Presence;

public class InTouchService extends Service {

	NetworkMonitor networkMonitor;
	/**
	 * Created lazily on the first registration and reused on later ones, so each reconnect passes
	 * the same listener object.
	 */
	IncomingMessageListener messageListener;

	// Receiver Action
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as online, so a bare action broadcast also triggers
			// registration. A false value does nothing, and listeners are not removed.
			boolean connectionStatus = intent.getBooleanExtra(
					"KRONOS_ACTION_CONNECTION", true);
			if (connectionStatus) {
				registerListeners();
			}
		}
	};

	public void registerListeners() {
		// Each call starts its own thread, so onCreate and the receiver return at once. Two calls
		// can therefore run at the same time.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					// Register the message listener
					final XmppConnectionManager xmppManager = XmppConnectionManager
							.getInstance(getApplicationContext());

					if (InTouchService.this.messageListener == null) {
						InTouchService.this.messageListener = new IncomingMessageListener(
								getApplicationContext());
					}

					// The filter accepts normal, chat and groupchat messages.
					xmppManager.getAuthenticatedConnection()
							.addAsyncStanzaListener(
									InTouchService.this.messageListener,
									new OrFilter(
											MessageTypeFilter.NORMAL_OR_CHAT,
											MessageTypeFilter.GROUPCHAT));

					// We need now to resume location sharing if required
					Calendar mCal = Calendar.getInstance();
                    // Called only for its side effect before the static getter; its return value
                    // is not used.
                    UserPrefs.getInstance(getApplicationContext());
                    long timeMaxShare = UserPrefs.getTimeMaxShare(); 
                    // timeMaxShare is an end time in epoch milliseconds. For example, an end of
                    // 10:30 checked at 10:00 resumes sharing, while 0 or any past time leaves
                    // sharing off.
                    if(timeMaxShare > mCal.getTimeInMillis()){
                        //we are still sharing location with our rosters
                        Log.i("InTouchService.class", "We still need to share our location with our contacts ...");
                        LocationUtil.startLocationBroadcast(InTouchService.this);
                    }

					// Initialize AppConfig
					AppConfig.initThumbsDir(getApplicationContext());

					// Presence is sent only after the listener is attached, so messages that
					// arrive in response to it reach the listener.
					Presence presence = new Presence(Presence.Type.available);
					xmppManager.getAuthenticatedConnection().sendStanza(
							presence);

					Log.i("InTouchService.class",
							"Finished adding all packet listeners");

					// Re-send all the previous not sent messages
					MessageScheduler.scheduleMessageTask(
							InTouchService.this,
							MessageResender.ResendState.NOT_SENT, 3000);
					// Re-send the messages which is not Acked by server yet 
					MessageScheduler.scheduleMessageTask(
							InTouchService.this,
							MessageResender.ResendState.UNACKED, 7000);

				} catch (XMPPException | SmackException | IOException e) {
					// Failures are only logged; the next online connection broadcast runs
					// registration again.
					Log.w("InTouchService.class",
							" XMPP exception while receiving message "
									+ e.getMessage());
				} catch (Exception e) {
					Log.e("InTouchService.class",
							" UNKNOWN exception while registering messages "
									+ e.getMessage());
				}
			}
		}.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("InTouchService.class", "Service: OnCreate command ISSUEd");
		try {
			// Registration starts before the receiver and the monitor are set up, so its thread
			// may already be running when they are.
			registerListeners();

			/* Broadcast receiver - Related */
			IntentFilter filter = new IntentFilter("KRONOS_ACTION_CONNECTION");
			registerReceiver(connectionReceiver, filter);
			networkMonitor = new NetworkMonitor(getApplicationContext());
			// Start detecting connection while service is active
			networkMonitor.setWifiListening(true);
		} catch (Exception e) {
			Log.e("InTouchService.class", "Exception while CREATEing" + e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("InTouchService.class", "Start command issued");
		// START_STICKY makes the system recreate the service after killing it, which runs onCreate
		// and registration again. The start intent itself is ignored.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Exceptions are swallowed, for example when onCreate failed before the receiver was
			// registered or before networkMonitor was set.
			unregisterReceiver(connectionReceiver);
			networkMonitor.setWifiListening(false);
		} catch (Exception e) {
		}
		Log.i("InTouchService.class", "Service is being destroyed ..");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w("InTouchService.class", "System is on LOW Mammory");
	}
}
