/*
 * Formats a timestamp in milliseconds as abbreviated date and time text for the user's locale and
 * the device's 12- or 24-hour setting.
 */
package co.ralvazo.utils;

import android.content.Context;
import android.text.format.DateUtils;

public final class DateFormatter {

    /**
     * Date and time in the user's locale, for example "Mar 5, 14:20".
     */
    public static String format(Context context, long when) {
        // FORMAT_ABBREV_ALL shortens month and weekday names; the context is what supplies the 12-
        // or 24-hour choice.
        return DateUtils.formatDateTime(context, when,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }
}
