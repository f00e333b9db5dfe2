/*
 * Runs three RenderScript passes over a page's full-size image and writes the result back over the
 * same JPEG. The first pass builds an edge map from the input. Sharpening reads both the input and
 * that map, and denoising reads the sharpened image and the same map. Each pass writes its own
 * allocation shaped like the input.
 */
package com.welnoren.android.paperscan.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import com.welnoren.android.paperscan.ImageManager;

import java.io.FileOutputStream;

public class PostProductionManager {
	private String file;
	private Context context;

	protected PostProductionManager(Context context, String file) {
		this.file = file;
		this.context = context;
	}

	/**
	 * Returns -2 after the file is rewritten, or -1 on any exception, which is not logged. The
	 * decode and RenderScript.create run before the try, so failures there propagate to the caller
	 * instead.
	 */
	protected int runFilter(){
		int res;
		Bitmap bitmap = BitmapFactory.decodeFile(file + ImageManager.FileType.FULL.getSuffix());
		Allocation a_allocationIn = null;
		Allocation a_allocationSobel = null;
		Allocation a_allocationSharpen = null;
		RenderScript rs = RenderScript.create(context);

		try{
			ScriptC_sobel mScriptSobel = new ScriptC_sobel(rs);

			a_allocationIn = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			a_allocationSobel = Allocation.createTyped(rs, a_allocationIn.getType());

			mScriptSobel.set_width(bitmap.getWidth());
			mScriptSobel.set_height(bitmap.getHeight());
			mScriptSobel.set_a_allocationIn(a_allocationIn);

			mScriptSobel.forEach_root(a_allocationIn, a_allocationSobel);

			ScriptC_sharpen mScriptSharpen = new ScriptC_sharpen(rs);

			a_allocationSharpen = Allocation.createTyped(rs, a_allocationIn.getType());

			mScriptSharpen.set_width(bitmap.getWidth());
			mScriptSharpen.set_height(bitmap.getHeight());
			mScriptSharpen.set_a_allocationIn(a_allocationIn);
			mScriptSharpen.set_a_allocationSobel(a_allocationSobel);

			mScriptSharpen.forEach_root(a_allocationIn, a_allocationSharpen);

			ScriptC_denoise mScriptDenoise = new ScriptC_denoise(rs);

			Allocation a_allocationDenoise = Allocation.createTyped(rs, a_allocationIn.getType());

			mScriptDenoise.set_width(bitmap.getWidth());
			mScriptDenoise.set_height(bitmap.getHeight());
			mScriptDenoise.set_a_allocationIn(a_allocationSharpen);
			mScriptDenoise.set_a_allocationSobel(a_allocationSobel);

			// Denoising starts from the sharpened image, not the original, so the order of the
			// three passes matters.
			mScriptDenoise.forEach_root(a_allocationSharpen, a_allocationDenoise);

			a_allocationDenoise.copyTo(bitmap);

			a_allocationIn.destroy();
			a_allocationSobel.destroy();
			a_allocationSharpen.destroy();
			a_allocationDenoise.destroy();
			a_allocationIn = null;
			a_allocationSobel = null;
			// Nulling these after destroy keeps the finally block from destroying them a second
			// time.
			a_allocationSharpen = null;

			FileOutputStream out = new FileOutputStream(file + ImageManager.FileType.FULL.getSuffix());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();

			// -2 signals success, -1 failure
			res = -2;
		} catch (Exception e){
			res = -1;
		} finally {
			// The bitmap is recycled on both paths, so it must not be used after this method
			// returns.
			if (bitmap != null){
				bitmap.recycle();
			}

			if  (a_allocationIn != null){
				a_allocationIn.destroy();
			}

			if  (a_allocationSobel != null){
				a_allocationSobel.destroy();
			}

			if  (a_allocationSharpen != null){
				a_allocationSharpen.destroy();
			}

			rs.destroy();
		}

		return res;
	}
}
