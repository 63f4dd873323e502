/*
 * Accepts each incoming file transfer and receives it on its own thread into the thumbnail
 * directory under a sanitized name. It checks the transfer once a second until it is done. If the
 * transfer ends refused, in error, cancelled or short, the file is deleted. Otherwise the file is
 * registered and a Message2 is built that records it as sent by the requestor to the local user,
 * and FileTransferSender broadcasts it with the database.
 */
package co.ralvazo.listeners;

import android.content.Context;
import android.util.Log;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.model.Message2;
import co.ralvazo.network.FileTransferSender;
import co.ralvazo.utils.ContactUtils;
import co.ralvazo.utils.FileUtils;
import co.ralvazo.utils.IdUtils;
import co.ralvazo.utils.image.PhotoUtils;

import java.io.File;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jxmpp.jid.impl.JidCreate;

public class FileTransferHandler implements FileTransferListener {

    private String TAG = "FileTransfer";
    private Context context;

    public FileTransferHandler(Context context) {
        this.context = context;
    }

    @Override
    public void fileTransferRequest(final FileTransferRequest request) {

        Log.i(TAG, "Got incoming file transfer request...");

        // The wait loop blocks for the whole transfer, so running it here lets the listener
        // callback return at once.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "Started thread for incoming request");
                // Every request is accepted, with no check on the requestor, the file name or the
                // size.
                IncomingFileTransfer transfer = request.accept();
                Log.i(TAG, "Request accepted");

                File receivedFile = new File(PhotoUtils.getThumbDir(), FileUtils.sanitizeFileName(transfer.getFileName()));
                try {
                    transfer.recieveFile(receivedFile);
                    Log.i(TAG, "receiving file .." + receivedFile);

                    // Checks status once a second; progress 0.4567 is logged as "45.67". Errors
                    // are only logged here, and the outcome is decided after the loop.
                    while (!transfer.isDone()) {
                        String progress = String.format("%1$,.2f", transfer.getProgress() * 100);

                        Log.i(TAG, "Transfer status is: " + transfer.getStatus());
                        Log.i(TAG, "File transfer is " + progress + "% complete");

                        Thread.sleep(1000);

                        if (transfer.getStatus().equals(FileTransfer.Status.error)) {
                            Log.e(TAG, "" + transfer.getError());
                        }

                        Exception e = transfer.getException();
                        if (e != null && e instanceof XMPPException.XMPPErrorException) {
                            XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
                            Log.e(TAG, error.toString());
                            Log.e(TAG, "Descriptive text: " + error.getDescriptiveText());
                            Log.e(TAG, "Condition: " + error.getCondition());
                            Log.e(TAG, "Type: " + error.getType());
                        }
                    }

                    // If the transfer ended refused, in error or cancelled, the partial file is
                    // removed.
                    if (transfer.getStatus().equals(FileTransfer.Status.refused) || transfer.getStatus().equals(FileTransfer.Status.error) || transfer.getStatus().equals(FileTransfer.Status.cancelled)) {
                        Log.i(TAG, "Received error " + transfer.getError());
                        receivedFile.delete();
                    } else if (receivedFile.length() < transfer.getFileSize()) {
                        receivedFile.delete();
                    } else {

                        Log.i(TAG, "Success Received FILE .." + receivedFile);
                        FileTransferSender sender = new FileTransferSender(context);
                        DatabaseManager db = DatabaseManager.getInstance(context);
                        FileUtils.registerFile(receivedFile);
                        UserPrefs.getInstance(context);
                        String fromId = UserPrefs.getJid();
                        // Stripping the resource gives the bare JID, and the contact name is
                        // looked up by that.
                        String toId = JidCreate.bareFrom(request.getRequestor().toString()).toString();
                        String toName = db.getContactName(ContactUtils.normalize(toId));
                        Message2 message = new Message2();
                        message.body = receivedFile.getAbsolutePath();
                        message.messageId = IdUtils.generateId();
                        // The requestor becomes the sender and the local user the recipient, so
                        // the file shows as an incoming message; extra also holds the requestor.
                        message.fromId = toId;
                        message.toId = fromId;
                        message.extra = toId;
                        message.fromName = toName;
                        message.msgType = 0;
                        message.contentType = 34;
                        message.subject = "shared_file";
                        message.timestamp = System.currentTimeMillis();
                        message.status = 5;
                        message.direction = 0;
                        sender.broadcastMessage(message, db);
                    }
                } catch (Exception e) {
                    // the message may be null, which Log does not accept
                    Log.e("", "" + e.getMessage());
                    // Any exception, including an interrupted sleep, also removes the partial
                    // file.
                    receivedFile.delete();
                }
            }
        };
        thread.start();
    }
}
