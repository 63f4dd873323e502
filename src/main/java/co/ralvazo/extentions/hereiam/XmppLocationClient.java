/*
 * Wraps one XMPP connection and one LocationIqSender so callers can issue location requests
 * without passing the connection each time. Each method forwards its arguments, plus the stored
 * connection, to the matching LocationIqSender method and lets that method's exceptions propagate.
 * setSharing declares a plain Exception.
 */
package co.ralvazo.extentions.hereiam;

import android.location.Location;

import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.search.ReportedData;
import org.jxmpp.jid.BareJid;

public class XmppLocationClient {

    private XMPPConnection connection;
    private LocationIqSender client;

    public XmppLocationClient(XMPPConnection pConnection) {
        this.connection = pConnection;
        // A new sender is created for each client, and LocationUtil builds a new client on every
        // call.
        this.client = new LocationIqSender();
    }

    public void sendLocation(String jabberId, Location location) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        client.sendLocation(connection, jabberId, location);
    }

    public ReportedData fetchLocations(String jabberId, Set<BareJid> aContacts) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        return client.fetchLocations(connection, jabberId, aContacts);
    }

    public void setSharing(String jabberId, String contactId, String status) throws Exception {
            client.setSharing(connection, jabberId, contactId, status);
    }

}
