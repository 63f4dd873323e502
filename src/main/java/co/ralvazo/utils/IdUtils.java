/*
 * Gives random type-4 UUID strings, 36 characters of hex and hyphens; all three methods return the
 * same kind of fresh value.
 */
package co.ralvazo.utils;

import java.util.UUID;

/**
 * Random ids for messages, rooms and picture files; they are valid as a JID local part and as a
 * file name.
 */
public final class IdUtils {

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static String generateMessageId() {
        return generateId();
    }

    public static String newId() {
        return generateId();
    }
}
