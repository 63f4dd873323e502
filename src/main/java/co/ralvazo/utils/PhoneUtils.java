/*
 * Finds the user's country and its dialling code: the ISO code from the SIM or, when that is
 * empty, from the network, and then the matching code from a resource list. Both return "" rather
 * than null when nothing is found.
 */
package co.ralvazo.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.ralvazo.play.R;

import java.util.Locale;

public final class PhoneUtils {

    /**
     * The upper-case ISO country of the SIM, or else of the network ("" when neither is known).
     */
    public static String getCountryIso(TelephonyManager tm) {
        String iso = tm.getSimCountryIso();
        // isEmpty covers both null and "", so an empty SIM value also falls back to the network.
        if (TextUtils.isEmpty(iso)) {
            iso = tm.getNetworkCountryIso();
        }
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }

    /**
     * The dialling code of an ISO country from R.array.CountryCodes ("code,ISO" entries; empty
     * ones may occur), or "" when the country is not listed.
     */
    public static String getCountryCode(Context context, String iso) {
        for (String entry : context.getResources().getStringArray(R.array.CountryCodes)) {
            // An entry without a comma splits into one part and is skipped by the length check.
            String[] parts = entry.split(",");
            if (parts.length > 1 && parts[1].equalsIgnoreCase(iso)) {
                // The first listed entry whose ISO matches, ignoring case, wins; a "" iso matches
                // no well-formed entry.
                return parts[0];
            }
        }
        return "";
    }
}
