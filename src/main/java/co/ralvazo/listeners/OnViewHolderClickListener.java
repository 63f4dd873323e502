/*
 * Click callback that passes the clicked ViewHolder itself, not its position.
 */
package co.ralvazo.listeners;

import android.support.v7.widget.RecyclerView;

public interface OnViewHolderClickListener {

    public void onItemClicked(RecyclerView.ViewHolder view);
}
