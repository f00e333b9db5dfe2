/*
 * Runs the overlay animations for the documents grid: deleting, undoing a delete, clipping several
 * documents into one, and unclipping one. Each operation copies the visible grid cells into
 * SquareRelativeLayout overlays inside viewGroup, placed over the real cells. It then changes the
 * data model, and animates the overlays by fading, translating or dragging them. After
 * MOVE_DURATION delays on mHandler it removes the overlays, restores the hidden cells and
 * re-enables the grid. hiddenViews is shared between the start and end of the delete and undo
 * paths: it is created when they start and set to null in clearHiddenViews, so
 * animateViewHolderItems has to run before that call.
 */
package com.welnoren.android.paperscan.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.logic.CrossfadeAnimationKt;
import com.welnoren.android.paperscan.activities.logic.SelectableImageView;
import com.welnoren.android.paperscan.activities.logic.SquareRelativeLayout;
import com.welnoren.android.paperscan.application.PaperScanApplication;
import com.welnoren.android.paperscan.model.Document;
import com.welnoren.android.paperscan.model.Page;
import com.welnoren.android.paperscan.model.PageInfo;
import com.welnoren.android.paperscan.model.ThumbnailPagePositioning;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.Log;
import com.welnoren.android.paperscan.utils.PdfExportLib;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Subclass of ActivityDocuments that overrides removeDocuments, animateClipUnclip, animateUndo and
 * newThumbnailAdded so that those data changes are animated instead of applied directly to the
 * grid.
 */
public class ActivityDocumentsAnimations extends ActivityDocuments {


    private static final String TAG = "ActivityDocumentsAnimations";

    /**
     * Container for the temporary overlay items; it is emptied and set to GONE by
     * removeViewGroupItems or updateAfterClip when an animation finishes.
     */
    private ViewGroup viewGroup;

    /**
     * Used as a millisecond delay in postDelayed calls, so each animation step is scheduled
     * MOVE_DURATION after the previous one.
     */
    public final static int MOVE_DURATION = 300;

    /**
     * Holders of real grid cells whose parts were set to alpha 0 while overlays cover them;
     * non-null only between the start of removeAnimation or animateUndo and clearHiddenViews.
     */
    private LinkedList<ThumbnailViewHolder> hiddenViews;

    /**
     * Created in onCreate on the UI thread, so every delayed step it runs touches views on that
     * thread.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate so the activity's layout is already in place when the
        // overlay container is found.
        viewGroup = findViewById(R.id.clipAnimationLayout);
        mHandler = new Handler();
    }

    @Override
    protected void removeDocuments(List<Integer> documentPositions, boolean isCloudUploadAction) {
        // Returns before the grid is disabled, so an empty request leaves the grid usable.
        if (documentPositions == null || documentPositions.isEmpty()) return;

        // The grid stays disabled until clearHiddenViews runs, so taps cannot change positions
        // while overlays mirror them.
        mGridView.setEnabled(false);

        // If documentPosition should be removed is out of the visible current grid then delay animation
        boolean documentToDeleteIsVisible = false;
        // A position counts as visible when it lies between the first and last visible positions,
        // both ends included.
        for (int pos : documentPositions) {
            if (pos >= mGridView.getFirstVisiblePosition() && pos <= mGridView.getLastVisiblePosition()) {
                documentToDeleteIsVisible = true;
                break;
            }
        }

        if (documentToDeleteIsVisible) {
            removeAnimation(documentPositions, isCloudUploadAction);
        } else {
            // Longer delay when the grid has to scroll far
            int animationScrollTime = mGridView.getLastVisiblePosition() - documentPositions.get(0) > 30 ? 2 * MOVE_DURATION : MOVE_DURATION;

            // The listener is installed before the scroll starts, so the idle state that ends this
            // scroll is the one that triggers the animation.
            removeAnimationOnViewScroll(documentPositions, isCloudUploadAction, animationScrollTime);

            mGridView.smoothScrollToPosition(documentPositions.get(0));
        }
    }

    /**
     * Defers removeAnimation until the grid stops scrolling, then waits timeDelayAnimation more
     * before building the overlays from the cells now on screen.
     */
    private void removeAnimationOnViewScroll(final List<Integer> itemsPositionsToDelete, final boolean handleUndo, final int timeDelayAnimation) {
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only when scrolling is stopped -> SCROLL_STATE_IDLE
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Unregistering first makes the listener one-shot, so later scrolls by the
                    // user don't start a second delete animation.
                    mGridView.setOnScrollListener(null);

                    mGridView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeAnimation(itemsPositionsToDelete, handleUndo);
                        }
                    }, timeDelayAnimation);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void removeAnimation(List<Integer> documentPositions, boolean handleUndo) {
        // Cells are square, so the first child's height serves as both the width and the height of
        // every overlay and as the translation step.
        int cellSize = mGridView.getChildAt(0).getHeight();

        // Count how many documents are going to be deleted up to the end of the visible screen
        int rows = 0;
        // Counts the deleted positions at or above the bottom of the screen, including those above
        // the first visible one. Each of them pulls one document up from below the screen.
        // Example: deleting 3 and 40 with last visible 20 gives rows = 1.
        for (int positionToDeleted : documentPositions) {
            if (positionToDeleted <= mGridView.getLastVisiblePosition()) {
                rows++;
            }
        }

        // Kept invisible while it is being filled, so a half-built overlay never shows over the
        // grid.
        viewGroup.setVisibility(View.INVISIBLE);

        hiddenViews = new LinkedList<>();

        Map<Long, SquareRelativeLayout> gridItems = new LinkedHashMap<>();

        int deletionIndex = 0;

        // Stops at the document count, so deletionIndex ends as the last visible position that
        // holds a document.
        for (int i = mGridView.getFirstVisiblePosition(); i <= mGridView.getLastVisiblePosition(); i++) {
            // Is possible that per page there are several documents, and therefore
            // views from -List<View> thumbnailViewList- has index as document position and not as view index
            if (!isValidDocumentIndex(i)) break;

            // The child index is relative to the first visible position, because getChildAt counts
            // only the cells on screen.
            drawDeletedDocumentsOverlay(documentPositions, gridItems, i, i - mGridView.getFirstVisiblePosition());

            deletionIndex = i;
        }

        if (rows > 0) {
            // Rising items start one row below the last drawn cell. left moves by cellSize and
            // wraps once it exceeds cellSize. With cellSize 100, items go to x 0 and 100, and the
            // third goes to x 0 one row lower.
            int viewGroupTopEdge = mGridView.getChildAt(deletionIndex - mGridView.getFirstVisiblePosition()).getTop();
            int top = viewGroupTopEdge + cellSize;
            int left = 0;
            for (int i = 1; i <= rows; i++) {
                int documentIndex = deletionIndex + i;
                if (!isValidDocumentIndex(documentIndex)) break;
                if (left > cellSize) {
                    top += cellSize;
                    left = 0;
                }

                // from is the slot just after the last drawn cell and to is rows slots earlier.
                // Example: first visible 0, deletionIndex 11, rows 2, i = 1 gives from 12 and to
                // 10.
                int viewGroupIndex = (deletionIndex - mGridView.getFirstVisiblePosition()) + i;
                // Read before dismissFromDocuments, so documentIndex still refers to the list that
                // includes the documents being deleted.
                Document doc = dataModel.getDocuments().get(documentIndex);
                PageInfo p = new PageInfo(doc.getFirstPage().getFilename(), doc.getNameIfChanged(),
                        0, doc.size(), doc.isUploaded(), doc.size() > 1, doc.isSelected());
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(cellSize, cellSize);

                SquareRelativeLayout gridItem = getRisingGridItem(new ThumbnailPagePositioning(
                        viewGroupIndex, viewGroupIndex-rows, left, top), p);

                // Added after the overlays of the visible cells, so rising items come later in
                // viewGroup's child order.
                viewGroup.addView(gridItem, layoutParams);

                left += cellSize;
            }
        }

        viewGroup.setVisibility(View.VISIBLE);

        // Remove models from array list.
        dismissFromDocuments(documentPositions);

        // Rise new items into the right viewable positions.
        setVisibleDocumentsPositioningAnimation(gridItems, 0, mGridView.getFirstVisiblePosition() - rows);

        // Posted so the checks run after the overlays just added have been laid out. Overlays
        // marked for deletion start fading, and the others count as moving when their from and to
        // slots differ.
        viewGroup.post(new Runnable() {
            @Override
            public void run() {
                boolean translationAnimationEnabled = false;

                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    SquareRelativeLayout gridItem = (SquareRelativeLayout) viewGroup.getChildAt(i);

                    if (gridItem.isToAlpha()) {
                        gridItem.animateAlpha();
                    } else if (gridItem.getAnimationFromPosition() != gridItem.getAnimationToPosition()) {
                        translationAnimationEnabled = true;
                    }
                }

                // Translation only runs when documents remain and at least one overlay changes
                // slot; otherwise the teardown is scheduled directly.
                if (dataModel.getDocuments().size() != 0 && translationAnimationEnabled) {
                    animateViewGroupItemsTranslation(cellSize, handleUndo);
                } else {
                    closeRemoveAnimation(handleUndo);
                }
            }
        });
    }

    /**
     * Waits MOVE_DURATION, letting the fades run first, then translates every overlay not marked
     * to fade. closeRemoveAnimation adds another MOVE_DURATION, so the full sequence takes about
     * three delays.
     */
    protected void animateViewGroupItemsTranslation(final int cellSize, final boolean handleUndo) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    SquareRelativeLayout gridItem = (SquareRelativeLayout) viewGroup.getChildAt(i);

                    if (!gridItem.isToAlpha()) gridItem.animateTranslation(cellSize);
                }

                closeRemoveAnimation(handleUndo);
            }
        }, MOVE_DURATION);
    }

    /*
    * Draws gridItems that will be moved and deleted to the viewGroup with absolute position equal to the original grid view item,
    * and makes the gridView item (thumbnail) transparent. Adds every thumbnail holder to the class' view collection
    * to keep it transparent until the delete animation is completed
     */
    private void drawDeletedDocumentsOverlay(List<Integer> positions,
                                             Map<Long, SquareRelativeLayout> gridItems,
                                             int gridPosition,
                                             int viewGroupIndex) {

        // viewGroupIndex is relative to the first visible cell, while gridPosition is the absolute
        // list position used for the deletion check and the id lookup.
        View thumbnailView = mGridView.getChildAt(viewGroupIndex);

        // A missing child is skipped, so that position gets no overlay, no entry in hiddenViews
        // and no entry in gridItems.
        if (thumbnailView == null) return;

        ThumbnailViewHolder holder = (ThumbnailViewHolder) thumbnailView.getTag();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(thumbnailView.getWidth(), thumbnailView.getHeight());

        SquareRelativeLayout gridItem = (SquareRelativeLayout) getOverlayGridItem(holder);

        // Only the start slot is set here; the target is assigned later by
        // setVisibleDocumentsPositioningAnimation once the model has changed.
        gridItem.setAnimationFromPosition(viewGroupIndex);

        setAnimatedGridItemPosition(gridItem, thumbnailView.getLeft(), thumbnailView.getTop());

        viewGroup.addView(gridItem, layoutParams);

        if (positions.contains(gridPosition)) {
            gridItem.setToAlpha(true);
        }

        // Hides the real cell's parts so that only the overlay copy is seen while it moves or
        // fades.
        animateThumbnailViewConstituentPartsOpacity(holder, 0);

        hiddenViews.add(holder);

        // Keyed by document id so the overlay can be found again after dismissal shifts indices; a
        // repeated id would replace the earlier overlay in the map.
        gridItems.put(dataModel.getDocuments().get(gridPosition).getId(), gridItem);
    }

    /**
     * Teardown after MOVE_DURATION. It removes the overlays, restores the hidden cells while
     * hiddenViews is still set, clears hiddenViews and re-enables the grid, then refreshes
     * selection, adapter and menus.
     */
    private void closeRemoveAnimation(final boolean handleUndo) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeViewGroupItems();

                animateViewHolderItems();

                clearHiddenViews();

                resetSelectedDocuments();

                mAdapter.notifyDataSetChanged();
                // With no documents left, the action mode ends and the options menu is rebuilt.
                // Otherwise the selection counter is reset to zero and the clip icon updated.
                if (dataModel.getDocuments().size() == 0) {
                    if (mActionMode != null)
                        mActionMode.finish();
                    invalidateOptionsMenu();
                } else {
                    if (mActionMode != null)
                        multipleSelectionMenu.setText("0 " + getString(R.string.selected));
                    updateClipIcon();
                }

                // When the visible span is larger than the remaining count, the grid scrolls to
                // the top. Example: positions 0 to 20 on screen with 12 documents left gives 20 >
                // 12.
                if (mGridView.getLastVisiblePosition() - mGridView.getFirstVisiblePosition() > dataModel.getDocuments().size()) {
                    mGridView.smoothScrollToPosition(0);
                }

                // The undo bar slides in only when handleUndo is true.
                canStartUndoLayoutAnimation(handleUndo, View.VISIBLE, R.anim.slide_in_up);
            }
        }, MOVE_DURATION);
    }

    @Override
    protected void animateClipUnclip(List<Integer> clipActionPositions) {
        // A null list returns before the grid is disabled.
        if (clipActionPositions == null) return;

        mGridView.setEnabled(false);

        // A single position means unclipping that document; any other list is treated as a set of
        // documents to clip together.
        if (clipActionPositions.size() == 1) {
            int positionToUnclip =  clipActionPositions.get(0);
            unclipWithAnimation(positionToUnclip);
        } else {
            clipWithAnimation(clipActionPositions);
        }
    }

    private void clipWithAnimation(List<Integer> clipActionPositions) {
        int positionToClip =  clipActionPositions.get(0);
        // The clipped document's new position is the first listed position minus the listed
        // positions before it. Example: [5, 2, 8] gives 5 - 1 = 4. The first element is not
        // required to be the smallest.
        int newGridPositionClipped = positionToClip - (int) clipActionPositions.stream().filter(i -> i < positionToClip).count();
        int cellSize = mGridView.getChildAt(0).getHeight();

        // Captured before clipDocuments shrinks the list, so the loop bound still covers every
        // cell shown on screen.
        int initialListSize = dataModel.getSize();
        dataModel.clipDocuments(positionToClip);

        viewGroup.setVisibility(View.INVISIBLE);

        Map<View, Point> documentsToDrag = new HashMap<>();
        List<View> documentsToFadeOut = new ArrayList<>();
        SquareRelativeLayout documentUp = null;
        int maxIndex = Math.min(mGridView.getLastVisiblePosition(), initialListSize - 1);

        for (int i = mGridView.getFirstVisiblePosition(); i <= maxIndex; i++) {
            int relativeGridIndex = i - mGridView.getFirstVisiblePosition();
            View thumbnailView = mGridView.getChildAt(relativeGridIndex);
            ThumbnailViewHolder holder = (ThumbnailViewHolder) thumbnailView.getTag();
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(thumbnailView.getWidth(), thumbnailView.getHeight());
            SquareRelativeLayout gridItem = (SquareRelativeLayout) getOverlayGridItem(holder);
            // Every overlay gets the same target slot, the new slot of the clipped document, but
            // only the dragged ones use it through their delta.
            int to = newGridPositionClipped - mGridView.getFirstVisiblePosition();

            setAnimationPositions(relativeGridIndex, thumbnailView, layoutParams, gridItem, to);

            if (i == positionToClip) {
                documentUp = gridItem;
            }

            // Clipped documents are dragged, the others fade out
            if (clipActionPositions.contains(i)) {
                // The overlays of the clipped documents are dragged with this delta, while all
                // others fade out.
                Point documentDelta = gridItem.getDelta(cellSize);
                documentsToDrag.put(gridItem, documentDelta);
            } else {
                documentsToFadeOut.add(gridItem);
            }
        }

        // Drawing the kept document's overlay last puts it above the others that slide into its
        // slot.
        if (documentUp != null) viewGroup.bringChildToFront(documentUp);

        // Shows the overlays, hides the grid and notifies the data change, so the grid rebuilds
        // with clipped data while hidden and later fades back in.
        setClipActionTypeViewsVisibility();

        addCrossFadeAnimations(false, positionToClip, documentsToFadeOut, documentsToDrag);
    }

    private void unclipWithAnimation(int positionToUnclip) {
        // Relative to the first visible cell, so it indexes getChildAt.
        int relativeGridIndex = positionToUnclip - mGridView.getFirstVisiblePosition();
        int cellSize = mGridView.getChildAt(0).getHeight();
        int nPages = dataModel.get(positionToUnclip).size();
        final int initialListSize = dataModel.getSize();
        // Takes pages 1 up to the fifth page, so at most four extra pages are drawn. Seven pages
        // give subList(1, 5) = 4 pages, and a single page gives an empty list. The copy is made
        // before unclipDocument changes the model.
        List<Page> pagesToUnclip = new ArrayList<>(dataModel.getPages(positionToUnclip).subList(1, Math.min(nPages, 5)));
        dataModel.unclipDocument(positionToUnclip, getContext());
        // Captured before the grid rebuilds, so its size and position match what is on screen now.
        View unaryDocument = mGridView.getChildAt(relativeGridIndex);
        SquareRelativeLayout unaryDocumentView = null;

        viewGroup.setVisibility(View.INVISIBLE);

        List<View> documentsToFadeOut = new ArrayList<>();
        // Uses the size from before unclipping, which grows the list, so only the cells that
        // really exist on screen are copied.
        int maxIndex = Math.min(mGridView.getLastVisiblePosition(), initialListSize - 1);

        for (int i = mGridView.getFirstVisiblePosition(); i <= maxIndex; i++) {
            View thumbnailView = mGridView.getChildAt(i - mGridView.getFirstVisiblePosition());
            ThumbnailViewHolder holder = (ThumbnailViewHolder) thumbnailView.getTag();
            SquareRelativeLayout gridItem = (SquareRelativeLayout) getOverlayGridItem(holder);

            setAnimatedGridItemPosition(gridItem, thumbnailView.getLeft(), thumbnailView.getTop());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(thumbnailView.getWidth(), thumbnailView.getHeight());
            viewGroup.addView(gridItem, layoutParams);
            if (i == positionToUnclip) {
                unaryDocumentView = gridItem;
            } else {
                documentsToFadeOut.add(gridItem);
            }
        }

        Map<View, Point> documentsToDrag = new HashMap<>();
        // Adds one rising overlay per extracted page on top of the unclipped document's cell, each
        // dragged to a following slot.
        drawUnclippedDocumentOverlay(positionToUnclip, relativeGridIndex, cellSize, nPages, pagesToUnclip, unaryDocument, documentsToDrag);

        // Keeps the unclipped document's overlay above the page overlays that start at the same
        // spot.
        if (unaryDocumentView != null) viewGroup.bringChildToFront(unaryDocumentView);

        setClipActionTypeViewsVisibility();

        addCrossFadeAnimations(true, positionToUnclip, documentsToFadeOut, documentsToDrag);
    }

    @Override
    protected void animateUndo() {

        // Counted before restoreDismissed, since it becomes the offset for overlays pushed past
        // the bottom of the screen.
        int nRestoredDocuments = dataModel.getCountDismissed();

        // When all documents are deleted clean is true
        boolean isClean = dataModel.getDocuments().isEmpty();

        // With an empty grid there is nothing on screen to move, so the documents are restored and
        // the adapter refreshed without overlays.
        if (isClean) {
            dataModel.restoreDismissed();

            // The undo bar slides out only when it is currently visible.
            canStartUndoLayoutAnimation(undoDeleteLayout.getVisibility() == View.VISIBLE, View.GONE,
                    R.anim.slide_out_down);
            mAdapter.notifyDataSetChanged();

            fillUpIntentAndStartActivity();
        } else {
            mGridView.setEnabled(false);

            viewGroup.setVisibility(View.INVISIBLE);

            // Every branch below uses cells that are on screen, which is why this path only runs
            // when the list is not empty.
            int cellSize = mGridView.getChildAt(0).getHeight();

            hiddenViews = new LinkedList<>();

            Map<Long, SquareRelativeLayout> gridItems = new LinkedHashMap<>();

            canStartUndoLayoutAnimation(undoDeleteLayout.getVisibility() == View.VISIBLE, View.GONE,
                    R.anim.slide_out_down);

            int nInitialRows = 0;

            // there might be some case when is bring back more than one item so take the min position
            List<Integer> dismissedPositions = new ArrayList<>();
            // -1 means that no dismissed position has been seen yet; getMinDismissedPosition
            // replaces it with the first real position.
            int minBringBackPosition = -1;

            // The one-document and many-document branches reach the same result: the smallest
            // dismissed position, plus a count of dismissed documents above the first visible
            // cell.
            if (dataModel.getDismissedDocuments().size() == 1) {
                dismissedPositions.add(dataModel.getDismissedDocuments().get(0).getPosition());
                minBringBackPosition = dataModel.getDismissedDocuments().get(0).getPosition();
                if (minBringBackPosition < mGridView.getFirstVisiblePosition())
                    nInitialRows++;
            } else {
                for (Document doc : dataModel.getDismissedDocuments()) {
                    dismissedPositions.add(doc.getPosition());
                    minBringBackPosition = getMinDismissedPosition(minBringBackPosition, dismissedPositions, doc);

                    if (doc.getPosition() < mGridView.getFirstVisiblePosition())
                        nInitialRows++;
                }
            }

            for (int i = mGridView.getFirstVisiblePosition(); i <= mGridView.getLastVisiblePosition(); i++) {
                if (!isValidDocumentIndex(i)) break;
                // Cells before the earliest restored position keep their slot, so they get no
                // overlay and are not hidden.
                if (i >= minBringBackPosition) {
                    int viewGroupIndex = i - mGridView.getFirstVisiblePosition();
                    View thumbnailView = mGridView.getChildAt(viewGroupIndex);

                    if (thumbnailView == null) continue;

                    ThumbnailViewHolder holder = (ThumbnailViewHolder) thumbnailView.getTag();

                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(thumbnailView.getWidth(), thumbnailView.getHeight());

                    SquareRelativeLayout gridItem = (SquareRelativeLayout) getOverlayGridItem(holder);

                    // The target -1 is replaced later: by the new slot if the document is still on
                    // screen after restoring, or by from + nRestoredDocuments if it is not.
                    setAnimationPositions(viewGroupIndex, thumbnailView, layoutParams, gridItem, -1); // -1 invisible to the viewable space

                    animateThumbnailViewConstituentPartsOpacity(holder, 0);

                    hiddenViews.add(holder);

                    gridItems.put(dataModel.getDocuments().get(i).getId(), gridItem);
                }
            }

            if (nInitialRows > 0) {
                // Incoming overlays start one row above the first cell and fill right to left.
                // With cellSize 100, x goes 100 then 0, and the third wraps one row higher at x
                // 100.
                int top = mGridView.getChildAt(0).getTop() - cellSize;
                int left = cellSize;
                for (int i = 1; i <= nInitialRows; i++) {
                    int initialIndex = mGridView.getFirstVisiblePosition() - i;
                    if (initialIndex < 0) break;
                    if (left < 0) {
                        top -= cellSize;
                        left = cellSize;
                    }
                    Document doc = dataModel.getDocuments().get(initialIndex);
                    PageInfo p = new PageInfo(doc.getFirstPage().getFilename(), doc.getNameIfChanged(),
                            0, doc.size(), doc.isUploaded(), doc.size() > 1, doc.isSelected());

                    // This is negative, -i, and is used as both from and to. The real target is
                    // set afterwards by setVisibleDocumentsPositioningAnimation if the document
                    // lands on screen.
                    int viewGroupIndex = initialIndex - mGridView.getFirstVisiblePosition();

                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(cellSize, cellSize);

                    SquareRelativeLayout gridItem = getRisingGridItem(
                            new ThumbnailPagePositioning(viewGroupIndex, viewGroupIndex, left, top), p);

                    viewGroup.addView(gridItem, layoutParams);

                    gridItems.put(doc.getId(), gridItem);

                    left -= cellSize;
                }

            }

            // Restored only after every overlay was built from the old layout, so the positioning
            // calls below see the new indices.
            dataModel.restoreDismissed();

            // Gives each overlaid document whose id lies within the visible range after restoring
            // its new slot, relative to the first visible cell.
            setVisibleDocumentsPositioningAnimation(gridItems, minBringBackPosition, mGridView.getFirstVisiblePosition());

            setDismissedDocumentsPositioningAnimation(nRestoredDocuments, gridItems);

            viewGroup.setVisibility(View.VISIBLE);

            viewGroup.post(new Runnable() {
                @Override
                public void run() {
                    // Translates every overlay, starting from child 0, then tears down after
                    // MOVE_DURATION. The restored cells reach full opacity before hiddenViews is
                    // cleared.
                    animateGridItemsTranslation(cellSize, 0);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeViewGroupItems();

                            animateViewHolderItems();

                            mAdapter.notifyDataSetChanged();

                            clearHiddenViews();

                            fillUpIntentAndStartActivity();
                        }
                    }, MOVE_DURATION);
                }
            });
        }
    }

    /**
     * Ends the shared hiddenViews state and re-enables the grid; animateViewHolderItems must not
     * run after this, since hiddenViews is null.
     */
    protected void clearHiddenViews() {

        hiddenViews.clear();
        hiddenViews = null;

        mGridView.setEnabled(true);
    }

    private void setVisibleDocumentsPositioningAnimation(Map<Long, SquareRelativeLayout> gridItems,
                                                         int minBringBackPosition, int from) {
        // Walks list positions from "from" to the last visible one and stops at the end of the
        // list. Positions before minBringBackPosition keep the target they already have.
        for (int i = from; i <= mGridView.getLastVisiblePosition(); i++) {
            if (!isValidDocumentIndex(i)) break;

            if (i >= minBringBackPosition) {
                setDocumentPositioningAnimation(gridItems, i);
            }
        }
    }

    private int getMinDismissedPosition(int minBringBackPosition, List<Integer> dismissedPositions, Document doc) {
        // A negative running minimum means it is unset, so the document's position is taken as is;
        // otherwise the smaller of the two is kept.
        if (minBringBackPosition < 0) {
            minBringBackPosition = doc.getPosition();
        } else {
            if (doc.getPosition() < minBringBackPosition)
                minBringBackPosition = doc.getPosition();
        }

        return minBringBackPosition;
    }

    protected void animateGridItemsTranslation(int cellSize, int from) {
        // from lets callers skip leading children; every overlay from that index on is translated
        // using the same cellSize step.
        for (int i = from; i < viewGroup.getChildCount(); i++) {
            SquareRelativeLayout gridItem = (SquareRelativeLayout) viewGroup.getChildAt(i);
            gridItem.animateTranslation(cellSize);
        }
    }

    private void addCrossFadeAnimations(boolean unclip, int positionToClip,
                                        List<View> viewsToFadeOut, Map<View, Point> viewsToDrag) {
        // The Kotlin helpers take callbacks that return Unit, so the Java lambdas return null.
        CrossfadeAnimationKt.fadeOutViews(viewsToFadeOut, this, () -> {
            return null;
        });

        // updateAfterClip runs once, on whichever animation is started last. When unclipping that
        // is the page drag; when clipping it is the grid fade-in.
        if (unclip) {
            CrossfadeAnimationKt.fadeIn(mGridView, R.integer.clip_animation_duration, () -> {
                return null;
            });
            CrossfadeAnimationKt.translateViews(viewsToDrag, this, () -> {
                updateAfterClip(positionToClip);
                return null;
            });
        } else {
            CrossfadeAnimationKt.translateViews(viewsToDrag, this, () -> {
                return null;
            });
            CrossfadeAnimationKt.fadeIn(mGridView, R.integer.clip_animation_duration, () -> {
                updateAfterClip(positionToClip);
                return null;
            });
        }

    }

    private void drawUnclippedDocumentOverlay(int positionToUnclip, int newIndexInit, int cellSize,
                                              int nPages, List<Page> pagesToUnclip, View unaryDocument,
                                              Map<View, Point> documentsToDrag) {
        Log.d(TAG, "nPages in toUnclip: " + nPages);

        // Page overlays go to the slots after the document: with relative index 3 and three pages,
        // the targets are 4, 5 and 6.
        int count = 1;

        for (Page page : pagesToUnclip) {
            // Extracted pages are drawn as single-page, unselected items with no name, sharing the
            // document's uploaded flag.
            PageInfo p = new PageInfo(page.getFilename(), "", 0, 0,
                    dataModel.getDocuments().get(positionToUnclip).isUploaded(), false, false);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(unaryDocument.getWidth(), unaryDocument.getHeight());

            SquareRelativeLayout gridItem = getRisingGridItem(new ThumbnailPagePositioning(newIndexInit,newIndexInit + count,
                    unaryDocument.getLeft(), unaryDocument.getTop()), p);

            Point documentDelta = gridItem.getDelta(cellSize);

            documentsToDrag.put(gridItem, documentDelta);

            viewGroup.addView(gridItem, layoutParams);

            count++;
        }
    }

    private void setClipActionTypeViewsVisibility() {
        // Overlays take the place of the grid during a clip or unclip; updateAfterClip later hides
        // them again and re-enables the grid.
        viewGroup.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.INVISIBLE);

        dataSetWasChanged();
    }

    private void setAnimationPositions(int viewGroupIndex, View thumbnailView,
                                       ViewGroup.LayoutParams layoutParams, SquareRelativeLayout gridItem, int to) {
        gridItem.setAnimationFromPosition(viewGroupIndex);

        gridItem.setAnimationToPosition(to);

        setAnimatedGridItemPosition(gridItem, thumbnailView.getLeft(), thumbnailView.getTop());

        viewGroup.addView(gridItem, layoutParams);
    }

    /*
     * When documents are deleted and restored, their positions in viewGroup is -1 (not being shown).
     * Therefore is necessary to get the index where every document has to back
     */
    private void setDismissedDocumentsPositioningAnimation(int nRestoredDocuments, Map<Long, SquareRelativeLayout> gridItems) {
        for (SquareRelativeLayout gridItem : gridItems.values()) {
            // Only overlays still carrying the -1 placeholder are shifted. Example: from slot 10
            // with two restored documents gives slot 12.
            if (gridItem.getAnimationToPosition() < 0) {
                gridItem.setAnimationToPosition(gridItem.getAnimationFromPosition() + nRestoredDocuments);
            }
        }
    }

    private void setAnimatedGridItemPosition(SquareRelativeLayout gridItem, int left, int top) {
        // Coordinates are the grid child's left and top, applied as the overlay's x and y inside
        // viewGroup.
        gridItem.setX(left);
        gridItem.setY(top);
    }

    private void setDocumentPositioningAnimation(Map<Long, SquareRelativeLayout> gridItems, int i) {
        int to = i - mGridView.getFirstVisiblePosition();
        // Documents without an overlay are skipped, such as those behind a missing child or before
        // the restore point.
        if (!gridItems.containsKey(dataModel.getDocuments().get(i).getId())) return;
        gridItems.get(dataModel.getDocuments().get(i).getId()).setAnimationToPosition(to);
    }

    private void removeViewGroupItems() {
        // GONE takes the emptied container out of layout until the next animation makes it visible
        // again.
        viewGroup.removeAllViews();
        viewGroup.setVisibility(View.GONE);
    }

    /*
     * Restores the opacity of the thumbnails hidden during the animation.
     */
    private void animateViewHolderItems() {
        // Opacity goes back to full for every cell hidden by drawDeletedDocumentsOverlay or
        // animateUndo.
        for (ThumbnailViewHolder holder : hiddenViews) {
            animateThumbnailViewConstituentPartsOpacity(holder, 255);
        }
    }

    private int documentsCount() {
        return dataModel.getDocuments().size();
    }

    /**
     * Checks only the upper bound against the current document count, so the result changes once
     * the model is dismissed or restored.
     */
    private boolean isValidDocumentIndex(int index) {
        // Is possible that per page there are several documents, and therefore
        // views from -List<View> thumbnailViewList- has index as document position and not as view index
        return index < documentsCount();
    }

    private void animateThumbnailViewConstituentPartsOpacity(ThumbnailViewHolder holder, int alpha) {
        View[] thumbnailViewParts = new View[5];

        thumbnailViewParts[0] = holder.textView_pages;
        thumbnailViewParts[1] = holder.imageView_picture;
        thumbnailViewParts[2] = holder.imageView_paperClip;
        thumbnailViewParts[3] = holder.icon_documentNew;
        thumbnailViewParts[4] = holder.textView_documentName;

        // A zero duration applies the alpha on the next frame with no visible fade. Each of the
        // five holder parts must be non-null.
        for (View view : thumbnailViewParts) {
            view.animate().setDuration(0).alpha(alpha);
        }
    }

    private void fillUpIntentAndStartActivity() {
        // The flag is cleared before posting, so the settings screen is opened at most once per
        // set flag.
        if (resetAutomaticDelete) {
            resetAutomaticDelete = false;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // ActivitySettings is started for a result with the resetAutomaticDelete extra
                    // set to true.
                    Intent intent = new Intent(ActivityDocumentsAnimations.this.getApplicationContext(), ActivitySettings.class);
                    intent.putExtra("resetAutomaticDelete", true);
                    ActivityDocumentsAnimations.this.startActivityForResult(intent, 47);
                }
            }, MOVE_DURATION);

        }
    }

    private void canStartUndoLayoutAnimation(boolean startAnimation, int visibility, int animationID) {
        if (startAnimation) {
            // Visibility is set before the animation starts, so a slide-out leaves the bar GONE
            // and a slide-in leaves it VISIBLE.
            undoDeleteLayout.setVisibility(visibility);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), animationID);
            undoDeleteLayout.startAnimation(animation);
        }
    }

    private void dismissFromDocuments(List<Integer> positions) {
        if (positions == null) return;

        // The model receives its own copy of the positions, not the caller's list.
        List<Integer> dismissPositions = new ArrayList<>(positions);

        dataModel.dismissDocuments(dismissPositions, getContext());
    }

    /*
     * Scrolls the grid to the top and re-inserts the new first document shortly afterwards.
     */
    @Override
    public void newThumbnailAdded(boolean isIntentScan) {
        // A new document at index 0 from a scan request starts a PDF export and disables the grid.
        // Any other addition only notifies the data change.
        if (isIntentScan) {
            createPdfTaskOnRequest();

            mGridView.setEnabled(false);

            // If the grid is scrolled away and there are other documents, the new document is
            // removed, the grid jumps to the top, and the document is put back at index 0 after
            // 100 ms.
            if (mGridView.getFirstVisiblePosition() != 0 && dataModel.getDocuments().size() > 1) {
                final Document newDocument = dataModel.getDocuments().remove(0);

                mGridView.setSelection(0);

                mGridView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dataModel.getDocuments().add(0, newDocument);
                    }
                }, 100);
            }

        } else {
            dataSetWasChanged();
        }
    }

    protected void createPdfTaskOnRequest() {
        // Start creating pdf file only when the request is from another activity.
        if (intentScanRequest) {
            // Clean file paths array
            PaperScanApplication.filePdfPath.clear();
            new PdfExportLib.CreatePDFTask(this).execute(dataModel.getDocuments().get(0));
        }
    }

    private View getOverlayGridItem(ThumbnailViewHolder holder) {
        // Copies the real cell's picture, selection index, page-count badge and name into a
        // freshly inflated grid item with a transparent background.
        SelectableImageView pictureView = (SelectableImageView) holder.imageView_picture;
        View gridItem = getLayoutInflater().inflate(R.layout.grid_item, null);
        gridItem.setBackgroundColor(Color.TRANSPARENT);
        SelectableImageView pictureViewGridItem = gridItem.findViewById(R.id.imageView_picture_grid);

        pictureViewGridItem.select(pictureView.getSelectionIndex());

        pictureViewGridItem.setImageDrawable(pictureView.getDrawable());

        // The badge text is copied from the cell, so the overlay shows the same page count the
        // user sees.
        setViewHolderItemsVisibility(holder, gridItem, (LayerDrawable) pictureViewGridItem.getBackground(),
                holder.textView_pages.getText());

        TextView documentNameView = gridItem.findViewById(R.id.textView_documentName);
        documentNameView.setText(holder.textView_documentName.getText());

        return gridItem;
    }

    private SquareRelativeLayout getRisingGridItem(ThumbnailPagePositioning thumbnailPagePositioning, PageInfo pageInfo) {
        // Builds an item from PageInfo instead of an existing cell, for documents or pages that
        // are not on screen. A new holder is attached as its tag, and its position and slots come
        // from thumbnailPagePositioning.
        SquareRelativeLayout gridItem = (SquareRelativeLayout) getLayoutInflater().inflate(R.layout.grid_item, null);
        gridItem.setBackgroundColor(Color.TRANSPARENT);

        ThumbnailViewHolder holder = new ThumbnailViewHolder();

        setViewHolderItems(gridItem, holder);
        setViewHolderItemsValues(holder, pageInfo.isDocumentUploaded(), pageInfo.getDocumentNameIfChanged(),
                pageInfo.isHavingMultiplePages(), pageInfo.isDocumentSelected());

        gridItem.setTag(holder);

        // Index 0 and negative values leave the picture unselected.
        if (pageInfo.getDocumentIndex() > 0) {
            ((SelectableImageView) holder.imageView_picture).select(pageInfo.getDocumentIndex());
        }

        setViewHolderItemsVisibility(holder, gridItem, (LayerDrawable) holder.imageView_picture.getBackground(),
                String.valueOf(pageInfo.getDocumentSize()));

        // The new-document icon shows when holder.shared is false, and shared was set from the
        // uploaded flag in setViewHolderItemsValues.
        setIconViewVisibility(!holder.shared, holder.icon_documentNew);

        // Set Thumbnail Icon
        setThumbnail(pageInfo, holder);

        setAnimatedGridItemPosition(gridItem, thumbnailPagePositioning.getX(), thumbnailPagePositioning.getY());

        gridItem.setAnimationPositions(thumbnailPagePositioning.getFrom(), thumbnailPagePositioning.getTo());

        return gridItem;
    }

    private void setThumbnail(PageInfo p, ThumbnailViewHolder holder) {
        // The thumbnail file is resolved under the app's picture storage path, then requested
        // through imageManager for this holder.
        File file = new File(Constants.getStoragePicturePath(this), p.getFilename());
        String filePath = file.getAbsolutePath();

        imageManager.loadBitmap(getContext(), this, filePath, holder, Constants.FileType.THUMBNAIL);
    }

    private void setViewHolderItemsVisibility(ThumbnailViewHolder holder, View gridItem, LayerDrawable drawable,
                                              CharSequence documentSize) {
        TextView gridItemPageSize = gridItem.findViewById(R.id.textView_pages);
        ImageView gridItemPaperClip = gridItem.findViewById(R.id.imageView_paperClip);

        // Layer 0 of the picture background is the multi-page stack and layer 1 the selection
        // highlight, so the drawable must have at least two layers.
        Drawable pagesDrawable = drawable.getDrawable(0);
        Drawable selectedDocumentDrawable = drawable.getDrawable(1);

        setSelectedDrawableAlpha(holder, selectedDocumentDrawable);

        // Multi-page documents show the page count, the paper clip and the stack layer; single
        // pages hide them and make the stack layer fully transparent.
        if (holder.multiplePages) {
            gridItemPageSize.setVisibility(View.VISIBLE);
            gridItemPaperClip.setVisibility(View.VISIBLE);
            gridItemPageSize.setText(documentSize);
            pagesDrawable.setAlpha(255);
        } else {
            gridItemPageSize.setVisibility(View.INVISIBLE);
            gridItemPaperClip.setVisibility(View.INVISIBLE);
            pagesDrawable.setAlpha(0);
        }
    }

    private void setSelectedDrawableAlpha(ThumbnailViewHolder holder, Drawable selectedDocumentDrawable) {
        // Opacity is all or nothing: 255 when selected, 0 otherwise.
        selectedDocumentDrawable.setAlpha(holder.selected ? 255 : 0);
    }

    private void setIconViewVisibility(boolean visible, FrameLayout iconViewDocumentNew) {
        iconViewDocumentNew.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setViewHolderItemsValues(ThumbnailViewHolder holder, boolean shared, String documentNameIfChanged,
                                          boolean multiplePages, boolean selected) {
        holder.textView_documentName.setText(documentNameIfChanged);
        holder.multiplePages = multiplePages;
        holder.selected = selected;
        holder.shared = shared;
    }

    private void setViewHolderItems(SquareRelativeLayout gridItem, ThumbnailViewHolder holder) {
        // Binds the holder to the inflated item's views so the thumbnail loader and the visibility
        // helpers can work on them.
        holder.imageView_picture = gridItem.findViewById(R.id.imageView_picture_grid);
        holder.textView_pages = gridItem.findViewById(R.id.textView_pages);
        holder.imageView_paperClip = gridItem.findViewById(R.id.imageView_paperClip);
        holder.icon_documentNew = gridItem.findViewById(R.id.icon_documentNew);
        holder.textView_documentName = gridItem.findViewById(R.id.textView_documentName);
    }

    /**
     * Final step of clip and unclip: it drops the overlays, clears the selection, refreshes the
     * action mode and clip icon, re-enables the grid and scrolls to the affected position.
     */
    public void updateAfterClip(int positionClipped) {
        viewGroup.removeAllViews();
        viewGroup.setVisibility(View.GONE);
        resetSelectedDocuments();
        updateActionMode();
        updateClipIcon();
        mGridView.setEnabled(true);
        scrollToPosition(positionClipped);
    }

}
