/*
 * Builds the grid from DataModel's document list. Any model event redraws the grid, except
 * DOCUMENT_CREATED, which the subclass's newThumbnailAdded handles instead. Selection is kept in
 * DataModel, and every change to it refreshes the action mode's count, the clip item and the grid.
 * Share and upload first turn every selected document into a PDF; onPDFCreated counts the pending
 * ones down, then shows the share dialog or starts the quick upload screen. When another app
 * started the screen, the PDF at the head of PaperScanApplication.filePdfPath goes back to it as
 * the result instead.
 */
package com.welnoren.android.paperscan.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;

import com.welnoren.android.paperscan.DataModel;
import com.welnoren.android.paperscan.ImageLoaderListener;
import com.welnoren.android.paperscan.ImageManager;
import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.logic.SelectableImageView;
import com.welnoren.android.paperscan.activities.logic.ShareDialogFragment;
import com.welnoren.android.paperscan.application.PaperScanApplication;
import com.welnoren.android.paperscan.databinding.ActionModeBinding;
import com.welnoren.android.paperscan.databinding.ActivityDocumentsBinding;
import com.welnoren.android.paperscan.model.Document;
import com.welnoren.android.paperscan.scancore.ScanCoreActivity;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.ErrorLogger;
import com.welnoren.android.paperscan.utils.PdfExportLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The documents grid, the launcher's screen (through ActivityDocumentsAnimations, which animates
 * removing, restoring, clipping and unclipping). A long press starts the selection, whose action
 * mode deletes, clips or unclips, shares or uploads the selected documents.
 */
public abstract class ActivityDocuments extends ActivityBasePermissionRequest implements ImageLoaderListener,
        PdfExportLib.PDFCreationListener, DataModel.DataObserver, ShareDialogFragment.ShareListener {

    /**
     * Request codes that tell the scanner's result apart from the upload screen's result in
     * onActivityResult.
     */
    private static final int SCAN_REQUEST_CODE = 41;
    private static final int UPLOAD_REQUEST_CODE = 45;
    private static final String FILE_PROVIDER = Constants.PACKAGE_NAME + ".fileprovider";

    /**
     * Every model event type, so the grid hears each change made elsewhere; the same list is used
     * to unregister in onDestroy.
     */
    private final List<DataModel.MODEL_EVENT_NAME> uiEvents = Arrays.asList(DataModel.MODEL_EVENT_NAME.values());

    protected GridView mGridView;
    protected DataModel dataModel;
    protected BaseAdapter mAdapter;
    protected ActionMode mActionMode;
    protected Button multipleSelectionMenu;
    protected View undoDeleteLayout;
    protected ImageManager imageManager;
    /** Set while the documents on the undo bar were removed because the settings say so after an upload. */
    protected boolean resetAutomaticDelete;
    /** Started by another app (ScanCoreActivity.INTENT_ACTION_*), which gets the PDF of the scan. */
    protected boolean intentScanRequest;

    private ActivityDocumentsBinding binding;
    private MenuItem clipItem;
    /**
     * PDF tasks still running from createPdfs; onPDFCreated goes on only when this reaches zero.
     */
    private int pdfsPending;
    /**
     * Menu item id that started the PDF run; onPDFCreated uses it to choose between sharing and
     * uploading.
     */
    private int pdfAction;

    /**
     * Holds the views of one grid cell and the state last drawn into it; getView fills it and it
     * is reused when the cell is recycled.
     */
    public static class ThumbnailViewHolder extends ImageManager.ViewHolder {
        public TextView textView_pages;
        public ImageView imageView_paperClip;
        public FrameLayout icon_documentNew;
        public TextView textView_documentName;
        public boolean multiplePages;
        public boolean selected;
        public boolean shared;
    }

    /**
     * Both callers in this class pass true for isCloudUploadAction; what differs between them is
     * resetAutomaticDelete, which each sets just before the call.
     */
    protected abstract void removeDocuments(List<Integer> documentPositions, boolean isCloudUploadAction);

    protected abstract void animateClipUnclip(List<Integer> clipActionPositions);

    protected abstract void animateUndo();

    /**
     * Receives DOCUMENT_CREATED events in place of the plain grid refresh, together with whether
     * another app started the screen.
     */
    public abstract void newThumbnailAdded(boolean isIntentScan);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityDocumentsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar.getRoot());
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, binding.drawerLayout,
                binding.toolbar.getRoot(), R.string.grid_drawer_open, R.string.grid_drawer_close);
        binding.drawerLayout.addDrawerListener(toggle);
        // Aligns the drawer icon with the drawer's current open or closed state.
        toggle.syncState();
        binding.navView.setNavigationItemSelectedListener(item -> {
            binding.drawerLayout.closeDrawers();
            // The settings item opens the settings; any other drawer item opens the accounts
            // screen.
            startActivity(new Intent(this, item.getItemId() == R.id.nav_settings
                    ? ActivitySettings.class : ActivityWelnoRenAccounts.class));
            return true;
        });

        // The model instance comes from getInstance with the application's scope; registering here
        // is paired with unregistering in onDestroy.
        dataModel = DataModel.getInstance(getBaseContext(), ((PaperScanApplication) getApplication()).getScope());
        dataModel.registerForEvents(this, uiEvents);
        imageManager = ImageManager.getInstance();

        mGridView = binding.gridviewDocuments;
        mAdapter = new DocumentsAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener((parent, view, position, id) -> {
            // While the action mode is open, a tap changes the selection. Otherwise it opens the
            // document's pages, passing the grid position that ActivityPagesList reads as
            // documentPosition.
            if (mActionMode != null) {
                selectUnselect(position);
            } else {
                startActivity(new Intent(this, ActivityPagesList.class).putExtra("documentPosition", position));
            }
        });
        mGridView.setOnItemLongClickListener((parent, view, position, id) -> {
            // A long press opens the action mode if it is not open yet and only adds to the
            // selection; a document that is already selected stays selected.
            if (mActionMode == null) mActionMode = startSupportActionMode(actionModeCallback);
            if (!dataModel.get(position).isSelected()) selectUnselect(position);
            return true;
        });
        undoDeleteLayout = binding.undoLayout;
        binding.undoRowUndobutton.setOnClickListener(v -> animateUndo());
        binding.cameraButton.setOnClickListener(v -> startScan());

        String action = getIntent().getAction();
        intentScanRequest = ScanCoreActivity.INTENT_ACTION_SCAN.equals(action)
                || ScanCoreActivity.INTENT_ACTION_MULTIPLE_SCAN.equals(action)
                || ScanCoreActivity.INTENT_ACTION_GET_CONTENT.equals(action);
        // Scanning starts at once for another app only on a fresh start; when savedInstanceState
        // is present the activity is being recreated and must not open a second scanner.
        if (intentScanRequest && savedInstanceState == null) startScan();
        // Draws the grid and the empty-state view for the current data before any event arrives.
        dataSetWasChanged();
    }

    @Override
    protected void onPause() {
        // Leaving the screen confirms a delete: the undo bar goes and the documents are deleted for good.
        if (dataModel.getCountDismissed() > 0) {
            dataModel.clearDismissed(() -> { }, getContext());
            undoDeleteLayout.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Uses the same event list that onCreate registered.
        dataModel.unregisterForEvents(this, uiEvents);
        super.onDestroy();
    }

    @Override
    public void onDataEvent(DataModel.ModelEvent event) {
        if (event.getCurrentEvent() == DataModel.MODEL_EVENT_NAME.DOCUMENT_CREATED) {
            newThumbnailAdded(intentScanRequest);
        } else {
            dataSetWasChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the scan another app asked for is cancelled, this screen ends too and passes the
        // cancel on to that app; a cancelled scan started from the grid leaves the grid open.
        if (requestCode == SCAN_REQUEST_CODE && intentScanRequest && resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (requestCode == UPLOAD_REQUEST_CODE && resultCode == R.id.action_document_upload) {
            List<Integer> uploaded = selectedPositions();
            dataModel.markSelectedAsUploaded();
            dataSetWasChanged();
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(ActivitySettings.DELETE_UPLOADED, false)) {
                resetAutomaticDelete = true;
                removeDocuments(uploaded, true);
            }
        }
    }

    private void startScan() {
        startActivityForResult(new Intent(this, ScanCoreActivity.class), SCAN_REQUEST_CODE);
    }

    /**
     * Each selection change goes through the model first, then the count label, the clip item and
     * the grid are refreshed.
     */
    private void selectUnselect(int position) {
        dataModel.selectUnselectDocument(position);
        updateActionMode();
        updateClipIcon();
        dataSetWasChanged();
    }

    /** Positions of the selected documents, in the order they were selected. */
    private List<Integer> selectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (Document document : dataModel.getSelectedElements()) {
            // indexOf matches by equals and gives -1 for a document that is no longer in the list.
            positions.add(dataModel.getDocuments().indexOf(document));
        }
        return positions;
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            ActionModeBinding actionModeBinding = ActionModeBinding.inflate(getLayoutInflater());
            multipleSelectionMenu = actionModeBinding.selectionMenu;
            // The count button selects all documents.
            multipleSelectionMenu.setOnClickListener(v -> {
                // Only unselected documents are passed to selectUnselectDocument, so the documents
                // that were already selected stay selected.
                for (int i = 0; i < dataModel.getSize(); i++) {
                    if (!dataModel.get(i).isSelected()) dataModel.selectUnselectDocument(i);
                }
                updateActionMode();
                updateClipIcon();
                dataSetWasChanged();
            });
            mode.setCustomView(actionModeBinding.getRoot());
            getMenuInflater().inflate(R.menu.activity_documents_action_mode, menu);
            // Kept so updateClipIcon can change the item as the selection changes; it is null
            // whenever the action mode is closed.
            clipItem = menu.findItem(R.id.action_clip);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // With nothing selected, every action is consumed but does nothing.
            if (dataModel.getCountSelected() == 0) return true;
            int id = item.getItemId();
            if (id == R.id.action_delete) {
                // A delete made by the user clears the flag, telling the undo bar this is not the
                // automatic delete that follows an upload.
                resetAutomaticDelete = false;
                removeDocuments(selectedPositions(), true);
            } else if (id == R.id.action_clip) {
                animateClipUnclip(selectedPositions());
            } else {
                // Any other item needs PDFs first; its id is carried through to onPDFCreated.
                createPdfs(id);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            clipItem = null;
            // Closing the mode in any way drops the whole selection.
            resetSelectedDocuments();
            dataSetWasChanged();
        }
    };

    /** One PDF per selected document; onPDFCreated goes on with the action once all are made. */
    private void createPdfs(int action) {
        // Clears paths left from an earlier run, since onPDFCreated and onDocumentShared read this
        // list.
        PaperScanApplication.filePdfPath.clear();
        List<Document> documents = dataModel.getSelectedElements();
        pdfAction = action;
        pdfsPending = documents.size();
        binding.spinnerLayout.setVisibility(View.VISIBLE);
        for (Document document : documents) {
            new PdfExportLib.CreatePDFTask(this).execute(document);
        }
    }

    @Override
    public void onPDFCreated() {
        // Decrements before the test: with 3 pending, the first two calls leave 2 and 1 and
        // return, and the third reaches 0 and goes on. A call made with none pending goes to -1,
        // falls through, and is reset to 0 on the next line.
        if (--pdfsPending > 0) return;
        pdfsPending = 0;
        binding.spinnerLayout.setVisibility(View.GONE);
        if (intentScanRequest) {
            Uri pdf = pdfUri(PaperScanApplication.filePdfPath.get(0));
            // FLAG_GRANT_READ_URI_PERMISSION lets the calling app read the content Uri served by
            // this app's FileProvider.
            setResult(RESULT_OK, new Intent().setDataAndType(pdf, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            finish();
        } else if (pdfAction == R.id.action_share) {
            // newInstance is told whether more than one PDF was made.
            ShareDialogFragment.newInstance(PaperScanApplication.filePdfPath.size() > 1)
                    .show(getSupportFragmentManager(), "share");
        } else if (pdfAction == R.id.action_upload) {
            startActivityForResult(new Intent(this, ActivityWelnoRenQuickUpload.class), UPLOAD_REQUEST_CODE);
        }
    }

    @Override
    public void onPDFCreationError(Throwable error) {
        // Posted with runOnUiThread because the spinner and the toast are views, which may only be
        // touched on the main thread; the error is logged on whichever thread reported it.
        runOnUiThread(() -> {
            pdfsPending = 0;
            binding.spinnerLayout.setVisibility(View.GONE);
            Toast.makeText(this, R.string.grid_pdf_error, Toast.LENGTH_LONG).show();
        });
        if (error != null) ErrorLogger.logError(error);
    }

    @Override
    public void onDocumentShared(String packageName) {
        ArrayList<Uri> pdfs = new ArrayList<>();
        for (String path : PaperScanApplication.filePdfPath) pdfs.add(pdfUri(path));
        // A single PDF goes out with ACTION_SEND and one Uri extra; two or more go out with
        // ACTION_SEND_MULTIPLE and a list, as those actions expect. setPackage sends the intent
        // straight to the chosen app.
        Intent intent = new Intent(pdfs.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setType("application/pdf").setPackage(packageName).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (pdfs.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pdfs);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, pdfs.get(0));
        }
        startActivity(intent);
    }

    private Uri pdfUri(String path) {
        // FileProvider serves the file under this authority only when the file lies inside one of
        // the provider's configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(this, FILE_PROVIDER, new File(path));
    }

    @Override
    public Context getContext() {
        // The activity itself serves as the context for the listener interfaces it implements.
        return this;
    }

    @Override
    public void onImageLoaded(Context context, String imageUrl, ImageManager.ViewHolder holder, Bitmap bitmap, boolean isFull) {
        // ImageManager has already put the thumbnail into the cell.
    }

    protected void updateClipIcon() {
        if (clipItem == null) return;
        int count = dataModel.getCountSelected();
        // One selected document with 3 pages shows unclip. One single-page document hides the
        // item, as does an empty selection. Two or more documents show clip, whatever their sizes.
        boolean unclip = count == 1 && dataModel.getFirstSelectedElement().size() > 1;
        clipItem.setVisible(count > 1 || unclip);
        clipItem.setIcon(unclip ? R.drawable.ic_grid_unclip : R.drawable.ic_grid_clip);
        clipItem.setTitle(unclip ? R.string.grid_action_unclip : R.string.grid_action_clip);
    }

    protected void resetSelectedDocuments() {
        dataModel.unselectAllDocuments();
    }

    protected void dataSetWasChanged() {
        mAdapter.notifyDataSetChanged();
        // The empty-state view is shown only while the model has no documents.
        binding.relativeLayoutEmpty.setVisibility(dataModel.getDocuments().isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected void updateActionMode() {
        if (mActionMode != null) {
            // For 3 selected documents the label is "3 " followed by the text of
            // R.string.selected.
            multipleSelectionMenu.setText(dataModel.getCountSelected() + " " + getString(R.string.selected));
        }
    }

    protected void scrollToPosition(int position) {
        mGridView.smoothScrollToPosition(position);
    }

    private class DocumentsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dataModel.getDocuments().size();
        }

        @Override
        public Object getItem(int position) {
            return dataModel.getDocuments().get(position);
        }

        @Override
        public long getItemId(int position) {
            // An item's id is its document's id, not its position.
            return dataModel.getDocuments().get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell is inflated once and then reused, with its holder kept in the tag. Every
            // visual property below is set again because a reused cell still shows its last
            // document.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.grid_item, parent, false);
                ThumbnailViewHolder holder = new ThumbnailViewHolder();
                holder.imageView_picture = convertView.findViewById(R.id.imageView_picture_grid);
                holder.textView_pages = convertView.findViewById(R.id.textView_pages);
                holder.imageView_paperClip = convertView.findViewById(R.id.imageView_paperClip);
                holder.icon_documentNew = convertView.findViewById(R.id.icon_documentNew);
                holder.textView_documentName = convertView.findViewById(R.id.textView_documentName);
                convertView.setTag(holder);
            }
            ThumbnailViewHolder holder = (ThumbnailViewHolder) convertView.getTag();
            Document document = dataModel.getDocuments().get(position);
            holder.position = position;
            holder.multiplePages = document.size() > 1;
            holder.selected = document.isSelected();
            holder.shared = document.isUploaded();

            holder.textView_documentName.setText(document.getNameIfChanged());
            holder.textView_pages.setText(String.valueOf(document.size()));
            int multiple = holder.multiplePages ? View.VISIBLE : View.INVISIBLE;
            holder.textView_pages.setVisibility(multiple);
            holder.imageView_paperClip.setVisibility(multiple);
            holder.icon_documentNew.setVisibility(holder.shared ? View.INVISIBLE : View.VISIBLE);
            LayerDrawable background = (LayerDrawable) holder.imageView_picture.getBackground();
            // Alpha 255 or 0 shows the first background layer only for multi-page documents and
            // the second layer only for selected ones. The cast requires the background to be a
            // LayerDrawable with at least two layers.
            background.getDrawable(0).setAlpha(holder.multiplePages ? 255 : 0);
            background.getDrawable(1).setAlpha(holder.selected ? 255 : 0);
            ((SelectableImageView) holder.imageView_picture).select(holder.selected ? document.getIndex() : -1);

            // The grid thumbnail is the document's first page, read from the picture storage
            // folder as the THUMBNAIL type.
            File thumbnail = new File(Constants.getStoragePicturePath(getContext()), document.getFirstPage().getFilename());
            imageManager.loadBitmap(getContext(), ActivityDocuments.this, thumbnail.getAbsolutePath(), holder, Constants.FileType.THUMBNAIL);
            return convertView;
        }
    }
}
