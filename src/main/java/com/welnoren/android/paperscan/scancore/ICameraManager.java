/*
 * Camera operations the scan core needs: setup for a surface size, preview into a SurfaceTexture,
 * resolution queries, flash, focus and capture.
 */
package com.welnoren.android.paperscan.scancore;

import android.graphics.SurfaceTexture;

public interface ICameraManager {

    boolean setUp(int surfaceWidth, int surfaceHeight);
    void startPreview(SurfaceTexture sTexture);
    void stopPreview();

    int getResolutionWidth();
    int getResolutionHeight();

    void changeFlashMode(boolean flashEnabled);
    void focus();
    boolean isFocused();

    void takePicture();
}
