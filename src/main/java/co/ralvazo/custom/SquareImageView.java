/*
 * Measures the height with the width's measure spec, so the height gets the same limits as the
 * width and an exact width yields a square view.
 */
package co.ralvazo.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public SquareImageView(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);// This is the key
        // that will make
        // the height equivalent to its width
    }

}
