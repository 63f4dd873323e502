/*
 * Keeps the Smack SOCKS5 proxy's local address list in step with the Wi-Fi IP address.
 * setWifiListening(true) registers a receiver for supplicant connection changes. When a connect
 * event arrives, updateProxyAddresses replaces the proxy's local addresses with the current Wi-Fi
 * address, or with an empty list when there is none.
 */
package co.ralvazo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import co.ralvazo.utils.upload.IpFormatter;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.bytestreams.socks5.Socks5Proxy;

public class NetworkMonitor {
    private final WifiManager wifiManager;
    private final Socks5Proxy socksProxy;
    private Context context;

    public NetworkMonitor(Context context) {
    	wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	// This is the process-wide proxy, so the address change affects every SOCKS5 transfer.
    	socksProxy = Socks5Proxy.getSocks5Proxy();
    	this.context = context;
    }

    public void setWifiListening(boolean state) {
    	// Exceptions are swallowed; for example, Android throws when unregistering a receiver that
    	// is not registered, and that case is silently ignored.
    	try {
	        if (state) {
	            Log.i("KronosNetworkManager", "registerign WIFI receiver");
	            context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
	        } else {
	            context.unregisterReceiver(wifiReceiver);
	        }
    	} catch (Exception ex){
    	}
    }

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Log.i("KronosNetworkManager", "WIFI Broadcast intent received!");
	
	        if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
	                // Disconnect events carry false here and are ignored, so the proxy keeps its
	                // last addresses until the next connect.
	                if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
	                    Log.i("KronosNetworkManager", "WIFI has been connected!");
	                    updateProxyAddresses();
	                }
	        }
	    }
    };
	
	public void updateProxyAddresses() {
	    List<String> addresses = new ArrayList<String>();
	
	    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
	    if (connectionInfo != null) {
	        String ipAddress = IpFormatter.format(connectionInfo.getIpAddress());
	        if (!ipAddress.equals("0.0.0.0")) {
	        	addresses.add(ipAddress);
	        }
	    }
	    Log.i("KronosNetworkManager", "Replacing SOCKS address!");
	    // The list replaces the proxy's local addresses rather than adding to them, so an address
	    // from an earlier network is dropped.
	    socksProxy.replaceLocalAddresses(addresses);
	}
}
