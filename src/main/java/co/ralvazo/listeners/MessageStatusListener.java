/*
 * For each stanza received, sets the database status of the message with the same stanza id to 3,
 * except that a status of 8 is left alone.
 */
package co.ralvazo.listeners;

import android.content.Context;

import co.ralvazo.database.DatabaseManager;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Stanza;

public class MessageStatusListener implements PacketListener {
    private Context context;

    public MessageStatusListener(Context context) {
        this.context = context;
    }

    @Override
    public void processStanza(Stanza packet)
            throws SmackException.NotConnectedException {
        DatabaseManager db = DatabaseManager.getInstance(context);
        // A row already at 8 is never overwritten with 3, while any other status is replaced.
        if (db.getStatus(
                packet.getStanzaId()) != 8) {
            db.updateStatus(3, packet.getStanzaId());
        }
    }

}
