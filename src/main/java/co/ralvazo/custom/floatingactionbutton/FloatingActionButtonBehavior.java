/*
 * Keeps a material FloatingActionButton clear of a Snackbar inside a CoordinatorLayout. The layout
 * calls layoutDependsOn, which accepts only Snackbar layouts. When that snackbar moves or resizes,
 * onDependentViewChanged lifts the button by the part of the snackbar showing. When the snackbar
 * is removed, the offset returns to zero. Each callback casts the child to FloatingActionButton,
 * so this behavior may only be attached to that type.
 */
package co.ralvazo.custom.floatingactionbutton;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.rey.material.widget.FloatingActionButton;

public class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior {

    /**
     * Behaviour to pick what is above it for its placement
     */
    public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent,
                                   View child, View dependency) {
        return isSnackbarDependent(parent, (FloatingActionButton) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                          View child, View dependency) {
        return translateAboveSnackbar(parent, (FloatingActionButton) child, dependency);
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent,
                                       View child, View dependency) {
        resetTranslation(parent, (FloatingActionButton) child, dependency);
    }


    public boolean translateAboveSnackbar(CoordinatorLayout parent,
                                          FloatingActionButton child, View dependency) {
        // Height minus the current downward slide gives how much of the snackbar shows. For
        // example, height 48 and translation 20 gives -28, so the button rises 28 px. Math.min
        // with 0 keeps the button from moving down once the snackbar is fully off screen.
        float translationY = Math.min(0, dependency.getTranslationY() -
                dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

    public void resetTranslation(CoordinatorLayout parent,
                                 FloatingActionButton child, View dependency) {

        child.setTranslationY(0);
    }

    public boolean isSnackbarDependent(CoordinatorLayout parent,
                                       FloatingActionButton child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

}
