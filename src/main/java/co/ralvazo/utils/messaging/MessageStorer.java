/*
 * Saves incoming XMPP messages into the messages table and announces them. storeIncoming drops
 * messages without a body or sender, and messages whose stanza id is already stored. It derives
 * the sender and conversation from the from address and downloads an http image named in the
 * subject through downloadImage. It then writes the row, reads it back and broadcasts it, and
 * shows a notification unless logging is enabled.
 */
package co.ralvazo.utils.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import okio.BufferedSink;
import okio.Okio;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.model.Message2;
import co.ralvazo.notifications.MessageNotifier;
import co.ralvazo.utils.ContactUtils;
import co.ralvazo.utils.FileUtils;
import co.ralvazo.utils.image.PhotoUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MessageStorer {
    private Context context;

    public MessageStorer(Context context) {
        this.context = context;
    }

    public void storeIncoming(Message message) {

        if (message.getBody() == null || message.getFrom() == null) {

            return;
        }

        String xmppMessageId = message.getStanzaId();
        String url = message.getSubject();
        DatabaseManager database = DatabaseManager.getInstance(context);
        Message2  messageModel = database.findMessage(xmppMessageId);
        if (messageModel != null) {
            return;
        }
        String jid = message.getFrom().toString();
        // If the address fails stringprep, the full from string is kept.
        try {
            jid = JidCreate.bareFrom(message.getFrom().toString()).toString();
        } catch (XmppStringprepException e) {
        }
        // the conversation thread stays the sender's bare address, also for group chats
        String threadId = jid;
        String messageBody = message.getBody();
        if (Message.Type.groupchat == message.getType()) {
            database.updateGroupLastMessage(xmppMessageId,jid);
            // For group chat the bare address is the room, which is kept as the thread, while
            // FROMID becomes the nickname taken from the full from address.
            jid = ContactUtils.extractNickname(message.getFrom().toString());
        }
        String fromname = database.getContactName(ContactUtils.toContactKey(jid));
        UserPrefs.getInstance(context);
        String toId = UserPrefs.getJid();
        String toName = UserPrefs.getNickName();
        ContentValues values = new ContentValues();


        values.put("MESSAGEID", xmppMessageId);
        values.put("TIMESTAMP", System.currentTimeMillis());
        if (url != null && url.startsWith("http://")) {
            url = downloadImage(url, jid);
            if (url == null) {
                url = message.getSubject();
            }
            values.put("CONTENT_TYPE", 34);
        } else {
            values.put("CONTENT_TYPE", 0);
        }

        values.put("BODY", messageBody);
        values.put("MESSAGE_DIRECTION", 0);
        values.put("FROMID", jid);
        values.put("FROMNAME", fromname);
        values.put("TOID", toId);
        values.put("TONAME", toName);
        values.put("SUBJECT", url);
        values.put("STATUS", 5);
        values.put("THREADID", threadId);
        int messageType = 0;

        if (message.getType() == Message.Type.groupchat) {

            Log.i("MESSAGESTORER", "Storing as group chat!");
            messageType = 1;
        }


        values.put("MESSAGE_TYPE", messageType);
        database.replaceRow("KRONOS_MESSAGES_TABLE", values);
        // The row is read back so the broadcast carries the model as stored.
        Message2 messageSaved = database.getMessage(xmppMessageId);
        AppConfig.retryEnabled = true;
        // now broadcast the message
        Intent i = new Intent();
        i.setAction("ACTION_GROUP_MESSAGE");
        i.putExtra("userId", threadId);
        i.putExtra("messageModel", messageSaved);
        this.context.sendBroadcast(i);

        //If logging is on don't show notification
        if(!AppConfig.enableLogging){

            MessageNotifier messageNotifier = new MessageNotifier(this.context);
            // The notification id is the thread's hash, so each conversation keeps the same id.
            messageNotifier.showMessageNotification(threadId.hashCode(), System.currentTimeMillis(), fromname, messageBody, threadId, messageType);

        }

    }

    /**
     * Downloads url into the thumbnail folder under a name derived from the url and returns its
     * absolute path. Any failure returns null, and storeIncoming then keeps the remote URL.
     */
    public String downloadImage(String url, String jid) {
        String imagePath = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            File destinationFile = new File(PhotoUtils.getThumbDir(), FileUtils.fileNameFor(url));
            BufferedSink sink = Okio.buffer(Okio.sink(destinationFile));
            try {
                sink.writeAll(response.body().source());
            } finally {
                // Closing both in finally frees the file and the connection even when the copy
                // fails.
                sink.close();
                response.body().close();
            }
            imagePath = destinationFile.getAbsolutePath();
        } catch (Exception exception) { }

        return imagePath;
    }
}
