/*
 * Exercises the app's background side against a local XMPP server: the boot and connectivity
 * receivers, InTouchService, XmppConnectionManager and the SOCKS5 proxy address. Tests sign the
 * device user in through LocalServer.signIn and open a second friend account as a plain Smack
 * connection. Traffic is checked both ways: stanzas the friend receives through a StanzaCollector,
 * and messages the app stored through DatabaseManager. Broadcasts are delivered by idling the main
 * looper, and services the app starts are found with Device.startedService and then run by hand
 * with Robolectric.
 */
package co.ralvazo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.extentions.hereiam.AndroidLocationService;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.model.Message2;

import java.net.InetAddress;
import java.util.List;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Proxy;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    /**
     * JUnit makes a new instance per test method, so each test gets its own nanoTime suffix and
     * its account names differ from those of earlier tests on the same server.
     */
    private final String id = Long.toString(System.nanoTime());
    private Application app;

    @Before
    public void setUp() throws Exception {
        Device.restart();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sends a chat message from the friend's connection to the app user's jid from UserPrefs, as a
     * contact would.
     */
    private void tell(XMPPTCPConnection friend, String text) throws Exception {
        Message message = new Message(JidCreate.from(UserPrefs.getJid()), text);
        message.setType(Message.Type.chat);
        friend.sendStanza(message);
    }

    /**
     * Scans every stored message with that friend for a body equal to text; used inside
     * LocalServer.await to wait until the app has saved an incoming message.
     */
    private boolean stored(String friendJid, String text) {
        for (Message2 row : DatabaseManager.getInstance(app).getMessages(friendJid)) {
            if (text.equals(row.body)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void afterBootTheServiceLogsInReceivesResendsResumesSharingAndComesBack() throws Exception {
        LocalServer.signIn(app, "me" + id);
        XMPPTCPConnection friend = LocalServer.newAccount("friend" + id);
        String friendJid = friend.getUser().asBareJid().toString();
        // Created before the service starts, so the resent pending message cannot arrive unseen.
        StanzaCollector inbox = friend.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        Message2 pending = new Message2();
        pending.body = "written offline";
        pending.messageId = "pending" + id;
        pending.fromId = UserPrefs.getJid();
        // Both the recipient and extra hold the friend's bare jid, and stored() later looks
        // messages up by that jid.
        pending.toId = pending.extra = friendJid;
        pending.direction = 1;
        pending.status = 1; // not sent
        DatabaseManager.getInstance(app).saveMessage(pending);
        // Sharing is to end 10 minutes (600000 ms) from now, so the service is expected to resume
        // it and start AndroidLocationService, as checked below.
        UserPrefs.setTimeMaxShare(System.currentTimeMillis() + 600000);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records a started service, so the one the boot receiver asked for is
        // built from its recorded intent and started by hand.
        Robolectric.buildService(InTouchService.class, Device.startedService(InTouchService.class)).create().startCommand(0, 1);

        Message[] got = new Message[1];
        // The array lets the lambda keep the polled message; pollResult gives null until one has
        // arrived.
        LocalServer.await(() -> (got[0] = inbox.pollResult()) != null);
        assertEquals("written offline", got[0].getBody());
        tell(friend, "hello");
        LocalServer.await(() -> stored(friendJid, "hello"));
        assertNotNull(Device.startedService(AndroidLocationService.class));

        // the connection is lost; the phone's connectivity change brings it back
        XMPPTCPConnection connection = XmppConnectionManager.getInstance(app).getAuthenticatedConnection();
        // The same connection object is later awaited as authenticated again, so the manager is
        // expected to reconnect it rather than replace it.
        connection.disconnect();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalServer.await(() -> connection.isAuthenticated());
        tell(friend, "again");
        LocalServer.await(() -> stored(friendJid, "again"));

        // Wi-Fi connects: the SOCKS5 proxy offers the phone's Wi-Fi address (a loopback one here:
        // later transfers in this JVM may be offered it)
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A loopback address, so any transfer that later uses this proxy address stays on this
        // machine.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent("android.net.wifi.supplicant.CONNECTION_CHANGE").putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // The proxy now offers only the Wi-Fi address.
        assertEquals("[127.0.0.20]", Socks5Proxy.getSocks5Proxy().getLocalAddresses().toString());
        friend.disconnect();
    }

    @Test
    public void bootWithoutStoredCredentialsStartsNothing() {
        // This test signs nobody in, so no credentials are stored.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(Device.startedService(InTouchService.class));
    }

    @Test
    public void connectivityChangeAnnouncesTheConnectionState() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network and both Wi-Fi and mobile disconnected, so the announcement should say
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The announcement is taken to be the last broadcast the app sent.
        Intent announced = sent.get(sent.size() - 1);
        assertEquals("KRONOS_ACTION_CONNECTION", announced.getAction());
        // The default true makes a missing extra fail the check.
        assertFalse(announced.getBooleanExtra("KRONOS_ACTION_CONNECTION", true));
    }

    @Test
    public void connectivityChangeWithWifiOnButNotJoinedAndNoMobileAnnouncesOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Wi-Fi is available but not connected, and there is no mobile network info at all, so the
        // receiver must cope with null for it.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra("KRONOS_ACTION_CONNECTION", true));
    }

    @Test
    public void loginWithAWrongPasswordSaysItFailed() throws Exception {
        LocalServer.signIn(app, "me" + id);
        // A wrong password gives false from loginWith instead of an exception.
        assertFalse(XmppConnectionManager.getInstance(app).loginWith("me" + id, "wrong"));
    }

    @Test
    public void loginAfterAFailedFirstConnectAnswersReceiptsAndLogsNoStanzas() throws Exception {
        String me = LocalServer.signIn(app, "me" + id);
        XMPPTCPConnection friend = LocalServer.newAccount("friend" + id);
        // The server is down only while getInstance runs, so its first connect fails and loginWith
        // must then connect by itself.
        LocalServer.down = true;
        XmppConnectionManager xmpp = XmppConnectionManager.getInstance(app); // its first connect fails
        LocalServer.down = false;
        assertTrue(xmpp.loginWith("me" + id, "secret"));

        StanzaCollector receipts = friend.createStanzaCollector(new StanzaExtensionFilter(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE));
        Message asked = new Message(JidCreate.from(me + "/Smack"), "got it?");
        // The friend asks for a delivery receipt; the app should answer it within the 10 s allowed
        // below.
        DeliveryReceiptRequest.addTo(asked);
        friend.sendStanza(asked);
        assertNotNull(receipts.nextResult(10000));
        // No log line may contain the XMPP auth element, so stanzas carrying credentials are not
        // written to the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("stanzas are not logged", String.valueOf(item.msg).contains("<auth "));
        }
        friend.disconnect();
    }
}
