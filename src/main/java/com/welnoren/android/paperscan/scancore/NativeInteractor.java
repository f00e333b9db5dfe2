/*
 * Runs the native "ScanCore" engine alongside the camera. runNative creates and starts the core,
 * surfaceChanged records the drawing surface, and initialize sets up the camera, polls the core
 * for an OpenGL texture and starts the preview into a SurfaceTexture built on it. On each frame,
 * onFrameAvailable collects native errors, copies the camera image into the core's texture and,
 * when the core keeps reporting low variance, triggers an automatic capture. The capture callbacks
 * take the latest quad coordinates and pass the image to AfterCaptureCoordinator, which reports
 * success or failure to the listener. The steps share state through boolean flags read from
 * Handler callbacks.
 */
package com.welnoren.android.paperscan.scancore;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.lifecycle.LifecycleOwner;

import com.welnoren.android.paperscan.DataModel;
import com.welnoren.android.paperscan.application.EventTracking;
import com.welnoren.android.paperscan.backend.AfterCaptureCoordinator;
import com.welnoren.android.paperscan.utils.CommonUtil;
import com.welnoren.android.paperscan.utils.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function4;

import kotlinx.coroutines.CoroutineScope;

/**
 * Bridges the native scan core with the camera preview, error tracking and capture handling.
 */

public class NativeInteractor implements
        SurfaceHolder.Callback,
        SurfaceTexture.OnFrameAvailableListener,
        IOnPictureTakenListener {
    private final static String TAG = "NativeInteractor";

    static {
        // Loaded when the class is first initialized; every native method below depends on this
        // library.
        System.loadLibrary("ScanCore");
    }

    /**
     * Lifecycle flags for the core; the checks that read them only print errors and never stop the
     * call.
     */
    private boolean coreInitialized;
    private boolean coreRunning;
    private boolean coreShutdown;

    /**
     * Filled by onBeforeTakingPicture and handed to post-processing in onPictureTaken.
     */
    public float[] fullCoordinates = null;

    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Preview target built in textureAcquired on the core's texture; released in stopStream or
     * onPictureTaken.
     */
    private SurfaceTexture sTexture = null;
    private SurfaceData sData = null;
    protected OnNativeScanListener activity = null;
    private LifecycleOwner processOwner = null;
    /**
     * Bound to the looper of the thread that constructs this object, so texture polling and
     * variance re-checks run on that thread.
     */
    private Handler handler = null;

    //scanCoreBooleans
    protected Boolean previewStarted = false;
    /**
     * True only after the preview has started on the core texture; reset by stopStream so the next
     * initialize sets the camera up again.
     */
    private boolean initialized = false;
    protected boolean isShutdown = false;
    /**
     * While true, frames are ignored and focus requests are dropped; set by stopNative, cleared by
     * initialize.
     */
    protected boolean livestreamDisabled = false;
    /**
     * Blocks a second capture until onPictureTaken clears it; while it is set, stopStream leaves
     * the preview running.
     */
    private boolean takesPicture = false;
    /**
     * Lets runNative initialize immediately when the surface arrived before the core was started.
     */
    private boolean surfaceDataAvailable = false;

    //trackingVariables
    private boolean checksVarianceOverTime = false;

    //error checking
    private boolean criticalErrorWasFound = false;
    /**
     * Native and mutex-failure errors, scanned on every frame by criticalErrorFound.
     */
    private List<ScanCoreError> errors = new ArrayList<>();

    /**
     * Both -1 means a new scan; otherwise they select the existing document page being rescanned.
     */
    private int pagePosition, documentPosition;
    protected CameraHelper cameraHelper;

    /**
     * Public and non-final, so it can be reassigned to create instances differently.
     */
    public static Function4<OnNativeScanListener, LifecycleOwner, Integer, Integer, NativeInteractor> serviceLocator = (notifier, lifecycleOwner, pagePosition, documentPosition) ->   new NativeInteractor(notifier, lifecycleOwner, pagePosition, documentPosition);


    public NativeInteractor(OnNativeScanListener activity, LifecycleOwner processOwner, int pagePosition, int documentPosition) {
        handler = new Handler();
        this.activity = activity;
        this.processOwner = processOwner;
        this.pagePosition = pagePosition;
        this.documentPosition = documentPosition;
        this.cameraHelper = new CameraHelper(activity, this);
    }

    public void setupNative() {
        ScanCoreError coreInitError = ScanCoreError.errorOnTrue(coreInitialized, ScanCoreError.CORE_ERROR_PRESET.ANDROID_CORE_ALREADY_INITIALIZED, activity);
        ScanCoreError.print(activity, coreInitError);

        // This only clears coreInitialized, which is set back to true right after initCore.
        resetStateMachineVariables();
        initCore(false);
        coreInitialized = true;
        coreShutdown = false;
    }

    public void runNative() {
        // Sets up the core lazily, so a caller may go straight to runNative.
        if (!coreInitialized) setupNative();
        ScanCoreError coreRunError = ScanCoreError.errorOnTrue(coreRunning, ScanCoreError.CORE_ERROR_PRESET.ANDROID_CORE_ALREADY_INITIALIZED, activity);
        ScanCoreError.print(activity, coreRunError);
        ScanCoreError coreShutDownError = ScanCoreError.errorOnTrue(coreShutdown, ScanCoreError.CORE_ERROR_PRESET.ANDROID_CORE_SHUTTING_DOWN, activity);
        ScanCoreError.print(activity, coreShutDownError);
        Log.d(TAG, "start native scan engine");
        startCore(); 
        coreRunning = true;
        // Whichever arrives second, the surface or the running core, triggers initialize: here
        // when the surface came first, otherwise in surfaceChanged.
        if (!initialized && surfaceDataAvailable) {
            initialize();
        }
    }

    public void stopNative() {
        ScanCoreError coreRunningError = ScanCoreError.errorOnFalse(coreRunning, ScanCoreError.CORE_ERROR_PRESET.ANDROID_CORE_NOT_RUNNING, activity);
        ScanCoreError.print(activity, coreRunningError);
        ScanCoreError coreShutDownError = ScanCoreError.errorOnTrue(coreShutdown, ScanCoreError.CORE_ERROR_PRESET.ANDROID_CORE_ALREADY_SHUTDOWN, activity);
        ScanCoreError.print(activity, coreShutDownError);
        // Set before teardown so frames that arrive meanwhile are skipped by onFrameAvailable.
        livestreamDisabled = true;
        coreShutdown = true;
        Log.d(TAG, "shut down native scan engine");
        stopAndDestroyCore();
        coreInitialized = false;
        stopStream();
        coreRunning = false;
        // Reset so the listener is told again about the preview after the next start.
        previewStarted = false;
    }

    public void resetStateMachineVariables() {
        coreInitialized = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surface changed");
        setSurface(holder.getSurface(), width, height);
        // initialize needs a running core; before that, runNative calls it once the surface is
        // known.
        if (coreRunning)
            initialize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
            // Blocks the calling thread for 500 ms before the surface data is dropped; an
            // interruption is only logged.
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, e.getMessage(), e);
            }
        // Cleared so a later runNative waits for the next surfaceChanged instead of using a
        // destroyed surface.
        sData = null;
        surfaceDataAvailable = false;
    }

    public void focus() {
        // Focus is skipped while streaming is stopped or a capture is in progress.
        if (!livestreamDisabled && !takesPicture)
            cameraHelper.focus();
    }

    native private static void setCoreSurface(Surface s, int surfaceWidth, int surfaceHeight, int resolutionWidth, int resolutionHeight);
    /**
     * Snapshot of the surface and its size taken in setSurface; it has no setters.
     */
    public class SurfaceData {
        private Surface surface;
        private int width, height;

        public SurfaceData(Surface s, int width, int height) {
            this.surface = s;
            this.width = width;
            this.height = height;
        }
        public int getWidth() {
            return width;
        }
        public int getHeight() {
            return height;
        }
        public Surface getSurface() {
            return surface;
        }
    }

    public void setSurface(Surface s, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        sData = new SurfaceData(s, width, height);
        surfaceDataAvailable = true;
    }

    /**
     * Clears the stop flags on every call. Camera setup and texture polling happen only while not
     * yet initialized, but the core surface is pushed every time, for example after a size change.
     */
    public void initialize() {
        isShutdown = false;
        livestreamDisabled = false;
        takesPicture = false;
        if (!initialized) {
            Log.d(TAG, "set up camera");
            cameraHelper.setUp(surfaceWidth, surfaceHeight) ;

            if (activity != null) {
                // Polls the native core for its texture, retrying up to 50 times
                final Runnable getTextureRunnable = new Runnable() {
                    private int tryCount = 0;
                    @Override
                    public void run() {
                        int textureId = getCoreTexture();
                        // A negative id means the core has not created its texture yet.
                        if (textureId >= 0) {
                            textureAcquired(textureId);
                            return;
                        }
                        // tryCount reaches 51 on the 51st failed poll, so there are at most 51
                        // polls 5 ms apart (about 250 ms of delays); after that polling stops
                        // silently and initialized stays false.
                        if (++this.tryCount > 50){
                            return;
                        }
                        handler.postDelayed(this, 5);
                    }
                };
                // Queued at the front so the first poll runs before other pending messages.
                handler.postAtFrontOfQueue(getTextureRunnable);
            }
        }
        // Runs at once, before the texture is found, using the camera resolution chosen by setUp
        // above; sData must already be set by setSurface.
        setCoreSurface(sData.getSurface(), sData.getWidth(), sData.getHeight(), cameraHelper.getResolutionWidth(), cameraHelper.getResolutionHeight());
    }

    /**
     * Wraps the core's texture id in a SurfaceTexture and registers this object for its frames;
     * initialized becomes true only after the preview has started.
     */
    private void textureAcquired(int textureId) {
        sTexture = new SurfaceTexture(textureId);
        sTexture.setOnFrameAvailableListener(this);
        Log.d(TAG, "start preview");
        cameraHelper.startPreview(sTexture);
        initialized = true;
    }

    public void stopStream() {
        ScanCoreError coreStreamError = ScanCoreError.errorOnTrue(isShutdown, ScanCoreError.CORE_ERROR_PRESET.ANDROID_CORE_ALREADY_SHUTDOWN, activity);
        ScanCoreError.print(activity, coreStreamError);

        isShutdown = true;
        // During a capture the preview and texture are left alone; otherwise the preview is
        // stopped and the texture released.
        if (!takesPicture) {
            Log.d(TAG, "stop preview");
            cameraHelper.stopPreview();
            if (sTexture != null) sTexture.release();
        }
        sTexture = null;
        initialized = false;
    }

    protected void changeFlashMode(boolean flashEnabled) {
        Log.d(TAG, "change flash mode");
        cameraHelper.changeFlashMode(flashEnabled);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        registerNativeErrors();

        // Errors are checked before any drawing, so a critical error closes the screen instead of
        // handling the frame.
        if (criticalErrorFound()) {
            activity.onCloseRequest(true, null);
            return;
        }

        if (!livestreamDisabled && !isShutdown) {
            updateTexture();
            // Variance is evaluated only while the camera reports focus.
            if (cameraHelper.isFocused()) {
              checkVariance();
            }
            // Notifies the listener once per start; stopNative resets the flag.
            if (!previewStarted) {
                previewStarted = true;
                activity.previewStarted();
            }
        }
    }

    public void registerNativeErrors() {
        final int[] tmpErrors = getCoreErrors();
        // Native errors come as a flat int array read in pairs, for example {3,7,5,2} yields two
        // errors built from (3,7) and (5,2); an array with fewer than two values is ignored.
        if (tmpErrors == null || tmpErrors.length <= 1) return;

        // errors come as pairs of values
        for(int i = 0; i < tmpErrors.length; i+=2) {

            ScanCoreError error = new ScanCoreError(activity, tmpErrors[i], tmpErrors[i+1]);
            ScanCoreError.print(activity, error);
            errors.add(error);
        }
    }
    /**
     * Once a critical error has been seen, the result stays true and the list is no longer
     * scanned. Until then, any mutex-failure entry also returns true. The list is cleared after a
     * scan once it holds more than 25 entries: 26 stored errors are counted in this call and gone
     * in the next.
     */
    public boolean criticalErrorFound() {
        int mutexErrors = 0;
        if (!criticalErrorWasFound) {
            for (ScanCoreError error : errors) {
                if (error.isCritical)
                    criticalErrorWasFound = true;
                if (error.errorID == ScanCoreError.CORE_ERROR_PRESET.NATIVE_CORE_MUTEX_FAIL.errorID) {
                    mutexErrors++;
                }
            }
            if (errors.size() > 25) errors.clear();
        }
        return criticalErrorWasFound || mutexErrors > 0;

    }

    public void updateTexture() {
        boolean contextThere = false;
        // The core's context must be held while updateTexImage copies the camera frame. It is
        // released before updateCoreTexture, and contextThere stops the finally block from
        // releasing it a second time.
        if (setCoreContext(true)) {
            try {
                sTexture.updateTexImage();
                manualRegisterOnOpenGLError();
                setCoreContext(false);
                contextThere = true;
                updateCoreTexture();
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, e.getMessage(), e);
            } finally {
                if (!contextThere)
                    setCoreContext(false);
            }
        } else {
            // Could not take the context; the queued mutex failure makes criticalErrorFound close
            // the screen on the next frame.
            errors.add(ScanCoreError.makeError(ScanCoreError.CORE_ERROR_PRESET.NATIVE_CORE_MUTEX_FAIL, activity));
        }
    }

    public void checkVariance() {
        // While a check is pending, later frames return here, so only one delayed re-check is
        // queued at a time.
        if(checksVarianceOverTime || !hasLowVariance()) return;
        checksVarianceOverTime = true;
        toggleLineColor(true);
        if (CommonUtil.deviceToLog(CommonUtil.getDeviceModel())) {
            Map<String, String> props = new HashMap<>();
            props.put("Device", CommonUtil.getDeviceModel());
            EventTracking.trackEvent("Scan_Successful", props);
        }
        // Runs 10 ms later. If variance is still low and no capture is running, it captures;
        // otherwise it clears the latch and resets the line color, so a later frame can start a
        // new check.
        Runnable checkVarianceRunnable = new Runnable() {
            @Override
            public void run() {
                if (takesPicture || !hasLowVariance()) {
                    checksVarianceOverTime = false;
                    toggleLineColor(false);
                } else {
                    EventTracking.trackEvent("automatic_capture");
                    takePicture(true);
                }
            }
        };
        handler.postDelayed(checkVarianceRunnable, 10);
    }

    public void takePicture(boolean skipAutoFocus) {
        // takesPicture stays true until onPictureTaken, so repeated manual or automatic triggers
        // take only one picture.
        if (takesPicture) return;
            takesPicture = true;
            cameraHelper.takePicture();
    }
    public boolean isRescan() {
        // A rescan needs both positions set; either one at -1 means a new scan.
        if(documentPosition != -1 && pagePosition != -1) {
            return true;
        }
        return false;
    }
    public float[] getFullCoordinates(float x, float y) {
        // The arguments are swapped here, and onBeforeTakingPicture swaps them too:
        // onBeforeTakingPicture(a, b) calls getFullCoordinates(b, a), which calls
        // getLatestCoordinates(a, b), so the native side gets the original order.
        float[] tmpCoor =  getLatestCoordinates(y, x);
        float[] fullCoordinates;
        if(tmpCoor != null) {
            fullCoordinates = tmpCoor;
        } else {
            // Fallback when the core has no quad: eight fixed values, the same default
            // PostProcInterface uses for null coordinates.
            fullCoordinates = new float[]{0.0f, 1.f, 1.f, 1.f, 1.f, 0.f, 0.f, 0.f};
        }
        return fullCoordinates;
    }
    @Override
    public void onBeforeTakingPicture(float x, float y) {
        fullCoordinates = getFullCoordinates(y, x);
    }

    @Override
    public void onPictureTaken(byte[] data) {

        // Saving happens only while the texture exists; stopStream clears it, and then the picture
        // is dropped.
        if (sTexture != null) {
            sTexture.release();
            String filename = null;
            activity.showSavingProgress();
            if(isRescan()) {
                // For a rescan the existing page's filename is looked up so the save can reuse it.
                filename = DataModel.Companion.getInstance(activity.getContext(), activity.getApplicationScope())
                        .getDocuments()
                        .get(documentPosition)
                        .getPage(pagePosition)
                        .getFilename();
            }
            AfterCaptureCoordinator.PostProcessingParameters pps =
                    new AfterCaptureCoordinator.PostProcessingParameters(documentPosition,
                            pagePosition,
                            fullCoordinates,
                            activity.isGrayscaleSet());
            new AfterCaptureCoordinator(processOwner,
                    activity.getContext(),
                    activity.getApplicationScope())
                    .saveScan(data,
                            filename,
                            pps,
                            this::onSuccessfulScan,
                            this::onErrorAfterScan);

        }
        // Cleared in every case, so captures are allowed again even when nothing was saved.
        takesPicture = false;
    }

    /**
     * Reports the error, hides the progress indicator and closes with the error flag set.
     */
    protected void onErrorAfterScan(int resID) {
        activity.onError(resID, null);
        activity.hideSavingProgress();
        activity.onCloseRequest(true, null);
    }
    protected void onSuccessfulScan(String filepath) {
        // Closes without error and passes the saved file path.
        activity.onCloseRequest(false, filepath);
    }
    /**
     * Callbacks and context the interactor needs from its host: preview and close notifications,
     * progress display, the grayscale setting and the scopes used for saving.
     */
    public interface OnNativeScanListener {

        void previewStarted();

        Context getContext();

        CoroutineScope getApplicationScope();

        void showSavingProgress();
        void hideSavingProgress();

        void onCloseRequest(boolean error, String path);
        void onError(int resID, String errorDescription);

        boolean isGrayscaleSet();

        public Handler getBackgroundHandler();
    }

    /**
     * These are static and receive no instance, so all NativeInteractor objects share one native
     * core.
     */
    native private static void updateCoreTexture();
    native private static int getCoreTexture();
    native private static void manualRegisterOnOpenGLError();
    native private static int[] getCoreErrors();
    native private static void toggleLineColor(boolean found);
    native private static float[] getLatestCoordinates(float x, float y);
    native private static void initCore(boolean debug);
    native private static void startCore();
    native private static void stopAndDestroyCore();
    /**
     * Returns false when the context cannot be taken; updateTexture records that as a mutex
     * failure.
     */
    native private static boolean setCoreContext(boolean set);
    native private static boolean hasLowVariance();
    native private static ScanCoreError[] nativeGetErrors();
}
