package co.ralvazo;

import java.util.Collections;
import java.util.List;

import android.content.Context;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;

import java.lang.reflect.Field;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The local chat server that stubs/prosody/start.sh starts and the upload stand-in
 * stubs/upload/server.py (.ci/run starts both before the tests).
 */
public final class LocalServer {

    /**
     * Points the app at the local server. Smack's own DNS client asks name servers only, never
     * the hosts file, so host names are looked up through the JVM here.
     */
    public static void use() {
        AppConfig.serverHost = "localhost";
        AppConfig.uploadUrl = "http://localhost:8765/upload/"; // stubs/upload/server.py
        AppConfig.fetchUrl = "http://localhost:8765/fetch";
        SmackConfiguration.getVersion(); // Smack's initialisers set their resolver before this one
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(String name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                return Collections.emptyList();
            }
        });
    }

    /** A new account, registered in-band over TLS and logged in. */
    public static XMPPTCPConnection newAccount(String name) throws Exception {
        use();
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("localhost").setXmppDomain("localhost")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        connection.connect();
        AccountManager.getInstance(connection).createAccount(Localpart.from(name), "secret");
        connection.login(name, "secret", Resourcepart.from("Smack")); // the resource the app uses
        return connection;
    }

    /**
     * The app's own user: a new account whose credentials sit in UserPrefs, where
     * XmppConnectionManager reads them; the app's singletons start afresh.
     */
    public static String appUser(Context context, String name) throws Exception {
        newAccount(name).disconnect();
        reset(UserPrefs.class, "instance");
        reset(DatabaseManager.class, "instance");
        for (String field : new String[] {"instance", "username", "password", "pingManager"})
            reset(XmppConnectionManager.class, field);
        UserPrefs.getInstance(context);
        UserPrefs.setUsername(name);
        UserPrefs.setPassword("secret");
        UserPrefs.setJid(name + "@localhost");
        return name + "@localhost";
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
