/*
 * Converts between phone numbers, JIDs, room occupant nicknames and display forms using plain
 * string cuts at '@' and '/'. A JID is built as the full number plus "@" plus
 * AppConfig.serverHost, and getNickFromJid reverses that. buildFullNumber turns a typed number
 * into the digits used as username, and createPassword derives that user's password from it. Many
 * methods are other names for the same few conversions and return exactly what those return.
 */
package co.ralvazo.utils;

import co.ralvazo.main.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A user's JID is his full number (country code and national number, digits only) at the server
 * host; a group occupant's nickname is his bare JID.
 */
public final class ContactUtils {

    /**
     * The local part, that is the number of a user JID: "31612345678@host" gives "31612345678".
     */
    public static String getNickFromJid(String jid) {
        int at = jid.indexOf('@');
        // With no '@' the whole input comes back, so a bare number passes through unchanged.
        return at < 0 ? jid : jid.substring(0, at);
    }

    public static String getNameFromJid(String jid) {
        return getNickFromJid(jid);
    }

    public static String toJid(String number) {
        // The number is used as given; nothing is stripped or checked, and serverHost is read at
        // every call.
        return number + "@" + AppConfig.serverHost;
    }

    public static String getJidFromNumber(String number) {
        return toJid(number);
    }

    /**
     * The bare JID of a full one: "a@host/res" gives "a@host"; a bare JID stays as it is.
     */
    public static String toContactId(String jid) {
        int slash = jid.indexOf('/');
        // Cuts at the first '/'; a JID without one is returned as is.
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    public static String toContactKey(String jid) {
        return toContactId(jid);
    }

    public static String normalize(String jid) {
        return toContactId(jid);
    }

    public static String normalizeNumber(String jid) {
        return toContactId(jid);
    }

    /**
     * The resource of a room occupant's full JID, which is his nickname:
     * "room@muc.host/31612345678@host" gives "31612345678@host".
     */
    public static String extractNickname(String fullJid) {
        // With no '/', indexOf gives -1 and substring(0) returns the whole input.
        return fullJid.substring(fullJid.indexOf('/') + 1);
    }

    public static String stripJid(String fullJid) {
        return extractNickname(fullJid);
    }

    public static String formatNumber(String jid) {
        // "31612345678@host/res" gives "+31612345678"; only the part before '@' is used.
        return "+" + getNickFromJid(jid);
    }

    public static String formatContactId(String jid) {
        return formatNumber(jid);
    }

    /**
     * The digits of a number behind its country code. A number written with its own code ("+" or
     * "00") keeps it, others get countryCode in place of their trunk 0: "0612345678" with "31"
     * gives "31612345678".
     */
    public static String buildFullNumber(String countryCode, String number) {
        // Spaces, dashes and brackets are dropped, so "+31 (6) 1234-5678" gives "31612345678".
        String digits = number.replaceAll("[^0-9]", "");
        if (number.startsWith("+")) {
            return digits;
        }
        // The prefix checks look at the raw input, so a leading space before "+" or "00" makes the
        // number count as national.
        if (number.startsWith("00")) {
            // "0031612345678" has digits "0031612345678", and dropping the first two gives
            // "31612345678".
            return digits.substring(2);
        }
        // Only one leading zero is removed, so "00" would have matched above and "0612345678" with
        // "31" gives "31612345678".
        return countryCode + digits.replaceFirst("^0", "");
    }

    public static String buildUsername(String countryCode, String mobile) {
        return buildFullNumber(countryCode, mobile);
    }

    /**
     * The same username always gives the same password (SHA-256, in hex).
     */
    public static String createPassword(String username) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(username.getBytes(StandardCharsets.UTF_8));
            // The signum 1 keeps the number positive, and %064x pads back the leading zeros that
            // BigInteger would otherwise drop, so the result is always 64 hex characters.
            return String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not reached on a
            // conforming runtime.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies until the end of in; closes neither stream.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream; each chunk is written with its real length, so a
        // short last read adds no stale bytes.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
