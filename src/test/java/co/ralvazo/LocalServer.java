/*
 * Connects tests and the app to a chat server and an upload server on localhost. use sets the
 * app's endpoints and installs a DNS resolver whose host lookups fail while down is true;
 * Device.restart uses that to cut off reconnections. newAccount and signIn call use first, so
 * accounts are made through the same resolver. await polls a condition while running the main
 * looper.
 */
package co.ralvazo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import co.ralvazo.main.AppConfig;
import co.ralvazo.main.UserPrefs;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Proxy;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The local chat server that stubs/prosody/start.sh starts and the upload stand-in
 * stubs/upload/server.py (.ci/run starts both before the tests).
 */
public final class LocalServer {

    /** While true the server cannot be reached, as when it is down. */
    public static volatile boolean down;

    /**
     * Points the app at the local server. Smack's own DNS client asks name servers only, never
     * the hosts file, so host names are looked up through the JVM here.
     */
    public static void use() {
        AppConfig.serverHost = "localhost";
        // Transfers offer the local SOCKS5 proxy at loopback only, never at this machine's other addresses.
        Socks5Proxy.getSocks5Proxy().replaceLocalAddresses(Collections.singletonList("127.0.0.1"));
        AppConfig.uploadUrl = "http://localhost:8765/upload/"; // stubs/upload/server.py
        AppConfig.fetchUrl = "http://localhost:8765/fetch";
        SmackConfiguration.getVersion(); // Smack's initialisers set their resolver before this one
        // No SRV records are ever returned, so lookups come down to host addresses; the false
        // argument says DNSSEC is not supported.
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(String name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                return Collections.emptyList();
            }

            @Override
            protected List<InetAddress> lookupHostAddress0(String name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                // While down, an empty list means every connection attempt finds no address;
                // otherwise the base class resolves the name through the JVM.
                return down ? Collections.<InetAddress>emptyList() : super.lookupHostAddress0(name, failed, mode);
            }
        });
    }

    /** A new account, registered in-band over TLS and logged in. */
    public static XMPPTCPConnection newAccount(String name) throws Exception {
        // use runs first, so this connection resolves through the resolver it installs.
        use();
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("localhost").setXmppDomain("localhost")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        connection.connect();
        // In-band registration; the server refuses a name that is already taken, and the call then
        // throws.
        AccountManager.getInstance(connection).createAccount(Localpart.from(name), "secret");
        connection.login(name, "secret", Resourcepart.from("Smack")); // the resource the app uses
        return connection;
    }

    /**
     * The app's own registered user: a new account whose credentials sit in UserPrefs, where
     * XmppConnectionManager reads them. Gives its JID.
     */
    public static String signIn(Context context, String name) throws Exception {
        // The account is only created here; the app later logs in by itself with the name and
        // password stored below.
        newAccount(name).disconnect();
        Device.registeredUser(context);
        UserPrefs.setUsername(name);
        UserPrefs.setPassword("secret");
        // The domain matches the setXmppDomain used when the account was made.
        UserPrefs.setJid(name + "@localhost");
        return name + "@localhost";
    }

    /** Waits, up to 15 s, for the app's network threads, running the main looper meanwhile. */
    public static void await(Callable<Boolean> done) throws Exception {
        boolean ok;
        // done is called before the bound is tested, so a condition met after the 150th sleep
        // still passes, and ok keeps the last answer for the assertion. A condition that is
        // already true returns without sleeping.
        for (int i = 0; !(ok = done.call()) && i < 150; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok);
    }
}
