/*
 * Java front for the native ScanCore crop-and-deskew routine, whose library loads when the class
 * initialises. The isWorking flag pairs construct with deconstruct, so native setup runs once and
 * teardown runs only after a setup. execute calls the native code whatever the flag says.
 */
package com.welnoren.android.paperscan.scancore;

public class CropDeskew {
	
	static {
		System.loadLibrary("ScanCore");
	}
	
	private boolean	isWorking	= false;
	
	private static final String TAG = "CropDeskew";
	
	public CropDeskew() {
		super();
	}
	
	/**
	 * Returns false and skips native setup if this instance is constructed and not yet deconstructed.
	 */
	public boolean construct(String[] filenames) {
		boolean constructed = true;
		
		if(this.isWorking)
		{
			constructed = false;
		}
		else
		{
			this.isWorking = true;
			
			DebugLogger.log(TAG, "construct");
			nativeConstructCropDeskew(filenames);
		}
		
		return constructed;
	}
	
	public boolean execute(float[] coords, int thumbSize, int degrees) {
		if (coords == null) {
			// default corners covering the whole page
			coords = new float[] {
				0, 1,
				1, 1,
				1, 0,
				0, 0 
			};
		}
		
		DebugLogger.log(TAG, "execute");
		return nativeExecuteCropDeskew(coords, thumbSize, degrees);
	}
	
	public boolean deconstruct() {
		// Returns false and makes no native call when construct has not run or teardown already
		// happened.
		boolean deconstructed = false;
		
		if(this.isWorking == true)
		{
			DebugLogger.log(TAG, "deconstruct");
			nativeDeconstructCropDeskew();
			this.isWorking = false;
			deconstructed = true;
		}
		else
		{
			deconstructed = false;
		}
		
		return 	deconstructed;
	}
	
	public native static void nativeConstructCropDeskew(String[] filenames);
	
	public native static boolean nativeExecuteCropDeskew(float[] coords, int thumbSize, int degrees);
	
	public native static void nativeDeconstructCropDeskew();
}
