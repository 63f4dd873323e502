/*
 * Sends a file to a contact through Smack's outgoing file transfer and falls back to an HTTP
 * upload when that fails. When no message id is given, sendFile saves and broadcasts a new pending
 * message record (status 2); a retry passes the existing id. It then polls the transfer every half
 * second and marks the message 8 on success. On refusal, error, cancellation or an exception,
 * uploadFileFallback uploads the file under a random key and resends the message with a download
 * link as its body, or marks it 34 if the upload fails.
 */
package co.ralvazo.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.model.Message2;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.utils.FileUtils;
import co.ralvazo.utils.IdUtils;
import co.ralvazo.utils.upload.FileUploader;
import co.ralvazo.utils.image.PhotoUtils;
import co.ralvazo.utils.messaging.MessageResender;

import java.io.File;
import java.util.UUID;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class FileTransferSender {
	private Context context;
	public FileTransferSender(Context context){
		this.context = context;
	}
	
	/**
	 * An invalid address, or any exception that escapes sendFile, is swallowed, so in that case
	 * nothing is sent and nothing is broadcast.
	 */
	public void sendFileByPath(String path, String id, String to, String toName, int msgType) {
		try {
			sendFile(path, id, JidCreate.bareFrom(to), toName, msgType);
		} catch (Exception e) {
		}
	}

	public void sendFile(String path, String id, BareJid to, String toName, int msgType) {
		// The instance is not kept; the call comes before the static getters getJid and
		// getNickName are read.
		UserPrefs.getInstance(context);
		DatabaseManager db = DatabaseManager.getInstance(context);
		String userID = UserPrefs.getJid();
		File file = new File(path);
		Message2 messageModel = new Message2();

		try {
			// Keep a copy of the file in the thumbnail directory
			File keptCopy = new File(PhotoUtils.getThumbDir(),
					FileUtils.getSafeName(file.getName()));
			// A retry names the copy itself, which copying onto itself would empty.
			if (!keptCopy.equals(file))
				FileUtils.copyFile(file, keptCopy);
			// The record created below stores this copy's path as both body and subject.
			path = keptCopy.getAbsolutePath();

			// A null id marks a first send; a non-null id is a retry of a stored message, so no
			// new record is made.
			if (id == null) {
				id = IdUtils.generateId();
				messageModel.body = path;
				messageModel.subject = path;
				messageModel.messageId = id;
				messageModel.fromId = userID;
				messageModel.fromName = UserPrefs.getNickName();
				messageModel.toId = to.toString();
				messageModel.extra = to.toString();
				messageModel.toName = toName;
				messageModel.msgType = msgType;
				messageModel.contentType = 34;
				messageModel.timestamp = System.currentTimeMillis();
				// Status 2 is the pending value the polling loop checks; 8 marks success and 34
				// marks a failed upload.
				messageModel.status = 2;
				messageModel.direction = 1;
				Log.i("FILEXFERMANGER", "New file transfer " + messageModel);
				broadcastMessage(messageModel, db);
			}

			Log.i("FILEXFERMANGER", " FIle transfer is enable=?" + FileTransferNegotiator.isServiceEnabled(XmppConnectionManager.getInstance(context).getAuthenticatedConnection()));
			Resourcepart resource = Resourcepart.from("Smack");
			// The transfer is addressed to the contact's "Smack" resource only.
			EntityFullJid fullJid = JidCreate.fullFrom(to.asEntityBareJidIfPossible(), resource);
			Log.i("FILEXFERMANGER", " full for jid " + fullJid);

			OutgoingFileTransfer transfer = FileTransferManager.getInstanceFor(XmppConnectionManager.getInstance(context)
					.getAuthenticatedConnection())
					.createOutgoingFileTransfer(fullJid);

			// Send the file
			transfer.sendFile(file, file.length() + "");

			Log.i("FILEXFERMANGER", " sending file.. " + file + " with status " + transfer.getStatus());

			// checkCount counts half-second polls. In the cancel test, && binds before ||, so the
			// transfer is cancelled once the stored status is no longer 2, or once the count
			// reaches 21 (about 10 seconds) while progress is still below 1.
			int checkCount = 1;
			while (!transfer.isDone()) {
				Log.i("FILEXFERMANGER", " Checking outgoing file transfer status "
						+ transfer.getProgress() + " /status="
						+ transfer.getStatus() + " seconds passed=" + checkCount);
				
				// Cancel once the message is no longer pending, or when the transfer stalls
				if (db.getStatus(id) != 2 || checkCount > 20 && transfer.getProgress() < 1)
					transfer.cancel();

				// An interrupt skips the increment, so the loop keeps polling without advancing
				// the stall count.
				try {
					Thread.sleep(500);
					checkCount++;
				} catch (InterruptedException e) {
				}
			}
			// Any final status other than refused, error or cancelled counts as delivered.
			if (!transfer.getStatus().equals(FileTransfer.Status.refused) && !transfer.getStatus().equals(FileTransfer.Status.error) && !transfer.getStatus().equals(FileTransfer.Status.cancelled)) {
				Log.w("FILEXFERMANGER", "Success transferring file");
				db.updateStatus(8, id);
			} else {
				Log.w("FILEXFERMANGER", "refused cancelled error "
						+ transfer.getError());
				uploadFileFallback(to.toString(), file, id, db);
			}
		} catch (Exception e) {
			// Any exception, even before the transfer starts, also falls back to HTTP once the
			// message record exists.
			if (id != null)
				uploadFileFallback(to.toString(), file, id, db);
		}

		// This broadcast runs on every path through the method, so listeners refresh this contact
		// after the status change.
		Intent intent = new Intent();
		intent.setAction("ACTION_GROUP_MESSAGE");
		intent.putExtra("userId", to.toString());
		context.sendBroadcast(intent);
	}
	
	/**
	 * @return whether the upload succeeded
	 */
	private boolean uploadFileFallback(String jid, File file, String id, DatabaseManager db) {
		// The random key identifies the upload and is repeated in the link built below.
		String transferKey = newTransferKey();
		/* file transfer failed, we should fall back to upload via HTTP */
		boolean uploaded = FileUploader.upload(jid, transferKey, file);
		if (!uploaded) {
			db.updateStatus(34, id);
		} else {
			Message2 model = db.getMessage(id);

			Log.i("FILEXFERMANGER", "Send before modify " + model);
			// The body becomes a fetch URL carrying the sender, the key and the URL-encoded file
			// name, which is then saved and resent as an ordinary message.
			model.body = AppConfig.fetchUrl + "?sender="
					+ jid + "&key=" + transferKey
					+ "&file=" + Uri.encode(file.getName());
			
			db.saveMessage(model);
			Log.i("FILEXFERMANGER", "Send AFTER modify " + model);
			new MessageResender(context, null, null).resendMessage(model);
			
		}
		return uploaded;
	}
	
    private String newTransferKey(){
    	return UUID.randomUUID().toString();
    }
    
    public void broadcastMessage(Message2 messageModel, DatabaseManager db){
    	Intent intent = new Intent();
    	intent.setAction("ACTION_GROUP_MESSAGE");
    	intent.putExtra("userId", messageModel.extra);
    	// The record is saved before the broadcast, so receivers that reload from the database
    	// find it.
    	db.saveMessage(messageModel);
    	context.sendBroadcast(intent);
    	
    	Log.i("FILEXFERMANGER", " Broadcast new message");
    }
	
}
