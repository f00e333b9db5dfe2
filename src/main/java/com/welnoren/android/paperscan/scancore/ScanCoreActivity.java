/*
 * Runs the camera scanning screen. A SurfaceView's surface callbacks go to a NativeInteractor, and
 * the native scan engine plus a background HandlerThread are started on create or resume and
 * stopped on pause or back. The nativeSetup flag makes engine setup happen once, and the
 * nativeRunning flag keeps each start paired with one stop. The engine reports back through
 * OnNativeScanListener. Preview start enables the capture button, save progress toggles a spinner,
 * errors become toasts, and onCloseRequest picks the activity result. It then either finishes or
 * starts a grayscale conversion, whose onElaborationFinished callback does the finishing. Flash
 * and grayscale settings come from the default SharedPreferences.
 */
package com.welnoren.android.paperscan.scancore;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.SensorPrivacyManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welnoren.android.paperscan.DataModel;
import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.ActivityImageCrop;
import com.welnoren.android.paperscan.application.EventTracking;
import com.welnoren.android.paperscan.application.PaperScanApplication;
import com.welnoren.android.paperscan.backend.ElaborationManager;
import com.welnoren.android.paperscan.utils.Constants;
import com.welnoren.android.paperscan.utils.ErrorLogger;
import com.welnoren.android.paperscan.utils.Log;
import com.welnoren.android.paperscan.utils.PaperScanLifecycleLogger;
import com.google.android.material.snackbar.Snackbar;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import kotlinx.coroutines.CoroutineScope;

/**
 * The activity is its own scan listener, elaboration listener and touch handler, so every engine,
 * conversion and surface-touch callback lands in this class.
 */
public class ScanCoreActivity extends AppCompatActivity implements NativeInteractor.OnNativeScanListener, ElaborationManager.OnElaborationListener, View.OnTouchListener, ErrorLogger.PaperScanActivity {
    private static final String TAG = "Activity";
    public final static String INTENT_ACTION_SCAN = "paperscan.intent.action.SCAN";
    public final static String INTENT_ACTION_MULTIPLE_SCAN = "paperscan.intent.action.MULTIPLE_SCAN";
    public final static String INTENT_ACTION_GET_CONTENT = "android.intent.action.GET_CONTENT";
    public static final int ANIMATION_DURATION = 500;
    public static final int FADE_IN_START_DELAY = 0;
    public static final int FADE_OUT_START_DELAY = 1500;
    /**
     * Static and 0 until the first onCreate writes the display size into it; every instance
     * overwrites it.
     */
    public static int SCREEN_HEIGHT = 0;
    public static int SCREEN_WIDTH = 0;
    /**
     * Public so code outside this class can reach the hint views; displayUsageInformation fades
     * both out and then sets them GONE.
     */
    public ImageView arrow = null;
    public TextView message = null;
    static {
        // Runs once when the class is initialised, before any instance exists; if the library
        // cannot be loaded, class init throws UnsatisfiedLinkError.
        System.loadLibrary("ScanCore");
    }
    private final int REQUEST_PERMISSION_CODE = 100;
    private NativeInteractor connector;
    private boolean flashOn;
    private SharedPreferences sharedPreferences;
    private boolean grayscale;
    private boolean manualCapture;
    /**
     * True from startCamera until onPause or onBackPressed stops the engine; onResume uses it to
     * avoid a second start.
     */
    private boolean nativeRunning = false;
    /**
     * Set once the engine setup succeeds and never reset, so a resume after a pause only reruns
     * the engine.
     */
    private boolean nativeSetup = false;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private ImageView captureImageview;
    private TextView textViewUsageInfo;
    private TextView textViewSave;
    private ProgressBar progressBar;
    private RelativeLayout captureLayout;
    /**
     * Both come from intent extras and are -1 when absent; onCloseRequest treats a negative value
     * as "new page" or "new document".
     */
    private int page, document;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getLifecycle().addObserver(new PaperScanLifecycleLogger(this));
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window shows, so the screen does not dim
        // during a scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.native_scancore);
        page = getIntent().getIntExtra("page", -1);
        document=getIntent().getIntExtra("document",-1);
        // The connector is added below as the surface holder callback, so it learns when the
        // preview surface is created and destroyed.
        connector = NativeInteractor.serviceLocator.invoke(this, this, page,document);
        SurfaceView view = findViewById(R.id.surfaceView);
        view.getHolder()
                .addCallback(connector);
        view.setOnTouchListener(this);
        //Layout
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        SCREEN_WIDTH = size.x;
        SCREEN_HEIGHT = size.y;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Forces the preview surface to the full display height taken from getSize above.
        params.height = SCREEN_HEIGHT;
        view.setLayoutParams(params);

        textViewUsageInfo = findViewById(R.id.textview_usageinfo);
        textViewSave = findViewById(R.id.textview_save);
        progressBar = findViewById(R.id.progressBar);

        this.captureImageview = findViewById(R.id.imageView_takePicture);
        // Stays disabled until previewStarted or hideSavingProgress enables it, so no capture is
        // requested before the preview runs.
        captureImageview.setEnabled(false);
        if (captureImageview != null) {
            captureImageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracking.trackEvent("manual_capture");
                    // Marks the capture as manual so that onCloseRequest opens the crop screen
                    // instead of returning an automatic-capture result.
                    manualCapture = true;
                    connector.takePicture(false);
                }
            });
        }

        captureLayout = findViewById(R.id.layout_pressToCapture);
        // Hidden at first; displayUsageInformation fades it in once the usage text has faded out.
        captureLayout.setVisibility(View.GONE);
        arrow = findViewById(R.id.arrow);
        message = findViewById(R.id.manualScanMessage);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        flashOn = sharedPreferences.getBoolean(getString(R.string.activity_flash_on), false);
        // Read here with the literal key "grayscale" and served by isGrayscaleSet; onCloseRequest
        // reads the same key again.
        grayscale = sharedPreferences.getBoolean("grayscale", false);
        SensorPrivacyManager sensorPrivacyManager = (SensorPrivacyManager) getContext().getSystemService(Context.SENSOR_PRIVACY_SERVICE);
        // A hint string is shown only on devices that offer a camera privacy toggle.
        if(sensorPrivacyManager.supportsSensorToggle(SensorPrivacyManager.Sensors.CAMERA)) {
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(com.welnoren.android.paperscan.R.string.if_the_camera_preview_is_black), Snackbar.LENGTH_LONG)
                    .show();
        }
        // Because this sets nativeRunning, the onResume that follows onCreate takes the "already
        // running" branch and does not start a second time.
        startCamera();

    }

    @Override
    protected void onStart() {
        DebugLogger.log(TAG, "onStart");
        super.onStart();
        EventTracking.trackEvent("ScanCoreActivity_OnStart");
    }

    @Override
    protected void onResume() {
        DebugLogger.log(TAG, "onResume");
        super.onResume();

        // No permission request is made here: without the camera permission the activity returns
        // RESULT_CANCELED and closes.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        } else if (nativeRunning) {
            Log.d(TAG, "process already running");
            return;
        } else {
            startCamera();
        }
    }

    /**
     * Order matters: one-time setup, then the running flag, then the background thread, flash mode
     * and reset capture flag, and only then runNative. Exceptions are logged and not rethrown.
     */
    private void startCamera() {
        Log.d(TAG, "permission for camera have been granted");

        displayUsageInformation();

        try {
            if (!nativeSetup) {
                Log.d(TAG, "set up native scan engine");
                connector.setupNative();
                nativeSetup = true;
            }

            // Set before runNative so that onPause or back still calls stopNative if the engine
            // starts.
            nativeRunning = true;
            Log.d(TAG, "start background thread");
            // Started before the engine runs, because getBackgroundHandler returns null while no
            // thread exists.
            startBackgroundThread();
            connector.changeFlashMode(flashOn);
            // Clears a manual tap left over from an earlier run, so the next automatic capture is
            // not routed to the crop screen.
            manualCapture = false;
            Log.d(TAG, "run native scan engine");
            connector.runNative();
        } catch (Exception e) {
            Log.d(TAG, "error on starting scan engine and camera: " + e.getMessage());
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages that are already due finish; join then blocks until the thread
        // ends. The fields are cleared only if the join is not interrupted.
        mBackgroundThread.quitSafely();

        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onPause() {
        DebugLogger.log(TAG, "onPause");
        // Stops the engine and thread only if they run; nativeSetup stays true, so the next resume
        // skips setup.
        if (nativeRunning) {
            nativeRunning = false;
            try {
                connector.stopNative();
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, e.getMessage(), e);
            }
            stopBackgroundThread();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /* -- Options ----------------------------------------------------------------------------- */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_scanscreen, menu);
        // The menu resource supplies the default icon, which this swaps when the restored
        // preference says the flash is on.
        if (flashOn) {
            menu.findItem(R.id.action_light).setIcon(R.drawable.ic_action_flash_on);
        }
        return true;
    }

    public void setFlashPreferences(boolean flashOn) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getString(R.string.activity_flash_on), flashOn);
        // commit writes the preference synchronously on the calling thread, here the UI thread.
        editor.commit();
    }

    @SuppressWarnings("ConstantConditions") @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_light:
                // Turning the flash on requires the camera-flash system feature and otherwise
                // shows a toast. Turning it off always succeeds. Both branches update the engine,
                // the icon and the stored preference.
                if (!flashOn) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        flashOn = true;
                        connector.changeFlashMode(flashOn);
                        item.setIcon(R.drawable.ic_action_flash_on);
                        setFlashPreferences(true);
                    } else {
                        Toast.makeText(this, getString(com.welnoren.android.paperscan.R.string.error_flash_mode), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    flashOn = false;
                    connector.changeFlashMode(flashOn);
                    item.setIcon(R.drawable.ic_action_flash_off);
                    setFlashPreferences(false);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void hideSavingProgress() {
        // Engine callbacks may arrive off the main thread, so view changes are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureImageview.setEnabled(true);
                textViewSave.setVisibility(View.GONE);
                // The progress bar's visibility also gates onBackPressed, so hiding it lets back
                // work again.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showSavingProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disabling capture while a save is shown blocks a second capture until
                // hideSavingProgress.
                captureImageview.setEnabled(false);
                textViewSave.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Timeline: the usage text fades after a 1500 ms delay over 500 ms, so it is gone at 2000 ms.
     * Its end action then fades in the capture layout and starts the arrow and message fade-outs,
     * which end at about 4000 ms.
     */
    private void displayUsageInformation() {
        textViewUsageInfo.setVisibility(View.VISIBLE);
        Runnable afterArrowFadeOut = new Runnable() {@Override public void run() {arrow.setVisibility(View.GONE);}};
        Runnable afterMessageFadeOut = new Runnable() {@Override public void run() {message.setVisibility(View.GONE);}};
        Runnable afterFadeOutRunnable = new Runnable() {
            @Override
            public void run() {
                textViewUsageInfo.setVisibility(View.GONE);
                fadeIn(captureLayout);
                fadeOut(arrow, afterArrowFadeOut);
                fadeOut(message, afterMessageFadeOut);
            };
        };
        fadeOut(textViewUsageInfo, afterFadeOutRunnable);
    }

    private void fadeIn(View v) {
        // Alpha is set to 0 before the view becomes visible, so it never appears at full opacity
        // before the animation starts.
        v.setAlpha(0.0f);
        v.setVisibility(View.VISIBLE);
        ViewPropertyAnimator viewPropertyAnimator = v.animate();
        viewPropertyAnimator.setStartDelay(FADE_IN_START_DELAY);
        viewPropertyAnimator.setDuration(ANIMATION_DURATION);
        viewPropertyAnimator.alpha(1.0f);
        viewPropertyAnimator.start();
    }

    private void fadeOut(View v, Runnable afterFadeOutRunnable) {
        ViewPropertyAnimator viewPropertyAnimator = v.animate();
        // The end action runs only if the animation completes; callers use it to set the view
        // GONE, since alpha 0 alone still takes layout space.
        viewPropertyAnimator.withEndAction(afterFadeOutRunnable);
        viewPropertyAnimator.setStartDelay(FADE_OUT_START_DELAY);
        viewPropertyAnimator.setDuration(ANIMATION_DURATION);
        viewPropertyAnimator.alpha(0.0f);
        viewPropertyAnimator.start();
    }

    @NonNull
    @Override
    public Context getContext() {
        // Returns the application context rather than the activity; onCreate uses it to look up
        // the sensor privacy service.
        return getApplicationContext();
    }

    @NonNull
    @Override
    public CoroutineScope getApplicationScope() {
        // The application-wide coroutine scope is passed on to DataModel and ElaborationManager in
        // onCloseRequest.
        return ((PaperScanApplication) getApplication()).getScope();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the save spinner is visible, so a save in progress is not
        // interrupted by leaving.
        if (progressBar.getVisibility()!= View.VISIBLE) {
            if (nativeRunning) {
                nativeRunning = false;
                try {
                    connector.stopNative();
                } catch (Exception e) {
                    SentryLogcatAdapter.e(TAG, e.getMessage(), e);
                }
                stopBackgroundThread();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onError(int errorID, @Nullable String errorDescription) {
        final Error error = new ScanningError("Error -- id " + errorID + ", " + errorDescription);
        SentryLogcatAdapter.e(TAG, error.getMessage(), error);
        // Resetting manualCapture means a capture after an error counts as automatic unless the
        // button is pressed again.
        manualCapture = false;
        runOnUiThread(() -> {
            // When a description is given, it is shown as is. Otherwise errorID is used as a
            // string resource id, so an id of 0 or an unknown id falls back to the generic text.
            if (errorDescription != null) {
                Toast.makeText(this, errorDescription, Toast.LENGTH_SHORT).show();
            } else {
                String text = "";
                try {
                    text = getString(errorID);
                } catch (Resources.NotFoundException ex) {
                    SentryLogcatAdapter.e(TAG, ex.getMessage(), ex);
                    text = "unknown error in scan core";
                }
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }

    @Override
    public void previewStarted() {
        //Make the takeButton clickable when the Camera starts to preview.
        new Handler(Looper.getMainLooper()).post(() -> captureImageview.setEnabled(true));
    }

    @Override
    public void onCloseRequest(boolean isAbort, String newFileName) {
        // Three outcomes: abort gives RESULT_CANCELED, manual capture opens the crop screen, and
        // automatic capture returns R.id.action_automatic_capture as the result code.
        // The saved page: the caller's, else the new last page of its document or of the new document (index 0).
        int documentPosition = document, pagePosition = page;
        if (!isAbort && document < 0) documentPosition = 0;
        // Example: page -1 and document 2, where document 2 now holds 5 pages, gives pagePosition
        // 4.
        if (!isAbort && page < 0) pagePosition = DataModel.getInstance(this, getApplicationScope()).getDocuments().get(documentPosition).size() - 1;
        if (isAbort) {
            setResult(RESULT_CANCELED);
        } else {
            if (manualCapture) {
                Intent intent = new Intent(this, ActivityImageCrop.class);
                // With this flag, the crop screen's result goes straight to whoever started this
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent.putExtra("imageUri", newFileName);
                intent.putExtra("pagePosition", pagePosition);
                intent.putExtra("documentPosition", documentPosition);
                intent.putExtra("manualCapture", true);
                startActivity(intent);
            } else {
                // A view id resource is reused as the result code to signal an automatic capture
                // to the caller.
                setResult(R.id.action_automatic_capture);
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean grayscaleSetting = preferences.getBoolean("grayscale", false);
        // With grayscale on, finish waits for onElaborationFinished. Otherwise the activity closes
        // right away, also after launching the crop screen.
        // A rescanned page is stored gray already (ScanPostProcessor.recreatePage): only new pages are converted.
        if (grayscaleSetting && page < 0) {
            String path = new File(Constants.getStoragePicturePath(getApplicationContext()), newFileName).getAbsolutePath();
            // This activity is passed as the listener, so onElaborationFinished will call finish
            // after convertColor is done.
            ElaborationManager manager = new ElaborationManager(this, getApplicationContext(), getApplicationScope(), documentPosition, pagePosition);
            manager.convertColor(path);
        } else {
            finish();
        }
    }

    @Override
    public boolean isGrayscaleSet() {
        // Returns the value read in onCreate, not a fresh read of the preference.
        return grayscale;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press triggers a focus; on release, performClick keeps click handling and
        // accessibility events working. Any other action returns false, but since down returned
        // true the gesture stays with this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                connector.focus();
                return true;
            case MotionEvent.ACTION_UP:
                v.performClick();
                return true;
        }
        return false;
    }

    @Override
    public ErrorLogger.PaperScanActivityName getName() {
        // Tags errors reported through ErrorLogger as coming from the scan screen.
        return ErrorLogger.PaperScanActivityName.SCAN;
    }

    @Override
    public void onElaborationFinished(boolean isSuccessful, int imageIndex) {
        // Finishes whatever the outcome; neither isSuccessful nor imageIndex is looked at.
        this.finish();
    }
}
