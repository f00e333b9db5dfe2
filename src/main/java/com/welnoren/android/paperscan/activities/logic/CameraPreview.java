/*
 * Shows a live camera preview and reconfigures the camera each time the surface changes. Once the
 * surface exists, the camera is bound to it. On each resize the preview is stopped, set to the
 * supported size whose aspect ratio best fits the surface, rotated 90 degrees and restarted with
 * the stored frame callback and one autofocus request. Errors are shown as short toasts rather
 * than thrown.
 */
package com.welnoren.android.paperscan.activities.logic;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private Camera camera;
	private Context context;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
	                     Camera.AutoFocusCallback autoFocusCallback) {
		super(context);
		this.camera = camera;
		this.context = context;
		this.previewCallback = previewCallback;
		this.autoFocusCallback = autoFocusCallback;
		this.holder = getHolder();
		// Registering as the holder's callback is what makes the three surface methods below run.
		this.holder.addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Toast.makeText(context, "Error setting camera preview: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (this.holder.getSurface() == null){
			return;
		}
		
		try {
			// Any failure here is ignored, so a preview that is not running does not block the
			// reconfiguration below.
			camera.stopPreview();
		} catch (Exception e){
		}

		try {
			Parameters param = camera.getParameters();

			List<Size> sizes = param.getSupportedPreviewSizes();
			Size videoRes = getBestRatioPreviewSize(sizes, width, height);
			param.setPreviewSize(videoRes.width, videoRes.height);
			camera.setParameters(param);

			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			// Focusing needs a running preview, so this call must stay after startPreview.
			camera.autoFocus(autoFocusCallback);
		} catch (Exception e){
			Toast.makeText(context, "Error starting camera preview: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private Size getBestRatioPreviewSize(List<Size> sizes, int w, int h) {
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int maxSize = 0;

		// The target is height over width, while each size is width over height, to match the 90
		// degree rotation. A 1080x1920 surface gives 1.778: 1280x720 matches exactly, and 640x480
		// (1.333) is off by 0.444.
		double targetRatio = (double) h / w;

		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			double diff = Math.abs(ratio - targetRatio);

			if (optimalSize == null || diff < minDiff) {
				optimalSize = size;
				minDiff = diff;
				maxSize = size.width * size.height;
			} else if (diff == minDiff && size.width * size.height > maxSize) {
				optimalSize = size;
				minDiff = diff;
				maxSize = size.width * size.height;
			}
		}

		return optimalSize;
	}
}
