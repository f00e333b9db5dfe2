/*
 * Turns touches on a drag-sort list of pages into swipes, taps, long presses and pinch-out zooms,
 * and reports each outcome through an OnListCallback. onTouch first feeds every event to a scale
 * detector and a gesture detector, then sends down, move, up and cancel events to handlers. These
 * handlers share the down row, its position, the down coordinates and a velocity tracker that
 * exists only while a gesture on a row is tracked. A move past the touch slop starts a swipe that
 * slides and fades the row's page image and shows a delete or unclip display; on lift the image
 * either snaps back or slides off, and performDismiss then collapses the row or scrolls before
 * reporting. mDisallowSwipe refuses new down events while these animations run and is cleared when
 * they finish, while autoDismiss and onUndo drive the same animations without a touch.
 */
package com.welnoren.android.paperscan.swipe;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.view.GestureDetectorCompat;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.ActivityPagesList;
import com.welnoren.android.paperscan.dragdrop.DragSortListView;
import com.welnoren.android.paperscan.model.Page;
import com.welnoren.android.paperscan.utils.CommonUtil;
import com.welnoren.android.paperscan.utils.Log;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * Touch listener impl for the ListView which allows swipe to dismiss of items
 * in the list.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    /**
     * Multiplies the platform minimum fling velocity, so a lift counts as a fling only when much
     * faster than the platform threshold; a scaled minimum of 50 px/s becomes 800 px/s.
     */
    private static final int MIN_FLING_VELOCITY_FACTOR = 16;
    private static String TAG = "SwipeDismissListViewTouchListener";
    /**
     * Distance in pixels that a finger must move horizontally, and farther than it moves
     * vertically, before a move becomes a swipe.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * Duration in milliseconds of the slide, fade and collapse animations, read from the platform
     * short animation time.
     */
    protected long mAnimationTime;
    private final OnListCallback mCallback;
    private final DragSortListView mListView;
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero
    /**
     * Set by setEnabled(false); it stops move handling only, so down, up and tap handling still
     * run.
     */
    private boolean mPaused;
    /**
     * True from the move that crosses the slop until the next up or cancel.
     */
    private boolean mSwiping;
    /**
     * Set by onSingleTapUp; handleUpEvent turns it into a selection of the down row.
     */
    private boolean mTapping;
    private boolean mScaling;
    /**
     * Set once the accumulated pinch factor passes 1.1; while set, onTouch swallows every event.
     */
    private boolean mZoomIn;
    /**
     * Makes the zoom-in selection fire once per gesture; reset on scale begin and on up or cancel,
     * and while set it also blocks move handling and the end of a swipe.
     */
    private boolean zoomInNotified;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mScaleFactor;
    /**
     * Set on a long press so onTouch passes every event through untouched until stopDrag clears it
     * or the long press bails out.
     */
    private boolean ignoreTouchEvent = false;
    /**
     * Refuses new down events while set; dismiss and undo animations set it and clear it when they
     * end, and the lift of a tracked gesture clears it too.
     */
    private boolean mDisallowSwipe;
    /**
     * While set, leftward (unclip) movement is clamped to zero, so the row stays still.
     */
    private boolean mDisallowSwipeLeft;
    /**
     * Adapter position of the down row minus the header rows; row 0 can only be swiped to the
     * right.
     */
    private int mDownPosition;
    private View mDownView;
    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * The list's screen location, refreshed at each down so raw event coordinates can be turned
     * into list coordinates for hit testing.
     */
    private int[] listViewCoords;

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView The list view whose items should be dismissable.
     * @param callback The callback to trigger when the user has indicated that
     *                 she would like to dismiss one or more list items.
     */
    public SwipeDismissListViewTouchListener(
            DragSortListView listView, OnListCallback callback, SwipeOnScrollListener scrollListener) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // With the factor of 16, a platform minimum of 50 px/s gives a required fling speed of 800
        // px/s.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * MIN_FLING_VELOCITY_FACTOR;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallback = callback;
        // The scroll listener gets this instance back so it can forward scroll state through
        // onScrollStateChanged.
        scrollListener.setTouchListener(this);
        mListView.setOnScrollListener(scrollListener);
        // Both detectors call back into the inner listeners, which set the flags that onTouch
        // reads right after the detector calls.
        mDetector = new GestureDetectorCompat(listView.getContext(), new GestureListener());
        mScaleDetector = new ScaleGestureDetector(listView.getContext(), new ScaleGestureListener());
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe-to-dismiss
     * gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Refuses new gestures until allowSwipe is called or the next lift of a tracked gesture resets
     * the flag.
     */
    public void disallowSwipe() {
        mDisallowSwipe = true;
    }

    public void allowSwipe() {
        mDisallowSwipe = false;
    }

    public void disallowSwipeLeft() {
        mDisallowSwipeLeft = true;
    }

    public void allowSwipeLeft() {
        mDisallowSwipeLeft = false;
    }

    /**
     * Forwards scroll state changes of the list view to the callback.
     */
    public void onScrollStateChanged(int scrollState) {
        mCallback.onListScrollingStateChanged(scrollState);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // After a long press has handed the gesture to the drag-sort list, events go straight to
        // the list until stopDrag.
        if (ignoreTouchEvent) return false;

        if (view instanceof DragSortListView) {
            ((DragSortListView) view).saveTouchCoords(motionEvent);
        }

        // The detectors run before the switch so that flags they set for tap, scale, zoom and long
        // press are already visible to the handlers for this same event.
        mScaleDetector.onTouchEvent(motionEvent);
        mDetector.onTouchEvent(motionEvent);

        // Once the pinch grows past 1.1 the gesture is consumed: the down row is selected once,
        // and every later event is swallowed until onScaleEnd clears mZoomIn.
        if (mZoomIn) {
            if (!zoomInNotified) {
                zoomInNotified = true;
                performSelection();
            }

            return true;
        }

        // The width is read here rather than in the constructor because the list may not be laid
        // out yet; until it reaches 2 it is read again on every event.
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                return handleDownEvent(motionEvent);
            }

            case MotionEvent.ACTION_CANCEL: {
                return handleCancelEvent(motionEvent);
            }

            case MotionEvent.ACTION_UP: {
                // Lifting the finger of a tracked gesture re-enables swiping even after
                // disallowSwipe(); handleUpEvent may set it again while a dismiss animation runs. A
                // tap refused while an animation runs has no tracker and leaves the block.
                if (mVelocityTracker != null) mDisallowSwipe = false;
                Log.d(TAG, "event case -- ACTION_UP");

                return handleUpEvent(motionEvent);
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves during a pinch, after a tap, or after a zoom selection never start or
                // continue a swipe.
                if (mScaling || mTapping || zoomInNotified) {
                    return true;
                }

                return handleMoveEvent(motionEvent);
            }
        }
        return false;
    }

    /**
     * With no row under the down point nothing is reported, for example on a tap in empty space
     * below the last row.
     */
    private void performSelection() {
        if (mDownView != null) {
            mCallback.onItemSelection(mDownView, mDownPosition);
        }
    }

    /**
     * Uses the position from the most recent down that hit a row, because up and cancel clear the
     * down view but not the position.
     */
    public void startDrag(int dragFlags, int deltaX) {
        mListView.startDrag(mDownPosition, dragFlags, deltaX);
    }

    /**
     * Only clears the ignore flag, so onTouch resumes handling events.
     */
    public void stopDrag() {
        ignoreTouchEvent = false;
    }

    /**
     * Returns true even when no row was hit, so the listener keeps receiving the stream; without a
     * tracker the later handlers return false.
     */
    private boolean handleDownEvent(MotionEvent motionEvent) {
        if (mDisallowSwipe) {
            return false;
        }

        //if the confirm delete view is still visible: confirm automatically
        mCallback.onDeleteConfirmation();

        Rect rect = new Rect();
        int childCount = mListView.getChildCount();
        listViewCoords = new int[2];
        mListView.getLocationOnScreen(listViewCoords);

        // Hit rects are in list coordinates, so the raw screen point is offset by the list's
        // location; raw (300, 900) with the list at (0, 200) tests point (300, 700).
        int x = (int) motionEvent.getRawX() - listViewCoords[0];
        int y = (int) motionEvent.getRawY() - listViewCoords[1];
        View child;
        mDownView = null;
        // The first child whose hit rect holds the point wins; if none does, mDownView stays null
        // and no tracker is created.
        for (int i = 0; i < childCount; i++) {
            child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                mDownView = child;
                break;
            }
        }

        // A drag leaves the last gesture's tracker (and down view, cleared above), as its lift
        // went to the drag-sort list.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        if (mDownView != null) {
            // Down coordinates are kept raw so deltas are measured in screen space, unaffected by
            // list scrolling.
            mDownX = motionEvent.getRawX();
            mDownY = motionEvent.getRawY();
            mDownPosition = getPositionForView(mListView, mDownView);

            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(motionEvent);
        }
        return true;
    }

    /**
     * Header rows are subtracted so positions count from the first adapter item; list position 2
     * under one header gives 1.
     */
    private int getPositionForView(AdapterView<?> listView, View childView) {
        int position = listView.getPositionForView(childView);

        if (listView instanceof ListView) {
            position -= ((ListView) listView).getHeaderViewsCount();
        }

        return position;
    }

    private boolean handleMoveEvent(MotionEvent motionEvent) {
        // Moves without a tracked down row, or while paused, are left to the list.
        if (mVelocityTracker == null || mPaused) {
            return false;
        }

        mVelocityTracker.addMovement(motionEvent);

        float deltaX = getDeltaX(motionEvent);
        float deltaY = getDeltaY(motionEvent);
        // A swipe starts when horizontal travel passes the slop and beats vertical travel; row 0,
        // and every row while left swipes are disallowed, can start only to the right. With slop
        // 16, deltaX -20 and deltaY 5 start a left swipe on row 3 but not on row 0.
        if (!mDisallowSwipe && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)
                && (mDownPosition != 0 || isRightSwipe(deltaX) )
                && (!mDisallowSwipeLeft || isRightSwipe(deltaX))
                ) {
            Page page = null;
            // A left swipe on the second row does not start while the first page is dismissed.
            if (mDownPosition == 1 && isLeftSwipe(deltaX)) {
                page = (Page) mListView.getAdapter().getItem(0);
            }

            if (page == null || !page.isDismissed()) {
                mSwiping = true;
                // Keeps the list from intercepting the rest of the gesture as a scroll.
                mListView.requestDisallowInterceptTouchEvent(true);

                // Cancel ListView's touch (un-highlighting the item)
                MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                // The cancel keeps the pointer index bits, so the list cancels its press for the
                // same pointer.
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                        (motionEvent.getActionIndex()
                                << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                mListView.onTouchEvent(cancelEvent);
            }
        }

        // Runs on every move once swiping, including the move that started it; refused leftward
        // movement is clamped to 0, so the image stays put while the display still updates.
        if (mSwiping) {
            if (((mDownPosition == 0 || mDisallowSwipeLeft))
                    &&
                    isLeftSwipe(deltaX)
                    ) {
                deltaX = 0; //prevent left swipe for first item or while left swipe is disallowed
            }

            if (mDownPosition == 1 && isLeftSwipe(deltaX)) {
                Page page = (Page) mListView.getAdapter().getItem(0);
                if (page != null && page.isDismissed()) {
                    deltaX = 0; //prevent left swipe for second item if the first item is dismissed
                }
            }

            // The fraction is 1 at the start point and falls to 0 at half the width; with width
            // 1000, deltaX 250 gives 1 - 500/1000 = 0.5, and deltaX 600 gives max(0, -0.2) = 0.
            float fraction = Math.max(0, Math.min(1, 1 - (2 * (Math.abs(deltaX)) / mViewWidth)));

            View imageView = mDownView.findViewById(R.id.page_imageview);
            if (imageView != null) {
                ViewHelper.setTranslationX(imageView, deltaX);
                ViewHelper.setAlpha(imageView, fraction);
            }

            // A clamped delta of 0 counts as left and picks the unclip display; the display fades
            // in as the image fades out and becomes active only when the image is fully faded.
            PageActionDisplay pageActionDisplay = pageActionDisplay(deltaX);
            pageActionDisplay.setPageActionType(pageActionType(deltaX));
            pageActionDisplay.setVisibility(View.VISIBLE);
            pageActionDisplay.setIsActive(fraction == 0.0f);
            ViewHelper.setAlpha(pageActionDisplay, 1.0f - fraction);

            return true;
        }

        return false;
    }

    private static boolean isLeftSwipe(float deltaX) {
        return deltaX < 0;
    }

    private static boolean isRightSwipe(float deltaX) {
        return deltaX > 0;
    }

    /**
     * A positive delta maps to DELETE; zero or negative maps to UNCLIP.
     */
    private static PageActionDisplay.PageActionType pageActionType(float deltaX) {
        if (isRightSwipe(deltaX)) {
            return PageActionDisplay.PageActionType.DELETE;
        } else {
            return PageActionDisplay.PageActionType.UNCLIP;
        }
    }

    private static int pageActionDisplayResourceId(float deltaX) {
        switch(pageActionType(deltaX)) {
            case UNCLIP:
                return R.id.unclip_action_icon;
            case DELETE:
                return R.id.delete_action_icon;
            default:
                return 0;
        }
    }

    private PageActionDisplay pageActionDisplay(float deltaX) {
        return mDownView.findViewById(pageActionDisplayResourceId(deltaX));
    }

    /**
     * A cancel only snaps the image back, reports nothing, and resets the same state that
     * handleUpEvent resets.
     */
    private boolean handleCancelEvent(MotionEvent motionEvent) {
        if (mVelocityTracker == null) {
            return false;
        }

        if (mDownView != null && mSwiping) {
            // cancel
            ViewPropertyAnimator.animate(
                    mDownView.findViewById(R.id.page_imageview)
            ).translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
            hidePageActionDisplays();
        }

        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mSwiping = false;
        mTapping = false;
        mScaling = false;
        mZoomIn = false;
        zoomInNotified = false;

        return false;
    }

    private boolean handleUpEvent(MotionEvent motionEvent) {
        if (mVelocityTracker == null) {
            return false;
        }

        // The row is dismissed when it has moved more than half the width, or on a fast, mostly
        // horizontal fling. With width 1000, deltaX 520 dismisses whatever the speed; deltaX 100
        // with velocities 2000 and 300 against a minimum of 800 dismisses as a fling, in the
        // direction of the signed velocity.
        float deltaX = getDeltaX(motionEvent);
        mVelocityTracker.addMovement(motionEvent);
        // Units of 1000 give pixels per second, the unit of the fling limits from
        // ViewConfiguration.
        mVelocityTracker.computeCurrentVelocity(1000);
        float velocityX = Math.abs(mVelocityTracker.getXVelocity());
        float velocityY = Math.abs(mVelocityTracker.getYVelocity());
        boolean dismiss = false;
        boolean dismissRight = false;
        // mViewWidth / 2 is integer division, so a width of 1001 gives a threshold of 500.
        if (Math.abs(deltaX) > mViewWidth / 2) {
            dismiss = true;
            dismissRight = isRightSwipe(deltaX);
        } else if (mMinFlingVelocity <= velocityX && velocityX <= mMaxFlingVelocity
                && velocityY < velocityX) {
            dismiss = true;
            dismissRight = (mVelocityTracker.getXVelocity() > 0);
        }

        // Only a swipe not overtaken by a zoom is finished here; a plain tap reports the selection
        // instead.
        if (mSwiping && !zoomInNotified) {
            View imageView = mDownView.findViewById(R.id.page_imageview);
            if (dismiss) {
                // Set before the animation so no new gesture starts until the snap-back below or
                // performDismiss clears it.
                mDisallowSwipe = true;
                // dismiss
                final View downView = mDownView; // mDownView gets null'd before animation ends
                // Copied because the fields are reset below, before the animation ends.
                final int downPosition = mDownPosition;
                // Where a left swipe is refused (the first row, left swipes disallowed, the second
                // row below a dismissed first page) a dismiss to the left snaps back instead.
                Page first = mDownPosition == 1 ? (Page) mListView.getAdapter().getItem(0) : null;
                if ((mDownPosition == 0 || mDisallowSwipeLeft || (first != null && first.isDismissed()))
                        && !dismissRight) {
                    Log.d(TAG, "perform translate dismiss to left");
                    ViewPropertyAnimator.animate(imageView)
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);

                    mDisallowSwipe = false;
                } else {
                    if (dismissRight) {
                        Log.d(TAG, "perform dismiss to right");
                    } else {
                        Log.d(TAG, "perform dismiss to left");
                    }

                    // Final copy for the end listener.
                    final boolean dismissedToRight = dismissRight;
                    ViewPropertyAnimator.animate(imageView)
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition, dismissedToRight);
                                }
                            });
                }
            } else {
                // cancel
                ViewPropertyAnimator.animate(imageView)
                        .translationX(0)
                        .alpha(1)
                        .setDuration(mAnimationTime)
                        .setListener(null);
            }

            hidePageActionDisplays();
        } else if (mTapping) {
            performSelection();
        }

        // The reset runs for every tracked gesture, whether swipe, tap or neither.
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mSwiping = false;
        mTapping = false;
        mScaling = false;
        mZoomIn = false;
        zoomInNotified = false;

        return false;
    }

    /** Hides both displays: the swipe may have crossed its start point and shown the other one. */
    private void hidePageActionDisplays() {
        // 1 and -1 are used only for their sign, selecting the delete and unclip displays.
        pageActionDisplay(1).setVisibility(View.GONE);
        pageActionDisplay(-1).setVisibility(View.GONE);
    }

    /**
     * Uses raw coordinates, matching mDownX.
     */
    private float getDeltaX(MotionEvent motionEvent) {
        return motionEvent.getRawX() - mDownX;
    }

    private float getDeltaY(MotionEvent motionEvent) {
        return motionEvent.getRawY() - mDownY;
    }

    /**
     * A right dismiss collapses the row before reporting; a left (unclip) dismiss may scroll first
     * and then reports. Each path clears mDisallowSwipe after its callback.
     */
    private void performDismiss(final View view, final int position, final boolean dismissRight) {

        if (dismissRight) {
            // Collapse the dismissed list item and fire the dismiss callback when
            // the animation has completed. This triggers layout on each animation frame.

            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            final int originalHeight = view.getHeight();

            // The row shrinks from its measured height to 1 px, laid out again on each frame by
            // the update listener; onDismiss receives the original height, and onUndo grows a row
            // from 1 px back to a stored original height.
            ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                    view.setLayoutParams(layoutParams);
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mCallback.onDismiss(position, originalHeight, dismissRight);
                    mDisallowSwipe = false;
                }
            });

            animator.start();

        } else {
            // Child index of the row just above the dismissed one: the position minus the first
            // visible position, minus 1; position 5 with first visible 3 gives child 1.
            int firstItemWithOffset = position - mListView.getFirstVisiblePosition() - 1;
            View firstItem = mListView.getChildAt(firstItemWithOffset);

            int firstItemBottom;
            int listViewBottom;

            // With that row on screen, the list scrolls by its bottom minus the list height
            // (bottom 400, height 1200 gives -800) and reports after 300 ms, the same as the
            // scroll duration.
            if (firstItem != null) { //top( visible )  item

                firstItemBottom = ((int) firstItem.getY()) + firstItem.getHeight();
                listViewBottom = mListView.getHeight(); // in list coordinates, as the row's


                mListView.smoothScrollBy(firstItemBottom - listViewBottom, 300);
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onUnclip(position);
                        mDisallowSwipe = false;
                    }
                }, 300);
            } else {
                // Otherwise it looks two children further, at the row below the dismissed one, and
                // scrolls by the dismissed row's bottom minus the list height minus the row
                // height.
                View itemBelow = mListView.getChildAt(firstItemWithOffset + 2);
                if (itemBelow != null) { //bottom item

                    firstItemBottom = ((int) view.getY()) + view.getHeight();
                    listViewBottom = mListView.getHeight() + view.getHeight();

                    mListView.smoothScrollBy(firstItemBottom - listViewBottom, 300);
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onUnclip(position);
                            mDisallowSwipe = false;
                        }
                    }, 300);
                } else {
                    // With neither neighbour on screen, it reports at once.
                    mCallback.onUnclip(position);
                    mDisallowSwipe = false;
                }
            }
        }

    }

    /**
     * Runs a right dismiss without a gesture: the image fades while sliding from its screen x to
     * the list's right edge (width 1080, image at x 40 gives 1040), and the runnable passed with
     * it calls performDismiss to collapse the row.
     */
    public void autoDismiss(final int position, final View selectedView, ImageView selectedImageView) {

        int[] imageCoords = new int[2];
        selectedImageView.getLocationOnScreen(imageCoords);
        int distanceX = mListView.getWidth() - imageCoords[0];

        CommonUtil.withEndActionAPISwitch(selectedImageView
                .animate()
                .setDuration(mAnimationTime)
                .alpha(0.0f)
                .translationX(distanceX), new Runnable() {
            @Override
            public void run() {
                performDismiss(selectedView, position, true);
            }
        });
    }

    /**
     * Restores a dismissed row in two stages: the height grows from 1 px to originalHeight, then a
     * hidden image reappears one width off on the side it left from and slides back. The slide
     * reuses this listener, so its end comes back with the image visible and takes the completion
     * branch, which reports onUndoCompleted and re-enables swipes.
     */
    protected void onUndo(final ActivityPagesList.PendingDismissData pendingDismissData) {
        // Refuses new gestures until the restore finishes.
        mDisallowSwipe = true;
        final ViewGroup.LayoutParams lp = pendingDismissData.view.getLayoutParams();
        final View image = pendingDismissData.view.findViewById(R.id.page_imageview);
        lp.height = pendingDismissData.originalHeight;
        pendingDismissData.view.setLayoutParams(lp);

        ValueAnimator animator = ValueAnimator.ofInt(1, pendingDismissData.originalHeight).
                setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                lp.height = (Integer) valueAnimator.getAnimatedValue();
                pendingDismissData.view.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // A GONE image means the growth stage just ended; a visible one means the slide
                // back, or a row whose image was never hidden, has finished.
                if (image.getVisibility() == View.GONE) {
                    image.setVisibility(View.VISIBLE);
                    if (pendingDismissData.dismissedToRight) {
                        image.setX(mViewWidth);
                        ViewPropertyAnimator.animate(image)
                                .translationX(0)
                                .alpha(1)
                                .setDuration(mAnimationTime)
                                .setListener(this);
                    } else {
                        image.setX(-mViewWidth);
                        ViewPropertyAnimator.animate(image)
                                .translationX(0)
                                .alpha(1)
                                .setDuration(mAnimationTime)
                                .setListener(this);
                    }

                } else {
                    // animation completed
                    mCallback.onUndoCompleted();
                    mDisallowSwipe = false;
                }
            }
        });
        animator.start();
    }

    /**
     * Only onSingleTapUp and onLongPress act; the other methods return false and do nothing.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * The detector sees the up event before the switch in onTouch, so this flag is already set
         * when handleUpEvent runs and selects the row.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            //do not handle tap during scale event
            //do not handle tap during translate event
            if (mScaling || mSwiping || mTapping) {
                return false;
            }

            mTapping = true;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Set first so the events after this one pass through; it is cleared again when there
            // is only one row or no down row.
            ignoreTouchEvent = true;
            mListView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            if (mListView.getChildCount() == 1 || mDownView == null) {
                ignoreTouchEvent = false;
                return;
            }

            mCallback.onItemLongClick(mDownView, mDownPosition, true);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    private class ScaleGestureListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Each pinch starts its accumulated factor at 1 and allows a new zoom notification.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mScaling = true;
            mScaleFactor = 1.0f;
            zoomInNotified = false;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // will only invoked between states on scale begin and on scale end (ACTION_UP must happen after)
            mScaleFactor *= detector.getScaleFactor();

            if (!zoomInNotified && !mSwiping && mScaleFactor > 1.1f) {
                mZoomIn = true;
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clearing mZoomIn lets onTouch route events again, but zoomInNotified stays set until
            // up or cancel, so moves are still ignored.
            mScaling = false;
            mZoomIn = false;
        }
    }




}
