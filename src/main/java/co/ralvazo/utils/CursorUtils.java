/*
 * Tells whether a cursor can still be read: it must be non-null and not closed.
 */
package co.ralvazo.utils;

import android.database.Cursor;

public final class CursorUtils {

    public static boolean isValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed();
    }
}
