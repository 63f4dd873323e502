/*
 * Gives every RecyclerView item the same inset on all four sides, with the size read once from
 * R.dimen.insets.
 */
package co.ralvazo.imageviewer.ui.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.ralvazo.play.R;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public GridSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.insets);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // This replaces whatever super set, and neighbouring items each add their own inset, so an
        // inset of 8 px leaves 16 px between items and 8 px at the edges.
        outRect.set(spacing, spacing, spacing, spacing);
    }

}
