/*
 * Runs a camera2 pipeline for a subclass that only picks a resolution and consumes frames.
 * openCamera creates the ImageReader and opens the first back camera asynchronously; onOpened then
 * calls startPreview, which builds one session feeding both the TextureView and the reader.
 * openCamera, closeCamera, onOpened, onConfigured and the frame listener all lock the activity
 * instance, so closing cannot interleave with opening, session setup or frame processing.
 */
package com.welnoren.qr_rec;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

/**
 * An AppCompatActivity showing the back camera (camera2) in a TextureView. Every YUV_420_888 frame
 * is handed to processFrame on a background thread and closed after it returns. The camera opens
 * once the TextureView is ready (or on resume, when it already is) and closes on pause.
 */
public abstract class SimpleCamera2AppCompatActivity extends AppCompatActivity {
    private static final String TAG = "SIMPLE_CAMERA2";

    private TextureView textureView;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Non-null from openCamera until closeCamera; onOpened and the frame listener use its null
     * state to tell that the camera was closed in between.
     */
    private ImageReader imageReader;
    private Size previewSize;

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself once it is
            // destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            synchronized (SimpleCamera2AppCompatActivity.this) {
                // closed again (paused) before the camera came up
                if (imageReader == null) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                // Runs while still holding the lock, so closeCamera cannot clear cameraDevice or
                // imageReader halfway through the session setup.
                startPreview();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Both a lost device and an error end in a full close; this class reopens the camera
            // only on a later resume or surface availability.
            closeCamera();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            closeCamera();
        }
    };

    /** The preview goes to this view; the camera opens as soon as it is available. */
    protected void startCameraTexture(TextureView view) {
        textureView = view;
        // Until this is called, neither onResume nor the listener opens the camera, since both
        // need textureView.
        textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    /** Picks the camera's output size for a view of the given size. */
    protected abstract Size selectResolution(int width, int height, Size[] availableResolutions);

    /** Called on the background thread for each frame; the image is closed when it returns. */
    protected abstract void processFrame(Image image);

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread on each resume, because onPause quits the previous one.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // onSurfaceTextureAvailable only fires when the surface is created, so after a pause with
        // the view still alive the camera is opened here instead.
        if (textureView != null && textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    protected void onPause() {
        // The camera closes first, while its handler's thread still runs; quitSafely then lets
        // messages already due finish before the looper stops.
        closeCamera();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    /**
     * Only the first camera whose LENS_FACING is BACK is used; cameras without a facing value are
     * skipped. Opening is asynchronous, and the device arrives later in stateCallback on the
     * background thread.
     */
    @SuppressLint("MissingPermission")
    protected synchronized void openCamera(int width, int height) {
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                previewSize = selectResolution(width, height, map.getOutputSizes(ImageFormat.YUV_420_888));
                // At most two images may be held; acquireLatestImage drops older waiting frames,
                // so a slow processFrame sees only the newest one.
                imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
                imageReader.setOnImageAvailableListener(reader -> {
                    // closeCamera waits for a frame in hand, so the reader isn't closed under it
                    synchronized (this) {
                        // A callback from a reader that closeCamera already closed or replaced no
                        // longer matches imageReader and is ignored. Inside the lambda, this is
                        // the activity, the same lock the synchronized methods use.
                        Image image = reader == imageReader ? reader.acquireLatestImage() : null;
                        if (image == null) {
                            return;
                        }
                        try {
                            processFrame(image);
                        } finally {
                            image.close();
                        }
                    }
                }, backgroundHandler);
                manager.openCamera(cameraId, stateCallback, backgroundHandler);
                return;
            }
            Log.e(TAG, "no back camera");
        } catch (CameraAccessException e) {
            Log.e(TAG, "cannot open the camera", e);
        }
    }

    /** Closes the session, the camera and the frame reader; true if a camera was open. */
    protected synchronized boolean closeCamera() {
        // Judged before closing: false when openCamera ran but onOpened had not yet delivered the
        // device.
        boolean wasOpen = cameraDevice != null;
        // The session closes first, then the device it belongs to, then the reader whose surface
        // the session was writing into.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        return wasOpen;
    }

    private void startPreview() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The preview buffer gets the camera's output size, so the TextureView receives frames at
        // the resolution selectResolution chose.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface previewSurface = new Surface(texture);
        Surface frameSurface = imageReader.getSurface();
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            // One repeating request targets both surfaces, so every captured frame goes both to
            // the screen and to the ImageReader.
            builder.addTarget(frameSurface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, frameSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    synchronized (SimpleCamera2AppCompatActivity.this) {
                        // The camera was closed while the session was being configured, so the
                        // session is dropped unused.
                        if (cameraDevice == null) {
                            return;
                        }
                        captureSession = session;
                        try {
                            session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                        } catch (CameraAccessException e) {
                            Log.e(TAG, "cannot start the preview", e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "camera session configuration failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "cannot start the preview", e);
        }
    }
}
