/*
 * A LinearLayout whose background drawable is multiplied by a tint colour. Both background setters
 * are overridden to mutate the drawable and apply a MULTIPLY colour filter before passing it on,
 * so any path that sets a background gets tinted. The tint comes from an XML attribute at
 * construction or from setBackgroundTint, which re-sets the current background to reapply the
 * filter.
 */
package co.ralvazo.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class IMLinearLayout extends LinearLayout {

    private final String tag = "QKLinearLayout";
    /**
     * -1 is opaque white, which leaves the background unchanged under MULTIPLY.
     */
    private int tint = -1;

    public void setBackgroundTint(int tint) {
        // Re-setting the background is skipped when the tint has not changed.
        if (this.tint == tint)
            return;
        this.tint = tint;

        // Passing the current background back in goes through the overrides below, which apply the
        // new tint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackgroundDrawable(this.getBackground());
        } else {
            this.setBackground(this.getBackground());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setBackground(Drawable backgroundDrawable) {
        if (backgroundDrawable != null) {
            // mutate gives this view its own drawable state, so the filter does not tint other
            // views that load the same resource.
            backgroundDrawable.mutate().setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
        }
        super.setBackground(backgroundDrawable);
    }

    @Override
    public void setBackgroundDrawable(Drawable backgroundDrawable) {
        if (backgroundDrawable != null) {
            backgroundDrawable.mutate().setColorFilter(tint,
                    PorterDuff.Mode.MULTIPLY);
        }
        super.setBackgroundDrawable(backgroundDrawable);
    }

    public IMLinearLayout(Context context) {
        super(context);

        this.readAttributes(context, null);
    }

    public IMLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        if (null != attrs) {
            // Without attrs nothing is read and the background is not re-set here.
            TypedArray a = context.obtainStyledAttributes(attrs, co.ralvazo.play.R.styleable.IMLinearLayout);

            for (int i = 0; i < a.length(); i++) {
                int attr = a.getIndex(i);

                switch (attr) {
                    // tint attribute
                    case co.ralvazo.play.R.styleable.IMLinearLayout_tint: {
                        // The tint is read as a plain int colour, with -1 (white) if the value is
                        // missing.
                        this.tint = a.getInt(i, -1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            // Re-setting the background applies the tint just read. When the superclass
            // constructor set the XML background, this class's tint field had not yet been
            // initialised.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackgroundDrawable(this.getBackground());
            } else {
                this.setBackground(this.getBackground());
            }

            // Recycled only after the loop and the background update, which no longer need the
            // array.
            a.recycle();
        }
    }
}
