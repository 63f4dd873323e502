/*
 * Resets the app between Robolectric tests and feeds it phone events. restart cuts the app off
 * from the server and calls stopApp until three passes in a row find no other thread in the app's
 * code. Only then does it clear the statics and register the providers, so a late thread cannot
 * refill what was cleared. deliverSms builds its PDU through smsBroadcast and deliverPdu, and
 * startedService consumes Robolectric's queue of started services.
 */
package co.ralvazo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.database.MessageItem;
import co.ralvazo.extentions.hereiam.LocationUtil;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.network.ConnectionScheduler;
import co.ralvazo.network.LocationScheduler;
import co.ralvazo.network.MessageScheduler;
import co.ralvazo.stubs.providers.ContactsProvider;
import co.ralvazo.stubs.providers.MediaProvider;
import co.ralvazo.stubs.providers.TelephonyProvider;
import co.ralvazo.ui.popup.IMReplyActivity;
import co.ralvazo.utils.account.SmsHandlerReceiver;
import co.ralvazo.utils.account.VerificationHandler;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;

/**
 * The phone's own providers, as the stand-ins of stubs/ give them (Robolectric has none), the
 * app's restart, its registered user, the SMS network and the services the app starts.
 */
public final class Device {

    /**
     * The app's process starts afresh, as on a phone just switched on: what an earlier test left
     * running (pending timers, the chat connection, threads in the app's code) is stopped, the
     * app's singletons and static state are dropped, and the phone's providers are registered.
     */
    public static void restart() throws Exception {
        // Once LocalServer.use has installed its resolver, host lookups return nothing while this
        // is set, so timers or Smack reconnecting during the teardown cannot reach the server.
        LocalServer.down = true; // what still runs can't connect again
        Object xmpp = get(XmppConnectionManager.class, null, "instance");
        XMPPTCPConnection connection = xmpp == null ? null : (XMPPTCPConnection) get(XmppConnectionManager.class, xmpp, "connection");
        if (connection != null) {
            connection.disconnect(); // also ends Smack's reconnection after an error
        }
        // quiet counts passes in a row with no other thread in the app's code, and a busy pass
        // resets it to 0. Busy, quiet, quiet, quiet ends after four passes; 300 passes (about 30
        // s) without three quiet ones in a row fail the test.
        for (int quiet = 0, tries = 0; quiet < 3; tries++) {
            assertTrue("an earlier test's thread still runs the app's code", tries < 300);
            // Run on every pass, not once, since a thread still finishing may have scheduled a
            // timer or reconnected since the last pass.
            quiet = stopApp(connection) ? 0 : quiet + 1;
            Thread.sleep(100);
        }
        // Lowered only once the app's threads are gone, so this test can resolve the host again.
        LocalServer.down = false;
        // The next getInstance then builds each singleton afresh with this test's application.
        for (String name : new String[] {"instance", "appContext", "username", "password", "pingManager"})
            set(XmppConnectionManager.class, name, null);
        set(UserPrefs.class, "instance", null);
        set(DatabaseManager.class, "instance", null);
        set(DatabaseManager.class, "helper", null);
        set(VerificationHandler.class, "instance", null);
        set(LocationUtil.class, "alarmManager", null);
        set(MessageItem.class, "context", RuntimeEnvironment.getApplication());
        // Fixed values, so no test sees a saved code, sent mark or resumed screen left by the one
        // before.
        VerificationHandler.savedCode = null;
        VerificationHandler.switchChannel = false;
        VerificationHandler.retryEnabled = true;
        SmsHandlerReceiver.messageSent = false;
        MainActivity.resumed = false;
        IMReplyActivity.resumed = false;
        LocationUtil.sharingContacts.clear();
        LocationUtil.cachedLocations.clear();
        ((Collection<?>) get(LocationUtil.class, null, "activeContacts")).clear();
        // Registered last, after the singletons are gone; each call creates new provider instances
        // bound to these authorities.
        registerProviders();
    }

    /** Cancels the app's pending timers and closes its chat connection; says whether the app's code runs on another thread. */
    @SuppressWarnings("unchecked")
    private static boolean stopApp(XMPPTCPConnection connection) throws Exception {
        // Each scheduler keeps its timers in a static scheduledTimers map; all of them are
        // cancelled and the map is emptied.
        for (Class<?> scheduler : new Class<?>[] {MessageScheduler.class, ConnectionScheduler.class, LocationScheduler.class}) {
            Map<?, Timer> timers = (Map<?, Timer>) get(scheduler, null, "scheduledTimers");
            for (Timer timer : timers.values()) {
                timer.cancel();
            }
            timers.clear();
        }
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        // Another thread counts as busy if any of its frames is in the app's package but not in a
        // test class, Device, LocalServer or Start, or a class nested in them.
        // co.ralvazo.SmsMms.SmsMmsTest, for example, does not count.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("co.ralvazo.")
                        && !frame.getClassName().matches("co\\.ralvazo\\.(.*Test|Device|LocalServer|Start)(\\$.*)?")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads a field declared on type itself, private or not; owner is null for a static field.
     * Inherited fields are not found.
     */
    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * TelephonyProvider serves both sms and mms-sms, so SMS rows and the ids from
     * Telephony.Threads.getOrCreateThreadId come from one provider.
     */
    public static void registerProviders() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        Robolectric.setupContentProvider(TelephonyProvider.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** The app's next request to start a service of this type (the test, as the system, runs it), or null. */
    public static Intent startedService(Class<?> type) {
        // Each getNextStartedService call removes an intent from the queue, so requests for other
        // services met before the match are dropped.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (type.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** The user registered on this phone earlier. */
    public static void registeredUser(Context context) {
        UserPrefs.getInstance(context);
        UserPrefs.setVerified("YES");
    }

    /** The network delivers an SMS to the default SMS app, as the SMS_DELIVER broadcast. */
    public static void deliverSms(Context context, String from, String text) {
        // Idling runs the app's receiver, and whatever it posts to the main looper, before
        // returning.
        context.sendBroadcast(smsBroadcast(Telephony.Sms.Intents.SMS_DELIVER_ACTION, from, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An incoming SMS as SMS_DELIVER or SMS_RECEIVED. */
    public static Intent smsBroadcast(String action, String from, String text) {
        return new Intent(action).putExtra("pdus", new Object[] {deliverPdu(from, text)})
                .putExtra("format", "3gpp");
    }

    /** An SMS-DELIVER PDU with UCS-2 text from an international number. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // from must start with one character, such as +, which is dropped.
        String digits = from.substring(1);
        pdu.write(0x00);                         // no service centre address
        pdu.write(0x04);                         // SMS-DELIVER, no more messages
        pdu.write(digits.length());
        pdu.write(0x91);                         // international number
        // Two digits go in each byte with the pair swapped, and an odd count is padded with F:
        // 12345 becomes 0x21, 0x43, 0xF5.
        String padded = (digits.length() % 2 == 0) ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);                         // protocol
        pdu.write(0x08);                         // UCS-2 text
        pdu.write(new byte[] {0x52, 0x10, 0x21, 0x31, 0x04, 0x50, 0x00}, 0, 7);  // sent time
        // UCS-2 is written as big-endian UTF-16, two bytes per character; the length byte counts
        // bytes, so Hi gives 4.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
