/*
 * Provides helpers that animate Android views with ViewPropertyAnimator and report completion
 * through an AnimationCallback. Single-view helpers such as translate, fadeIn and fadeOut all
 * build their animation through simpleAnimation, which reads the duration from an integer resource
 * id. fadeOutViews and translateViews run one such animation per view at once inside the lifecycle
 * owner's coroutine scope, then fire a single callback after all of them finish.
 */
package com.welnoren.android.paperscan.activities.logic

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Point
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.welnoren.android.paperscan.R
import java.util.function.Function
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps a plain lambda so it can be passed where an AnimationCallback is expected.
 */
fun newAnimationCallback(f:()->Unit) = object: AnimationCallback {
    override fun onAnimationCompleted() {
        f()
    }
}

fun fadeOutViews(
    viewList:List<View>,
    lifecycleOwner:LifecycleOwner,
    callback:AnimationCallback):Job =
    lifecycleOwner.lifecycleScope.launch {
        withContext(Dispatchers.Main) {
            // coroutineScope returns only after every child launch has resumed, so the callback
            // below fires once, after the last view finishes; with an empty list it fires at once.
            coroutineScope {
                viewList.forEach {
                    launch {
                        // Suspends this child until fadeOut's end listener resumes the
                        // continuation.
                        suspendCoroutine { continuation ->
                            fadeOut(
                                it,
                                R.integer.clip_animation_duration,
                                newAnimationCallback { continuation.resume(Unit) })
                        }
                    }
                }
            }
        }
        // Runs only if the lifecycle scope was not cancelled before all animations ended.
        callback.onAnimationCompleted()
    }

fun translateViews(
    viewToTranslationMap:Map<View, Point>,
    lifecycleOwner:LifecycleOwner,
    callback:AnimationCallback):Job =
    lifecycleOwner.lifecycleScope.launch {
        withContext(Dispatchers.Main) {
            coroutineScope {
                // Each entry pairs a view with the offset it moves by, as in translate.
                viewToTranslationMap.forEach {
                    launch {
                        suspendCoroutine { continuation ->
                            translate(
                                it.key,
                                it.value,
                                R.integer.clip_animation_duration,
                                newAnimationCallback { continuation.resume(Unit) })
                        }
                    }
                }
            }
        }
        callback.onAnimationCompleted()
    }

fun simpleAnimation(view:View, animation:Function<ViewPropertyAnimator, ViewPropertyAnimator>,
                    durationId:Int, callback:() -> Unit):View =
    view.run {
        // durationId is a resource id, not milliseconds; the real duration comes from resources.
        animate().setDuration(resources.getInteger(durationId).toLong()).run {
            // setListener replaces any listener set earlier on this view's animator, so only the
            // latest callback runs.
            animation.apply(this).setListener(object:AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator:Animator) {
                    callback()
                }
            })
        }
        view
    }

/**
 * Moves the view by p's offsets while fading it to transparent.
 */
fun translateWithFadeOut(view:View, p:Point, durationId:Int = R.integer.short_animation_duration,
             callback:AnimationCallback) {
    simpleAnimation(view, { currentAnimation ->
        currentAnimation
            .translationXBy(p.x.toFloat())
            .translationYBy(p.y.toFloat())
            .alpha(0f)
    }, durationId) { callback.onAnimationCompleted() }
}

fun translate(view:View, p:Point, durationId:Int = R.integer.short_animation_duration,
              callback:AnimationCallback) {
    // Offsets add to the current translation: Point(30, -10) moves the view 30 px right and 10 px
    // up from where it is.
    simpleAnimation(view, { currentAnimation ->
        currentAnimation
            .translationXBy(p.x.toFloat())
            .translationYBy(p.y.toFloat())
    }, durationId) {  callback.onAnimationCompleted() }
}

fun fadeIn(view:View, durationId:Int = R.integer.short_animation_duration,
           callback:AnimationCallback):View =
    view.run {
        // Starting from alpha 0 makes a hidden view fade up from fully transparent rather than pop
        // in.
        alpha = 0f
        visibility = View.VISIBLE
        simpleAnimation(this, { currentAnimation ->
            currentAnimation.alpha(1f)
        }, durationId) { callback.onAnimationCompleted() }
    }

fun fadeOut(view:View, durationId:Int = R.integer.short_animation_duration,
            callback:AnimationCallback):View =
    simpleAnimation(view, { currentAnimation ->
        currentAnimation
            .alpha(0f)
    }, durationId) {
        // INVISIBLE rather than GONE, so the view keeps its place in the layout.
        view.visibility = View.INVISIBLE
        callback.onAnimationCompleted()
    }

fun jump(view: View,
           callback:AnimationCallback):View =
    view.run {
        // Moves to an absolute translationY of 200 over ten times the short duration.
        animate().translationY(200f).setDuration(
            10 * resources.getInteger(R.integer.short_animation_duration).toLong()
        ).setListener(object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation:Animator) {
                // Snaps back to the rest position once the move ends.
                view.translationY = 0f
                callback.onAnimationCompleted()
            }
        })
        view
    }
