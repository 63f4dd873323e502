/*
 * Static helpers that fade a view's background between two colors and collapse or expand views
 * vertically with scale animations.
 */
package co.ralvazo.imageviewer.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.PathInterpolator;

public class Animations {

    public static void animateBackgroundColor(View target, int fromColor, int toColor) {
        // The animator sets the "backgroundColor" property by name, and ArgbEvaluator blends each
        // color channel on its own.
        ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(
                target,
                "backgroundColor",
                new ArgbEvaluator(),
                fromColor,
                toColor);
        // This curve eases in, starting slowly and speeding up to the end over 1000 ms.
        backgroundColorAnimator.setInterpolator(new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f));
        backgroundColorAnimator.setDuration(1000);
        backgroundColorAnimator.start();
    }

    public static void hideVertically(View target) {
        // Sets the state at once with no animation, and the top pivot makes a later expand grow
        // downward from the top edge.
        target.setScaleY(0.0f);
        target.setPivotY(0.0f);
    }

    // Collapse animations
    public static ViewPropertyAnimator animateCollapse(View target) {
        // Keeps scaleX at 1 and takes scaleY to 0 with no delay; a ViewPropertyAnimator starts by
        // itself on the next frame.
        return animateScale(target, 0, 1, 0);
    }

    private static ViewPropertyAnimator animateScale(View target, int startDelay, int scaleX, int scaleY) {
        return target.animate()
                .setStartDelay(startDelay)
                .scaleX(scaleX)
                .scaleY(scaleY);
    }

    // Expand animations
    public static ViewPropertyAnimator animateExpand(View target) {
        // Brings both scales back to 1, which undoes hideVertically and animateCollapse.
        return target.animate()
                .setStartDelay(0)
                .scaleX(1.0f)
                .scaleY(1.0f);
    }
}
