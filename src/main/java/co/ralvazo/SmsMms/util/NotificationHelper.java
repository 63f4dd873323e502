/*
 * Posts the app's SMS notifications on one channel and writes the unread count into the
 * home-screen widget. On Android O and later init must run before posting, because notifications
 * sent to a channel that does not exist are not shown. The new-message notification always uses
 * one id, so each incoming message replaces the last one, and clearNotifications removes it
 * whatever thread it showed.
 */
package co.ralvazo.SmsMms.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.SmsMms.receiver.MarkSeenReceiver;
import co.ralvazo.SmsMms.ui.WidgetProvider;
import co.ralvazo.play.R;

/**
 * The SMS notifications (the newest incoming message, a failed send) and the home-screen widget.
 */
public final class NotificationHelper {
    private static final String CHANNEL = "sms";
    /** The id NotificationService hands to Pushbullet with the mirrored message. */
    private static final int MESSAGE_ID = 6639;
    /**
     * Kept separate from MESSAGE_ID, so a failure notice neither replaces the new-message
     * notification nor is cleared with it.
     */
    private static final int FAILED_ID = 6640;

    /** Creates the SMS notification channel (Android O and later). */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL,
                            context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Shows the newest incoming message. Tapping opens its thread, Read marks the thread read and
     * swiping it away marks every message seen.
     */
    public static void notifyNewMessage(Context context, long threadId, String address, String body) {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open.putExtra("extra_thread_id", threadId);
        // Here thread_id is a long extra, unlike the String extra sent with SMS_ACTION.
        Intent read = new Intent("com.getintouch.MARK_READ").setPackage(context.getPackageName())
                .putExtra("thread_id", threadId);
        // FLAG_UPDATE_CURRENT with the shared request code 0 puts the newest message's thread id
        // into the existing tap and Read intents, so the visible notification acts on its own
        // thread. The title needs a blocking contact lookup, and an unknown sender shows as its
        // address.
        NotificationManagerCompat.from(context).notify(MESSAGE_ID,
                new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(AvatarFactory.get(address, true).getName())
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, open,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                        .setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                                new Intent(context, MarkSeenReceiver.class), 0))
                        .addAction(0, context.getString(R.string.read), PendingIntent.getBroadcast(
                                context, 0, read, PendingIntent.FLAG_UPDATE_CURRENT))
                        .build());
    }

    public static void notifyMessageFailed(Context context) {
        // Has no tap action; it only states the failure.
        NotificationManagerCompat.from(context).notify(FAILED_ID,
                new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(context.getString(R.string.toast_message_failure))
                        .build());
    }

    /** Removes the new-message notification. */
    public static void clearNotifications(Context context) {
        NotificationManagerCompat.from(context).cancel(MESSAGE_ID);
    }

    /** Shows the number of unread SMS on every widget placed. */
    public static void refreshWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // Only inbox rows with READ = 0 are counted; the _id projection keeps the query small,
        // since only getCount is used.
        Cursor unread = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {Telephony.Sms._ID}, Telephony.Sms.READ + " = ?", new String[] {"0"}, null);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_text, String.valueOf(unread.getCount()));
        unread.close();
        // One RemoteViews goes to every placed widget; with none placed, the id array is empty.
        manager.updateAppWidget(ids, views);
    }
}
