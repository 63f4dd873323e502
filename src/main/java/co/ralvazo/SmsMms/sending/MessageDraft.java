/*
 * Holds one outgoing message: the first constructor argument kept as address, an array of
 * recipients, empty images and attachment, null text and subject, and sent and failed counts
 * starting at zero. Getters expose only the two address fields, the enabled flag and the counts.
 */
package co.ralvazo.SmsMms.sending;

import android.graphics.Bitmap;

public class MessageDraft {

    private boolean enabled;
    private String address;
    private String[] addresses;

    private String text;

    private byte[] attachment;
    private Bitmap[] images;

    private String subject;

    private int sent;
    private int failed;


    public MessageDraft() {
        this("", new String[] {""});
    }

    public MessageDraft(String reply, String to) {
        // Splitting on single spaces turns "555 777" into two recipients, while a double space
        // would add an empty entry.
        this(reply, to.trim().split(" "));
    }

    public MessageDraft(String reply, String[] to) {
        address = reply;

        addresses = to;

        images = new Bitmap[0];
        subject = null;
        attachment = new byte[0];
        text = null;

        enabled = true;

        // init sent and failed counts
        sent = 0;
        failed = 0;
    }

    public String getAddress() {
        return address;
    }

    public String[] getAddresses() {
        return addresses;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getFailed() {
        return failed;
    }

    public int getSent() {
        return sent;
    }

}
