package co.ralvazo.database;

import android.database.Cursor;
import android.support.annotation.NonNull;

/**
 * A general model for a database row read from a Cursor
 */
public abstract class CursorRow {

    /**
     * The cursor itself is kept, not copied values, so reads need it open and moved to position.
     */
    private Cursor cursor;
    private int position;

    public CursorRow(@NonNull Cursor cursor, int position) {
        this.cursor = cursor;
        this.position = position;
    }

    public Cursor getCursor() { return cursor; }

    public int getPosition() { return position; }
}
