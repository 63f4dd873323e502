/*
 * Turns plain message text into linked text for display, using Linkify.
 */
package co.ralvazo.SmsMms;

import android.text.SpannableString;
import android.text.util.Linkify;

public final class SmsTextFormatter {
    /** The message text with its web addresses, e-mail addresses and phone numbers as links. */
    public static CharSequence format(String text) {
        // Linkify attaches its link spans to a Spannable; text with no matches comes back with no
        // spans.
        SpannableString formatted = new SpannableString(text);
        Linkify.addLinks(formatted,
                Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return formatted;
    }
}
