package android.net.sip;

/**
 * Stands in for the SIP profile of Android's SIP service, which the android-all jar lacks.
 */
public class SipProfile {
}
