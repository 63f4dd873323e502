package co.ralvazo.imageviewer.loader;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener for callers that only act when an animation ends.
 */
public abstract class AnimationEndListener extends AnimatorListenerAdapter {
}
