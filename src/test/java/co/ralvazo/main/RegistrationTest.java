package co.ralvazo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import co.ralvazo.Device;
import co.ralvazo.utils.account.RegistrationStatus;
import co.ralvazo.utils.account.VerificationHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Registration through VerificationHandler, as PhoneActivity and CodeEntryActivity call it (those
 * screens need resources and helpers that are not in yet).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistrationTest implements VerificationHandler.VerificationListener {

    private VerificationHandler handler;
    private RegistrationStatus result;
    private String received;
    private String code;

    @Before
    public void setUp() {
        Device.registerProviders();
        UserPrefs.instance = null;
        handler = VerificationHandler.getInstance(RuntimeEnvironment.getApplication());
        handler.addListener(this);
        assertTrue(handler.sendVerification("34", "600111222"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+34600111222", sms.getDestinationAddress());
        code = sms.getText();
    }

    @Override
    public void onVerificationResult(RegistrationStatus status) {
        result = status;
    }

    @Override
    public void onCodeReceived(String code) {
        received = code;
    }

    @Test
    public void sentCodePassesAndSentResultIsSeen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler.attach(activity);
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(activity, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VerificationHandler.messageSent);

        handler.verify(code);
        assertEquals(RegistrationStatus.PASSED, result);
        assertEquals(RegistrationStatus.PASSED, handler.getStatus());
    }

    @Test
    public void wrongCodeFails() {
        handler.verify(code + "1");
        assertEquals(RegistrationStatus.FAILED, result);
    }

    @Test
    @Config(instrumentedPackages = "co.ralvazo.utils.account") // its clock moves with the test's
    public void lateCodeExpires() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        handler.verify(code);
        assertEquals(RegistrationStatus.EXPIRED, result);
        assertTrue(!handler.hasPendingCode());
    }

    @Test
    public void arrivingSmsGivesTheCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler.attach(activity);
        byte[] submit = SmsMessage.getSubmitPdu(null, "+34600111222", code, false).encodedMessage;
        byte[] pdu = new byte[submit.length + 1];
        System.arraycopy(submit, 0, pdu, 1, submit.length);
        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, received);
    }
}
