package com.welnoren.android.paperscan.backend;

import com.welnoren.android.paperscan.ImageManager;
import com.welnoren.android.paperscan.scancore.CropDeskew;
import com.welnoren.android.paperscan.utils.ErrorLogger;

public class CropRotationManager {
	private String file;
	private float[] coordinates;
	private int rotationDegrees;

	protected CropRotationManager(String file, float coordinates[], int rotationDegrees){
		this.file = file;
		this.coordinates = coordinates;
		this.rotationDegrees = rotationDegrees;
	}

	/**
	 * Crops and rotates the original, full and thumbnail files of one page. Returns -2 on success,
	 * or -1 when the crop fails or after logging any exception.
	 */
	protected int cropAndRotate(){
		int res;
		CropDeskew mCropDeskew = new CropDeskew();

		try{
			// The three names go to construct in original, full, thumbnail order.
			String[] fnames = {
					file + ImageManager.FileType.ORIGINAL.getSuffix(),
					file + ImageManager.FileType.FULL.getSuffix(),
					file + ImageManager.FileType.THUMBNAIL.getSuffix()
			};

			mCropDeskew.construct(fnames);
			boolean done = mCropDeskew.execute(coordinates, 480, rotationDegrees);

			// -2 signals success, -1 failure
			res = done ? -2 : -1;
		} catch (Exception e){
			ErrorLogger.logError(e);
			res = -1;
		} finally {
			// Also after a failed execute, so what construct set up is freed.
			mCropDeskew.deconstruct();
		}

		return res;
	}
}
