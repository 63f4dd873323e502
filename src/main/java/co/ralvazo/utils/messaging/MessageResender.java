/*
 * Re-sends stored chat messages on a background thread. The constructor fixes which set to load:
 * UNACKED, NOT_SENT and SENDING pick rows by status 0, 1 and 2, CANCELED picks messages matching
 * the bare form of jid, and UNDELIVERED loads nothing. run acts only when the network is connected
 * and the list is non-empty. It pings the XMPP server and forces a reconnect if the server does
 * not answer, passes each message to resendMessage, then broadcasts a refresh.
 */
package co.ralvazo.utils.messaging;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.model.Message2;
import co.ralvazo.service.NetworkServiceManager;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.impl.JidCreate;

public class MessageResender extends Thread {
    private long delay = 1;

    UserPrefs app;
    DatabaseManager database;

    public enum ResendState {
        UNACKED,
        NOT_SENT,
        UNDELIVERED,
        SENDING,
        CANCELED
    }

    private Context context;
    private ResendState state;
    private String jid;

    public MessageResender(Context context, ResendState state, String jid) {
        this.context = context;
        this.state = state;
        this.jid = jid;
        this.app = UserPrefs.getInstance(context);
        this.database = DatabaseManager.getInstance(context);
    }

    @Override
    public synchronized void run() {
        super.run();
        try {
            if (NetworkServiceManager.isConnected(context)) {
                List<Message2> messageList = null;
                switch (state) {
                    case UNACKED:
                        messageList = database.getMessagesByStatus(0);
                        break;
                    case NOT_SENT:
                        messageList = database.getMessagesByStatus(1);
                        break;
                    case UNDELIVERED:
                        break;
                    case SENDING:
                        messageList = database.getMessagesByStatus(2);
                        break;
                    case CANCELED:
                        // jid is used only here. A null or malformed value throws, and the outer
                        // catch logs it, ending the run.
                        messageList = database.getMessagesByFilter(JidCreate.bareFrom(jid).toString());
                        break;
                    default:
                        messageList = database.getMessagesByStatus(1);
                        break;
                }

                if (messageList != null && messageList.size() != 0){

                    // The ping comes after loading, so an empty queue causes no server traffic.
                    boolean alive = XmppConnectionManager.getInstance(context).pingServer();
                    if (!alive){
                        Log.w("MESSAGERESENDER.class", "PING. Server is NOT connected! Forcing reconnection");
                        XmppConnectionManager.getInstance(context).reconnect();
                    }

                    for (Message2 message : messageList) {
                        resendMessage(message);
                    }

                    // One broadcast follows the whole batch, whatever each resend's outcome.
                    Intent intent = new Intent();
                    intent.setAction("ACTION_GROUP_MESSAGE");
                    intent.putExtra("userId", "refreshview");
                    context.sendBroadcast(intent);

                }
            }
        } catch (Exception exception) {
            Log.w("MESSAGERESENDER.class", Log.getStackTraceString(exception));
        }
    }

    public synchronized void resendMessage(Message2 model) {
        Log.i("MESSAGERESENDER.class", "RESENDING message : " + model.body + " to " + model.toId);
        // Messages with status 3 or 8 are skipped. Every other status is sent again under its
        // original stanza id, so the receiver sees the same id as on the first attempt.
        if (model.status != 3 && model.status != 8) {
            // For content type 34, an http(s) body is copied into the subject, the field
            // MessageStorer reads as the image URL.
            if(model.contentType == 34){
                if (model.body.startsWith("http://") || model.body.startsWith("https://")){
                    model.subject = model.body;
                    Log.i("MESSAGERESENDER.class", " final msg to be sent " + model);
                }
            }

            Message msg = new Message();
            msg.setStanzaId(model.messageId);
            msg.setFrom(UserPrefs.getJid() + "/Smack");
            msg.setTo(model.toId);
            msg.setThread(model.extra);
            msg.setBody(model.body);
            if(!TextUtils.isEmpty(model.subject)){
                msg.setSubject(model.subject);
            }

            // msgType 1 marks a group message.
            if (model.msgType == 1){
                msg.setType(Message.Type.groupchat);
            }else{
                msg.setType(Message.Type.chat);
            }


            try {
                DeliveryReceiptRequest.addTo(msg);

                Log.i("MESSAGERESENDER.class", "RESENDING  message : " + msg.toXML());
                XmppConnectionManager.getInstance(context).getAuthenticatedConnection().sendStanza(msg);
                // A sent stanza sets status 0 and any failure sets status 1, which puts the
                // message in the NOT_SENT set for a later run.
                database.updateStatus(0,model.messageId);
            } catch (Exception exception) {
                Log.w("MESSAGERESENDER.class", Log.getStackTraceString(exception));
                database.updateStatus(1, model.messageId);
            } finally {
                Log.i("MESSAGERESENDER.class", "RESENT Unacked message : " + model.messageId + " to " + model.toId);
            }
        }
    }
}
