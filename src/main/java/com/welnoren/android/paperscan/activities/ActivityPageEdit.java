/*
 * Shows one scanned page full-screen for editing: the picture grows from the thumbnail rectangle
 * given in the intent extras to the full view, the user can crop, rotate, convert colors or
 * rescan, and leaving shrinks it back to the thumbnail. A 400 x 400 preview is shown first, while
 * ImageManager loads the full-size bitmap and hands it to onImageLoaded. Rotation and color
 * conversion run through ElaborationManager. The rewritten page comes back as a PAGE_CHANGED event
 * from DataModel, and onDataEvent passes it to onPageUpdate, which reloads the picture with an
 * animation chosen by the rotation and colorConversion flags. The visibility of spinnerLayout, set
 * by onSavingStateChanged, serves as the busy flag that blocks back, delete and the tool buttons.
 * Results set with setResult are resource ids telling the caller whether the page changed or the
 * delete action was chosen.
 */
package com.welnoren.android.paperscan.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Size;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.welnoren.android.paperscan.DataModel;
import com.welnoren.android.paperscan.ImageLoaderListener;
import com.welnoren.android.paperscan.ImageManager;
import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.logic.ZoomableImageView;
import com.welnoren.android.paperscan.application.EventTracking;
import com.welnoren.android.paperscan.application.PaperScanApplication;
import com.welnoren.android.paperscan.backend.ElaborationManager;
import com.welnoren.android.paperscan.model.Document;
import com.welnoren.android.paperscan.scancore.ScanCoreActivity;
import com.welnoren.android.paperscan.utils.CommonUtil;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.ErrorLogger;
import com.welnoren.android.paperscan.utils.ImageLoadingJob;
import com.welnoren.android.paperscan.utils.Log;
import com.welnoren.android.paperscan.utils.PaperScanLifecycleLogger;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own listener for elaboration results, image loads, zoom-out, clicks, long clicks,
 * data-model events and permission changes, so all of these callbacks share the fields below.
 */
public class ActivityPageEdit extends ActivityBasePermissionRequest
        implements ElaborationManager.OnElaborationListener, ImageLoaderListener,
        ZoomableImageView.OnZoomOutListener, View.OnClickListener, View.OnLongClickListener,
        DataModel.DataObserver, ErrorLogger.PaperScanActivity, ActivityBasePermissionRequest.PermissionChanged{

    private static final String TAG = "ActivityPageEdit";
    /**
     * Duration in milliseconds shared by the enter and exit animations of the picture and by the
     * background fade, so the three stay in step.
     */
    private static final int ANIM_DURATION = 250;

    // boolean for onSavingStateChanged
    private static final boolean ON_SAVING = true;
    private static final boolean ON_SAVED = false;

    /**
     * Height of the theme's action bar in pixels, read in onCreate and used only to offset the
     * long-click toasts from the bottom edge.
     */
    private int mActionBarSize;
    /**
     * Screen orientation at the time the caller measured the thumbnail; runExitAnimation compares
     * it with the current one to decide whether the thumbnail rectangle can still be targeted.
     */
    private int mOriginalOrientation;

    /**
     * Background of the top-level layout; its alpha is animated from 0 to 255 on enter and back to
     * 0 on exit, so the backdrop fades together with the moving picture.
     */
    private Drawable mBackground;
    private ViewGroup mTopLevelLayout;
    /**
     * Translation in pixels from the view's laid-out position to the thumbnail, and the scale that
     * fits the view onto it; set by initData, used as start values on enter and as end values on
     * exit.
     */
    private int mStartLeftDelta;
    private int mStartTopDelta;
    private float startScale;

    private LinearLayout toolbarLayout;
    private RelativeLayout spinnerLayout;
    private ImageButton buttonCrop;
    private ImageButton buttonColor;
    private ImageButton buttonRescan;
    private ImageButton buttonRotation;
    private ZoomableImageView zoomableImageView;
    private ImageView animatedImage;
    private MenuItem menuItemDelete;
    private ActionBar mActionBar;

    /**
     * Page rotation at entry, from the intent; runExitAnimation compares it with the page's
     * current rotation.
     */
    private int rotationDegrees;

    /**
     * Index of the document in dataModel.getDocuments() and of the page within it; most lookups in
     * this class go through these two.
     */
    private int mDocumentPosition;
    private int mPagePosition;

    private DataModel dataModel;

    private final List<DataModel.MODEL_EVENT_NAME> uiEvents = Arrays.asList( // we listen only to some events here
            DataModel.MODEL_EVENT_NAME.PAGE_CHANGED);
    /**
     * File name of the page relative to the picture storage directory; each path here is built by
     * resolving it under that directory, and it is also passed on to the crop screen.
     */
    private String imageUri;
    private boolean mPaused;
    /**
     * Reused output buffer for getLocationOnScreen, holding x then y.
     */
    private int[] screenLocation = new int[2];
    /**
     * rotation and colorConversion mark the operation in flight; onPageUpdate and onImageLoaded
     * read them to pick the swap animation, and they are cleared when the new bitmap arrives or
     * when elaboration fails.
     */
    private boolean rotation = false;
    private boolean colorConversion = false;
    /**
     * Set once any page update reaches this screen; decides which result code a delete sends back.
     */
    private boolean pageUpdated = false;
    /**
     * True while the rotation overlay spins; onClick ignores rotation taps meanwhile.
     */
    private boolean isAnimating;
    /**
     * Half of the amount by which the scaled view overshoots the thumbnail along one side;
     * initData subtracts it so the view is centred on the thumbnail.
     */
    private float deltaWidth;
    private float deltaHeight;
    /**
     * Screen size supplied by the caller; the exit path uses nine tenths of it as the bound when
     * it refits a rotated picture.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * When true, onPageUpdate reloads the full picture straight away, without any swap animation.
     */
    private boolean startCropAfterManualRescan = false;

    private ImageManager imageManager;
    /**
     * Latest full-size bitmap from a plain load; kept so enterAnimationEndAction can show it when
     * it arrived while the view was still disabled.
     */
    private Bitmap fullImage;
    /**
     * Target handed to every imageManager.loadBitmap call; its imageView_picture is
     * zoomableImageView.
     */
    private ImageManager.ViewHolder viewHolder;

    /**
     * Decelerating interpolator used only by the enter animation.
     */
    private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();

    /**
     * Thumbnail rectangle in screen pixels from the intent extras; thumbnailStartLeft is moved in
     * runExitAnimation when the page was turned by a quarter.
     */
    private int thumbnailStartTop;
    private int thumbnailStartLeft;
    private int thumbnailWidth;
    private int thumbnailHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getLifecycle().addObserver(new PaperScanLifecycleLogger(this));
        super.onCreate(savedInstanceState);
        setOnPermissionChangedListener(this);

        // Relative file name of the page; missing from the intent it is null and the paths below
        // fall back to the storage directory itself.
        imageUri             = getIntent().getStringExtra("imageUri");
        final File imageFile = new File(Constants.getStoragePicturePath(getApplicationContext()), imageUri);
        final String picturePath = imageFile.getAbsolutePath();


        // Requests a preview with a 400 x 400 size from the FULL file before the layout is even
        // set, so something is ready for the enter animation; the full-size bitmap is requested
        // later in performOpenAnimation.
        Size previewSize = new Size(400, 400);
        String fullPicturePath = picturePath + Constants.FileType.FULL.getSuffix();
        ImageLoadingJob imageLoadingJob = new ImageLoadingJob(previewSize, fullPicturePath, this);
        imageLoadingJob.loadBitmap();

        setContentView(R.layout.activity_page_edit);
        setSupportActionBar(findViewById(R.id.toolbar));
        mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        PaperScanApplication application = (PaperScanApplication) getApplication();
        dataModel = DataModel.Companion.getInstance(getBaseContext(), application.getScope());
        // PAGE_CHANGED stays registered from here until onDestroy, so it remains registered while
        // another activity such as the crop screen covers this one; DATA_BASE_ERROR is registered
        // only between onResume and onPause.
        dataModel.registerForEvents(this, uiEvents);

        imageManager = ImageManager.getInstance();


        // Resolves the theme's actionBarSize attribute into pixels; the TypedArray has to be
        // recycled after reading.
        TypedArray attr = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        mActionBarSize = (int) attr.getDimension(0, 0);
        attr.recycle();

        mTopLevelLayout = findViewById(R.id.topLevelLayout_edit);
        mBackground = new ColorDrawable(getResources().getColor(R.color.tile_back_mono));
        // The ColorDrawable is kept in mBackground because its alpha is animated later; it starts
        // opaque, and runEnterAnimation fades it in from 0.
        setBackgroundAPISwitch(mTopLevelLayout, mBackground);

        toolbarLayout = findViewById(R.id.toolbarLayout);
        spinnerLayout = findViewById(R.id.spinnerLayout);
        zoomableImageView = findViewById(R.id.zoomable_image_edit);
        zoomableImageView.setOnZoomOutListener(this);

        // Missing extras give -1 for both positions and 0 degrees for the rotation.
        mDocumentPosition = getIntent().getIntExtra("documentPosition", -1);
        mPagePosition = getIntent().getIntExtra("pagePosition", -1);
        rotationDegrees = getIntent().getIntExtra("rotationDegrees", 0);

        // Get actionbar and set title
        // Set page name in edit page
        if (getIntent().getStringExtra("documentName") != null)
        {
            // The documentName extra only selects which title to show; the document itself is
            // looked up by position.
            Document document = dataModel.getDocuments().get(mDocumentPosition);
            if (document == null)
                throw new NullPointerException("Did not find document at index " + mDocumentPosition);
            // Fills the string's ? with the 1-based page number and % with the page count: page
            // position 2 in a five-page document puts 3 and 5 into the title.
            String title = getString(R.string.page).replace("?", Integer.toString(mPagePosition + 1));
            title = title.replace("%", Integer.toString(document.size()));
            mActionBar.setTitle(title);
        } else {
            mActionBar.setTitle(getString(R.string.action_edit));
        }

        // get imageButtons in toolbar and set OnClickListener
        buttonCrop   = findViewById(R.id.buttonCrop);
        buttonColor  = findViewById(R.id.buttonColor);
        buttonRescan = findViewById(R.id.buttonRescan);
        buttonRotation = findViewById(R.id.buttonRotation);
        buttonCrop.setOnClickListener(this);
        buttonColor.setOnClickListener(this);
        buttonRescan.setOnClickListener(this);
        buttonRotation.setOnClickListener(this);
        buttonCrop.setOnLongClickListener(this);
        buttonColor.setOnLongClickListener(this);
        buttonRescan.setOnLongClickListener(this);
        buttonRotation.setOnLongClickListener(this);

        // Color Conversion Icon
        if (!dataModel.getDocuments().get(mDocumentPosition).getPage(mPagePosition).hasOriginalColors())
            buttonColor.setImageResource(R.drawable.ic_action_color);

        // No full-size bitmap yet; onImageLoaded fills it.
        fullImage = null;

        viewHolder = new ImageManager.ViewHolder();
        viewHolder.imageView_picture = zoomableImageView;
        performOpenAnimation(savedInstanceState, imageLoadingJob);
    }

    /**
     * Reads the thumbnail geometry the caller put in the extras, shows the preview, and either
     * waits for the first layout pass to run the enter animation or, after recreation, only
     * recomputes the start values; then it starts the full-size load, whose bitmap arrives in
     * onImageLoaded.
     */
    private void performOpenAnimation(Bundle savedInstanceState, ImageLoadingJob imageLoadingJob) {
        Bundle bundle = getIntent().getExtras();
        thumbnailStartTop = bundle.getInt("com.welnoren.android.paperscan.startTop");
        thumbnailStartLeft = bundle.getInt("com.welnoren.android.paperscan.startLeft");
        thumbnailWidth = bundle.getInt("com.welnoren.android.paperscan.width");
        thumbnailHeight = bundle.getInt("com.welnoren.android.paperscan.height");
        mOriginalOrientation = bundle.getInt("com.welnoren.android.paperscan.orientation");
        screenWidth = bundle.getInt("com.welnoren.android.paperscan.screenWidth");
        screenHeight = bundle.getInt("com.welnoren.android.paperscan.screenHeight");

        imageLoadingJob.setBitmap(zoomableImageView);

        // Disabled so onImageLoaded holds the full image back until enterAnimationEndAction
        // enables the view.
        zoomableImageView.setEnabled(false);

        // A saved state means the activity was recreated, for example after a rotation. The enter
        // animation is skipped, but the start values are still computed, once the view is laid
        // out, because the exit animation needs them.
        if(savedInstanceState == null) {
            final ViewTreeObserver observer = zoomableImageView.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Removed first so the animation starts only once; returning true lets this
                    // frame draw with the start transform already applied, so the first visible
                    // frame shows the picture over the thumbnail.
                    zoomableImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                    initData(thumbnailStartLeft, thumbnailStartTop, thumbnailWidth, thumbnailHeight);
                    runEnterAnimation();

                    return true;
                }
            });
        } else {
            // Posted so it runs after layout, when the view's size and screen position are known;
            // the view is enabled at once because there is no enter animation to wait for.
            zoomableImageView.post(() -> initData(thumbnailStartLeft, thumbnailStartTop, thumbnailWidth, thumbnailHeight));
            zoomableImageView.setEnabled(true);
        }

        final File imageFile = new File(Constants.getStoragePicturePath(getApplicationContext()), imageUri);
        String picturePath = imageFile.getAbsolutePath();

        // Full-size load with this activity as listener; its result may arrive before or after the
        // enter animation ends, and onImageLoaded handles both cases.
        imageManager.loadBitmap(getBaseContext(), this, picturePath, viewHolder, Constants.FileType.FULL);
    }

    /**
     * Turns a thumbnail rectangle in screen coordinates into the start scale and translation of
     * zoomableImageView. It reads the view's laid-out size and screen position, so it must run
     * only after layout; that is why the first call sits in onPreDraw (or a post after a restore).
     */
    private void initData(int left, int top, int width, int height) {
        // mStartLeftDelta and mStartTopDelta first hold the offset between the thumbnail's and the
        // view's top-left corners, then are adjusted for centring below.
        zoomableImageView.getLocationOnScreen(screenLocation);
        mStartLeftDelta = left - screenLocation[0];
        mStartTopDelta = top - screenLocation[1];

        // Scale starting image to fit the thumbnail
        if ( ((float) zoomableImageView.getWidth() / zoomableImageView.getHeight()) > ((float) width / height)) {
            // When the view is relatively wider than the thumbnail, heights are matched and the
            // extra width is split evenly on both sides; otherwise widths are matched and the
            // extra height is split.
            startScale = (float) height / zoomableImageView.getHeight();
            deltaWidth = (startScale * zoomableImageView.getWidth() - width) / 2;
            mStartLeftDelta -= deltaWidth;
        } else {
            // Example: view 1080 x 1920 at screen (0, 200), thumbnail 200 x 300 at (100, 400);
            // 0.5625 is not above 0.667, so startScale = 200 / 1080 ≈ 0.185, scaled height ≈
            // 355.6, deltaHeight ≈ 27.8, and mStartTopDelta = 200 - 27.8, truncated to 172 by the
            // int compound assignment.
            startScale = (float) width / zoomableImageView.getWidth();
            deltaHeight = ( startScale * zoomableImageView.getHeight() - height) / 2;
            mStartTopDelta -= deltaHeight;
        }
    }

    private void runEnterAnimation() {
        // Pivot at the top-left corner because initData's deltas assume scaling anchored there;
        // with the default centre pivot the scaled view would not land on the thumbnail.
        zoomableImageView.setPivotX(0);
        zoomableImageView.setPivotY(0);
        zoomableImageView.setScaleX(startScale);
        zoomableImageView.setScaleY(startScale);
        zoomableImageView.setTranslationX(mStartLeftDelta);
        zoomableImageView.setTranslationY(mStartTopDelta);

        // Grows the view back to its laid-out size and place while the background fades in;
        // enterAnimationEndAction then enables interaction.
        CommonUtil.withEndActionAPISwitch(zoomableImageView.animate()
                .setDuration(ANIM_DURATION)
                .scaleX(1).scaleY(1)
                .translationX(0).translationY(0)
                .setInterpolator(sDecelerator), new Runnable() {
            @Override
            public void run() {
                enterAnimationEndAction();
            }
        });

        // Alpha runs from 0 to 255 over the same 250 ms, so the backdrop is fully opaque when the
        // picture settles.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", new int[]{0, 255});
        bgAnim.setDuration(ANIM_DURATION);
        bgAnim.start();
    }

    private void enterAnimationEndAction() {
        // Show high res picture
        if (fullImage != null)
        {
            zoomableImageView.setImageBitmap(fullImage);
        }
        zoomableImageView.setEnabled(true);

        toolbarLayout.setVisibility(View.VISIBLE);
        // With openCropActivity set, the crop screen opens straight after the enter animation and
        // the toolbar becomes visible without sliding in.
        if(getIntent().getBooleanExtra("openCropActivity", false))
        {
            // show crop activity immediately
            Intent cropIntent = new Intent(this, ActivityImageCrop.class);
            cropIntent.putExtra("imageUri", imageUri);
            cropIntent.putExtra("pagePosition", mPagePosition);
            cropIntent.putExtra("documentPosition", mDocumentPosition);
            ActivityPageEdit.this.startActivity(cropIntent);

        }else {
            // translate actionbar
            Animation slideUp = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_up);
            toolbarLayout.startAnimation(slideUp);
        }

    }

    @Override
    public void onResume() {
        // Reset on every resume so the buttons are usable after returning from crop or rescan;
        // while a rotation or color conversion still runs (spinner shown) they stay disabled.
        if (spinnerLayout.getVisibility() != View.VISIBLE) {
            buttonColor.setEnabled(true);
            buttonRotation.setEnabled(true);
        }

        mPaused   = false;
        super.onResume();

        // Database errors are listened for only while the screen is resumed; onPause removes the
        // same registration.
        dataModel.registerForEvents(this, Arrays.asList(
                DataModel.MODEL_EVENT_NAME.DATA_BASE_ERROR)
        );
    }

    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();

        dataModel.unregisterForEvents(this, Arrays.asList(
                DataModel.MODEL_EVENT_NAME.DATA_BASE_ERROR)
        );
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        dataModel.unregisterForEvents(this, uiEvents);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionMenu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_page_edit_menu, optionMenu);

        menuItemDelete = optionMenu.findItem(R.id.action_delete);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Up goes through onBackPressed, so it is blocked in the same way while work is in
        // progress.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_delete) {
            // The item is disabled by onSavingStateChanged while a rotation or color conversion
            // runs; a tap then does nothing but is still consumed.
            if(menuItemDelete.isEnabled()) {
                // Result codes are resource ids: the cancel-page result, combined with update when
                // any change reached this screen before the delete.
                if(pageUpdated)
                {
                    setResult(R.id.action_update_and_cancel_page);
                } else {
                    setResult(R.id.action_cancel_page);
                }
                runExitAnimationAndFinish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static void setBackgroundAPISwitch(ViewGroup layout, Drawable background) {
        layout.setBackground(background);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the spinner shows, and super.onBackPressed is not called: leaving
        // goes through the exit animation, which calls finish when it ends.
        if(spinnerLayout.getVisibility() != View.VISIBLE) {
            runExitAnimationAndFinish();
        }
    }

    private void runExitAnimationAndFinish() {
        // Restores the app title and drops the up arrow before the toolbar slides out.
        setTitle(getString(R.string.app_name));
        mActionBar.setDisplayHomeAsUpEnabled(false);

        runExitAnimation(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // No window transition, since the exit animation has already shrunk the picture onto the
        // thumbnail.
        overridePendingTransition(0, 0);
    }

    private void runExitAnimation(final Runnable endAction) {
        // Disabled so touches cannot move the picture during the shrink, and the zoom is reset so
        // the animation starts from the unzoomed picture.
        zoomableImageView.setEnabled(false);
        zoomableImageView.resetScaleFactor();

        boolean fadeImage = false;

        // After an orientation change the caller's thumbnail coordinates no longer match this
        // layout, so the picture shrinks about its centre to startScale without translation and
        // fades out.
        if (getResources().getConfiguration().orientation != mOriginalOrientation) {
            // device was rotated
            zoomableImageView.setPivotX( zoomableImageView.getWidth() / 2 );
            zoomableImageView.setPivotY( zoomableImageView.getHeight() / 2 );
            mStartLeftDelta = 0;
            mStartTopDelta = 0;
            fadeImage = true;
        } else {
            // Otherwise the rotation at entry is compared with the page's current one; a
            // difference of 90 or 270, for example 0 then 270, means the picture's width and
            // height swapped, so the target rectangle is refitted.
            Document document = dataModel.getDocuments().get(mDocumentPosition);
            int currentRotationDegree = document.getPage(mPagePosition).getRotationDegrees();

            int pictureRotated = Math.abs(rotationDegrees - currentRotationDegree);

            if (pictureRotated != 0 && pictureRotated != 180) {
                // Image was rotated, we have to adapt
                // Get image size
                int[] imageSize = CommonUtil.getMaxSize(zoomableImageView.getDrawable(),
                        (screenWidth / 10 * 9), (screenHeight / 10 * 9));
                // Without a size the shrink keeps the start values of the unrotated thumbnail.
                if (imageSize == null) {
                    Log.d(TAG, "could not compute final size");
                } else {
                    // slide x start/end value but keep image center
                    thumbnailStartLeft = (thumbnailStartLeft * 2 + thumbnailWidth - imageSize[0]) / 2;

                    // The new left keeps the thumbnail's horizontal centre for a target width of
                    // imageSize[0]: left 100, width 200 and new width 300 give (200 + 200 - 300) /
                    // 2 = 50, centre 200 both times; the bound passed to getMaxSize is nine tenths
                    // of the screen in int arithmetic, 972 for 1080, and imageSize replaces the
                    // thumbnail size when initData recomputes the end values.
                    initData(thumbnailStartLeft, thumbnailStartTop, imageSize[0], imageSize[1]);
                }
            }

        }

        // Reverses the enter animation: back to startScale and the start deltas, with endAction
        // run when it ends.
        CommonUtil.withEndActionAPISwitch(zoomableImageView.animate()
                 .setDuration(ANIM_DURATION)
                 .scaleX(startScale).scaleY(startScale)
                 .translationX(mStartLeftDelta).translationY(mStartTopDelta),
                 endAction);
        // The fade uses the view's own animator, so it keeps the 250 ms duration set above.
        if (fadeImage) {
            zoomableImageView.animate().alpha(0);
        }

        // Fades the backdrop from its current alpha down to 0.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0);
        bgAnim.setDuration(ANIM_DURATION);
        bgAnim.start();

        // hide actionbar
        toolbarLayout.setVisibility(View.INVISIBLE);
        Animation slideOut = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_out_down);
        toolbarLayout.startAnimation(slideOut);

    }

    @Override
    public void onZoomOut() {
        // A zoom-out reported by the view leaves the screen like Back, including the busy check.
        onBackPressed();
    }

    /**
     * Reacts to a rewritten page file: marks the result as changed, reloads imagePath with an
     * animation matched to the operation in flight, ends the busy state and refreshes the color
     * button icon. onDataEvent calls it after dropping the stale cache entry.
     */
    public void onPageUpdate(String imagePath) {

        // After a page update we got a result
        pageUpdated = true;
        // action_crop is the result for any change, also after rotation or color conversion; a
        // later delete replaces it.
        setResult(R.id.action_crop);

        if(startCropAfterManualRescan) {
            imageManager.loadBitmap(getBaseContext(), this, imagePath, viewHolder, Constants.FileType.FULL);
        } else if (rotation){
                // An overlay copy of the current picture is spun instead of the real view, which
                // stays hidden until the rotated bitmap arrives and onImageLoaded removes the
                // overlay.
                animatedImage = new ImageView(this);

                ViewGroup.LayoutParams cParams = zoomableImageView.getLayoutParams();
                animatedImage.setLayoutParams(cParams);
                animatedImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                animatedImage.setImageDrawable(zoomableImageView.getDrawable());
                mTopLevelLayout.addView(animatedImage);

                animatedImage.setPivotX( zoomableImageView.getWidth() / 2 );
                animatedImage.setPivotY( zoomableImageView.getHeight() / 2 );

                float left, right, bottom, top;
                float newHeight;
                float newWidth;

                Rect imageBounds = zoomableImageView.getDrawable().getBounds();

                left = imageBounds.left;
                right = imageBounds.right;
                top = imageBounds.top;
                bottom = imageBounds.bottom;

                // width and height are the drawable's bounds; the scales below fit the
                // quarter-turned overlay inside the view.
                int width  = (int) (right - left);
                int height = (int) (bottom - top);

                // Example, portrait case: view 1080 x 1920, bounds 1080 x 1440; newHeight = 1080 *
                // 1080 / 1920 in int arithmetic = 607 and newWidth = 1080, then scaleY = 607 /
                // 1080 ≈ 0.56 and, since 1440 is not above 1920, scaleX = 1080 / 1440 = 0.75.
                if (width > height) {
                    newHeight = zoomableImageView.getHeight();
                    newWidth = (zoomableImageView.getHeight() * height) / zoomableImageView.getWidth();
                } else {
                    newHeight = (zoomableImageView.getWidth() * width) / zoomableImageView.getHeight();
                    newWidth = zoomableImageView.getWidth();
                }
                float scaleX;
                float scaleY;

                // Each scale divides the new extent by the picture's extent across the turn; in
                // each branch one divisor is replaced by the view's extent when the picture is
                // larger than the view.
                if (width > height) {
                    scaleX = newWidth / height;
                    if(width > zoomableImageView.getWidth()) {
                        scaleY = newHeight / zoomableImageView.getWidth();
                    } else {
                        scaleY = newHeight / width;
                    }
                } else {
                    scaleY = newHeight / width;
                    if(height > zoomableImageView.getHeight()) {
                        scaleX = newWidth / zoomableImageView.getHeight();
                    } else {
                        scaleX = newWidth / height;
                    }
                }
                zoomableImageView.setVisibility(View.INVISIBLE);

                // Turns the overlay a quarter counter-clockwise in 300 ms; the full bitmap load
                // starts only when the spin ends, so the overlay is removed only after the turn.
                animatedImage.animate()
                        .rotation(-90)
                        .setDuration(300L)
                        .scaleX(scaleX)
                        .scaleY(scaleY)
                        .setListener(new Animator.AnimatorListener() {

                            public void onAnimationStart(Animator animation) {
                                isAnimating = true;
                            }

                            public void onAnimationEnd(Animator animation) {

                                isAnimating = false;
                                imageManager.loadBitmap(getBaseContext(), ActivityPageEdit.this, imagePath, viewHolder, Constants.FileType.FULL);

                            }

                            public void onAnimationCancel(Animator animation) {}

                            public void onAnimationRepeat(Animator animation) {}

                        });

        } else if (colorConversion) {
            // A snapshot of the old picture is laid over the view while the converted bitmap
            // loads, so onImageLoaded can fade it out as a cross-fade.
            animatedImage = new ImageView(this);

            ViewGroup.LayoutParams cParams = zoomableImageView.getLayoutParams();
            animatedImage.setLayoutParams(cParams);
            animatedImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            animatedImage.setImageDrawable(zoomableImageView.getDrawable());
            mTopLevelLayout.addView(animatedImage);
            imageManager.loadBitmap(getBaseContext(), this, imagePath, viewHolder, Constants.FileType.FULL);
        } else {
            // Without a pending operation the new picture is loaded with a null listener instead
            // of this activity.
            imageManager.loadBitmap(getBaseContext(), null, imagePath, viewHolder, Constants.FileType.FULL);
        }

        if (spinnerLayout.getVisibility() == View.VISIBLE) {
            onSavingStateChanged(ON_SAVED);
        }

        // Color Conversion Icon after ON_SAVED
        if (!dataModel.getDocuments().get(mDocumentPosition).getPage(mPagePosition).hasOriginalColors())
            buttonColor.setImageResource(R.drawable.ic_action_color);
        else
            buttonColor.setImageResource(R.drawable.ic_action_grayscale);
    }

    /**
     * Handles loads that named this activity as listener. The rotation and color branches only
     * tear down the overlay and do not set the bitmap themselves; only the plain branch keeps the
     * bitmap in fullImage.
     */
    @Override
    public void onImageLoaded(Context context, String imagePath, ImageManager.ViewHolder viewHolder,
                              Bitmap bitmap, boolean fromCache) {

        if (spinnerLayout.getVisibility() == View.VISIBLE) {
            onSavingStateChanged(ON_SAVED);
        }

        if (rotation) {
            // Clearing the flag first means the next load takes the plain path.
            rotation = false;
            zoomableImageView.setVisibility(View.VISIBLE);
            mTopLevelLayout.removeView(animatedImage);
        } else if (colorConversion) {
            colorConversion = false;
            // Fades the overlay over 300 ms and removes it after the same delay, revealing the
            // converted picture underneath.
            animatedImage.animate().alpha(0).setDuration(300L);
            mTopLevelLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTopLevelLayout.removeView(animatedImage);
                }
            }, 300);

        } else {
            fullImage = bitmap;
            // While the view is still disabled, as during the enter animation, the bitmap is only
            // stored and enterAnimationEndAction shows it.
            if (fullImage != null && zoomableImageView.isEnabled()) {
                zoomableImageView.setImageBitmap(fullImage);
            }
        }
    }

    /**
     * handle CLICK events for crop, rotate, color and rescan
     */
    @Override
    public void onClick(View v) {
        // Opens the crop screen with the same extras as the automatic crop in
        // enterAnimationEndAction.
        if (v.getId() == R.id.buttonCrop) {
            EventTracking.trackEvent("crop_document");

            Intent cropIntent = new Intent(this, ActivityImageCrop.class);
            cropIntent.putExtra("imageUri", imageUri);
            cropIntent.putExtra("pagePosition", mPagePosition);
            cropIntent.putExtra("documentPosition", mDocumentPosition);
            ActivityPageEdit.this.startActivity(cropIntent);

        } else if (v.getId() == R.id.buttonRotation) {
            // Taps during the spin are ignored; otherwise the flag is set before the work starts,
            // so onPageUpdate later picks the rotation animation.
            if (isAnimating == false) {
                EventTracking.trackEvent("rotate_document");
                rotation = true;
                ActivityPageEdit.this.onSavingStateChanged(ON_SAVING);
                zoomableImageView.resetScaleFactor();
                File imageFile = new File(Constants.getStoragePicturePath(getApplicationContext()), imageUri);
                String picturePath = imageFile.getAbsolutePath();
                // A new ElaborationManager per tap, bound to this page, with this activity as its
                // listener.
                ElaborationManager em = new ElaborationManager(this, getApplicationContext(), ((PaperScanApplication) getApplication()).getScope(), mDocumentPosition, mPagePosition);
                em.rotate(picturePath);
            }
        } else if (v.getId() == R.id.buttonColor) {
            // Same flow as rotation, without the isAnimating check.
            EventTracking.trackEvent("convert_color_document");
            colorConversion = true;
            ActivityPageEdit.this.onSavingStateChanged(ON_SAVING);
            zoomableImageView.resetScaleFactor();
            File imageFile = new File(Constants.getStoragePicturePath(getApplicationContext()), imageUri);
            String picturePath = imageFile.getAbsolutePath();
            ElaborationManager em = new ElaborationManager(this, getApplicationContext(), ((PaperScanApplication) getApplication()).getScope(), mDocumentPosition, mPagePosition);
            em.convertColor(picturePath);
        } else if (v.getId() == R.id.buttonRescan) {
            EventTracking.trackEvent("rescan_document");

            // The positions go to the scanner under the keys document and page, and the result
            // comes back under SCAN_ACTIVITY_REQUEST_CODE.
            Intent scanIntent = new Intent(this, ScanCoreActivity.class);
            scanIntent.putExtra("document", mDocumentPosition);
            scanIntent.putExtra("page", mPagePosition);

            startActivityForResult(scanIntent, SCAN_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Make vibration for longClick
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);

        if(view.getId() == R.id.buttonCrop) {
            Toast cropToast = Toast.makeText(this, R.string.action_crop, Toast.LENGTH_SHORT);
            cropToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 40, mActionBarSize + 40);
            cropToast.show();
        } else if (view.getId() == R.id.buttonColor) {
            Toast colorToast = Toast.makeText(this, R.string.action_colors, Toast.LENGTH_SHORT);
            colorToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 40, mActionBarSize + 40);
            colorToast.show();
        } else if (view.getId() == R.id.buttonRotation) {
            Toast rotationToast = Toast.makeText(this, R.string.action_rotation, Toast.LENGTH_SHORT);
            rotationToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, mActionBarSize + 40);
            rotationToast.show();
        } else if(view.getId() == R.id.buttonRescan) {
            Toast rescanToast = Toast.makeText(this, R.string.action_rescan, Toast.LENGTH_SHORT);
            rescanToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, mActionBarSize + 40);
            rescanToast.show();
        }
        // Returning true consumes the long click, so no click follows it.
        return true;
    }

    /**  Called during ImageProcessing as rotate and color conversing to disable Buttons
     *   and show the ProgressBar Spinner
     * @param onSave True while ImageProcessing is running;
     *               False on save
     */
    public void onSavingStateChanged(final boolean onSave) {
        // Runs the change on the UI thread, directly if already there, so callers need not be on
        // it. The spinner visibility set here is the busy flag read by onBackPressed, onResume,
        // onPageUpdate and onImageLoaded.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onSave) {
                    buttonCrop.setEnabled(false);
                    buttonCrop.setImageResource(R.drawable.ic_action_crop_off);
                    buttonColor.setEnabled(false);
                    // The disabled icon still shows which color mode the page is in.
                    Document document = dataModel.getDocuments().get(mDocumentPosition);
                    if (document.getPage(mPagePosition).hasOriginalColors())
                        buttonColor.setImageResource(R.drawable.ic_action_grayscale_off);
                    else
                        buttonColor.setImageResource(R.drawable.ic_action_color_off);
                    buttonRotation.setEnabled(false);
                    buttonRotation.setImageResource(R.drawable.ic_action_rotate_left_off);
                    buttonRescan.setEnabled(false);
                    buttonRescan.setImageResource(R.drawable.ic_action_refresh_off);
                    menuItemDelete.setEnabled(false);
                    menuItemDelete.setIcon(R.drawable.ic_action_delete_off);
                    spinnerLayout.setVisibility(View.VISIBLE);

                } else { // after onSave is done
                    buttonCrop.setEnabled(true);
                    buttonCrop.setImageResource(R.drawable.ic_action_crop);
                    buttonColor.setEnabled(true);
                    Document document = dataModel.getDocuments().get(mDocumentPosition);
                    if (document.getPage(mPagePosition).hasOriginalColors())
                        buttonColor.setImageResource(R.drawable.ic_action_grayscale);
                    else
                        buttonColor.setImageResource(R.drawable.ic_action_color);
                    buttonRotation.setEnabled(true);
                    buttonRotation.setImageResource(R.drawable.ic_action_rotate_left);
                    buttonRescan.setEnabled(true);
                    buttonRescan.setImageResource(R.drawable.ic_action_refresh);
                    menuItemDelete.setEnabled(true);
                    menuItemDelete.setIcon(R.drawable.ic_action_delete_active);
                    spinnerLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * show Toast if picture could not be processed
     * @param elaborationSucceeded true if action was successful
     */
    @Override
    public void onElaborationFinished(boolean elaborationSucceeded, int messageId) {
        // Always ends the busy state; on failure the operation flags are cleared as well, so a
        // later load takes the plain path, and messageId names the text of the toast.
        onSavingStateChanged(ON_SAVED);
        if (elaborationSucceeded == false) {
            rotation = false;
            colorConversion = false;
            String toastMessage = getString(messageId);
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /* ON Result*/
    private static final int SCAN_ACTIVITY_REQUEST_CODE = 43;

    @Override
    public void onDataEvent(DataModel.ModelEvent event) {
        switch(event.getCurrentEvent())
        {
            case PAGE_CHANGED:
            {
                Log.d(TAG, "data event: PAGE_CHANGED");
                // Only the first document and page position of the event are used, and the page is
                // looked up from them rather than from this screen's positions; the local imageUri
                // shadows the field.
                int docPos = event.getDocPositions().get(0);
                int pagePos = event.getPagePositions().get(0);

                Document document = dataModel.getDocuments().get(docPos);
                String imageUri = document.getPage(pagePos).getFilename();
                String imagePath = (new File(Constants.getStoragePicturePath(getApplicationContext()), imageUri)).getAbsolutePath();
                // The files were rewritten under the same name: the cached bitmaps are stale.
                imageManager.removeBitmapToMemoryCache(imagePath);

                onPageUpdate(imagePath);
                break;
            }
        }
    }

    @Override
    public ErrorLogger.PaperScanActivityName getName() {
        // Identifies this screen to ErrorLogger.
        return ErrorLogger.PaperScanActivityName.EDIT;
    }

    @Override
    public void onCameraPermissionChanged(Boolean hasCameraPermission) {
        // Rescan needs the camera, so its button follows the permission state.
        buttonRescan.setEnabled(hasCameraPermission);
    }

    @Override
    public void onImagePickerPermissionChanged(Boolean hasImagePickerPermission) {}


}
