/*
 * Checks location sharing between three fresh accounts on the local server. Ann and Bob each
 * publish a position and add Friend to their sharing list. Friend's fetch must return one row per
 * sharer with lat and lon. After Ann removes Friend, only Bob's row remains. The location IQ
 * provider is registered first so that replies can be parsed.
 */
package co.ralvazo.extentions.hereiam;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import co.ralvazo.LocalServer;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.search.ReportedData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.BareJid;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppLocationClientTest {

    /**
     * Publishes a position with the given latitude and a fixed longitude of 4.25, then adds with
     * to the sharing list, in that order, through the same client.
     */
    private static XmppLocationClient sharing(XMPPTCPConnection connection, double lat, String with) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(4.25);
        XmppLocationClient client = new XmppLocationClient(connection);
        client.sendLocation("localhost", location);
        client.setSharing("localhost", with, "add");
        return client;
    }

    @Test
    public void friendSeesEachSharedLocationUntilSharingStops() throws Exception {
        // as XmppConnectionManager does before it connects
        ProviderManager.addIQProvider("query", "jabber:iq:location", new LocationIqSender.LocationIqProvider());
        // The nanoTime suffix keeps the account names unique, so accounts left on the server by
        // earlier runs do not collide with these.
        String id = Long.toString(System.nanoTime());
        XMPPTCPConnection ann = LocalServer.newAccount("ann" + id), bob = LocalServer.newAccount("bob" + id), friend = LocalServer.newAccount("friend" + id);
        String friendJid = friend.getUser().asBareJid().toString();
        XmppLocationClient annClient = sharing(ann, 52.5, friendJid);
        sharing(bob, 41.75, friendJid);
        Set<BareJid> contacts = new HashSet<BareJid>(Arrays.asList(ann.getUser().asBareJid(), bob.getUser().asBareJid()));
        XmppLocationClient friendClient = new XmppLocationClient(friend);

        ReportedData seen = friendClient.fetchLocations("localhost", contacts);
        assertEquals(2, seen.getRows().size());
        // The rows come back in no fixed order, so each one is matched to its sender by the jid's
        // ann prefix; Ann should show 52.5 and Bob 41.75.
        for (ReportedData.Row row : seen.getRows()) {
            boolean isAnn = row.getValues("jid").get(0).toString().startsWith("ann");
            assertEquals(isAnn ? "52.5" : "41.75", row.getValues("lat").get(0).toString());
            assertEquals("4.25", row.getValues("lon").get(0).toString());
        }

        // Friend and the contact set stay the same; only Ann's sharing list changes, so Bob's row
        // alone must remain.
        annClient.setSharing("localhost", friendJid, "remove");
        seen = friendClient.fetchLocations("localhost", contacts);
        assertEquals(1, seen.getRows().size());
        assertEquals(bob.getUser().asBareJid().toString(), seen.getRows().get(0).getValues("jid").get(0).toString());
        ann.disconnect();
        bob.disconnect();
        friend.disconnect();
    }
}
