/*
 * Sends incoming messages from both the stanza path and the chat path to
 * MessageStorer.storeIncoming.
 */
package co.ralvazo.listeners;

import android.content.Context;

import co.ralvazo.utils.messaging.MessageStorer;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class IncomingMessageListener implements
        StanzaListener, ChatMessageListener {

    private MessageStorer messageHandler;

    public IncomingMessageListener(Context context) {
        messageHandler = new MessageStorer(context);
    }

    @Override
    public void processStanza(Stanza packet) {
        // This cast needs every stanza here to be a Message; any other type throws
        // ClassCastException.
        Message message = (Message)packet;
        // Stanzas without an id are skipped on this path only, while processMessage stores every
        // message.
        if (message.getStanzaId() != null) {
            messageHandler.storeIncoming(message);
        }
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        messageHandler.storeIncoming(message);
    }

}
