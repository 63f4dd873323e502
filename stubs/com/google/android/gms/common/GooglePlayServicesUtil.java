package com.google.android.gms.common;

import android.content.Context;

/**
 * Stands in for the Google Play services availability check: the stand-ins here are always there.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; the real check can report missing or outdated Play services.
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
