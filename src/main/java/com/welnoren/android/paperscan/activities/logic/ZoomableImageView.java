/*
 * Displays a drawable that the user can pan, pinch-zoom, double-tap-zoom, drag-zoom after a double
 * tap, and fling, and reports zoom-out gestures to a listener. onTouchEvent passes each event to a
 * ScaleGestureDetector and a GestureDetectorCompat, whose listener classes update the shared
 * scale, position and animation flags, and then pans by hand. onDraw reads those fields every
 * frame and steps any running animation: bounce back, double-tap zoom, fling and action bar
 * offset. It then keeps the zoom focus fixed, clamps or centers the image, draws it, and calls
 * invalidate again while an animation still runs. initForOnDraw recomputes layout sizes on the
 * first draw and whenever the drawable's intrinsic size changes.
 */
package com.welnoren.android.paperscan.activities.logic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.GestureDetectorCompat;

import com.welnoren.android.paperscan.utils.CommonUtil;

import io.sentry.android.core.SentryLogcatAdapter;

public class ZoomableImageView extends AppCompatImageView
{

    private static final String TAG = "ZoomableImageView";

    /**
     * Pixels per frame that the action bar offset shrinks during an IN animation.
     */
    private static final int ACTION_BAR_ADAPTION_SPEED_IN = 8;

    /**
     * Pixels per frame that the action bar offset grows during an OUT animation.
     */
    private static final int ACTION_BAR_ADAPTION_SPEED_OUT = 10;

    /**
     * Scale added per frame while bouncing back below 1; from 0.8 it takes four frames to reach 1.
     */
    private static final float BOUNCE_BACK_SPEED = 0.05f;

    /**
     * Per-frame fling movement above this is divided by FLING_SPEED_DECREASE_NORMAL; at or below
     * it, by FLING_SPEED_DECREASE_FAST.
     */
    private static final float FLING_SPEED_THRESHOLD_SLOW = 25F;

    /**
     * The fling ends once both axis movements are at or below this many pixels per frame.
     */
    private static final int FLING_SPEED_THRESHOLD_STOP = 5;

    private static final float FLING_SPEED_DECREASE_NORMAL = 1.03F;

    private static final float FLING_SPEED_DECREASE_FAST = 1.15f;

    /**
     * Scale step per frame of the double-tap animation; going from 1 to 3 takes 17 frames, and the
     * last step is clamped to 3.
     */
    private static final float DOUBLE_TAP_SPEED = 0.12f;

    /**
     * If the accumulated drag scale of a double-tap hold stays below this magnitude, the gesture
     * counts as a plain double tap.
     */
    private static final float DOUBLE_TAP_HOLD_THRESHOLD = 0.1f;

    /**
     * Pixels of vertical drag per unit of scale during a double-tap hold; a 60 px drag changes the
     * scale by 0.5.
     */
    private static final float DOUBLE_TAP_SCALE_DIVIDER = 120.0f;

    private static final float ZOOM_MIN = 0.1f;

    private static final float ZOOM_MAX = 5f;

    private static final float ZOOM_DEFAULT = 1f;

    /**
     * Target scale of the double-tap zoom-in animation; it is lower than ZOOM_MAX.
     */
    private static final float ZOOM_DTAP_MAX = 3f;

    private static final int INVALID_POINTER_ID = -1;

    /**
     * Shared across instances; -1 means the theme attribute has not been read yet.
     */
    private static int sActionBarSize = -1;

    /**
     * Pinch scaling only applies while this is true. setOnZoomOutListener sets it, and onScale
     * clears it after handing a below-1 pinch to the listener.
     */
    private boolean forwardScaleEvent;

    private OnZoomOutListener listener;

    private Drawable mDrawable;

    private ScaleGestureDetector mScaleDetector;

    private GestureDetectorCompat mDetector;

    /**
     * Flags read by onDraw and initForOnDraw to restore an old position, pin only the horizontal
     * position, animate the action bar offset, or re-run initialization.
     */
    private boolean mUseOldPos, mAnimateMoveOnly, mAnimateResize, mActionBarVisibilityChanged;

    private enum ActionBarZoomStatus
    {
        INACTIVE, IN, OUT
    }

    private ActionBarZoomStatus mActionBarZoomStatus = ActionBarZoomStatus.INACTIVE;

    /**
     * Intrinsic drawable size at the last initialization; a mismatch in onDraw triggers
     * initForOnDraw again.
     */
    private int mDrawableWidth, mDrawableHeight;

    /**
     * Canvas size; mScreenHeight excludes the current action bar offset.
     */
    private int mScreenHeightMax, mScreenWidth, mScreenHeight;

    /**
     * Fitted image size at scale 1, used as the drawable bounds.
     */
    private int mImageWidth, mImageHeight;

    /**
     * Top-left of the scaled image in view coordinates, before the action bar offset is added.
     */
    private float mPosX, mPosY, mPosXOld, mPosYOld, mLastTouchX, mLastTouchY;

    /**
     * Zoom focus as a fraction of the screen size; the default is the center.
     */
    private float mNormalizedTouchX = 0.5f, mNormalizedTouchY = 0.5f;

    /**
     * mScaleFactorOld holds the previous frame's scale and drives focus compensation in onDraw.
     */
    private float mScaleFactor = ZOOM_DEFAULT, mScaleFactorOld = ZOOM_DEFAULT;

    private int mActivePointerId = INVALID_POINTER_ID;

    private boolean mBounceBack, mFlinging;

    /**
     * Last per-move pan delta, which a fling reuses as its per-frame velocity and decays.
     */
    private float mLastManualMovementX, mLastManualMovementY;

    private int mActionBarSizeTarget = -1, mActionBarSizeCurrent;

    private boolean mActionBarVisible = true;

    /**
     * Accumulated scale change of the current double-tap hold; its magnitude decides between a
     * plain double tap and a drag zoom.
     */
    private float mDoubleTapHoldScale;

    private boolean mDoubleTapHoldRunning;

    private enum DoubleTapStatus
    {
        INACTIVE, IN, OUT
    }

    private DoubleTapStatus mDoubleTapStatus = DoubleTapStatus.INACTIVE;

    /**
     * Written at the end of onDraw and read by canScrollVertically.
     */
    private boolean mCanScrollVerticallyTop = true, mCanScrollVerticallyBottom = true;

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        getActionBarSize(context);

        registerListeners(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        getActionBarSize(context);

        registerListeners(context);
    }

    public ZoomableImageView(Context context)
    {
        this(context, null, 0);
        getActionBarSize(context);

        registerListeners(context);
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {

        /**
         * Multiplies the incremental pinch factor into the scale, so a 1.1 step from 2.0 gives
         * 2.2.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            logTouchEvent("onScale");
            if (forwardScaleEvent)
            {
                mScaleFactor *= detector.getScaleFactor();

                // Outside a double-tap hold, a pinch below 1 notifies the listener instead of
                // zooming. Forwarding stops until setOnZoomOutListener runs again, and the reduced
                // scale is neither clamped nor redrawn here.
                if (!mDoubleTapHoldRunning && !(mScaleFactor >= ZOOM_DEFAULT))
                {
                    forwardScaleEvent = false;
                    if (listener != null)
                    {
                        listener.onZoomOut();
                    }
                }
                else
                {
                    // Don't let the object get too small or too large.
                    mScaleFactor = Math.max(ZOOM_MIN, Math.min(mScaleFactor, ZOOM_MAX));

                    invalidate();
                }
            }

            return true;
        }

        /**
         * When the pinch ends with the image smaller than the screen in both directions, onDraw's
         * bounce-back animation grows it back to 1.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            if (forwardScaleEvent)
            {
                logTouchEvent("onScaleEnd");

                super.onScaleEnd(detector);

                float renderedWidth = mImageWidth * mScaleFactor;
                float renderedHeight = mImageHeight * mScaleFactor;

                if (renderedWidth < mScreenWidth && renderedHeight < mScreenHeight)
                {
                    mBounceBack = true;
                    invalidate();
                }
            }
        }

    }

    private class GestureListener implements GestureDetector.OnGestureListener
    {

        @Override
        public boolean onDown(MotionEvent e)
        {
            logTouchEvent("onDown");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
            logTouchEvent("onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            logTouchEvent("onSingleTapUp");
            return false;
        }

        /**
         * A long single-finger vertical swipe while unzoomed counts as a zoom-out request. It can
         * fire on several scroll events of one swipe.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            logTouchEvent("onScroll");

            // Requiring one pointer on both events keeps pinches from triggering the swipe.
            if (e1.getPointerCount() == 1 && e2.getPointerCount() == 1)
            {
                float distanceYOfSwipe = Math.abs(e1.getY() - e2.getY());

                boolean swipeOutAllowed = distanceYOfSwipe > 250f;
                // The scale must equal 1 exactly; any zoom, even one bounced back and clamped to
                // 1, has to land there first.
                boolean unzoomed = mScaleFactor == ZOOM_DEFAULT;

                if (swipeOutAllowed && unzoomed && listener != null)
                {
                    listener.onZoomOut();
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            logTouchEvent("onLongPress");
        }

        /**
         * The velocities are ignored; onDraw reuses the last manual move delta as the fling speed.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            mFlinging = true;
            invalidate();
            return false;
        }

    }

    private class DoubleTapListener implements GestureDetector.OnDoubleTapListener
    {

        /**
         * A single tap, once confirmed not to be the first half of a double tap, notifies the
         * listener.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            if (listener != null)
            {
                listener.onZoomOut();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            logTouchEvent("onDoubleTap");

            switch (e.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    logTouchEvent("ACTION_DOWN");
                    break;

                case MotionEvent.ACTION_MOVE:
                    logTouchEvent("ACTION_MOVE");
                    break;

                case MotionEvent.ACTION_UP:
                    logTouchEvent("ACTION_UP");
                    break;
            }

            return true;
        }

        /**
         * Receives the down, move and up events of the second tap. The first call starts hold
         * mode, which onTouchEvent then uses to turn vertical drags into zoom.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            if (!mDoubleTapHoldRunning)
            {
                mDoubleTapHoldRunning = true;
                mDoubleTapHoldScale = 0;
            }

            logTouchEvent("onDoubleTapEvent");

            switch (e.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    logTouchEvent("ACTION_DOWN");
                    break;

                case MotionEvent.ACTION_MOVE:
                    logTouchEvent("ACTION_MOVE");
                    break;

                case MotionEvent.ACTION_UP:
                    logTouchEvent("ACTION_UP");
                    break;
            }

            return false;
        }

    }

    /**
     * Both detectors must exist before any touch event arrives, because onTouchEvent calls them
     * unconditionally.
     */
    private void registerListeners(Context context)
    {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mDetector = new GestureDetectorCompat(context, new GestureListener());
        mDetector.setOnDoubleTapListener(new DoubleTapListener());
    }

    /**
     * Reads the theme's actionBarSize once per process into the static cache; later calls skip the
     * lookup unless the cache still holds -1.
     */
    private void getActionBarSize(Context context)
    {
        if (sActionBarSize == -1)
        {
            int[] actionBarSizeAttr = new int[]{android.R.attr.actionBarSize};
            TypedArray a = context.getTheme().obtainStyledAttributes(actionBarSizeAttr);
            sActionBarSize = (int) a.getDimension(0, 0f);
            a.recycle();
        }
    }

    /**
     * Only redraws when the scale changes; position is then fixed by onDraw's focus compensation
     * and clamping.
     */
    public void resetScaleFactor()
    {
        if (mScaleFactor != ZOOM_DEFAULT)
        {
            mScaleFactor = ZOOM_DEFAULT;
            invalidate();
        }
    }

    public interface OnZoomOutListener
    {
        void onZoomOut();
    }

    /**
     * Setting a listener also turns pinch scaling on; until it is called, pinches never change the
     * scale.
     */
    public void setOnZoomOutListener(OnZoomOutListener listener)
    {
        this.listener = listener;
        forwardScaleEvent = true;
    }

    /**
     * Always returns true, so the view keeps getting the whole gesture stream, and exceptions are
     * logged instead of thrown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        try
        {
            // The detectors run first, so onDoubleTapEvent can set hold mode on the second tap's
            // down before the move handling below reads it.
            mScaleDetector.onTouchEvent(ev);
            mDetector.onTouchEvent(ev);

            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK)
            {
                // A new touch stops any fling and any double-tap animation, then starts tracking
                // the first pointer.
                case MotionEvent.ACTION_DOWN:
                    /* Stop running fling */
                    mFlinging = false;

                    mDoubleTapStatus = DoubleTapStatus.INACTIVE;

                    final float x = ev.getX();
                    final float y = ev.getY();

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(0);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mDoubleTapHoldRunning)
                    {
                        // Takes the last historical sample minus the current Y. A 60 px drag
                        // downward gives -0.5, so the scale rises by 0.5 and the hold total falls
                        // by 0.5.
                        if (ev.getHistorySize() > 0)
                        {
                            float yDelta = (ev.getHistoricalY(0, ev.getHistorySize() - 1)
                                    - ev.getY());

                            float scaleDelta = yDelta / DOUBLE_TAP_SCALE_DIVIDER;
                            mDoubleTapHoldScale += scaleDelta;
                            mScaleFactor -= scaleDelta;
                            mScaleFactor = Math.max(ZOOM_MIN, Math.min(mScaleFactor, ZOOM_MAX));

                            invalidate();
                        }
                    }
                    else
                    {
                        // Pans with the tracked pointer only, which ACTION_POINTER_UP keeps valid
                        // when that finger lifts.
                        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                        final float moveX = ev.getX(pointerIndex);
                        final float moveY = ev.getY(pointerIndex);

                        // No pan happens during a pinch, but the last touch is still updated so
                        // panning resumes without a jump.
                        if (!mScaleDetector.isInProgress())
                        {
                            mLastManualMovementX = moveX - mLastTouchX;
                            mLastManualMovementY = moveY - mLastTouchY;
                            mPosX += mLastManualMovementX;
                            mPosY += mLastManualMovementY;
                            invalidate();
                        }

                        mLastTouchX = moveX;
                        mLastTouchY = moveY;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mActivePointerId = INVALID_POINTER_ID;

                    if (mDoubleTapHoldRunning)
                    {
                        mDoubleTapHoldRunning = false;

                        // A tiny drag counts as a plain double tap: at scale 1.0 with hold total 0
                        // it animates in to 3; at 2.5 it animates out to 1.
                        if (Math.abs(mDoubleTapHoldScale) < DOUBLE_TAP_HOLD_THRESHOLD)
                        {
                            if (mScaleFactor <= mDoubleTapHoldScale + ZOOM_DEFAULT)
                            {
                                mDoubleTapStatus = DoubleTapStatus.IN;
                            }
                            else
                            {
                                mDoubleTapStatus = DoubleTapStatus.OUT;
                            }

                            invalidate();
                        }
                        else
                        {
                            float renderedWidth = mImageWidth * mScaleFactor;
                            float renderedHeight = mImageHeight * mScaleFactor;

                            // A drag zoom that leaves the image smaller than the screen in both
                            // directions bounces back to 1.
                            if (renderedWidth < mScreenWidth && renderedHeight < mScreenHeight)
                            {
                                mBounceBack = true;
                                invalidate();
                            }
                        }
                    }
                    break;

                // A cancelled gesture also ends hold mode, so later moves pan instead of zooming.
                case MotionEvent.ACTION_CANCEL:
                    mActivePointerId = INVALID_POINTER_ID;
                    mDoubleTapHoldRunning = false;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Extracts the index of the lifted pointer from the action bits.
                    final int pointerIndex1 = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex1);
                    if (pointerId == mActivePointerId)
                    {
                        // Hands tracking to the other of the first two pointers and resets the
                        // last touch, so the pan does not jump.
                        final int newPointerIndex = pointerIndex1 == 0 ? 1 : 0;
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }

        return true;
    }

    /**
     * Runs one animation frame per call, in order: action bar offset, initialization, bounce back,
     * double tap, focus compensation, fling, clamping, drawing, and the rescheduling decision.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        try
        {
            mDrawable = getDrawable();
            if (mDrawable == null)
            {
                return;
            }

            // With animation on, the offset steps toward the target each frame; otherwise it jumps
            // to the target.
            if (mActionBarVisibilityChanged)
            {
                if (mAnimateResize)
                {
                    switch (mActionBarZoomStatus)
                    {
                        case IN:
                            mActionBarSizeCurrent -= ACTION_BAR_ADAPTION_SPEED_IN;
                            break;

                        case OUT:
                            mActionBarSizeCurrent += ACTION_BAR_ADAPTION_SPEED_OUT;
                            break;
                    }
                }
                else
                {
                    mActionBarSizeCurrent = mActionBarSizeTarget;
                }
            }

            // Snaps the offset to the target once it reaches or passes it, then ends the action
            // bar animation.
            if ((mActionBarZoomStatus == ActionBarZoomStatus.OUT && mActionBarSizeCurrent >= mActionBarSizeTarget)
                    || (mActionBarZoomStatus == ActionBarZoomStatus.IN && mActionBarSizeCurrent <= mActionBarSizeTarget))
            {
                mActionBarSizeCurrent = mActionBarSizeTarget;
                mActionBarZoomStatus = ActionBarZoomStatus.INACTIVE;
            }

            // Re-initializes while the action bar changes, on the first draw (size still 0), or
            // when a drawable with a different intrinsic size is set.
            if (mActionBarVisibilityChanged || mImageWidth == 0 || mImageHeight == 0 || mDrawableWidth != mDrawable.getIntrinsicWidth() || mDrawableHeight != mDrawable.getIntrinsicHeight())
            {
                initForOnDraw(mDrawable, canvas);
            }

            // The drawable is laid out at its fitted size; zoom and pan are applied through the
            // canvas transform below.
            mDrawable.setBounds(0, 0, mImageWidth, mImageHeight);

            // Bounce back raises the scale by 0.05 per frame, capped at 1, and ends on the first
            // frame that finds it at 1 or more.
            if (mBounceBack)
            {
                if (mScaleFactor < 1)
                {
                    mScaleFactor += BOUNCE_BACK_SPEED;

                    if (mScaleFactor > ZOOM_DEFAULT)
                        mScaleFactor = ZOOM_DEFAULT;
                }
                else
                    mBounceBack = false;
            }

            switch (mDoubleTapStatus)
            {
                case IN:
                    mScaleFactor += DOUBLE_TAP_SPEED;

                    if (mScaleFactor > ZOOM_DTAP_MAX)
                        mScaleFactor = ZOOM_DTAP_MAX;
                    break;

                case OUT:
                    mScaleFactor -= DOUBLE_TAP_SPEED;

                    if (mScaleFactor < ZOOM_DEFAULT)
                        mScaleFactor = ZOOM_DEFAULT;
                    break;
            }

            // During a double-tap hold the previous focus is kept, so the drag zooms around where
            // the last pinch or default focus was.
            if (!mDoubleTapHoldRunning)
            {
                mNormalizedTouchX = mScaleDetector.getFocusX() / mScreenWidth;
                mNormalizedTouchY = mScaleDetector.getFocusY() / mScreenHeight;
            }

            // Example: an image 1000 wide grows from scale 1 to 1.1 with focus at half the screen.
            // The width grows by 100, so mPosX moves 50 left and the focus pixel stays put.
            float renderedWidth = mImageWidth * mScaleFactor;
            float renderedHeight = mImageHeight * mScaleFactor;
            float prevRenderedWidth = mImageWidth * mScaleFactorOld;
            float prevRenderedHeight = mImageHeight * mScaleFactorOld;
            mScaleFactorOld = mScaleFactor;

            // Keep the zoom focus point in place while the scale changes
            mPosX -= mNormalizedTouchX * (renderedWidth - prevRenderedWidth);
            mPosY -= mNormalizedTouchY * (renderedHeight - prevRenderedHeight);

            // Decays the fling slowly while fast and faster once slow. A 20 px step becomes about
            // 17.4, then 15.1, and so on until both axes are at or below 5.
            if (mFlinging)
            {
                if (Math.abs(mLastManualMovementX) > FLING_SPEED_THRESHOLD_SLOW
                        || Math.abs(mLastManualMovementY) > FLING_SPEED_THRESHOLD_SLOW)
                {
                    mLastManualMovementX /= FLING_SPEED_DECREASE_NORMAL;
                    mLastManualMovementY /= FLING_SPEED_DECREASE_NORMAL;
                }
                else
                {
                    mLastManualMovementX /= FLING_SPEED_DECREASE_FAST;
                    mLastManualMovementY /= FLING_SPEED_DECREASE_FAST;
                }

                mPosX += mLastManualMovementX;
                mPosY += mLastManualMovementY;

                if (Math.abs(mLastManualMovementX) <= FLING_SPEED_THRESHOLD_STOP
                        && Math.abs(mLastManualMovementY) <= FLING_SPEED_THRESHOLD_STOP)
                {
                    mFlinging = false;
                }
            }

            // Centers an axis that is narrower than the screen. Otherwise it stops a gap from
            // opening at either edge.
            if (renderedWidth < mScreenWidth)
            {
                mPosX = (mScreenWidth - renderedWidth) / 2;
            }
            else
            {
                // Example: screen 1080, rendered width 2000, mPosX -1000. The right edge would sit
                // at 1000, so mPosX becomes -920.
                if (mPosX + renderedWidth < mScreenWidth)
                {
                    mPosX = mScreenWidth - renderedWidth;
                }
                else if (mPosX > 0)
                {
                    mPosX = 0;
                }
            }

            if (renderedHeight < mScreenHeight)
            {
                mPosY = (mScreenHeight - renderedHeight) / 2;
            }
            else
            {
                if (mPosY + renderedHeight < mScreenHeight)
                {
                    mPosY = mScreenHeight - renderedHeight;
                }
                else if (mPosY > 0)
                {
                    mPosY = 0;
                }
            }

            // A pending restore overrides the computed position once. A move-only animation pins
            // the horizontal position saved by initForOnDraw.
            if (mUseOldPos)
            {
                mPosX = mPosXOld;
                mPosY = mPosYOld;
                mUseOldPos = false;
                mActionBarVisibilityChanged = false;
            }
            else if (mAnimateMoveOnly)
            {
                mPosX = mPosXOld;
            }

            canvas.save();
            // The action bar offset shifts drawing down, matching the reduced mScreenHeight used
            // for layout.
            canvas.translate(mPosX, mPosY + mActionBarSizeCurrent);

            canvas.scale(mScaleFactor, mScaleFactor);

            mDrawable.draw(canvas);
            canvas.restore();

            // Ends the double-tap animation once its target scale is reached; it runs after
            // drawing, so the final scale is shown first.
            if (
                    (mDoubleTapStatus == DoubleTapStatus.OUT && mScaleFactor <= ZOOM_DEFAULT)
                            || (mDoubleTapStatus == DoubleTapStatus.IN && mScaleFactor >= ZOOM_DTAP_MAX)
            )
            {
                mDoubleTapStatus = DoubleTapStatus.INACTIVE;
            }

            // Schedules another frame while any animation is still running.
            if (mBounceBack || mDoubleTapStatus != DoubleTapStatus.INACTIVE || mFlinging
                    || mActionBarZoomStatus != ActionBarZoomStatus.INACTIVE)
                invalidate();

            // The resize and move flags are cleared only after the action bar animation is done,
            // so initialization keeps running each frame until then.
            if (mActionBarZoomStatus == ActionBarZoomStatus.INACTIVE
                    && (mActionBarVisibilityChanged || mAnimateResize || mAnimateMoveOnly))
            {
                mAnimateMoveOnly = false;
                mAnimateResize = false;
                mActionBarVisibilityChanged = false;
            }

            // Vertical scrolling counts as available only while zoomed and the image extends past
            // that edge; at scale 1 both edges report as reached.
            mCanScrollVerticallyTop = mScaleFactor == ZOOM_DEFAULT || mPosY >= 0;
            mCanScrollVerticallyBottom = mScaleFactor == ZOOM_DEFAULT || mPosY + mImageHeight * mScaleFactor <= mScreenHeight;
        }
        catch (Exception e)
        {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reports scrollable content toward the top or bottom only while the zoomed image extends past
     * that edge, so a container querying it gets the gesture otherwise.
     */
    @Override
    public boolean canScrollVertically(int direction)
    {
        if (direction < 0)
        {
            return !mCanScrollVerticallyTop;
        }
        else if (direction > 0)
        {
            return !mCanScrollVerticallyBottom;
        }
        else
        {
            return super.canScrollVertically(direction);
        }
    }

    /**
     * Sizes the layout from the canvas and drawable and resets the position unless a resize
     * animation is running.
     */
    private void initForOnDraw(Drawable drawable, Canvas canvas)
    {
        int oldImageHeight = mImageHeight;

        mDrawableWidth = drawable.getIntrinsicWidth();
        mDrawableHeight = drawable.getIntrinsicHeight();

        mScreenHeightMax = canvas.getHeight();
        mScreenWidth = canvas.getWidth();
        // The available height excludes the current action bar offset, so the fitted image leaves
        // room for it.
        mScreenHeight = mScreenHeightMax - mActionBarSizeCurrent;

        logTouchEvent(mScreenWidth + " / " + mScreenHeight + " (screen)");
        logTouchEvent(mDrawableWidth + " / " + mDrawableHeight + " (image orig)");

        // CommonUtil.getMaxSize gets the drawable and the available width and height. A null
        // result keeps the previous image size and position.
        int[] size = CommonUtil.getMaxSize(drawable, mScreenWidth, mScreenHeight);

        if (size == null)
        {
            return;
        }

        mImageWidth = size[0];
        mImageHeight = size[1];

        logTouchEvent(mImageWidth + " / " + mImageHeight + " (image)");
        logTouchEvent(mScaleFactor + " (mScaleFactor)");

        // Keeps the rendered height constant across the refit: going from a height of 1600 to 1500
        // at scale 1 gives a scale of about 1.067. The current X position is saved so onDraw can
        // pin it.
        if (mAnimateMoveOnly)
        {
            mScaleFactor *= ((float) oldImageHeight / mImageHeight);
            mPosXOld = mPosX;
        }

        // Centers the fitted image, truncating to whole pixels, unless a resize animation is
        // running.
        if (!mAnimateResize)
        {
            mPosX = (int) ((mScreenWidth - mImageWidth) / 2f);
            mPosY = (int) ((mScreenHeight - mImageHeight) / 2f);
        }
    }

    /**
     * The body is empty, so messages passed in are discarded, though callers still build their
     * strings.
     */
    private void logTouchEvent(String msg)
    {
    }

}
