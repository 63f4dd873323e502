/*
 * Implements every Transition.TransitionListener callback as a no-op, so a subclass overrides only
 * the events it reacts to and ignores the rest.
 */
package co.ralvazo.imageviewer.loader;

import android.transition.Transition;

/**
 * Transition listener that ignores every event; callers override the ones they act on.
 */
public abstract class SharedElementTransitionListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
