/*
 * Base for RecyclerView adapters that read rows from a Cursor: subclasses bind the rows, while
 * this class tracks the count and swaps cursors, redrawing every row on each swap.
 */
package co.ralvazo.chat;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder, DataType> extends RecyclerView.Adapter<VH> {
  protected Cursor cursor;

  public void closeCursor() {
    if (cursor != null) {
      cursor.close();
    }
  }

  @Override
  public int getItemCount() {
    return cursor == null || cursor.isClosed() ? 0 : this.cursor.getCount();
  }

  public void changeCursor(Cursor cursor) {
    Cursor old = swapCursor(cursor);
    if (old != null) {
      old.close();
    }
  }

  public Cursor swapCursor(Cursor data) {
    // Passing the current cursor returns null, so changeCursor never closes the cursor still in
    // use.
    if (cursor == data) {
      return null;
    }
    final Cursor oldData = cursor;
    this.cursor = data;
    notifyDataSetChanged();
    return oldData;
  }
}
