/*
 * Runs phone verification by SMS loopback. sendVerification makes a four-digit code, or reuses one
 * that is still pending, keeps it and its expiry in UserPrefs and texts it to the user's number.
 * While an activity holds the handler through attach, onReceive matches incoming SMS against the
 * kept code and passes sent results to SmsHandlerReceiver. verify then sets status and tells every
 * listener in a fixed order: started, changed (only on a new result), result, finished. One
 * process-wide instance holds the listeners and status, so attach and detach must be paired per
 * activity.
 */
package co.ralvazo.utils.account;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import co.ralvazo.main.UserPrefs;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes a verification code on the phone, keeps it in UserPrefs with its expiry time and sends it
 * by SMS to the user's own number. The SMS coming back gives onCodeReceived; verify checks a typed
 * code against the kept one. As a SmsHandlerReceiver it also gets the sent result (messageSent).
 */
public class VerificationHandler extends SmsHandlerReceiver {

    /**
     * The action of the sent-result PendingIntent, and one of the two actions attach registers
     * for.
     */
    public static final String SMS_SENT_ACTION = "co.ralvazo.VERIFICATION_SMS_SENT";
    /**
     * 15 minutes, that is 900000 ms.
     */
    static final long CODE_LIFETIME = 15 * 60 * 1000L;

    /** Sends to the national number instead of the international one. */
    public static boolean switchChannel = false;
    /**
     * Read in this class only through isFallbackEnabled.
     */
    public static boolean retryEnabled = true;
    public static String savedCode;

    /**
     * Built once with the application context, so the handler never holds on to an activity.
     */
    private static VerificationHandler instance;

    private final Context context;
    /**
     * Copy-on-write lets a listener add or replace listeners from inside a callback without
     * breaking the loop that is calling it.
     */
    private final List<VerificationListener> listeners = new CopyOnWriteArrayList<VerificationListener>();
    /**
     * Starts as FAILED, so a first verify that fails fires no onAccountChanged.
     */
    private RegistrationStatus status = RegistrationStatus.FAILED;

    public interface VerificationListener {
        default void onReady() {}
        default void onCodeReceived(String code) {}
        default void onFailed() {}
        default void onAccountChanged(RegistrationStatus status) {}
        default void onVerificationStarted() {}
        default void onVerificationResult(RegistrationStatus result) {}
        default void onVerificationFinished() {}
    }

    private VerificationHandler(Context context) {
        this.context = context;
    }

    public static synchronized VerificationHandler getInstance(Context context) {
        if (instance == null) {
            instance = new VerificationHandler(context.getApplicationContext());
        }
        UserPrefs.getInstance(context);
        return instance;
    }

    public static boolean isFallbackEnabled() {
        return retryEnabled;
    }

    /**
     * PASSED once AccountCreator has marked the user verified, else the result of the last verify.
     */
    public RegistrationStatus getStatus() {
        return "YES".equals(UserPrefs.getVerified()) ? RegistrationStatus.PASSED : status;
    }

    public boolean hasPendingCode() {
        // A kept value of "X" counts as no code; a real code also stops counting once its expiry
        // time has passed.
        return !"X".equals(UserPrefs.getRandomNumber()) && !isExpired();
    }

    private static boolean isExpired() {
        // Strictly greater, so a code is still valid at the exact expiry millisecond.
        return System.currentTimeMillis() > UserPrefs.getCodeExpiryTime();
    }

    public void setListener(VerificationListener listener) {
        // Replaces every listener, unlike addListener, which keeps the others and ignores one
        // already added.
        listeners.clear();
        listeners.add(listener);
    }

    public void addListener(VerificationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A code still pending is sent again, so a late SMS of an earlier attempt stays good.
     */
    public boolean sendVerification(String countryCode, String nationalNumber) {
        // Cleared so a sent result from an earlier attempt is not taken for this one.
        messageSent = false;
        if (!hasPendingCode()) {
            // nextInt(10000) gives 0 to 9999, and %04d pads it, so 7 becomes "0007" and the exact
            // string compare later still matches.
            UserPrefs.setRandomNumber(String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000)));
            UserPrefs.setCodeExpiryTime(System.currentTimeMillis() + CODE_LIFETIME);
        }
        // With countryCode "31" and nationalNumber "612345678" this gives "+31612345678", or
        // "612345678" when switchChannel is set.
        String to = switchChannel ? nationalNumber : "+" + countryCode + nationalNumber;
        try {
            PendingIntent sent = PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT_ACTION), 0);
            // The message body is the code alone; onReceive accepts only a body that equals it
            // exactly.
            SmsManager.getDefault().sendTextMessage(to, null, UserPrefs.getRandomNumber(), sent, null);
            // true means the SMS was handed to the system, not that it was sent or delivered.
            return true;
        } catch (Exception e) {
            Log.w("InTouch::Verification", "Unable to send the code " + e.getMessage());
            for (VerificationListener listener : listeners) listener.onFailed();
            return false;
        }
    }

    public void verify(String code) {
        for (VerificationListener listener : listeners) listener.onVerificationStarted();
        // Expiry is checked first, so a correct code after its expiry time still gives EXPIRED.
        RegistrationStatus result = isExpired() ? RegistrationStatus.EXPIRED
                : code.equals(UserPrefs.getRandomNumber()) ? RegistrationStatus.PASSED : RegistrationStatus.FAILED;
        // Listeners hear onAccountChanged only when the result differs from the last one.
        if (result != status) {
            status = result;
            for (VerificationListener listener : listeners) listener.onAccountChanged(result);
        }
        for (VerificationListener listener : listeners) listener.onVerificationResult(result);
        for (VerificationListener listener : listeners) listener.onVerificationFinished();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Anything other than an incoming SMS, such as the sent-result broadcast, goes to
        // SmsHandlerReceiver.
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        StringBuilder body = new StringBuilder();
        // Parts of a multipart SMS arrive as separate messages and are joined before comparing.
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(sms.getMessageBody());
        }
        if (body.toString().equals(UserPrefs.getRandomNumber())) {
            for (VerificationListener listener : listeners) listener.onCodeReceived(body.toString());
        }
    }

    public void attach(Activity activity) {
        IntentFilter filter = new IntentFilter(SMS_SENT_ACTION);
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Registered on the activity, so detach must run before the activity is destroyed;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        activity.registerReceiver(this, filter);
        // onReady goes out only after registration, so listeners know an incoming code can now be
        // seen.
        for (VerificationListener listener : listeners) listener.onReady();
    }

    public void detach(Activity activity) {
        activity.unregisterReceiver(this);
    }

    public void register(Activity activity) {
        attach(activity);
    }

    public void unregister(Activity activity) {
        detach(activity);
    }
}
