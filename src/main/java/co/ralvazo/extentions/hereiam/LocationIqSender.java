/*
 * Builds a jabber:iq:location IQ for each request, with the values in a submit-type data form, one
 * field per value. The form rides as an extension of the query and goes to the service address.
 * send blocks until the matching reply arrives or fails. fetchLocations also reads rows from the
 * reply, which LocationIqProvider builds as a LocationQuery.
 */
package co.ralvazo.extentions.hereiam;

import android.location.Location;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.BareJid;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends the jabber:iq:location queries to the server's location service: my location, who may
 * see it, and a fetch of contacts' locations. The values travel as a submitted form that
 * LocationQuery writes out as child elements.
 */
public class LocationIqSender {

    /**
     * An IQ set with two fields, lat and lon, each holding the decimal text of the double; it
     * returns once the server acknowledges or throws.
     */
    public void sendLocation(XMPPConnection connection, String service, Location location) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        DataForm form = new DataForm(DataForm.Type.submit);
        addField(form, "lat", String.valueOf(location.getLatitude()));
        addField(form, "lon", String.valueOf(location.getLongitude()));
        send(connection, service, IQ.Type.set, form);
    }

    /**
     * The answer has one row per contact that shares its location with me: jid, lat and lon.
     */
    public ReportedData fetchLocations(XMPPConnection connection, String service, Set<BareJid> contacts) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        DataForm form = new DataForm(DataForm.Type.submit);
        // The bare JIDs go as a single comma-separated value, for example "a@host,b@host"; an
        // empty set sends an empty string.
        addField(form, "jids", TextUtils.join(",", contacts));
        // The cast relies on the reply having been parsed by LocationIqProvider into a
        // LocationQuery.
        return ((LocationQuery) send(connection, service, IQ.Type.get, form)).getReportedData();
    }

    /**
     * @param mode "add" lets the contact see my location, "remove" stops it
     */
    public void setSharing(XMPPConnection connection, String service, String contact, String mode) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        // Both values go to the server unchecked; this code does not limit mode to "add" or
        // "remove".
        DataForm form = new DataForm(DataForm.Type.submit);
        addField(form, "contact", contact);
        addField(form, "mode", mode);
        send(connection, service, IQ.Type.set, form);
    }

    /**
     * Each field holds exactly one value and sets no field type.
     */
    private static void addField(DataForm form, String variable, String value) {
        FormField field = new FormField(variable);
        field.addValue(value);
        form.addField(field);
    }

    /**
     * Shared by all three requests; a fresh LocationQuery is built every time, so no state carries
     * over between calls.
     */
    private static IQ send(XMPPConnection connection, String service, IQ.Type type, DataForm form) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        LocationQuery query = new LocationQuery();
        query.setType(type);
        query.setTo(service);
        query.addExtension(form);
        // nextResultOrThrow waits for the reply with the same stanza id, throws XMPPErrorException
        // on an error reply and NoResponseException when none comes within the connection's reply
        // timeout.
        return connection.createStanzaCollectorAndSend(query).nextResultOrThrow();
    }

    /**
     * Parses the server's answer, query/jabber:iq:location, into a LocationQuery.
     */
    public static class LocationIqProvider extends IQProvider<LocationQuery> {
        @Override
        public LocationQuery parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // parseLocationItems reads the rest of the query element from the parser into the new
            // query.
            LocationQuery query = new LocationQuery();
            query.parseLocationItems(parser);
            return query;
        }
    }
}
