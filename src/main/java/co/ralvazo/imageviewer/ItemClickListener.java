/*
 * Callback for a tap on a grid item, given the tapped view and its position.
 */
package co.ralvazo.imageviewer;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View v, int pos);
}
