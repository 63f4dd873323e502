package co.ralvazo.SmsMms.provider;

import android.net.Uri;
import android.provider.Telephony;

/**
 * URIs of the phone's SMS/MMS store.
 */
public final class SmsContract {
    /** The thread list, one row per thread (ConversationQuery.PROJECTION columns). */
    public static final Uri CONVERSATIONS_URI =
            Uri.parse("content://mms-sms/conversations?simple=true");
    /** With a thread id appended: the messages of that thread. */
    public static final Uri MMS_CONVERSATIONS_URI = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
}
