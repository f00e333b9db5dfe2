/*
 * Runs one image edit of a scanned page on a background AsyncTask and then records the result in
 * the shared DataModel. The constructor looks up the document and page by position and copies the
 * page's rotation, corners, color flag and filename. One action method (crop, rotate, scan,
 * convertColor or importFromGallery) then sets the file, coordinates, rotation, color and
 * elaboration kind and calls start. doInBackground may import a gallery image and then runs
 * post-processing, and onPostExecute creates a document, adds a page or updates the page according
 * to the elaboration kind. The listener hears success only when the model's save callback fires.
 */
package com.welnoren.android.paperscan.backend;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welnoren.android.paperscan.DataModel;
import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.model.Document;
import com.welnoren.android.paperscan.model.Page;
import com.welnoren.android.paperscan.model.PageData;
import com.welnoren.android.paperscan.scancore.PostProcInterface;
import com.welnoren.android.paperscan.scancore.PostProcessingInterface;
import com.welnoren.android.paperscan.utils.CommonUtil;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.Log;
import com.welnoren.android.paperscan.utils.NameGeneratorKt;

import io.sentry.android.core.SentryLogcatAdapter;

import kotlinx.coroutines.CoroutineScope;

public class ElaborationManager extends AsyncTask<Void, Integer, Integer> implements DataModel.DataObserver {

    private String TAG = "Elaboration";
    private Context context;
    private OnElaborationListener listener;
    private CoroutineScope workScope;
    private Page page = null;
    private Document document = null;
    private Uri uri;
    private int maxWidth;
    private int maxHeight;
    private DataModel model;
    private int pagePosition;
    private int documentPosition;
    private Elaboration elaboration;
    private int rotationDegrees = 0;
    private float coordinates[];
    private String file;
    private ColorOperation color;
    /**
     * Starts true and is overwritten from the page in the constructor; convertColor flips it so
     * the stored PageData records the new color state.
     */
    private boolean hasOriginalColors = true;

    public ElaborationManager(OnElaborationListener listener, Context context, CoroutineScope workScope, int documentPosition, int pagePosition) {
        this.context = context;
        this.workScope = workScope;
        this.listener = listener;
        this.pagePosition = pagePosition;
        this.documentPosition = documentPosition;
        // A negative documentPosition leaves both document and page null, which scan maps to
        // SCAN_NEW_DOCUMENT.
        if (documentPosition >= 0) {
            document = DataModel.Companion.getInstance(context, workScope).getDocuments().get(documentPosition);
        }
        if (document != null) {
            if (pagePosition >=0) {
                // A negative pagePosition, or one past the last page, leaves page null, so scan
                // adds a new page instead of rescanning.
                if (pagePosition < document.size()) {
                    page = document.getPage(pagePosition);
                    rotationDegrees = page.getRotationDegrees();
                    coordinates = page.getCorners();
                    hasOriginalColors = page.hasOriginalColors();
                    file = page.getFilename();
                }
            }
        }
        color = ColorOperation.NONE;
        elaboration = Elaboration.NONE;
    }

    public void crop(String previewFile, float[] coord) {
        // Needs both an existing document and page; otherwise the listener is told of the failure
        // at once and no task runs. Grayscale is requested again for a page not in original colors
        // so the re-rendered image stays gray.
        if ((document != null) && (page != null)) {
            file = previewFile;
            coordinates = coord;
            rotationDegrees = page.getRotationDegrees();
            if (!page.hasOriginalColors()) {
                color = ColorOperation.TO_GRAYSCALE;
            }
            elaboration = Elaboration.CROP_PAGE;
            start();
        } else {
            listener.onElaborationFinished(false, R.string.toast_error_saving_image);
        }
    }

    public void rotate(String previewFile) {
        if ((document != null) && (page != null)) {
            file = previewFile;
            coordinates = page.getCorners();
            rotationDegrees = page.getRotationDegrees();
            // Adding 270 modulo 360 turns the page a quarter turn: 0 becomes 270, 270 becomes 180,
            // 90 becomes 0.
            rotationDegrees = (rotationDegrees + 270) % 360;
            if (!page.hasOriginalColors()) {
                color = ColorOperation.TO_GRAYSCALE;
            }
            elaboration = Elaboration.ROTATE_PAGE;
            start();
        } else {
            listener.onElaborationFinished(false, R.string.toast_error_saving_image);
        }
    }

    /**
     * Unlike the other actions this never fails early; whether document and page are null picks a
     * new document, a new page or a rescan. When black is false, color stays NONE.
     */
    public void scan(String previewFile, float[] coord, int rotation, boolean black) {
        file = previewFile;
        coordinates = coord;
        rotationDegrees = rotation;
        if (black) {
            color = ColorOperation.TO_GRAYSCALE;
        }
        if (document == null) {
            elaboration = Elaboration.SCAN_NEW_DOCUMENT; // if so also page is null
        } else if (page == null) {
            elaboration = Elaboration.SCAN_NEW_PAGE; // add page
        } else {
            elaboration = Elaboration.RESCAN_PAGE;
        }
        start();
    }

    public void convertColor(String previewFile) {
        if ((document != null) && (page != null)) {
            if (page.hasOriginalColors()) {
                file = previewFile;
                coordinates = page.getCorners();
                rotationDegrees = page.getRotationDegrees();
                color = ColorOperation.TO_GRAYSCALE;
            } else {
                file = previewFile;
                coordinates = page.getCorners();
                rotationDegrees = page.getRotationDegrees();
                color = ColorOperation.TO_FULL_COLORS;
            }
            // The operation is chosen from the page's current state before the flag flips, so a
            // color page gets TO_GRAYSCALE and stores false.
            hasOriginalColors = !hasOriginalColors;
            elaboration = Elaboration.CONVERT_COLOR;
            start();
        } else {
            listener.onElaborationFinished(false, R.string.toast_error_saving_image);
        }
    }

    public void importFromGallery(Uri uri, int maxWidth, int maxHeight, boolean black) {
        this.uri = uri;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        // The four corners of the unit square, given as x,y pairs.
        coordinates = new float[]{0, 1, 1, 1, 1, 0, 0, 0};
        rotationDegrees = 0;
        if (black) {
            color = ColorOperation.TO_GRAYSCALE;
        }
        elaboration = Elaboration.IMPORT_DOCUMENT;
        start();
    }

    private void start() {
        // AsyncTask.execute throws IllegalStateException on a second call, so each instance can
        // run only one action.
        execute();
    }

    // Result codes: -2 means success, -1 means an error occurred
    @Override
    protected Integer doInBackground(Void ... params) {
        // ImportManager writes the picture to storage and returns its path without suffix, which
        // becomes the base file name; a null path ends the task with -1.
        if (this.elaboration.equals(Elaboration.IMPORT_DOCUMENT)) {
            ImportManager importManager = new ImportManager(context, uri, maxWidth, maxHeight);
            file = importManager.importImage();
            if (file == null) {
                return -1;
            }
        }
        // NONE skips post-processing and counts as success.
        return Elaboration.NONE == elaboration ? -2 : postProcessImage();
    }

    private int postProcessImage() {
        // The base name gets the ORIGINAL, FULL and THUMBNAIL suffixes, giving three paths handed
        // to the post-processor in that order.
        String files[] = {file + Constants.FileType.ORIGINAL.getSuffix(), file + Constants.FileType.FULL.getSuffix(),
                file + Constants.FileType.THUMBNAIL.getSuffix()};

        try {
            PostProcessingInterface ppInterface = new PostProcInterface();
            ppInterface.construct(files, context.getAssets());
            // 300 dp is converted to pixels for the device. Grayscale is requested only for
            // TO_GRAYSCALE, so TO_FULL_COLORS and NONE both pass false, and elaboration.getValue()
            // selects the mode.
            ppInterface.execute(coordinates, CommonUtil.dpToPx(context, 300),
                    rotationDegrees, (color == ColorOperation.TO_GRAYSCALE), elaboration.getValue());
        } catch (PostProcessingInterface.PostProductionException e) {
            // The failure is logged through Sentry and mapped to -1, which onPostExecute reports
            // as the generic saving error.
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
            return -1;
        }
        return -2;
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        // Runs on the UI thread after doInBackground; -2 means success, and any other code reports
        // failure.
        if (resultCode == -2) {
            String name;
            switch (elaboration) {
                case IMPORT_DOCUMENT:
                case SCAN_NEW_DOCUMENT:
                    model = DataModel.Companion.getInstance(context,workScope);
                    // Only the last path segment is stored as the page name, e.g. "/dir/scan_abc"
                    // becomes "scan_abc".
                    name = file.substring(file.lastIndexOf("/") +1);
                    Document doc = new Document(0, NameGeneratorKt.genDocumentName(context),0);
                    Page page = new Page(0,name, coordinates);
                    if (model != null) {
                        // The new document and its first page are passed to the model together,
                        // and onDataSaved runs from the model's completion callback.
                        model.createNewDocument(doc, page,() -> {
                            this.onDataSaved();
                        });
                    } else {
                        listener.onElaborationFinished(false, R.string.toast_error_saving_image);
                    }
                    break;
                case SCAN_NEW_PAGE:
                    model = DataModel.Companion.getInstance(context,workScope);
                    name = file.substring(file.lastIndexOf("/") +1);
                    // Assigns the page field, which is null whenever this case is reached.
                    page = new Page(0, name, coordinates);
                    if (model != null) {
                        model.createNewPage(documentPosition, page,() -> {
                            this.onDataSaved();
                        });
                    } else {
                        listener.onElaborationFinished(false, R.string.toast_error_saving_image);
                    }
                    break;
                case RESCAN_PAGE:
                case CROP_PAGE:
                case ROTATE_PAGE:
                case CONVERT_COLOR:
                    // this.page is the page found by the constructor; the PageData carries the new
                    // corners, rotation, color flag and file name to replace it at the same
                    // document and page positions.
                    if (this.page != null) {
                        name = file.substring(file.lastIndexOf("/") +1);
                        PageData data = new PageData(coordinates, rotationDegrees, hasOriginalColors, name);
                        Log.d(TAG, "update page; coords " + data.getCorners().toString() + "; rot " +
                                data.getRotationDegrees() + "; file " + data.getFileName());
                        DataModel.Companion.getInstance(context,workScope).updatePage(documentPosition, pagePosition, data,
                                () -> {
                                    this.onDataSaved();
                                });
                    } else {
                        listener.onElaborationFinished(false, R.string.toast_error_saving_image);
                    }
                    break;
                default:
                    break;
            }
        } else {
            listener.onElaborationFinished(false,R.string.toast_error_saving_image);
        }
    }

    @Override
    public void onDataEvent(DataModel.ModelEvent event) {
        //ignored
    }

    public void onDataSaved() {
        listener.onElaborationFinished(true,0);
    }

    public void onDataSavingError(int resultCode) {
        // Passes the model's result code straight on to the listener.
        listener.onElaborationFinished(false,resultCode);
    }

    public interface OnElaborationListener {
        /**
         * ok is true with code 0 on success; on failure the code is
         * R.string.toast_error_saving_image set here, or whatever onDataSavingError receives.
         */
        void onElaborationFinished(boolean ok, int resultCodeError);
    }

    /**
     * The value is passed to the post-processor as its mode: 0 for scans, import and crop, 1 for
     * rotation, 2 for color conversion. NONE's -1 is never sent because doInBackground skips
     * post-processing for NONE.
     */
    public enum Elaboration {
        SCAN_NEW_DOCUMENT(0),
        SCAN_NEW_PAGE(0),
        RESCAN_PAGE(0),
        IMPORT_DOCUMENT(0),
        CROP_PAGE(0),
        ROTATE_PAGE(1),
        CONVERT_COLOR(2),
        NONE(-1);

        private final int value;

        Elaboration(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ColorOperation {
        TO_FULL_COLORS,
        TO_GRAYSCALE,
        NONE
    }
}
