/*
 * Forwards each ICameraManager call unchanged to a Camera2Manager created in the constructor, so
 * the scan interactor depends only on the interface. The scan listener and picture listener given
 * to the constructor are handed straight to that manager, and every override below is a one-line
 * delegation to it.
 */
package com.welnoren.android.paperscan.scancore;

import android.graphics.SurfaceTexture;

/**
 * Delegates all camera operations to a Camera2 based camera manager.
 **/

public class CameraHelper implements ICameraManager {

    /**
     * Set once in the constructor and never replaced, so all calls reach the same Camera2Manager
     * instance.
     */
    private ICameraManager cameraManager;
    public static final int DEFAULT_MAX_TEXTURE_DIMENSION = 4096;

    private NativeInteractor.OnNativeScanListener activity;
    private IOnPictureTakenListener pictureTakenListener;

    public CameraHelper(NativeInteractor.OnNativeScanListener activity, IOnPictureTakenListener pictureTakenListener) {
        this.activity = activity;
        this.pictureTakenListener = pictureTakenListener;

        cameraManager = new Camera2Manager(this.activity, pictureTakenListener);
    }

    @Override
    public boolean setUp(int surfaceWidth, int surfaceHeight) {
        // The delegate's own boolean result is discarded, so this method reports true whatever
        // setup returned.
        cameraManager.setUp(surfaceWidth, surfaceHeight);
        return true;
    }

    @Override
    public void startPreview(SurfaceTexture sTexture) {
        cameraManager.startPreview(sTexture);
    }

    @Override
    public void stopPreview() {
        cameraManager.stopPreview();
    }

    @Override
    public int getResolutionWidth() {
        return cameraManager.getResolutionWidth();
    }

    @Override
    public int getResolutionHeight() {
        return cameraManager.getResolutionHeight();
    }

    @Override
    public void changeFlashMode(boolean flashEnabled) {
        cameraManager.changeFlashMode(flashEnabled);
    }

    @Override
    public void focus() {
        cameraManager.focus();
    }

    @Override
    public boolean isFocused() {
        return cameraManager.isFocused();
    }

    @Override
    public void takePicture() {
        cameraManager.takePicture();
    }
}
