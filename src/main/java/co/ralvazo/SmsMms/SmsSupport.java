/*
 * Reports whether the device declares the telephony feature, which sending SMS depends on.
 */
package co.ralvazo.SmsMms;

import android.content.Context;
import android.content.pm.PackageManager;

public final class SmsSupport {
    /** True when the device has telephony, so it can send SMS. */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
