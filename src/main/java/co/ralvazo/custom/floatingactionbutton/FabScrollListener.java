/*
 * Turns RecyclerView scroll deltas into hide and show calls on a VisibilityCallback. onScrolled
 * remembers the last direction in scrollingDown and calls back only when the sign of dy differs
 * from it, so a long scroll in one direction gives a single call.
 */
package co.ralvazo.custom.floatingactionbutton;

import android.support.v7.widget.RecyclerView;

/**
 * Asks for the view to be hidden when the list scrolls down and shown when it scrolls up; the
 * callback hears only changes of direction.
 */
public class FabScrollListener extends RecyclerView.OnScrollListener {

    private VisibilityCallback visibilityCallback;
    /**
     * Null until the first vertical scroll, so the first nonzero dy always reaches the callback:
     * true after hide, false after show.
     */
    private Boolean scrollingDown;

    /**
     * Removing first means calling attachTo twice on the same list still leaves one registration
     * and one call per scroll.
     */
    public void attachTo(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(this);
        recyclerView.addOnScrollListener(this);
    }

    public void setVisibilityCallback(VisibilityCallback visibilityCallback) {
        this.visibilityCallback = visibilityCallback;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Horizontal-only scrolls (dy 0) and a missing callback are ignored; scrolling down again
        // after a hide compares Boolean.TRUE with TRUE and returns early.
        if (dy == 0 || visibilityCallback == null || Boolean.valueOf(dy > 0).equals(scrollingDown)) {
            return;
        }
        scrollingDown = dy > 0;
        if (scrollingDown) {
            visibilityCallback.hide();
        } else {
            visibilityCallback.show();
        }
    }
}
