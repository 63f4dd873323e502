/*
 * Builds and posts one chat notification per conversation, with a tap action that opens the main
 * screen and actions to reply or mark the conversation read. It may also open the reply popup at
 * once when neither the main nor the reply activity is in the foreground. The constructor must run
 * before any call, since it sets the notification manager and the static resources that the action
 * labels are read from. Each new message for a conversation replaces that conversation's earlier
 * notification.
 */
package co.ralvazo.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import co.ralvazo.main.MainActivity;
import co.ralvazo.play.R;
import co.ralvazo.ui.popup.IMReplyActivity;
import co.ralvazo.utils.image.PhotoUtils;

import java.io.File;

public class MessageNotifier {
	
	private NotificationManagerCompat notificationManager;
	private Context context;
	/**
	 * Static, so it is shared by all instances, and each constructor call overwrites it with the
	 * latest cached resources.
	 */
	private static Resources resources;
	
	public MessageNotifier(Context context) {
		this.context = context;
		this.notificationManager = NotificationManagerCompat.from(context);
		resources = MainActivity.getCachedResources(context);
	}
	
	public void cancelAllNotifications() {
		notificationManager.cancelAll();
	}
	
	/**
	 * Any exception is printed and swallowed, so the caller cannot tell whether a notification was
	 * posted. For example, a null from throws at from.hashCode() and nothing is shown.
	 */
	public void showMessageNotification(int conversationId, long timestamp,
										String senderName, String message, String from, int messageType) {
		try {
			Intent mainActivityIntent = new Intent(context, MainActivity.class);
			mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mainActivityIntent.putExtra("userId", from);
			mainActivityIntent.putExtra("userName", senderName);
			mainActivityIntent.putExtra("msgType", messageType);

			 
			// A request code derived from the sender's hashCode gives each conversation its own
			// PendingIntent, as for the actions below.
			PendingIntent contentIntent = PendingIntent.getActivity(context, from.hashCode(), mainActivityIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// The mark-read broadcast carries only the sender id as userId.
			Intent messageReadIntent = new Intent("com.getintouch.MARK_READ");
			messageReadIntent.putExtra("userId", from);
			PendingIntent messageReadPendingIntent = PendingIntent.getBroadcast(context, from.hashCode(), messageReadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent replyIntent = new Intent(context, IMReplyActivity.class);
			replyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			replyIntent.putExtra("is_xmpp", true);
			replyIntent.putExtra("userId", from);
			replyIntent.putExtra("userName", senderName);
			replyIntent.putExtra("msgType", messageType);
			PendingIntent replyPendingIntent = PendingIntent.getActivity(context, from.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			
			// Uses the static resumed flags: if either screen is active, only the notification is
			// posted. Otherwise the reply popup starts right away, even before the notification is
			// built.
			if(IMReplyActivity.resumed || MainActivity.resumed){ 
				// Do NOT launch a popup
	        }else{  
	        	context.startActivity(replyIntent);
	        }

			
			// If no thumbnail file exists at this path, the bundled profile image is used instead.
			final String thumbUrl = PhotoUtils.getThumbPath(from);
			final File avatar = new File(thumbUrl);
			
			NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentText(message)
					.setWhen(timestamp)
					.setContentTitle(senderName)
					.setContentIntent(contentIntent)
					.addAction(R.drawable.ic_reply, resources.getString(R.string.reply), replyPendingIntent)
					.addAction(R.drawable.ic_accept, resources.getString(R.string.read), messageReadPendingIntent);
	
			if(avatar.exists()) {
				Bitmap circle = PhotoUtils.toCircle(BitmapFactory.decodeFile(avatar.getAbsolutePath()));
				mNotifyBuilder.setLargeIcon(circle);
			}
			else {
				mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.profile));
			}
			
			mNotifyBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			mNotifyBuilder.setAutoCancel(true);
			// Blue light, 500 ms on and 500 ms off.
			mNotifyBuilder.setLights(Color.BLUE, 500, 500);
			// Android reads this pattern as 500 ms of waiting followed by 500 ms of vibration.
			long[] pattern = {500, 500};
			mNotifyBuilder.setVibrate(pattern);
			mNotifyBuilder.setPriority(Notification.PRIORITY_HIGH);
			
			// Clears any earlier notification for this conversation, because the new one is posted
			// under the same id.
			notificationManager.cancel(conversationId);
	
			// Send the notification.
			notificationManager.notify(conversationId, mNotifyBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
