/*
 * Keeps one XMPP connection for the app and hands it out connected, logged in or checked by ping,
 * as each caller needs. The first getInstance registers a location IQ parser, builds a
 * TLS-required configuration for AppConfig.serverHost, connects and adds the app's listeners;
 * later calls reuse the same connection object. Reconnects disconnect and connect that same
 * object, and registerListeners returns early once it has completed a full run. Credentials are
 * shared statically: loginWith or setCredentials set them, and connectAndLogin falls back to
 * UserPrefs when either is empty. Connect failures are broadcast as a KRONOS_ACTION_CONNECTION
 * intent.
 */
package co.ralvazo.main;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import co.ralvazo.extentions.hereiam.LocationIqSender;
import co.ralvazo.listeners.ConnectionStatusListener;
import co.ralvazo.listeners.FileTransferHandler;
import co.ralvazo.listeners.GroupInvitationListener;
import co.ralvazo.listeners.IncomingBytestreamHandler;
import co.ralvazo.listeners.MessageStatusListener;
import co.ralvazo.network.ReceiptListener;

import java.io.IOException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamManager;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class XmppConnectionManager {

    private XMPPTCPConnection connection;
    private static XmppConnectionManager instance;
    /**
     * Static, so the context given to the first getInstance is kept for the listeners, broadcasts
     * and UserPrefs lookups.
     */
    private static Context appContext;
    private static String username;
    private static String password;
    ConnectionStatusListener connectionListener;
    FileTransferHandler fileTransferListener;
    ReceiptListener receiptListener;
    IncomingBytestreamHandler bytestreamListener;
    GroupInvitationListener invitationListener;
    private static PingManager pingManager;
    MessageStatusListener stanzaAckListener;
    /**
     * Set at the end of registerListeners; later calls return early so listeners aren't added
     * twice to the same connection.
     */
    private boolean listenersAdded;

    private XmppConnectionManager(Context context) {
        appContext = context;
        // Registered before the connection exists, so IQs with a query element in the
        // jabber:iq:location namespace are parsed by LocationIqProvider from the first stanza on.
        ProviderManager.addIQProvider("query", "jabber:iq:location", new LocationIqSender.LocationIqProvider());
        // A failed first connect is logged and broadcast, not thrown, so the instance is still
        // created with an unconnected connection that later calls retry.
        createConnection();
    }

    public static synchronized XmppConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new XmppConnectionManager(context);
        }
        return instance;
    }

    public XMPPTCPConnection getConnection() {
        // reconnect's result is ignored here, so the caller may get a disconnected connection, and
        // no login is attempted.
        if (!connection.isConnected()) {
            reconnect();
        }
        return connection;
    }

    public final synchronized XMPPTCPConnection getAuthenticatedConnection() throws XMPPException, SmackException, IOException {
        boolean connected = true;

        if (!connection.isConnected()) {
            Log.i("KronosKonnection", "Forcing connection ....");
            connected = reconnect();
        }

        // If reconnect failed, login is skipped and the unconnected connection is returned without
        // an exception.
        if (connected && !connection.isAuthenticated()) {
            connectAndLogin();
        }
        return connection;
    }
    public static void setCredentials(String uname, String pass){
        username=uname;
        password=pass;
    }
    public final synchronized XMPPTCPConnection getReadyConnection() throws XMPPException, SmackException, IOException {
        // A failed ping, including one that threw inside pingServer, forces a disconnect and
        // reconnect even while isConnected is still true; getAuthenticatedConnection then logs in
        // if needed.
        if (!pingServer())
            reconnect();
        return getAuthenticatedConnection();
    }

    public final synchronized boolean reconnect() {
        boolean connected=true;
        Log.w("KronosKonnection", "RESETTING CONNECCCTION");
        try {
            // Disconnecting first gives a new stream even when the old one still reports
            // connected; an exception from either step makes the result false.
            connection.disconnect();
            connection.connect();
            // Adds the listeners unless an earlier connect already did.
            registerListeners();
        } catch (Exception e) {
            connected = false;
            Log.e("KronosKonnection", "Error resetting connection to server " + e.getMessage());
        }
        return connected;

    }

    public boolean pingServer(){
        boolean alive=false;
        try {
            if (pingManager == null) {
                // Either this method or registerListeners creates the manager, whichever runs
                // first; 3600 seconds means a background ping each hour.
                pingManager = PingManager.getInstanceFor(connection);
                pingManager.setPingInterval(3600);
            }
            alive=pingManager.pingMyServer(true);
        }catch (Exception e){
            Log.e("KronosKonnection", "Error Pinging server " + e.getMessage());
        }
        return alive;
    }

    private void registerListeners() {
        // The connection object and its managers keep their listeners across reconnects.
        if (listenersAdded)
            return;
        if (receiptListener == null)
            receiptListener = new ReceiptListener(appContext);
        DeliveryReceiptManager deliveryReceiptManager = DeliveryReceiptManager
                .getInstanceFor(connection);
        deliveryReceiptManager.addReceiptReceivedListener(receiptListener);
        // Replies with a receipt to every incoming message that asks for one.
        deliveryReceiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        ReconnectionManager manager = ReconnectionManager.getInstanceFor(connection);
        manager.enableAutomaticReconnection();
        // After an unexpected drop, Smack retries the connect by itself with random, growing
        // delays.
        manager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
        if (stanzaAckListener == null)
            stanzaAckListener = new MessageStatusListener(appContext);
        connection.addStanzaAcknowledgedListener(stanzaAckListener);
        if (invitationListener == null) {
            invitationListener = new GroupInvitationListener(appContext);
        }
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(invitationListener);
        if (connectionListener == null) {
            connectionListener = new ConnectionStatusListener(appContext);
        }
        connection.addConnectionListener(connectionListener);
        if (fileTransferListener == null) {
            fileTransferListener = new FileTransferHandler(appContext);
        }
        FileTransferManager.getInstanceFor(connection)
                .addFileTransferListener(fileTransferListener);

        if (pingManager == null) {
            pingManager = PingManager.getInstanceFor(connection);
            pingManager.setPingInterval(3600);
        }
        ServerPingWithAlarmManager.getInstanceFor(connection);
        // Sets up AlarmManager-driven server pings for this connection; onCreate starts the alarm
        // using the app context.
        ServerPingWithAlarmManager.onCreate(appContext);
        try {
            Socks5BytestreamManager bytestreamManager = Socks5BytestreamManager.getBytestreamManager(connection);
            if (bytestreamListener == null) {
                bytestreamListener = new IncomingBytestreamHandler();
            }
            bytestreamManager.setProxyPrioritizationEnabled(false);
            bytestreamManager.addIncomingBytestreamListener(bytestreamListener);
        } catch (Exception e) {
            Log.w("KronosKonnection", Log.getStackTraceString(e));
        }
        listenersAdded = true;
    }

    private synchronized boolean createConnection() {
        boolean connected = true;
        Log.i("KronosKonnection", "Initialzing connection ....");
        XMPPTCPConnectionConfiguration config = buildConfiguration();
        connection = new XMPPTCPConnection(config);
        // Requests sent on this connection wait up to 15000 ms, that is 15 seconds, for a reply.
        connection.setPacketReplyTimeout(15000L);
        try {
            XMPPTCPConnection.setUseStreamManagementDefault(true);
            XMPPTCPConnection.setUseStreamManagementResumptiodDefault(true);
            // Stream management lets the server acknowledge stanzas, which feeds the
            // stanza-acknowledged listener, and resumption lets a dropped stream continue without
            // losing unacknowledged stanzas.
            connection.setUseStreamManagement(true);
            connection.setUseStreamManagementResumption(true);
            connection.connect();
            registerListeners();
        } catch (Exception e) {
            connected=false;
            Log.w("KronosKonnection", "Error initing connection " + e.getMessage());
            Log.w("KronosKonnection", Log.getStackTraceString(e));
            // Receivers learn of the failure through this broadcast; connectAndLogin sends the
            // same intent.
            Intent connectionIntent = new Intent();
            connectionIntent.setAction("KRONOS_ACTION_CONNECTION");
            connectionIntent.putExtra("KRONOS_ACTION_CONNECTION", false);
            connectionIntent.putExtra("KRONOS_CONEXION_STATUS", "Unable to connect");
            appContext.sendBroadcast(connectionIntent);
        }
        return connected;
    }

    private synchronized XMPPTCPConnectionConfiguration buildConfiguration() {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setConnectTimeout(15000);
        builder.setHost(AppConfig.serverHost);
        try {
            builder.setXmppDomain(JidCreate.domainBareFrom(AppConfig.serverHost));
            // The resource the app's file transfers are addressed to (FileTransferSender).
            builder.setResource("Smack");
        } catch (XmppStringprepException e) {
        }
        // No initial presence is sent, so logging in alone doesn't show the account as online.
        builder.setSendPresence(false);
        // TLS is required, so connect fails if the server can't provide it.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setDebuggerEnabled(false);
        return builder.build();
    }

    public final synchronized boolean loginWith(String jid, String pass) throws XMPPException, SmackException, IOException {
        // Stored in the static fields, so later automatic logins from getAuthenticatedConnection
        // reuse them.
        username = jid;
        password = pass;
        return connectAndLogin();
    }

    /**
     * The result says whether the connection is connected and logged in. Login errors are logged
     * and give false.
     */
    private synchronized boolean connectAndLogin() throws XMPPException, SmackException, IOException {
        boolean connected = false;
        if (!connection.isConnected()) {
            try {
                // A failed connect is caught and broadcast rather than thrown; the login step
                // below still runs, and its own failure is caught too.
                connection.connect();
                registerListeners();
                connected = true;
            } catch (Exception e) {
                Log.w("KronosKonnection", " Failed in login " + e.getMessage());
                Intent connectionIntent = new Intent();
                connectionIntent.setAction("KRONOS_ACTION_CONNECTION");
                connectionIntent.putExtra("KRONOS_ACTION_CONNECTION", false);
                connectionIntent.putExtra("KRONOS_CONEXION_STATUS", "Unable to connect");
                appContext.sendBroadcast(connectionIntent);
            }
        }else{
            connected=true;
        }

        if (!connection.isAuthenticated()) {
            Log.i("KronosKonnection", "Authenticating  connection ....");
            // Both values are reloaded from preferences only when the stored username or password
            // is empty, so credentials from loginWith or setCredentials take priority.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                // Called for its side effect: it makes sure the prefs field that the static
                // getters read is set.
                UserPrefs.getInstance(appContext);
                username = UserPrefs.getUsername();
                password = UserPrefs.getPassword();
                Log.i("KronosKonnection", "Loaded username...." + username);
            }
            try {
                connection.login(username, password);
            }catch (Exception e){
                connected = false;
                Log.w("KronosKonnection",Log.getStackTraceString(e));
            }
        }
        return connected;
    }
}
