package android.net.sip;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for Android's SIP manager (missing from the android-all jar). With no SIP service on
 * this device, the call taken from an incoming-call intent has nothing behind it.
 */
public class SipManager {

    /**
     * Always an instance here; Android returns null where SIP is unsupported.
     */
    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) {
        return new SipAudioCall();
    }
}
