package co.ralvazo.extentions.hereiam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple logic for a sending LocationQuery with parse
 * Result Processing
 */
class LocationQuery extends IQ {
    private Form form;
    private ReportedData reportedData;

    /**
     * Child element is <query xmlns="jabber:iq:location">.
     */
    public LocationQuery() {
        super("query", "jabber:iq:location");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        // Closes the opening query tag before the children are appended.
        buf.rightAngleBracket();
        buf.append(buildFormXml());
        return buf;
    }

    /**
     * Answers the form document if any;
     *
     * @return the form document or empty string.
     */
    private String buildFormXml() {
        StringBuilder buf = new StringBuilder();
        if (form == null) {
            // Read from this packet's extensions. If there is none, the query element stays empty.
            form = Form.getFormFrom(this);
        }
        if (form == null) {
            return "";
        }
        for (FormField field : form.getFields()) {
            String variable = field.getVariable();
            String value = firstValue(field);
            // Only the first value is written, as <var>value</var>, escaped for XML. Fields with a
            // blank value are left out.
            if (value.trim().length() > 0) {
                buf.append('<').append(variable).append('>');
                buf.append(StringUtils.escapeForXml(value));
                buf.append("</").append(variable).append('>');
            }
        }
        return buf.toString();
    }

    private static String firstValue(FormField field) {
        List<String> values = field.getValues();
        if (values.isEmpty()) {
            return "";
        }
        return values.get(0);
    }

    /**
     * Parse the location items.
     *
     * @param parser        the XML parser, positioned at the start of an item element.
     */
    protected void parseLocationItems(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean done = false;
        int eventType;
        String elementName;
        // Parse the item
        ReportedData data = new ReportedData();
        // The jid comes from the item's attribute, not from a child element, so its column is
        // added up front.
        ReportedData.Column jidColumn = new ReportedData.Column("JID", "jid", FormField.Type.text_single);
        data.addColumn(jidColumn);

        List<ReportedData.Field> fields = new ArrayList<ReportedData.Field>();
        while (!done) {
            // Checked before next(), so on the iteration after an item start tag the jid attribute
            // goes into the freshly reset list. Child end tags report no attributes.
            if (parser.getAttributeCount() > 0) {
                String jid = parser.getAttributeValue("", "jid");
                List<String> values = new ArrayList<String>();
                values.add(jid);
                ReportedData.Field idField = new ReportedData.Field("jid", values);
                fields.add(idField);
            }

            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                // Initialize the variables which will hold the required data for a single item
                fields = new ArrayList<ReportedData.Field>();
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                data.addRow(new ReportedData.Row(fields));
            } else if (eventType == XmlPullParser.START_TAG) {
                elementName = parser.getName();
                // nextText leaves the parser on the child's end tag, so only item and query end
                // tags reach the branches below.
                String value = parser.nextText();
                // Add the element's text as a field of the current item.
                List<String> values = new ArrayList<String>();
                values.add(value);
                ReportedData.Field field = new ReportedData.Field(elementName, values);
                fields.add(field);
                // Add a column for this element if there is none yet.
                boolean found = false;
                // Each distinct child name gets one column, in the order first seen.
                for (ReportedData.Column col : data.getColumns()) {
                    if (col.getVariable().equals(elementName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ReportedData.Column column = new ReportedData.Column(elementName, elementName, FormField.Type.text_single);
                    data.addColumn(column);
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                done = true;
            }
        }
        // Assigned only after a full parse. An exception leaves the earlier value in place.
        this.reportedData = data;
    }

    public ReportedData getReportedData() {
        return reportedData;
    }

}
