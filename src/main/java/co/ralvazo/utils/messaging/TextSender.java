/*
 * Sends one new chat message as an AsyncTask. onPreExecute, on the UI thread, saves the message
 * and broadcasts it so views can show it at once. doInBackground builds and sends the stanza,
 * updates its status, broadcasts again through the same intent and schedules MessageResender runs.
 * onPostExecute hands on the null result.
 */
package co.ralvazo.utils.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.model.Message2;
import co.ralvazo.network.MessageScheduler;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class TextSender extends AsyncTask {

    private Intent intent = new Intent();
    private final Message2 message;
    DatabaseManager database;

    @Override
    protected Object doInBackground(Object[] params) {

        return sendMessage();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }

    private Context context;

    public TextSender(Message2 message, Context context) {
        this.context = context;
        database = DatabaseManager.getInstance(context);
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        intent.setAction("ACTION_GROUP_MESSAGE");
        // message.extra is the thread id, used both as the broadcast's userId and as the stanza
        // thread.
        intent.putExtra("userId", message.extra);
        intent.putExtra("messageId", message.messageId);
        intent.putExtra("messageModel", message);
        database.saveMessage(message);
        context.sendBroadcast(intent);
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
    }

    protected String sendMessage(String... param) {

        Message msg = new Message();
        if (message.msgType == 1) {
            // For group messages, extra is also passed as the group key when recording the last
            // message.
            database.updateGroupLastMessage(message.messageId,message.extra);
            msg.setType( Message.Type.groupchat );
        } else {
            msg.setType( Message.Type.chat );
        }

        if(!TextUtils.isEmpty(message.subject)){
            msg.setSubject(message.subject);
        }
        msg.setStanzaId(message.messageId);
        msg.setThread(message.extra);
        // The sender address gets the fixed "/Smack" resource, as in MessageResender.
        msg.setFrom(message.fromId + "/Smack");
        msg.setTo(message.toId);
        msg.setBody(message.body);

        try {
            Log.i("SEND_TXT_MSG", "Sending NEW message ( " + msg.toXML() + " ) to " + message.toId + " Message Id " + message.messageId);

            DeliveryReceiptRequest.addTo(msg);
            XmppConnectionManager.getInstance(context).getAuthenticatedConnection().sendStanza(msg);
            // On success, the stored row and the in-memory model both go to status 0, and the
            // replaced messageModel extra is broadcast.
            database.updateStatus(0,message.messageId);
            message.status = 0;
            intent.putExtra("messageModel", message);
            context.sendBroadcast(intent);
            Log.w("SEND_TXT_MSG", " Sent NEW messge with id: " + message.messageId);

        } catch (Exception exception) {
            Log.w("SEND_TXT_MSG", Log.getStackTraceString(exception));
            Log.w("SEND_TXT_MSG", "NOT SENT! Exception while sending message WITH ID " + message.messageId + " exception is :" + exception.getMessage());
            // On failure, status 1 marks the row for the NOT_SENT resend, scheduled with 3000.
            database.updateStatus(1,message.messageId);
            MessageScheduler.scheduleMessageTask(context, MessageResender.ResendState.NOT_SENT ,3000);
        } finally {
            // These two runs are scheduled after every attempt, success or failure, so
            // MessageResender retries SENDING and UNACKED rows.
            MessageScheduler.scheduleMessageTask(context, MessageResender.ResendState.SENDING ,1000);
            MessageScheduler.scheduleMessageTask(context, MessageResender.ResendState.UNACKED ,5000);
        }
        return null;

    }
}
