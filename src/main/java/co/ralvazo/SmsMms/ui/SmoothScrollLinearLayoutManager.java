/*
 * Smooth-scrolls a RecyclerView at a pace tied to screen density: each request builds a
 * LinearSmoothScroller that takes its direction from this layout manager and its time per pixel
 * from a constant divided by densityDpi, then starts it.
 */
package co.ralvazo.SmsMms.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

    /**
     * Kept from the constructor because every scroll request builds a new scroller that needs a
     * Context.
     */
    private Context context;
    public SmoothScrollLinearLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        super.smoothScrollToPosition(recyclerView, state, position);

        final float speed = 50;
        final LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(context) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Up or down, toward the target from the first position shown.
                return SmoothScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel: at 320 dpi this is 50/320 ≈ 0.16 ms, so 1000 pixels take
                // about 160 ms; a higher dpi gives less time per pixel.
                return speed/displayMetrics.densityDpi;
            }
        };

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);

    }

}
