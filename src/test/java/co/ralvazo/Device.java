package co.ralvazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.stubs.providers.ContactsProvider;
import co.ralvazo.stubs.providers.MediaProvider;
import co.ralvazo.stubs.providers.TelephonyProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The phone's own providers, as the stand-ins of stubs/ give them (Robolectric has none), its
 * registered user, the SMS network and the services the app starts.
 */
public final class Device {

    public static void registerProviders() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        Robolectric.setupContentProvider(TelephonyProvider.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** The app's next request to start a service of this type (the test, as the system, runs it), or null. */
    public static Intent startedService(Class<?> type) {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (type.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** The user registered on this phone earlier (UserPrefs and the app database are singletons: made anew here). */
    public static void registeredUser(Context context) throws Exception {
        for (Class<?> type : new Class<?>[] {UserPrefs.class, DatabaseManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        UserPrefs.getInstance(context);
        UserPrefs.setVerified("YES");
    }

    /** The network delivers an SMS to the default SMS app, as the SMS_DELIVER broadcast. */
    public static void deliverSms(Context context, String from, String text) {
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
