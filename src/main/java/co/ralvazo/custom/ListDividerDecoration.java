/*
 * Draws a divider drawable under each child the RecyclerView has laid out, spanning its width
 * inside the left and right padding. It is drawn in onDraw, so it paints before the children. The
 * divider's height is its intrinsic height.
 */
package co.ralvazo.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.ralvazo.play.R;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public ListDividerDecoration(Context context) {
        this.divider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin, not directly at the child's
            // edge.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
