/*
 * Drives the phone number and code entry screens under Robolectric with a SIM set up as Spanish,
 * line number +34600111222. The helpers chain the flow. openPhoneScreen builds PhoneActivity;
 * sendCode taps done, reports the recorded SMS as sent and returns the intent for the next screen;
 * typeCode builds CodeEntryActivity from that intent and submits a code. Work off the main thread
 * is waited for with await, which also runs the main looper. Outcomes are read from the shadow
 * SmsManager, started-activity intents, the latest alert dialog, UserPrefs and
 * VerificationHandler.
 */
package co.ralvazo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.activities.CodeEntryActivity;
import co.ralvazo.activities.PhoneActivity;
import co.ralvazo.activities.ProfileActivity;
import co.ralvazo.play.R;
import co.ralvazo.utils.account.RegistrationStatus;
import co.ralvazo.utils.account.VerificationHandler;

import com.rey.material.widget.EditText;
import com.rey.material.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Jobs 2 and 3: the phone number screen sends the code, the code screen checks it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Application app;
    /**
     * Set by openPhoneScreen; mobile(), sendCode and the phone-screen tests read views from it, so
     * the screen must be opened first.
     */
    private PhoneActivity phone;

    @Before
    public void setUp() throws Exception {
        Device.restart();
        LocalServer.use();
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With SIM country es and line number +34600111222, the phone screen is expected to show
        // country code 34 and number 600111222 (first test) and to send the first code to
        // +34600111222 (second test).
        shadowOf(tm).setSimCountryIso("es");
        shadowOf(tm).setLine1Number("+34600111222");
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // the SmsManager outlives a test
    }

    /**
     * Polls done up to 600 times, sleeping 50 ms each round, so it gives up after about 30 s of
     * sleep; the final assertTrue fails the test if done never became true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Running the main looper's queued tasks each round lets callbacks posted from other
            // threads reach the UI, which is usually what makes done true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private EditText mobile() {
        return (EditText) phone.findViewById(R.id.edtUserMobileNumber);
    }

    /**
     * Null until a text is sent, since setUp clears the record; tests use this both to wait for
     * the first SMS and to assert that none was sent.
     */
    private ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Opens the phone screen and waits for its country list to be filled. */
    private void openPhoneScreen() throws Exception {
        phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // The country spinner gets its adapter only after setup() returns, so tests that read it
        // or tap done wait for it first.
        await(() -> ((Spinner) phone.findViewById(R.id.country_spinner)).getAdapter() != null);
    }

    /** Taps done on the phone screen; the phone reports the SMS sent; returns the screen opened. */
    private Intent sendCode() throws Exception {
        openPhoneScreen();
        phone.findViewById(R.id.btnDoneNumber).performClick();
        await(() -> lastSms() != null);
        // Firing the SMS's sent PendingIntent with RESULT_OK plays the radio reporting success;
        // the code screen is started only after this report, and in the last test no report comes
        // and the screen retries instead.
        lastSms().getSentIntent().send(phone, Activity.RESULT_OK, null);
        await(() -> shadowOf(phone).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the shadow's queue, so it is returned
        // once and the caller reuses it to build code screens.
        return shadowOf(phone).getNextStartedActivity();
    }

    /**
     * Builds a new code screen from the intent on each call, so a second call in one test sees
     * fresh views and dialogs.
     */
    private CodeEntryActivity typeCode(Intent intent, String code) {
        CodeEntryActivity entry = Robolectric.buildActivity(CodeEntryActivity.class, intent).setup().get();
        ((TextView) entry.findViewById(R.id.edtUserVerificationCode)).setText(code);
        entry.findViewById(R.id.btnDoneUserVerification).performClick();
        return entry;
    }

    /**
     * Message of the latest alert dialog while it is showing, else null. ProgressDialog is a
     * subclass of AlertDialog, so a progress dialog shown while the code is checked would
     * otherwise be taken for the result.
     */
    private static String shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null
                : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void phoneScreenFillsTheSimNumberAndRefusesAShortOne() throws Exception {
        openPhoneScreen();
        assertEquals("34", ((EditText) phone.findViewById(R.id.edtUserCountryCode)).getText().toString());
        assertEquals("600111222", mobile().getText().toString());
        // One spinner entry per item of R.array.countries.
        assertEquals(app.getResources().getStringArray(R.array.countries).length,
                ((Spinner) phone.findViewById(R.id.country_spinner)).getAdapter().getCount());

        // Three digits are too few: the field shows the error hint and no SMS goes out.
        mobile().setText("123");
        phone.findViewById(R.id.btnDoneNumber).performClick();
        assertEquals(app.getString(R.string.user_mobile_number_error_hint), mobile().getError().toString());
        assertNull(lastSms());
    }

    @Test
    public void codeSentToOwnNumberArrivesFillsTheCodeScreenAndPasses() throws Exception {
        // Taken before sending, so an expiry set at send time must be at least start plus 15
        // minutes; with start = 1,000,000 ms the bound is 1,900,000 ms.
        long start = System.currentTimeMillis();
        Intent next = sendCode();
        String code = lastSms().getText();
        assertEquals("+34600111222", lastSms().getDestinationAddress());
        // The SMS body is exactly the code the app saved in UserPrefs.
        assertEquals(UserPrefs.getRandomNumber(), code);
        assertTrue(UserPrefs.getCodeExpiryTime() >= start + 15 * 60 * 1000L);
        assertEquals(CodeEntryActivity.class.getName(), next.getComponent().getClassName());

        // the SMS comes back to this phone while the phone screen is still up
        byte[] submit = SmsMessage.getSubmitPdu(null, "+34600111222", code, false).encodedMessage;
        // pdu[0] stays 0: a received 3gpp PDU starts with the length of the SMS centre address,
        // and 0 says there is none, so the encoded message follows from byte 1.
        byte[] pdu = new byte[submit.length + 1];
        System.arraycopy(submit, 0, pdu, 1, submit.length);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        // Runs the SMS receiver now, before the code screen below is built, so that screen finds
        // the received code.
        shadowOf(Looper.getMainLooper()).idle();

        CodeEntryActivity entry = Robolectric.buildActivity(CodeEntryActivity.class, next).setup().get();
        // The code screen comes up with the received code already typed.
        assertEquals(code, ((TextView) entry.findViewById(R.id.edtUserVerificationCode)).getText().toString());
        entry.findViewById(R.id.btnDoneUserVerification).performClick();
        await(() -> shadowOf(entry).peekNextStartedActivity() != null);
        assertEquals(ProfileActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertEquals(RegistrationStatus.PASSED, VerificationHandler.getInstance(app).getStatus());
    }

    @Test
    public void wrongCodeFailsLateCodeExpiresAndResendGoesBack() throws Exception {
        Intent next = sendCode();
        String code = lastSms().getText();
        // One appended digit makes the code wrong.
        CodeEntryActivity entry = typeCode(next, code + "1");
        await(() -> app.getString(R.string.verification_failed_message_dialog).equals(shownDialog()));
        assertNull(shadowOf(entry).getNextStartedActivity());

        UserPrefs.setCodeExpiryTime(System.currentTimeMillis() - 1); // its time has run out
        // The right code on a fresh screen now gets the expired dialog, so expiry is checked even
        // when the code matches.
        entry = typeCode(next, code);
        await(() -> app.getString(R.string.verification_expired_message_dialog).equals(shownDialog()));
        assertNull(shadowOf(entry).getNextStartedActivity());

        // Resend leads back to the phone number screen.
        entry.findViewById(R.id.btnResend).performClick();
        assertEquals(PhoneActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unsentCodeIsResentToTheNationalNumberThenOnceMore() throws Exception {
        openPhoneScreen();
        phone.findViewById(R.id.btnDoneNumber).performClick();
        // lastSms only shows the latest text, so each poll below adds it when it is a new params
        // object, collecting every try in order.
        List<ShadowSmsManager.TextSmsParams> sent = new ArrayList<ShadowSmsManager.TextSmsParams>();
        await(() -> { // no sent result comes: each try waits 10 s
            ShadowSmsManager.TextSmsParams last = lastSms();
            if (last != null && !sent.contains(last)) {
                sent.add(last);
            }
            return shadowOf(phone).peekNextStartedActivity() != null;
        });
        List<String> to = new ArrayList<String>();
        for (ShadowSmsManager.TextSmsParams sms : sent) {
            to.add(sms.getDestinationAddress());
        }
        // First the international number, then the national one twice; after the last try the code
        // screen opens anyway and fallback is left off.
        assertEquals(Arrays.asList("+34600111222", "600111222", "600111222"), to);
        assertFalse(VerificationHandler.isFallbackEnabled());
        assertEquals(CodeEntryActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
    }
}
