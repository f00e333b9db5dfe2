package com.welnoren.android.paperscan.activities.logic

/**
 * Called when an animation of CrossfadeAnimation.kt has ended. Java callers pass
 * `() -> { ...; return null; }`, so the result is a reference that nobody reads.
 */
fun interface AnimationCallback {
    fun onAnimationCompleted(): Any?
}
