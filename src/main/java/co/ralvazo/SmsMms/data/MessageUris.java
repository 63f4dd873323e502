/*
 * Exposes the per-thread messages URI of the SMS/MMS store to the data package.
 */
package co.ralvazo.SmsMms.data;

import android.net.Uri;

import co.ralvazo.SmsMms.provider.SmsContract;

public final class MessageUris {
    /** With a thread id appended: the messages of that thread. */
    public static final Uri CONVERSATIONS_URI = SmsContract.MMS_CONVERSATIONS_URI;
}
