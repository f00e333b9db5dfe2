/*
 * Keeps a local copy of one document's pages from DataModel, rebuilt by reloadPages after each
 * event it listens to and after an undo. A dismissed page keeps a collapsed row, so list indexes
 * and document positions can differ; documentPagePosition converts an index to a document position
 * before each call into DataModel. pendingDismissData and pendingDismissPage describe the latest
 * dismissed page until the undo bar restores it or a pause confirms the delete. Results from the
 * edit screen arrive in onActivityResult: a crop reloads the list, and a cancel has its row
 * dismissed through the swipe listener's autoDismiss.
 */
package com.welnoren.android.paperscan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnoren.android.paperscan.DataModel;
import com.welnoren.android.paperscan.ImageManager;
import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.logic.EditableTitle;
import com.welnoren.android.paperscan.activities.logic.ScaledImageView;
import com.welnoren.android.paperscan.application.PaperScanApplication;
import com.welnoren.android.paperscan.databinding.ActivityPagesListBinding;
import com.welnoren.android.paperscan.dragdrop.DragSortListView;
import com.welnoren.android.paperscan.model.Document;
import com.welnoren.android.paperscan.model.DocumentData;
import com.welnoren.android.paperscan.model.Page;
import com.welnoren.android.paperscan.scancore.ScanCoreActivity;
import com.welnoren.android.paperscan.swipe.OnListCallback;
import com.welnoren.android.paperscan.swipe.SwipeDismissAdapter;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.ErrorLogger;
import com.welnoren.android.paperscan.utils.PaperScanLifecycleLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pages of one document (extra "documentPosition"): swipe right deletes a page (with undo),
 * swipe left unclips it into a new document, long press drags it to a new place, a tap opens it in
 * ActivityPageEdit, the camera button scans a new page into the document, and the toolbar's title
 * renames it.
 */
public class ActivityPagesList extends AppCompatActivity implements OnListCallback,
        DataModel.DataObserver, DragSortListView.DropListener, ErrorLogger.PaperScanActivity {

    /**
     * Results are read only for PAGE_EDIT_REQUEST_CODE; after a scan, the list refreshes through
     * model events such as PAGE_CREATED.
     */
    private static final int SCAN_ACTIVITY_REQUEST_CODE = 43;
    private static final int PAGE_EDIT_REQUEST_CODE = 44;
    /**
     * Prefix of the extras that give the tapped image's screen place and size to ActivityPageEdit.
     */
    private static final String EXTRA_PREFIX = "com.welnoren.android.paperscan.";

    /**
     * The row of a page swiped right: it stays collapsed in the list until the delete is undone or
     * confirmed.
     */
    public static class PendingDismissData {
        public View view;
        /**
         * The row's height before it was collapsed, kept with the row so the undo can give it back
         * its size.
         */
        public int originalHeight;
        public boolean dismissedToRight;

        PendingDismissData(View view, int originalHeight, boolean dismissedToRight) {
            this.view = view;
            this.originalHeight = originalHeight;
            this.dismissedToRight = dismissedToRight;
        }
    }

    /**
     * Only these page and document events trigger a reload in onDataEvent.
     */
    private final List<DataModel.MODEL_EVENT_NAME> uiEvents = Arrays.asList(
            DataModel.MODEL_EVENT_NAME.PAGE_CREATED, DataModel.MODEL_EVENT_NAME.PAGE_CHANGED,
            DataModel.MODEL_EVENT_NAME.DOCUMENT_CHANGED, DataModel.MODEL_EVENT_NAME.PAGE_UNCLIPPED);

    private ActivityPagesListBinding binding;
    private DataModel dataModel;
    private ImageManager imageManager;
    private int mDocumentPosition;
    /**
     * List index, not document position, of the page opened in ActivityPageEdit; the cancel
     * results use it to find the row to dismiss.
     */
    private int mEditedPosition;
    /** The document's pages as listed; a dismissed page keeps its row until the list is reloaded. */
    private final ArrayList<Page> pages = new ArrayList<>();
    private final PagesAdapter pagesAdapter = new PagesAdapter();
    private SwipeDismissAdapter swipeAdapter;
    private PendingDismissData pendingDismissData;
    private Page pendingDismissPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getLifecycle().addObserver(new PaperScanLifecycleLogger(this));
        super.onCreate(savedInstanceState);
        binding = ActivityPagesListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar.getRoot());
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDocumentPosition = getIntent().getIntExtra("documentPosition", 0);
        dataModel = DataModel.Companion.getInstance(getBaseContext(), ((PaperScanApplication) getApplication()).getScope());
        dataModel.registerForEvents(this, uiEvents);
        imageManager = ImageManager.getInstance();

        final EditableTitle title = binding.toolbar.editableTitle;
        // The name fills both the stored title, which saveTitle compares against to spot no
        // change, and the editable text.
        String name = dataModel.getDocuments().get(mDocumentPosition).getName();
        title.setTitle(name);
        title.setText(name);
        title.setOnEditorActionListener((v, actionId, event) -> {
            saveTitle(title);
            // Returning false lets the default handling of the editor action go on.
            return false;
        });

        swipeAdapter = new SwipeDismissAdapter(pagesAdapter, this);
        binding.dragListView.setAdapter(swipeAdapter);
        swipeAdapter.setAbsListView(binding.dragListView, true);
        binding.dragListView.setDropListener(this);
        binding.undoRowUndobutton.setOnClickListener(v -> undoDismiss());
        binding.cameraButton.setOnClickListener(v -> {
            Intent scanIntent = new Intent(this, ScanCoreActivity.class);
            // The scanner is given this document's position under the extra "document".
            scanIntent.putExtra("document", mDocumentPosition);
            startActivityForResult(scanIntent, SCAN_ACTIVITY_REQUEST_CODE);
        });
        reloadPages();
    }

    @Override
    protected void onPause() {
        // Leaving the screen confirms a pending delete, so the undo bar never outlives the screen.
        onDeleteConfirmation();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dataModel.unregisterForEvents(this, uiEvents);
        super.onDestroy();
    }

    private void saveTitle(EditableTitle title) {
        String name = title.getText().toString().trim();
        title.setCursorVisible(false);
        title.clearFocus();
        // The edit is dropped and the old title shown again when the trimmed name is empty,
        // unchanged, or already used by a document. For example, "  Tax " becomes "Tax", and if a
        // document named "Tax" already exists the title snaps back.
        if (name.isEmpty() || name.equals(title.getTitle()) || dataModel.documentNameExists(name)) {
            title.setText(title.getTitle());
            return;
        }
        title.setTitle(name);
        Document document = dataModel.getDocuments().get(mDocumentPosition);
        // The document keeps its uploaded flag and only the name changes; the completion callback
        // does nothing.
        dataModel.updateDocument(mDocumentPosition, new DocumentData(name, document.isUploaded()),
                () -> { });
    }

    private void reloadPages() {
        pages.clear();
        pages.addAll(dataModel.getPages(mDocumentPosition));
        if (pendingDismissData != null) {
            // While a delete is pending, the dismissed page is inserted again at its own position
            // so its collapsed row stays for the undo. Math.min clamps the index to the end of the
            // list: position 5 in a 3-page list goes to index 3.
            pages.add(Math.min(pendingDismissPage.getPosition(), pages.size()), pendingDismissPage);
        }
        // Notifying the swipe adapter, which wraps pagesAdapter, redraws the list.
        swipeAdapter.notifyDataSetChanged();
    }

    /** The page's position in the document: rows of dismissed pages before it don't count. */
    private int documentPagePosition(Page page) {
        int position = 0;
        for (Page listed : pages) {
            // Pages are compared by identity, so the loop stops at this very object. For rows [A,
            // B dismissed, C], C gets position 1. A page that is not in the list gets the count of
            // every row that is not dismissed.
            if (listed == page) break;
            if (!listed.isDismissed()) position++;
        }
        return position;
    }

    private View rowAt(int position) {
        // getChildAt counts only visible children, so the first visible position is subtracted; a
        // row scrolled out of view gives null.
        return binding.dragListView.getChildAt(position - binding.dragListView.getFirstVisiblePosition());
    }

    @Override
    public void onDismiss(int pageIndex, int originalHeight, boolean dismissedToRight) {
        Page page = pages.get(pageIndex);
        View row = rowAt(pageIndex);
        // Only the image is hidden; the row stays in the list, to be collapsed or restored.
        row.findViewById(R.id.page_imageview).setVisibility(View.GONE);
        dataModel.dismissPage(mDocumentPosition, documentPagePosition(page), this);
        page.setDismissed(true);
        pendingDismissPage = page;
        pendingDismissData = new PendingDismissData(row, originalHeight, dismissedToRight);
        binding.undoLayout.setVisibility(View.VISIBLE);
    }

    private void undoDismiss() {
        // Once the delete is confirmed or already undone, there is nothing left to undo.
        if (pendingDismissData == null) return;
        binding.undoLayout.setVisibility(View.GONE);
        // The model restores the document's dismissed pages, then the adapter animates the row
        // back; onUndoCompleted reloads the list when the adapter reports the undo done.
        dataModel.restoreDismissedPages(mDocumentPosition);
        pendingDismissPage.setDismissed(false);
        swipeAdapter.sendUndoRequest(pendingDismissData);
        // Cleared so that the reload after the undo takes the page from the model and does not
        // insert it a second time.
        pendingDismissData = null;
    }

    @Override
    public void onUndoCompleted() {
        reloadPages();
    }

    @Override
    public void onDeleteConfirmation() {
        if (pendingDismissData == null) return;
        // Cleared before the model deletes, so a second call, from onPause or the adapter, does
        // nothing.
        pendingDismissData = null;
        binding.undoLayout.setVisibility(View.GONE);
        dataModel.clearDismissedPages(() -> { }, this);
    }

    @Override
    public void onUnclip(int pageIndex) {
        // The document position is read while the row is still listed; once the row is removed,
        // documentPagePosition would no longer find the page.
        int pagePosition = documentPagePosition(pages.get(pageIndex));
        pages.remove(pageIndex);
        swipeAdapter.notifyDataSetChanged();
        dataModel.unclipPageFromDocument(mDocumentPosition, pagePosition, this);
    }

    @Override
    public void onItemSelection(View view, int position) {
        Page page = pages.get(position);
        // A collapsed row of a dismissed page cannot be opened.
        if (page.isDismissed()) return;
        mEditedPosition = position;
        ImageView image = view.findViewById(R.id.page_imageview);
        int[] location = new int[2];
        // The thumbnail's screen location and size, together with the list's size, go to the edit
        // screen under EXTRA_PREFIX keys.
        image.getLocationOnScreen(location);

        Intent intent = new Intent(this, ActivityPageEdit.class);
        intent.putExtra("imageUri", page.getFilename());
        intent.putExtra("documentPosition", mDocumentPosition);
        intent.putExtra("pagePosition", documentPagePosition(page));
        intent.putExtra("rotationDegrees", page.getRotationDegrees());
        intent.putExtra("documentName", dataModel.getDocuments().get(mDocumentPosition).getName());
        intent.putExtra("openCropActivity", false);
        intent.putExtra(EXTRA_PREFIX + "startTop", location[1]);
        intent.putExtra(EXTRA_PREFIX + "startLeft", location[0]);
        intent.putExtra(EXTRA_PREFIX + "width", image.getWidth());
        intent.putExtra(EXTRA_PREFIX + "height", image.getHeight());
        intent.putExtra(EXTRA_PREFIX + "orientation", getResources().getConfiguration().orientation);
        intent.putExtra(EXTRA_PREFIX + "screenWidth", binding.dragListView.getWidth());
        intent.putExtra(EXTRA_PREFIX + "screenHeight", binding.dragListView.getHeight());
        startActivityForResult(intent, PAGE_EDIT_REQUEST_CODE);
        // Replaces the default window animation with none.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PAGE_EDIT_REQUEST_CODE) return;
        // A crop rewrote the page, so the list is reloaded; both cancel results dismiss the edited
        // row through the swipe listener.
        if (resultCode == R.id.action_crop) {
            reloadPages();
        } else if (resultCode == R.id.action_cancel_page || resultCode == R.id.action_update_and_cancel_page) {
            View row = rowAt(mEditedPosition);
            swipeAdapter.getListTouchListener().autoDismiss(mEditedPosition, row,
                    row.findViewById(R.id.page_imageview));
        }
    }

    @Override
    public void onItemLongClick(View view, int position, boolean isSelected) {
        // A long press starts dragging the row, and drop ends the drag.
        swipeAdapter.getListTouchListener().startDrag(0, 0);
    }

    @Override
    public void drop(int from, int to) {
        swipeAdapter.getListTouchListener().stopDrag();
        // Dropping a row where it was changes nothing beyond ending the drag.
        if (from == to) return;
        Page page = pages.get(from);
        int fromPosition = documentPagePosition(page);
        pages.remove(from);
        pages.add(to, page);
        swipeAdapter.notifyDataSetChanged();
        // Both positions are document positions: the old one read before the move, the new one
        // after it, so collapsed rows do not count. For example, [A, B, C] with A dropped from 0
        // to 2 gives [B, C, A] and movePage(doc, 0, 2).
        dataModel.movePage(mDocumentPosition, fromPosition, documentPagePosition(page));
    }

    @Override
    public void onListScrollingStateChanged(int scrollState) {
    }

    @Override
    public void onDataEvent(DataModel.ModelEvent event) {
        if (event.getCurrentEvent() == DataModel.MODEL_EVENT_NAME.PAGE_CHANGED) {
            // The page's files were rewritten under the same name: its cached bitmaps are stale.
            for (int pagePosition : event.getPagePositions()) {
                imageManager.removeBitmapToMemoryCache(new File(Constants.getStoragePicturePath(getApplicationContext()),
                        dataModel.getPages(event.getDocPositions().get(0)).get(pagePosition).getFilename()).getAbsolutePath());
            }
        }
        // Every event this screen listens to ends with a full reload, including a page change.
        reloadPages();
    }

    @Override
    public ErrorLogger.PaperScanActivityName getName() {
        return ErrorLogger.PaperScanActivityName.PAGES;
    }

    private class PagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object getItem(int position) {
            return pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row index, so it changes when a row moves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.page_list_item, parent, false);
                ImageManager.ViewHolder holder = new ImageManager.ViewHolder();
                holder.imageView_picture = convertView.findViewById(R.id.page_imageview);
                ((ScaledImageView) holder.imageView_picture).setListView(binding.dragListView);
                convertView.setTag(holder);
            }
            ImageManager.ViewHolder holder = (ImageManager.ViewHolder) convertView.getTag();
            holder.position = position;
            Page page = pages.get(position);

            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            // A recycled row may have been collapsed, moved or faded by a swipe, so its height,
            // visibility, translation and alpha are all set again. A dismissed page's row is 1
            // pixel high with its image hidden.
            layoutParams.height = page.isDismissed() ? 1 : ViewGroup.LayoutParams.WRAP_CONTENT;
            convertView.setLayoutParams(layoutParams);
            ScaledImageView image = (ScaledImageView) holder.imageView_picture;
            image.setVisibility(page.isDismissed() ? View.GONE : View.VISIBLE);
            image.setTranslationX(0);
            image.setAlpha(1f);
            image.forceResize();

            String path = new File(Constants.getStoragePicturePath(getApplicationContext()), page.getFilename()).getAbsolutePath();
            // The page's file is loaded from the picture storage folder into the holder's image
            // view.
            imageManager.loadBitmapList(getApplicationContext(), path, holder);
            return convertView;
        }
    }
}
