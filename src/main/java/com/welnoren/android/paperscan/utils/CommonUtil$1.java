package com.welnoren.android.paperscan.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Simple class that allows setting an endAction like {@link android.view.ViewPropertyAnimator#withEndAction(Runnable)}
 * does, by running it when the animation ends.
 */
class CommonUtil$1 extends AnimatorListenerAdapter {
    final Runnable endAction;

    /**
     * Holds the runnable that runs once the animation ends.
     */
    CommonUtil$1(Runnable runnable) {
        super();
        endAction = runnable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs on the thread that delivers the animator callbacks.
        endAction.run();
    }
}
