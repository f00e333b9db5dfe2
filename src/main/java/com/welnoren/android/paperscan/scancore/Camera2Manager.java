/*
 * Runs one Camera2 device for a live preview and a still JPEG capture. setUp picks the first
 * listed camera, chooses a preview size for the display and a JPEG size with the same aspect ratio
 * that fits the GL max texture size, then builds the ImageReader; startPreview opens the camera,
 * and its onOpened callback builds a session that streams to the preview texture. takePicture
 * drives a state machine in mCaptureCallback: lock focus, run the AE precapture if needed, then
 * capture a still whose bytes go to the picture-taken listener on the background handler. Focus,
 * flash and capture all change the shared mPreviewRequestBuilder, and the trigger keys they set
 * are cleared in later callbacks.
 */
package com.welnoren.android.paperscan.scancore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Size;
import android.view.Surface;

import androidx.core.app.ActivityCompat;

import com.welnoren.android.paperscan.utils.CommonUtil;
import com.welnoren.android.paperscan.utils.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.InputMismatchException;

public class Camera2Manager implements ICameraManager {

    /**
     * Capture states read by mCaptureCallback.process. STATE_PICTURE_TAKEN has no case there, so
     * results that arrive while a still is in flight are ignored.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    /**
     * Posts each JPEG to the background handler. The reader holds only one image, so ImageSaver
     * must close it before the next one can be acquired.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            activity.getBackgroundHandler().post(new ImageSaver(reader.acquireLatestImage(), pictureTakenListener));
        }
    };
    private CaptureRequest mPreviewRequest;
    /**
     * Written by lockFocus, runPrecaptureSequence, captureStillPicture and the capture callbacks,
     * which run on the background handler.
     */
    private int mState = STATE_PREVIEW;
    private boolean mFlashSupported;
    /**
     * Flash state the user asked for. It takes effect only when mFlashSupported is also true, as
     * combined in isFlashActive.
     */
    private boolean flashActive = false;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    /**
     * Set from the passive AF state during preview and by focus(), and read through isFocused().
     */
    private boolean isFocused;
    /**
     * Blocks a second focus() call until the focus capture completes or fails.
     */
    private boolean mManualFocusEngaged;
    /**
     * Set when the still capture is issued and cleared when it completes. This stops the waiting
     * states from issuing a second capture when several results reach them.
     */
    private boolean isTakingPicture;
    /**
     * True from lockFocus until the still completes. While it is set, setFlash uses single flash
     * instead of torch.
     */
    private boolean flashCapturingMode = false;
    /**
     * Preview size chosen in setUp. It is also the default buffer size of the preview texture.
     */
    private int resolutionWidth;
    private int resolutionHeight;
    private ImageReader mImageReader;
    private SurfaceTexture surfaceTexture;
    /**
     * JPEG output size chosen in createImageReader.
     */
    private int maxPictureWidth;
    private int maxPictureHeight;
    private NativeInteractor.OnNativeScanListener activity;
    private IOnPictureTakenListener pictureTakenListener;
    /**
     * Preview width divided by height. createImageReader uses it to pick a JPEG size with the same
     * ratio.
     */
    private double targetRatio;
    static final String TAG = "CameraManager";
    private CameraManager manager;
    private String cameraId;
    /**
     * onOpened builds the session with the texture stored by startPreview. On disconnect or error
     * the device is closed and set to null, so later steps that check mCameraDevice return early.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.d(TAG, "camera callback onOpened");
            mCameraDevice = cameraDevice;
            createCameraPreviewSession(surfaceTexture);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.d(TAG, "camera callback onDisconnected");
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.d(TAG, "camera callback onError");
            cameraDevice.close();
            mCameraDevice = null;
        }
    };
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        // Runs for both partial and total results, so a state change can happen on a partial
        // result.
        private void process(CaptureResult result) {
            Log.d(TAG, "Result AE_MODE: "+result.get(CaptureResult.CONTROL_AE_MODE));
            Log.d(TAG, "Result FLASH_MODE: "+result.get(CaptureResult.FLASH_MODE));
            switch (mState) {
                case STATE_PREVIEW: {
                    Log.d(TAG, "STATE_PREVIEW");
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A null AF state counts as focused. Otherwise only PASSIVE_FOCUSED counts, so
                    // scanning states report not focused.
                    if (afState == null || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState) {
                        isFocused = true;
                    } else {
                        isFocused = false;
                    }
                    break;
                }


                case STATE_WAITING_LOCK: {
                    Log.d(TAG, "STATE_WAITING_LOCK");
                    // If the camera lists no AF or no AE modes, the still is captured at once.
                    // Otherwise the code waits until AF reports a locked state, whether focused or
                    // not.
                    if (isAFSupported() && isAESupported()) {
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        if (afState != null) {
                            if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                                    CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {

                                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                Log.d(TAG, "AE-State: " + aeState);
                                // A null or converged AE state means capture now. Any other AE
                                // state starts the precapture metering first.
                                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                    captureStillPicture(result);
                                } else {
                                    runPrecaptureSequence();
                                }
                            }
                        }
                    } else {
                        captureStillPicture(result);
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Log.d(TAG, "STATE_WAITING_PRECAPTURE");

                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Log.d(TAG, "STATE_WAITING_PRECAPTURE AE_STATE " + aeState);
                    // The code waits for AE to enter PRECAPTURE or FLASH_REQUIRED, or for a null
                    // state, before it watches for the sequence to end.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }

                case STATE_WAITING_NON_PRECAPTURE: {
                    Log.d(TAG, "STATE_WAITING_NON_PRECAPTURE");
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // The still is captured on the first result where AE has left PRECAPTURE.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureStillPicture(result);
                    }
                    break;
                }
            }

        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            process(result);
        }
    };

    public Camera2Manager(NativeInteractor.OnNativeScanListener activity, IOnPictureTakenListener pictureTakenListener) {
        Log.d(TAG, "construct camera2manager");
        this.activity = activity;
        this.pictureTakenListener = pictureTakenListener;
    }

    /**
     * Returns true only if the JPEG pixel count is larger than the preview's. For example,
     * 4032x2268 (9,144,576) against 1920x1080 (2,073,600) gives true. If an exception skips the
     * setup, the sizes stay 0 and the result is false.
     */
    public boolean setUp(int width, int height) {
        manager = (CameraManager) activity.getContext().getSystemService(Context.CAMERA_SERVICE);
        boolean pictureLargerThanPreview = false;
        try {
            String[] cams = manager.getCameraIdList();
            // Only the first camera id is used. openCamera reads the same index again.
            cameraId = cams[0];
            CameraCharacteristics characteristics =
                    manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map;
            Size[] sizes;
            map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            //different camera resolutions
            sizes = map.getOutputSizes(SurfaceTexture.class);
            Size previewSize = CommonUtil.getPreviewSize(CommonUtil.getDisplaySize(activity.getContext()), sizes);
            resolutionWidth = previewSize.getWidth();
            resolutionHeight = previewSize.getHeight();
            // For example, 1920/1080 gives about 1.778. This must be set before createImageReader,
            // which reads it.
            targetRatio = (double) resolutionWidth / resolutionHeight;
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A null flash-availability value counts as no flash.
            mFlashSupported = available == null ? false : available;
            createImageReader(map);



        } catch (CameraAccessException | InputMismatchException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
        int previewPixels = resolutionWidth * resolutionHeight;
        int picturePixels = maxPictureWidth * maxPictureHeight;
        // resolution of captured pictures should be bigger than the resolution used for viewing.
        // Otherwise this implies that either our logic for determining our maximal resolution is wrong or
        // the implicit assumption is wrong that users of this class have given us layouts where the preview
        // is as large as the screen.
        pictureLargerThanPreview = picturePixels > previewPixels;
        return pictureLargerThanPreview;
    }

    /**
     * Opens the camera asynchronously. The result arrives in mStateCallback on the background
     * handler.
     */
    private void openCamera() {
        if (manager == null)
            manager = (CameraManager) activity.getContext().getSystemService(Context.CAMERA_SERVICE);

        try {
            cameraId = manager.getCameraIdList()[0];

            // Without the camera permission the method returns quietly, so no preview session is
            // ever created.
            if (ActivityCompat.checkSelfPermission(activity.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Consider calling
                //    Activity#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for Activity#requestPermissions for more details.
                return;
            }
            manager.openCamera(cameraId, mStateCallback, activity.getBackgroundHandler());
        } catch (CameraAccessException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The JPEG size depends on targetRatio, so this must run after the preview size is set in
     * setUp.
     */
    private void createImageReader(StreamConfigurationMap map) {
        Log.d(TAG, "create image reader");
        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // A zero result from the GL query falls back to
        // CameraHelper.DEFAULT_MAX_TEXTURE_DIMENSION.
        if (maxTextureSize[0] == 0) maxTextureSize[0] = CameraHelper.DEFAULT_MAX_TEXTURE_DIMENSION;

        // we need to know if the camera provides a resolution that is larger
        // than the size of our OpenGL textures. As we have no means
        // of creating textures of arbitrary sizes we have no other option than
        // downscale resolutions > this maxTextureSize.
        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
        Size max = CommonUtil.getCapturedImageSize(targetRatio, maxTextureSize[0], sizes);
        Log.d(TAG, String.format("maximal resolution for texture is: %d", maxTextureSize[0]));
        Log.d(TAG, String.format("chosen sizes fro preview/capture are: (%d, %d)/(%d, %d)", resolutionWidth, resolutionHeight, max.getWidth(), max.getHeight()));
        maxPictureWidth = max.getWidth();
        maxPictureHeight = max.getHeight();
        // maxImages is 1, so at most one JPEG can be outstanding at a time.
        mImageReader = ImageReader.newInstance(maxPictureWidth, maxPictureHeight, ImageFormat.JPEG, 1);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, activity.getBackgroundHandler());
    }

    /**
     * The texture is stored before the camera opens because onOpened reads it.
     */
    public void startPreview(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        openCamera();
    }

    /**
     * Closes the session, then the device, then the reader. Because mImageReader becomes null,
     * setUp must run again before another startPreview, since session creation uses the reader.
     */
    public void stopPreview() {
        if (null != mCaptureSession) {
            Log.d(TAG, "closeCaptureSession");
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (null != mCameraDevice) {
            Log.d(TAG, "closeCamera");
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader) {
            Log.d(TAG, "closeImageReader");
            mImageReader.close();
            mImageReader = null;
        }
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }

    /**
     * The requested state is recorded even while the camera is closed, so session creation applies
     * it later through setFlash. When a session exists, the rebuilt request replaces the repeating
     * preview.
     */
    public void changeFlashMode(boolean active) {
        Log.d(TAG, "change flash mode");
        this.flashActive = active;
        try {
            if (mCameraDevice == null) {
                return;
            }

            // Passes false on devices without flash, which sets flash to off with AE on.
            setFlash(mFlashSupported && active, mPreviewRequestBuilder);
            mPreviewRequest = mPreviewRequestBuilder.build();
            if (mCaptureSession != null) {
                mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback,
                        activity.getBackgroundHandler());
            }
        } catch (CameraAccessException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Tap-to-focus. It is ignored while a picture is being taken or a focus is still running.
     */
    public void focus() {
        Log.d(TAG, "focus");
        if (!isTakingPicture && !mManualFocusEngaged) {
            isFocused = false;
            mManualFocusEngaged = true;

            // Both focus captures report to this callback. Only the tagged AF START request marks
            // the preview focused.
            CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    mManualFocusEngaged = false;
                    if (request.getTag() == "FOCUS_TAG") {
                        try {
                            isFocused = true;
                            // The trigger is cleared before the preview repeats again. Otherwise
                            // every repeated frame would carry it.
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, activity.getBackgroundHandler());

                        } catch (Exception e) {
                            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
                        }
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    try {
                        mManualFocusEngaged = false;
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, activity.getBackgroundHandler());

                    } catch (Exception e) {
                        SentryLogcatAdapter.e(TAG, e.getMessage(), e);
                    }
                }
            };


            try {

                // Sends an AF cancel with AF off first, then an AUTO-mode AF START tagged
                // FOCUS_TAG. The repeating preview is stopped so it cannot overwrite these
                // triggers.
                mCaptureSession.stopRepeating();
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                mCaptureSession.capture(mPreviewRequestBuilder.build(), focusCallback, activity.getBackgroundHandler());

                // CONTROL_MODE AUTO stays set on the shared builder after focusing.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                mPreviewRequestBuilder.setTag("FOCUS_TAG");
                mCaptureSession.capture(mPreviewRequestBuilder.build(), focusCallback, activity.getBackgroundHandler());
                // The tag is cleared right after the build, so later requests from the builder
                // carry no tag.
                mPreviewRequestBuilder.setTag(null);

            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, e.getMessage(), e);
                // The flag is reset so that a later focus() can try again.
                mManualFocusEngaged = false;
            }
        }
    }

    public boolean isFocused() {
        return isFocused;
    }

    /**
     * Starts the still capture chain. The result arrives through the image reader listener.
     */
    public void takePicture() {
        lockFocus();
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    private void lockFocus() {
        Log.d(TAG, "lockFocus()");
        try {
            // Tell #mCaptureCallback to wait for the lock.
            mState = STATE_WAITING_LOCK;
            // Setting this flag first makes changeFlashMode pick single flash rather than torch.
            // That call also restarts the repeating preview that the last still stopped.
            flashCapturingMode=true;
            changeFlashMode(isFlashActive());
            // This is how to tell the camera to lock focus. Set after changeFlashMode has rebuilt the
            // repeating preview request, so only this one capture carries the trigger.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, activity.getBackgroundHandler());
        } catch (CameraAccessException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        } catch (NullPointerException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
            activity.onCloseRequest(true, null);
        }
    }

    /**
     * Capture a still picture. This method should be called when we get a response in
     * {@link #mCaptureCallback}.
     */
    private void captureStillPicture(CaptureResult result) {
        Log.d(TAG, "captureStillPicture()");
        // A second call from a later result returns here, because the flag is cleared only when
        // the still completes.
        if (isTakingPicture)
            return;
        isTakingPicture = true;
        mState = STATE_PICTURE_TAKEN;
        try {
            if (null == mCameraDevice) {
                return;
            }
            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Asks for JPEG quality 90.
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 90);
            // Only the reader is a target, so the still frame is not drawn to the preview texture.
            captureBuilder.addTarget(mImageReader.getSurface());
            captureBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST);
            captureBuilder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_FAST);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Use the same AE and AF modes as the preview.

            setFlash(captureBuilder);

            CameraCaptureSession.CaptureCallback captureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    Log.d(TAG, "done taking picture");
                    // Back to the preview state with the triggers cleared, so a later capture and
                    // tap to focus run; the next lockFocus repeats the preview request again.
                    isTakingPicture = false;
                    flashCapturingMode = false;
                    mState = STATE_PREVIEW;
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, null);
                }
            };
            // The preview-to-picture ratios are scaled so the larger one becomes 1. For example,
            // preview 1440x1080 with picture 4000x2250 gives width 0.36 and height 0.48, which
            // scale to 0.75 and 1.0. Equal ratios give 1.0 and 1.0.
            float heightFactor = (float) resolutionHeight / maxPictureHeight;
            float widthFactor = (float) resolutionWidth / maxPictureWidth;
            float commonFactor = Math.max(widthFactor, heightFactor);
            float scaledWidthFactor = widthFactor / commonFactor;
            float scaledHeightFactor = heightFactor / commonFactor;

            // hook to keep edge detection functionality alive while taking picture
            if (pictureTakenListener != null) {
                // Gives the listener the scale factors before the preview frames stop.
                pictureTakenListener.onBeforeTakingPicture(scaledWidthFactor, scaledHeightFactor);
            }

            // Stop preview
            mCaptureSession.stopRepeating();
            // With a null handler, the callback runs on the calling thread's looper. Here that is
            // the background handler thread, where mCaptureCallback runs.
            mCaptureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Run the precapture sequence for capturing a still image. This method should be called when
     * we get a response in {@link #mCaptureCallback}.
     */
    private void runPrecaptureSequence() {

        Log.d(TAG, "runPrecaptureSequence()");
        try {
            // The AE trigger is set on the shared builder and cleared when the still completes.
            // The state is set before the capture so its results are handled as
            // WAITING_PRECAPTURE.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            setFlash(mPreviewRequestBuilder);
            mState = STATE_WAITING_PRECAPTURE;
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, activity.getBackgroundHandler());
        } catch (CameraAccessException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }

    private boolean isFlashActive() {
        return flashActive && mFlashSupported;
    }

    /**
     * Matches Build.MANUFACTURER against a lowercase substring, and the match is case-sensitive.
     */
    private boolean isBehaviourWithTorchSupported() {
        // On Samsung devices the preview flash uses torch mode
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null && manufacturer.contains("samsung");
    }

    private void setFlash(CaptureRequest.Builder captureBuilder) throws CameraAccessException {
        setFlash(isFlashActive(), captureBuilder);
    }

    /**
     * There are three outcomes. Torch with AE ON is used for preview on matching devices. Single
     * flash with AE ON_ALWAYS_FLASH is used for capture or on other devices. Flash off with AE ON
     * is used when flash is inactive.
     */
    private void setFlash(boolean flashActive, CaptureRequest.Builder captureBuilder) throws CameraAccessException {
        if (flashActive) {
            if (isBehaviourWithTorchSupported() && !flashCapturingMode && !isTakingPicture) {
                Log.d(TAG, "setFlash() Torch");
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            } else {
                Log.d(TAG, "setFlash() ALWAYS_FLASH");
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            }
        } else {
            Log.d(TAG, "setFlash() Off");
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }
    }

    /**
     * Any advertised AF mode counts as support. A CameraAccessException gives false.
     */
    private boolean isAFSupported() {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics("0");
            int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            return !(modes == null || modes.length <= 0);
        } catch (CameraAccessException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Any advertised AE mode counts as support. A CameraAccessException gives false.
     */
    private boolean isAESupported() {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics("0");
            int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            return !(modes == null || modes.length <= 0);
        } catch (CameraAccessException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Passes the bytes of a JPEG {@link Image} to the picture taken listener.
     */
    private static class ImageSaver implements Runnable {

        /**
         * The JPEG image
         */
        private final Image mImage;

        /**
         * May be null. The bytes are then dropped, but the image is still closed.
         */
        private IOnPictureTakenListener mPictureTakenListener;

        public ImageSaver(Image image, IOnPictureTakenListener mPictureTakenListener) {
            mImage = image;
            this.mPictureTakenListener = mPictureTakenListener;
        }

        @Override
        public void run() {
            try {
                // A JPEG image has one plane, and all its remaining bytes are copied into a new
                // array.
                ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);

                if (mPictureTakenListener != null) {
                    mPictureTakenListener.onPictureTaken(bytes);
                }
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, e.getMessage(), e);
            } finally {
                // Closing in finally frees the reader's single slot even if the listener throws. A
                // null image from acquireLatestImage makes getPlanes throw, which is caught and
                // logged.
                if (null != mImage) {
                    mImage.close();
                }
            }
        }

    }

    /**
     * The session gets two outputs, the preview surface and the reader surface. A capture request
     * can target only surfaces that were given to its session.
     */
    private void createCameraPreviewSession(SurfaceTexture texture) {
        Log.d(TAG, "create camera preview session");

        // We configure the size of default buffer to be the size of camera preview we want.
        try {

            // This is the output Surface we need to start preview.
            texture.setDefaultBufferSize(resolutionWidth, resolutionHeight);
            Surface surface = new Surface(texture);

            // We set up a CaptureRequest.Builder with the output Surface.
            Log.d(TAG, "set up capture request");
            mPreviewRequestBuilder
                    = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);

            // Here, we create a CameraCaptureSession for camera preview.
            Log.d(TAG, "create camera capture session for camera preview");
            Log.d(TAG, "surface width = " + mImageReader.getWidth() + "height = " + mImageReader.getHeight());

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The supported sizes for the reader's format are only logged.
            Size[] previewSize = map.getOutputSizes(mImageReader.getImageFormat());
            Log.d(TAG, "supported sizes :");
            for (Size size : previewSize) {
                Log.d(TAG, "width = " + size.getWidth() + ", height = " + size.getHeight());
            }

            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            Log.d(TAG, "on camera configure CameraCaptureSession.StateCallback");
                            // The camera is already closed
                            if (null == mCameraDevice) {
                                return;
                            }

                            // When the session is ready, we start displaying the preview.
                            mCaptureSession = cameraCaptureSession;
                            try {
                                // Auto focus should be continuous for camera preview.
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // Apply the current flash setting.
                                setFlash(mPreviewRequestBuilder);

                                // Finally, we start displaying the camera preview.
                                mPreviewRequest = mPreviewRequestBuilder.build();
                                mCaptureSession.setRepeatingRequest(mPreviewRequest,
                                        mCaptureCallback, activity.getBackgroundHandler());
                            } catch (CameraAccessException e) {
                                SentryLogcatAdapter.e(TAG, e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession cameraCaptureSession) {
                            // Only logs, so no preview starts and mCaptureSession stays null.
                            Log.d(TAG, "configure camera failed");
                        }
                    }, activity.getBackgroundHandler()
            );
        } catch (CameraAccessException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }
    }
}
