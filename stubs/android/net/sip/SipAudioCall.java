package android.net.sip;

/**
 * Stands in for Android's SIP audio call (missing from the android-all jar): a device without a
 * SIP service and without call audio, so answering and audio do nothing; the mute state is kept.
 */
public class SipAudioCall {

    private boolean muted;

    public static class Listener {
        public void onRinging(SipAudioCall call, SipProfile caller) {
        }
    }

    /**
     * Android's answerCall declares SipException and answers the call; here it neither answers nor
     * throws.
     */
    public void answerCall(int timeout) {
    }

    public void startAudio() {
    }

    public void setSpeakerMode(boolean speakerMode) {
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    public void close() {
    }
}
