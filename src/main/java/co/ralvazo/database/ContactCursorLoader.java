/*
 * Loads a Cursor from DatabaseManager.queryCursor, using the search text and argument fixed at
 * construction. Each start re-runs the query and delivers the new cursor, and reset closes the
 * cursor it holds.
 */
package co.ralvazo.database;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;

public class ContactCursorLoader extends Loader<Cursor> {
    private String searchArg;
    private String searchText;
    private DatabaseManager manager;
    private Cursor cursor;

    public ContactCursorLoader(Context context, String searchText, String searchArg) {
        super(context);
        this.searchText = searchText;
        this.searchArg = searchArg;
        // get the instance of DatabaseManager
        manager = DatabaseManager.getInstance(context);
    }

    @Override
    public void onStartLoading() {
        // The cursor delivered before is closed once its successor is out.
        Cursor old = cursor;
        // queryCursor returns null when the query fails, and that null is delivered as it is.
        cursor = (manager != null)?manager.queryCursor(searchText, searchArg):null;
        deliverResult(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    protected void onReset() {
        if (cursor != null) {
            cursor.close();
        }
        // Cleared so that a later start does not close this cursor a second time.
        cursor = null;
    }
}
