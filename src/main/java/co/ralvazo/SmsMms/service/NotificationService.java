/*
 * Reacts to a new message given by a "uri" extra. It reads that row's _id, loads the message, may
 * open the quick-reply popup, and mirrors the message through PushbulletService with the contact
 * photo or a generated avatar. The thread id is sent as a decimal string, and PushbulletService
 * parses it back when a reply or dismissal arrives. The service stops itself after each command.
 */
package co.ralvazo.SmsMms.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import co.ralvazo.SmsMms.model.AvatarCache;
import co.ralvazo.SmsMms.model.Message2;
import co.ralvazo.main.MainActivity;
import co.ralvazo.ui.popup.IMReplyActivity;

public class NotificationService extends Service {
	
	private final String tag = "NotificationService";
	private Context context = this;
	private Intent popupIntent;
	private SharedPreferences prefs;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        
		prefs = MainActivity.getAppPreferences(context);
		
		final Uri itemUri = Uri.parse(intent.getStringExtra("uri"));
		// A value of -1 means the query returned no row, and in that case nothing is shown or
		// mirrored.
		long lastMsgId = -1;
		
		Cursor cursor = context.getContentResolver().query(itemUri, new String[] {
			"_id"
		}, null, null, null);
		if (cursor.moveToFirst()) {
			lastMsgId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}
		cursor.close();
		
		if (lastMsgId != -1) {	
			
			final Message2 msg = new Message2(context, lastMsgId);
			
			
			
			// The popup opens only when neither IMReplyActivity nor MainActivity is in the
			// foreground and the sender asked for it with popup=true.
			if(!IMReplyActivity.resumed && !MainActivity.resumed && intent.getBooleanExtra("popup", false)) {
				
				// Start quick reply when Popup settings == Quick Reply
				if(prefs.getBoolean("QUICK_REPLY",true) && !MainActivity.resumed) {
					popupIntent = new Intent(context, IMReplyActivity.class);
					popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					popupIntent.putExtra("is_xmpp", false);
					popupIntent.putExtra("thread_id", Long.toString(msg.getThreadId()));
					startActivity(popupIntent);
				}
				
			}
			
			Bitmap photo = msg.getPhoto();
			
			if (photo == null) {
				final AvatarCache avatarCache = new AvatarCache();
				photo = avatarCache.createAvatar(context, msg.getContactName());
			}
			
			PushbulletService.mirrorMessage(context, msg.getThreadId() + "", msg.getContactName(), msg.getBody(), photo, null, 6639);
		}

		this.stopSelf();
         
        return super.onStartCommand(intent, flags, startId);
    }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
}
