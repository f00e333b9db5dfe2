/*
 * Drives the legacy android.hardware.Camera for the scanning screen. setUp opens the camera and
 * picks the preview size whose shape best matches the surface. startPreview then attaches the
 * texture and applies that preview size, the largest picture size that fits the GL maximum texture
 * dimension, and the flash setting. It then starts the preview and begins autofocus, which retries
 * until it succeeds and then switches to continuous-picture focus where supported. takePicture
 * gives the listener the preview-to-picture scale, and the JPEG bytes arrive through
 * onPictureTaken. stopPreview releases the camera and zeroes the stored sizes, so setUp must run
 * again before the next startPreview.
 */
package com.welnoren.android.paperscan.scancore;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;

import java.io.IOException;
import java.util.List;

public class CameraManager implements ICameraManager, Camera.PictureCallback {

	private Camera camera;
	private int resolutionWidth;
	private int resolutionHeight;
	private int maxPictureWidth;
	private int maxPictureHeight;
	
	private boolean focusing = false;
	private boolean focused = false;
	private Camera.AutoFocusCallback focusListener;
	
	private IOnPictureTakenListener pictureTakenListener;
	private NativeInteractor.OnNativeScanListener activity;
	
	public CameraManager(NativeInteractor.OnNativeScanListener activity, IOnPictureTakenListener pictureTakenListener) {
		super();
		this.activity = activity;
		this.pictureTakenListener = pictureTakenListener;
	}


	@Override
	public boolean setUp(int surfaceWidth, int surfaceHeight) {
		//find best Size and set it
		openCamera();
		setBestRatioPreviewSize(camera.getParameters().getSupportedPreviewSizes(), surfaceWidth, surfaceHeight);
		return true;
	}
	
	private void openCamera()
	{
		if(camera == null)
		{
			camera = Camera.open();
		}
	}

	@Override
	public int getResolutionWidth()
	{
		return resolutionWidth;
	}
	
	@Override
	public int getResolutionHeight()
	{
		return resolutionHeight;
	}
	
	
	@Override
	public void startPreview(SurfaceTexture surfaceTexture) {

		openCamera();
		
		try {
			camera.setPreviewTexture(surfaceTexture);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Camera.Parameters param = camera.getParameters();
		param.setPreviewSize(resolutionWidth, resolutionHeight);
		
	
		// Runs here rather than in setUp because it needs an open camera and queries the GL limit
		// on the calling thread.
		calcMaxPictureSize();
		param.setPictureSize(maxPictureWidth, maxPictureHeight);
		
		
		if(activity.isFlashSettingOn())
		{
			param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		}
		else
		{
			param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
	
		camera.setParameters(param);
		camera.startPreview();

		focus();
	}
	
	@Override
	public void focus()
	{
		// The focusing flag keeps a second autoFocus request from starting while one is pending.
		// If setting parameters or starting autofocus throws, both flags are cleared so a later
		// call can try again.
		if(camera != null && !focusing)
		{
			try{
			focusing = true;
			focused = false;
		
			if(focusListener == null)
			{
				focusListener = new AutoFocusListener();
			}
			
			Camera.Parameters param = camera.getParameters();
			
			param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			
			camera.setParameters(param);
			camera.autoFocus(focusListener);
			}
			
			catch(Exception e)
			{
				focusing = false;
				focused = false;
			}
		}
	}
	
	private class AutoFocusListener implements Camera.AutoFocusCallback
	{

		@Override
		public void onAutoFocus(boolean success, Camera camera) 
		{
			// focusing is cleared before the retry below, otherwise focus() would ignore the call.
			focusing = false;
			focused = success;
			
			if(focused)
			{
				final Camera.Parameters param = camera.getParameters();
				
				if(param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{
					param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					camera.setParameters(param);
					// Dropping the listener makes the next focus() call build a fresh one.
					focusListener = null;
				}
			}
			else
			{
				// A failed focus immediately starts another auto-focus pass, so it keeps retrying
				// until one succeeds or the camera throws.
				focus();
			}
		}
		
	}
	
	@Override
	public void stopPreview() {
		// Clearing the sizes means a startPreview without a new setUp would request a 0x0 preview.
		camera.stopPreview();
		
		camera.release();
		camera = null;
		
		resolutionWidth = 0;
		resolutionHeight = 0;
		maxPictureWidth = 0;
		maxPictureHeight = 0;
	}

	@Override
	public void changeFlashMode(boolean flashOn) 
	{
		if(camera != null)	
		{
			Camera.Parameters param = camera.getParameters();

			if(flashOn)
			{
				param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}
			else
			{
				param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			
			camera.setParameters(param);
		}
	}

	@Override
	public boolean isFocused() 
	{
		return focused;
	}
	
	@Override
	public void takePicture() 
	{
		
		try
		{
		
			Camera.Size pSize = camera.getParameters().getPictureSize();
			Camera.Size prSize = camera.getParameters().getPreviewSize();
			
			// Example: picture 4000x3000 and preview 1920x1080 give yr 0.36 and xr 0.48. Then r is
			// 0.48, so xrr is 1.0 and yrr is 0.75; the larger axis is always normalised to 1.
			float yr = (float) prSize.height / pSize.height;
			float xr = (float) prSize.width / pSize.width;
			
			//poniewaz rozdzielczosc rzeczywista zdjecia jest wieksza niz rozdzialka jaka jest na preview
			//nalezy je przeskalowac 
			
			float r = Math.max(xr, yr);
			
			float xrr = xr / r;
			float yrr = yr / r;
			
			if(pictureTakenListener != null)
			{
				pictureTakenListener.onBeforeTakingPicture(xrr, yrr);
			}
			

			// Only the JPEG callback is registered, and it is this object's onPictureTaken.
			camera.takePicture(null, null, this);
		}
		catch(Exception e)
		{
			// No picture will arrive, so the screen is asked to close with an error flag.
			e.printStackTrace();
			// No picture will come, so the screen closes with an error as Camera2Manager's does.
			activity.onCloseRequest(true, null);
		}
	}
	
    private void setBestRatioPreviewSize(List<Camera.Size> sizes, int w, int h) 
    {
        // targetRatio is surface height over width, while each candidate's ratio is width over
        // height. So a portrait surface of 1080x1920 gives 1.78 and matches a 1920x1080 preview.
        double targetRatio = (double) h / w;

        Camera.Size optimalSize = null;
        double minDiff = 0.0;

        int res = 0;
        // Find the size closest to the aspect ratio, preferring the larger one on ties
        for (Camera.Size size : sizes) 
        {
            double ratio = (double) size.width / size.height;
            double diff = Math.abs(ratio - targetRatio);

            // Takes the first size outright, then any with a closer ratio. An exact tie in the
            // difference keeps whichever size has more pixels.
            if (optimalSize == null || diff < minDiff) {
            	minDiff = diff;
            	optimalSize = size;
            	res = size.width*size.height;
            }
            else if (diff == minDiff)
            {
            	//porownaj ilosc pixeli
            	if(res < size.width*size.height)
            	{
            		 minDiff = diff;
                     optimalSize = size;
                     res = size.width*size.height;
            	}
            }
        }

        resolutionWidth = optimalSize.width; 
        resolutionHeight = optimalSize.height; 
    }
    

	/**
	 * Picks the largest-area supported picture size whose width and height both fit the GPU's
	 * maximum texture dimension. With a limit of 4096, a 5184x3888 size is skipped, and 4000x3000
	 * beats 3264x2448.
	 */
	private void calcMaxPictureSize()
    {
		int[] maxTextureSize = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

		// If the query leaves the value at zero, the helper's default limit is used instead.
		if (maxTextureSize[0] == 0) {
			maxTextureSize[0] = CameraHelper.DEFAULT_MAX_TEXTURE_DIMENSION;
		}

		List<Camera.Size> picSizeList = camera.getParameters().getSupportedPictureSizes();

		Camera.Size maxPictureRes = null;

		for (Camera.Size size : picSizeList) {
			if (size.width > maxTextureSize[0] || size.height > maxTextureSize[0]) {
				continue;
			} else {
				if (maxPictureRes == null) {
					maxPictureRes = size;
				} else {
					int resultArea = maxPictureRes.width * maxPictureRes.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea)
						maxPictureRes = size;
				}
			}
		}

		maxPictureWidth = maxPictureRes.width;
		maxPictureHeight = maxPictureRes.height;
    }

	@Override
	public void onPictureTaken(byte[] bytes, Camera camera) 
	{
		// The bytes are handed on unchanged.
		if(pictureTakenListener != null)
		{
			pictureTakenListener.onPictureTaken(bytes);
		}
	}

	
}
