/*
 * Tests the SMS sending, reading and notification jobs below the screens, against the providers
 * Device registers. Each test starts from Device.restart, writes inbox rows through receive, and
 * acts on the app's classes or on notification intents. It then checks the rows through the
 * content resolver with row and count.
 */
package co.ralvazo.SmsMms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import co.ralvazo.Device;
import co.ralvazo.SmsMms.model.Conversation;
import co.ralvazo.SmsMms.sending.MessageDraft;
import co.ralvazo.SmsMms.sending.SmsSender;
import co.ralvazo.SmsMms.service.MarkSeenService;
import co.ralvazo.SmsMms.util.NotificationHelper;
import co.ralvazo.play.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsMmsTest {
    private static final String BOB = "+34600111222";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.restart();
    }

    @Test
    public void failedSendMarksTheMessageFailedAndTellsTheUser() throws Exception {
        new SmsSender(app).send(new MessageDraft("See you at 8", BOB), 0L);
        // Fires the sent PendingIntent with a generic failure, the result the radio reports for a
        // send that failed.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        // Runs the app's receiver for the sent result.
        shadowOf(Looper.getMainLooper()).idle();

        // row reads only the thread's first row, as body|type.
        assertEquals("See you at 8|" + Telephony.Sms.MESSAGE_TYPE_FAILED,
                row(Telephony.Threads.getOrCreateThreadId(app, BOB)));
        assertEquals(app.getString(R.string.toast_message_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.toast_message_failure), notifications().getActiveNotifications()[0]
                .getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void markReadReadsOnlyThatThreadAndClearsTheNotification() {
        long bob = receive(BOB, "Dinner?");
        // A second thread, whose count shows that markRead left other threads unread.
        long ann = receive("+34600333444", "Call me");
        NotificationHelper.notifyNewMessage(app, bob, BOB, "Dinner?");

        new Conversation(app, bob).markRead();

        assertEquals(0, count("thread_id = ? AND read = ?", Long.toString(bob), "0"));
        assertEquals(1, count("thread_id = ? AND read = ?", Long.toString(ann), "0"));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void swipingTheNotificationAwayMarksEverythingSeen() throws Exception {
        long bob = receive(BOB, "Dinner?");
        NotificationHelper.notifyNewMessage(app, bob, BOB, "Dinner?");

        // deleteIntent is what the system fires when the notification is swiped away; it starts a
        // service, which the test then builds and runs as the system would.
        notifications().getActiveNotifications()[0].getNotification().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // handleIntent runs onHandleIntent on the test thread, so its work is done when it
        // returns.
        Robolectric.buildIntentService(MarkSeenService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();

        assertEquals(0, count("seen = ?", "0"));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    /**
     * Inserts an inbox row with only thread, address and body; read and seen are left to the
     * provider's defaults.
     */
    private long receive(String address, String body) {
        long thread = Telephony.Threads.getOrCreateThreadId(app, address);
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.THREAD_ID, thread);
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        return thread;
    }

    private String row(long thread) {
        Cursor cursor = app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {"body", "type"}, "thread_id = ?", new String[] {Long.toString(thread)}, null);
        // An empty result would make getString throw here.
        cursor.moveToFirst();
        String row = cursor.getString(0) + "|" + cursor.getInt(1);
        cursor.close();
        return row;
    }

    /**
     * Each ? in selection is bound, in order, to one of args.
     */
    private int count(String selection, String... args) {
        Cursor cursor = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null,
                selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
