package co.ralvazo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import co.ralvazo.network.MessageScheduler;
import co.ralvazo.utils.messaging.MessageResender;

/**
 *         Class that represents a Receiver for Connection Messages
 */
public class NetworkServiceManager extends BroadcastReceiver {

	private static String logTag = "KRONOS_NETWORK";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Re-sends are scheduled only when an active network is connected or connecting.
		Log.w(logTag, " isConnecte =" + isConnected(context));
		if (isConnected(context)) {
			// Schedule re-sending of unacked and not sent messages
			MessageScheduler.scheduleMessageTask(context,
					MessageResender.ResendState.UNACKED, 5000);
			// Unsent messages run after 2 s, ahead of unacked retries at 5 s.
			MessageScheduler.scheduleMessageTask(context,
					MessageResender.ResendState.NOT_SENT, 2000);
		}
		// Shortcuts
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// The action matches the filter InTouchService registers. Its receiver re-registers
		// listeners when the extra is true.
		Intent connectionIntent = new Intent();
		connectionIntent.setAction("KRONOS_ACTION_CONNECTION");

		// Display status messages
		if (wifiInfo != null)
			Log.w(logTag, " WIFI =" + wifiInfo.isAvailable());
		else
			Log.w(logTag, " WIFI is NUll");
		if (mobInfo != null)
			Log.w(logTag, " mobile =" + mobInfo.isAvailable());
		else
			Log.w(logTag, " mobile is NUll");

		// If no connection is available, report it to the receiver
		if ((wifiInfo == null || !wifiInfo.isConnected())
				&& (mobInfo == null || !mobInfo.isConnected())) {
			// Offline is reported when neither wifi nor mobile is connected. A null NetworkInfo
			// counts as not connected here.
			connectionIntent.putExtra("KRONOS_ACTION_CONNECTION", false);
			connectionIntent.putExtra("KRONOS_CONEXION_STATUS",
					"No Internet");
			Log.w(logTag, "NO Network connection!");
		} else {
			connectionIntent.putExtra("KRONOS_ACTION_CONNECTION", true);
			Log.w(logTag, "WIFI or Mobile connected!");
		}

		// A connected active network overrides the result above, so this extra has the final say.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			connectionIntent.putExtra("KRONOS_ACTION_CONNECTION", true);
			Log.w(logTag, "One Network connection available ...");
		}

		// Call for the receiver to handle connection
		context.sendBroadcast(connectionIntent);
	}

	/**
	 * Returns true if there is an available connection
	 * 
	 * @param context
	 *            Application context
	 * @return True if it has Internet connection, false otherwise
	 */
	public static boolean isConnected(Context context) {
		boolean isConnected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null active network throws here and is caught, which reports false.
			isConnected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
		}

		return isConnected;
	}
}
