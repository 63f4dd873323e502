// Waits for MainActivity, IMReplyActivity and DatabaseManager to compile; then it moves to src/test/java.
package co.ralvazo.SmsMms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.SmsMms.sending.SmsSender;
import co.ralvazo.stubs.providers.ContactsProvider;
import co.ralvazo.stubs.providers.TelephonyProvider;
import co.ralvazo.ui.popup.IMReplyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
    private static final String BOB = "+34600111222";
    private Application app;
    private long thread;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        Robolectric.setupContentProvider(TelephonyProvider.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        AvatarFactory.init(app);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] {deliverPdu(BOB, "Dinner at 8?")})
                .putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        thread = Telephony.Threads.getOrCreateThreadId(app, BOB);
    }

    @Test
    public void deliveredSmsIsStoredAnnouncedAndPoppedUp() {
        Cursor row = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {"address", "body"}, "thread_id = ?", new String[] {Long.toString(thread)}, null);
        assertTrue(row.moveToFirst());
        assertEquals(BOB + "|Dinner at 8?", row.getString(0) + "|" + row.getString(1));
        row.close();
        Intent announced = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (SmsSender.SMS_ACTION.equals(broadcast.getAction())) {
                announced = broadcast;
            }
        }
        assertEquals(Long.toString(thread), announced.getStringExtra("thread_id"));

        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(IMReplyActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(Long.toString(thread), popup.getStringExtra("thread_id"));
    }

    @Test
    public void readActionOfTheNotificationMarksTheThreadRead() throws Exception {
        shadowOf(app).clearStartedServices();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications()[0].getNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(MarkReadService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();

        assertEquals(0, unread());
    }

    @Test
    public void pushbulletReplyIsSentToTheThreadAndDismissMarksItRead() {
        PushbulletService pushbullet = Robolectric.buildService(PushbulletService.class).create().get();

        pushbullet.onMessageReceived(Long.toString(thread), "Yes!");
        assertEquals(BOB, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Yes!", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        pushbullet.onConversationDismissed(Long.toString(thread));
        assertEquals(0, unread());
    }

    private int unread() {
        Cursor cursor = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null,
                "read = ?", new String[] {"0"}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** An SMS-DELIVER PDU with UCS-2 text from an international number. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.substring(1);
        pdu.write(0x00);                         // no service centre address
        pdu.write(0x04);                         // SMS-DELIVER, no more messages
        pdu.write(digits.length());
        pdu.write(0x91);                         // international number
        String padded = (digits.length() % 2 == 0) ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);                         // protocol
        pdu.write(0x08);                         // UCS-2 text
        pdu.write(new byte[] {0x52, 0x10, 0x21, 0x31, 0x04, 0x50, 0x00}, 0, 7);  // sent time
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
