/*
 * Tests what follows an SMS that arrives while none of the app's screens is in front. setUp
 * restarts the app, delivers one SMS from BOB as the SMS_DELIVER broadcast, which stores it and
 * queues a service start, and keeps BOB's thread id. Each test then plays the system's part: it
 * runs that service, the popup, a notification action or the PushbulletService callbacks.
 */
package co.ralvazo.SmsMms.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;

import co.ralvazo.Device;
import co.ralvazo.play.R;
import co.ralvazo.ui.popup.IMReplyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
    private static final String BOB = "+34600111222";
    private Application app;
    private long thread;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.restart(); // no screen of the app in front
        Device.deliverSms(app, BOB, "Dinner at 8?");
        // The delivery already created BOB's thread, so this call finds it rather than making a
        // new one.
        thread = Telephony.Threads.getOrCreateThreadId(app, BOB);
    }

    @Test
    public void smsArrivingWhileTheAppIsNotInFrontPopsUpTheQuickReply() {
        // Runs the service the delivery queued, as the system would.
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(IMReplyActivity.class.getName(), popup.getComponent().getClassName());
        // thread_id travels as a String extra.
        assertEquals(Long.toString(thread), popup.getStringExtra("thread_id"));
    }

    @Test
    public void popupSendsTheReplyAfterTheDefaultSmsPromptReturns() {
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        ActivityController<IMReplyActivity> popup = Robolectric.buildActivity(IMReplyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ((EditText) popup.get().findViewById(R.id.textinput)).setText("Yes!");
        popup.get().findViewById(R.id.textSendButton).performClick(); // asks to become the default app
        // The prompt's round trip: the popup goes to the background, the user makes the app the
        // default, and the popup comes back to the front.
        popup.pause().stop();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        popup.restart().start().resume();
        popup.get().findViewById(R.id.textSendButton).performClick();
        // Reset at once so the default package cannot leak into later tests; the assertion reads
        // only the SmsManager shadow.
        ShadowTelephony.ShadowSms.reset();

        assertEquals("Yes!", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void theDefaultAppStoresAnSmsOnceThoughItAlsoGetsItAsSmsReceived() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The same SMS again, now as SMS_RECEIVED, which a default app also gets; one unread row
        // means it was stored once.
        app.sendBroadcast(Device.smsBroadcast(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, BOB, "Dinner at 8?"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTelephony.ShadowSms.reset();

        assertEquals(1, unread());
    }

    @Test
    public void readActionOfTheNotificationMarksTheThreadReadAndClearsIt() throws Exception {
        // Emptied so that the next started service is the one the action below starts.
        shadowOf(app).clearStartedServices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // actions[0] is the notification's read action.
        notifications.getActiveNotifications()[0].getNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(MarkReadService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();

        assertEquals(0, unread());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void pushbulletReplyIsSentToTheThreadAndDismissMarksItRead() {
        // Only created; its callbacks are called directly below.
        PushbulletService pushbullet = Robolectric.buildService(PushbulletService.class).create().get();

        pushbullet.onMessageReceived(Long.toString(thread), "Yes!");
        assertEquals(BOB, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Yes!", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Dismissing the conversation must mark its thread read.
        pushbullet.onConversationDismissed(Long.toString(thread));
        assertEquals(0, unread());
    }

    /**
     * Counts unread rows in all threads; only BOB's thread exists in these tests.
     */
    private int unread() {
        Cursor cursor = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null,
                "read = ?", new String[] {"0"}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
