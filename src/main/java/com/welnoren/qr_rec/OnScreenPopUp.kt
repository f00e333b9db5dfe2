/*
 * Shows a short text message centred over a given ViewGroup: it fades the message in, holds it,
 * fades it out and then detaches it. One shared instance keeps a four-step state. It also listens
 * to its own view animations, so each animation start or end moves the state from Hidden through
 * Appearing, Shown and Disappearing back to Hidden. show only acts on the main thread, when the
 * state is Hidden and the text is not empty. It inflates a new TextView, attaches it with layout
 * parameters suited to the parent and starts the fade-in. When the fade-in ends, a delayed
 * callback starts the fade-out, whose end calls removePopUp.
 */
package com.welnoren.qr_rec

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import kotlin.math.roundToInt

class OnScreenPopUp private constructor() : AnimatorListenerAdapter() {

    enum class State { Hidden, Appearing, Shown, Disappearing }
    /**
     * Public and mutable. show refuses to run unless this is Hidden, so only one message is on
     * screen at a time.
     */
    var state = State.Hidden

    /**
     * A new view is inflated on every show, replacing the reference to the previous one.
     */
    private var onScreenPopUpActual: TextView? = null

    /** The duration in milliseconds for appearing and disappearing. */
    private var transitionDurationMs: Long = 300

    /** The duration in milliseconds for staying on the screen. */
    private var stayDurationMs: Int = 3_000

    /**
     * Remembered so that removeFromParent can detach the view later. It is not cleared after
     * removal.
     */
    private var parent: ViewGroup? = null

    companion object {

        private var singleInstance: OnScreenPopUp? = null

        /**
         * Creates the instance lazily on the first call, checking again inside the lock before
         * constructing it.
         */
        @JvmStatic
        fun getInstance(): OnScreenPopUp? {
            if (singleInstance == null) {
                synchronized(OnScreenPopUp::class.java) {
                    if (singleInstance == null) {
                        singleInstance = OnScreenPopUp()
                    }
                }
            }
            return singleInstance
        }

        /**
         * Picks the LayoutParams subclass that the parent type understands, so centring takes
         * effect. FrameLayout and LinearLayout use gravity, and RelativeLayout uses
         * CENTER_IN_PARENT. Any other parent gets plain margin parameters with no centring, and a
         * null parent gives null.
         */
        private fun baseLayoutParameters(parent: ViewGroup?): ViewGroup.MarginLayoutParams? =
            when (parent) {
                is FrameLayout -> FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                is RelativeLayout -> RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                }
                is LinearLayout -> LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                else -> parent?.let {
                    ViewGroup.MarginLayoutParams(
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT
                    )
                }
            }

        private fun layoutParameters(parent: ViewGroup): ViewGroup.MarginLayoutParams? =
            baseLayoutParameters(parent)?.apply {
                // The dimension is in pixels and is rounded to the nearest whole number; for
                // example, 12.6 becomes 13. The same value is used on all four sides.
                val margin = parent.resources.getDimension(R.dimen.onscreen_popup_margin).roundToInt()
                setMargins(margin, margin, margin, margin)
            }
    }

    private fun createOnScreenPopUpActual(context: Context): TextView {
        onScreenPopUpActual =
            LayoutInflater.from(context).inflate(R.layout.onscreen_popup, null) as TextView
        return onScreenPopUpActual!!
    }

    /**
     * true fades alpha to 1 with a decelerating curve, and false fades it to 0 with an
     * accelerating one. Each animate() call returns the view's animator, so the alpha, duration,
     * interpolator and listener settings build up before start.
     */
    private fun appear(appear: Boolean) {
        Log.d("showDialog", "appear invoked " + appear + " " + onScreenPopUpActual)

        onScreenPopUpActual?.visibility = View.VISIBLE
        onScreenPopUpActual?.animate()?.alpha(if (appear) 1f else 0f)
        onScreenPopUpActual?.animate()?.duration = transitionDurationMs
        val interpolator: TimeInterpolator =
            if (appear) LinearOutSlowInInterpolator() else FastOutLinearInInterpolator()
        onScreenPopUpActual?.animate()?.interpolator = interpolator
        // Registering this object as the listener is what lets onAnimationStart and onAnimationEnd
        // advance the state.
        onScreenPopUpActual?.animate()?.setListener(this)?.start()
    }

    private fun addToParent(parent: ViewGroup) {
        // Detaches the view from the previously remembered parent before it is added again.
        removeFromParent()
        Log.d("showDialog", "addToParent invoked")

        // Centres the text inside the TextView itself, separate from its placement within the
        // parent.
        onScreenPopUpActual?.gravity = Gravity.CENTER

        parent.addView(onScreenPopUpActual, layoutParameters(parent))
        this.parent = parent
    }

    private fun removeFromParent() {
        val currentParent = parent ?: return

        currentParent.removeView(onScreenPopUpActual)
    }

    fun show(text: String, parent: ViewGroup) {
        Log.d("showDialog", "show invoked")
        // Empty text, a call off the main thread, or a message already in progress all return
        // without effect.
        if (text.isEmpty() || Looper.myLooper() != Looper.getMainLooper()
            || state != State.Hidden
        )
            return

        val context = parent.context
        onScreenPopUpActual = createOnScreenPopUpActual(context)

        onScreenPopUpActual?.text = text
        addToParent(parent)
        appear(true)
    }

    override fun onAnimationStart(animation: Animator) {
        // Appearing is set only when starting from Hidden, and Disappearing only when starting
        // from Shown. Other states are left as they are.
        when (state) {
            State.Hidden -> state = State.Appearing
            State.Shown -> state = State.Disappearing
            else -> return
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        when (state) {
            State.Appearing -> {
                // Wait before starting to disappear
                state = State.Shown
                // Posting to the main looper keeps the fade-out on the UI thread. With the default
                // setting it starts 3,000 ms after the fade-in ends.
                Handler(Looper.getMainLooper()).postDelayed(
                    { appear(false) },
                    stayDurationMs.toLong()
                )
            }
            State.Disappearing -> removePopUp()
            else -> return
        }
    }

    /**
     * Resets the state to Hidden, so the next show is accepted, and detaches the view.
     */
    fun removePopUp() {
        state = State.Hidden
        onScreenPopUpActual?.visibility = View.INVISIBLE
        removeFromParent()
    }
}
