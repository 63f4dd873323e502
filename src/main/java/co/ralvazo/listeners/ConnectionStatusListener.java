/*
 * Turns Smack connection events into broadcasts with action KRONOS_ACTION_CONNECTION. Each
 * broadcast holds a boolean extra under that same key, which says whether the link is up, and a
 * status text under KRONOS_CONEXION_STATUS. connected and authenticated only log, so the one
 * broadcast that carries true comes from reconnectionSuccessful.
 */
package co.ralvazo.listeners;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class ConnectionStatusListener implements ConnectionListener
{
    /**
     * Used only to send the broadcasts, and held for as long as the listener is registered.
     */
    private Context context;

    public ConnectionStatusListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void connectionClosed()
    {
        Log.e("ConexionListener", "connectionClosed");

        Intent intent = new Intent();
        intent.setAction("KRONOS_ACTION_CONNECTION");
        // false marks the link as down, and receivers show the status text beside it.
        intent.putExtra("KRONOS_ACTION_CONNECTION", false);
        intent.putExtra("KRONOS_CONEXION_STATUS", "Connection closed.");
        context.sendBroadcast(intent);
    }

    @Override
    public void connectionClosedOnError(Exception e)
    {
        // If the message is null, string concatenation writes the text "null" instead of failing.
        Log.e("ConexionListener", "connectionClosedOnError due to " + e.getMessage());


        Intent intent = new Intent();
        intent.setAction("KRONOS_ACTION_CONNECTION");
        intent.putExtra("KRONOS_ACTION_CONNECTION", false);
        intent.putExtra("KRONOS_CONEXION_STATUS", "Connection Closed");
        context.sendBroadcast(intent);

    }

    @Override
    public void reconnectingIn(int seconds)
    {
        Log.w("ConexionListener", "ConnectionService reconnecting .. " + seconds);
        Intent intent = new Intent();
        intent.setAction("KRONOS_ACTION_CONNECTION");
        intent.putExtra("KRONOS_ACTION_CONNECTION", false);
        // The delay is put into the text; for example, 5 gives "Connecting in 5 seconds ...".
        intent.putExtra("KRONOS_CONEXION_STATUS", "Connecting in " + seconds + " seconds ...");
        context.sendBroadcast(intent);

    }

    @Override
    public void reconnectionSuccessful()
    {
        Log.w("ConexionListener", "reconnectionSuccessful");


        Intent intent = new Intent();
        intent.setAction("KRONOS_ACTION_CONNECTION");
        // The only callback that broadcasts true.
        intent.putExtra("KRONOS_ACTION_CONNECTION", true);
        intent.putExtra("KRONOS_CONEXION_STATUS", "Connected");
        context.sendBroadcast(intent);
    }

    @Override
    public void reconnectionFailed(Exception e)
    {
        Log.w("ConexionListener", "reconnectionFailed due to " + e.getMessage());

        Intent intent = new Intent();
        intent.setAction("KRONOS_ACTION_CONNECTION");
        intent.putExtra("KRONOS_ACTION_CONNECTION", false);
        intent.putExtra("KRONOS_CONEXION_STATUS", "Connection Failed");
        context.sendBroadcast(intent);
    }

    @Override
    public void connected(XMPPConnection connection)
    {
        // No broadcast is sent here, so receivers learn the link is up only after a reconnection.
        Log.i("ConexionListener", " connected !");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed)
    {
        Log.i("ConexionListener", " authenticated !");
    }
}
