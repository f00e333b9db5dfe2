/*
 * Rewrites a page's full-size JPEG through two RenderScript passes that even out brightness region
 * by region, then rebuilds the thumbnail from the result. The image is cut into a 5x5 grid. A
 * histogram pass marks, for each region, which of 256 levels occur. Java reduces those marks to a
 * lowest and highest level per region and replaces outliers with values from nearby regions. The
 * conversion pass then receives those limits, each region's centre and the grayscale flag. The
 * count and total fields are scratch state shared by the two neighbour-search methods.
 */
package com.welnoren.android.paperscan.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import com.welnoren.android.paperscan.ImageManager;
import com.welnoren.android.paperscan.utils.CommonUtil;
import com.welnoren.android.paperscan.utils.ErrorLogger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GrayscaleManager {
	private static final int MATRIX_N = 5;
	/**
	 * Limits are on the 0..1 scale used for the region values: a region maximum below this counts
	 * as too dark, and a region minimum above MAXIMUM_MIN counts as too bright.
	 */
	private static final float MINIMUM_MAX = 0.421F;
	private static final float MAXIMUM_MIN = 0.188F;
	private Context context;
	private String file;
	private boolean grayscale;

	protected GrayscaleManager(Context context, String file, boolean grayscale){
		this.file = file;
		this.context = context;
		this.grayscale = grayscale;
	}

	/**
	 * Returns -2 when both files are rewritten and -1 after logging any exception.
	 */
	protected int convert(){
		int res;
		RenderScript rs = RenderScript.create(context);
		FileOutputStream out = null;

		try{
			Bitmap bitmap = BitmapFactory.decodeFile(file + ImageManager.FileType.FULL.getSuffix());
			convert(rs, bitmap);
			out = new FileOutputStream(file + ImageManager.FileType.FULL.getSuffix());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();

			Bitmap thumb = BitmapFactory.decodeFile(file + ImageManager.FileType.THUMBNAIL.getSuffix());
			// The old thumbnail is decoded only for its size; the new one is scaled down from the
			// converted full image.
			thumb = CommonUtil.scaleBitmap(bitmap, thumb.getWidth(), thumb.getHeight());
			out = new FileOutputStream(file + ImageManager.FileType.THUMBNAIL.getSuffix());
			thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);

			bitmap.recycle();
			thumb.recycle();

			// -2 signals success, -1 failure
			res = -2;
		} catch (Exception e){
			ErrorLogger.logError(e);
			res = -1;
		} finally {
			try {
				rs.destroy();
				// A second close is harmless, and a null stream or any other throw here is
				// swallowed, so cleanup never changes the result.
				out.close();
			} catch (Throwable e){
			}
		}

		return res;
	}

	private void convert(RenderScript rs, Bitmap bitmap) throws Exception{
		// Create Scripts
		ScriptC_histogram mScriptHistogram = new ScriptC_histogram(rs);
		ScriptC_conversion mScriptConversion = new ScriptC_conversion(rs);

		// Create allocations to pass data
		Allocation a_allocationIn = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		Allocation a_allocationOut = Allocation.createTyped(rs, a_allocationIn.getType());

		// Create output allocation: 256 histogram entries for each of the 25 regions
		Type.Builder mTempBuilderOutput = new Type.Builder(rs, Element.U8(rs));
		// The histogram buffer is laid out as 25 consecutive blocks of 256 one-byte bins, one
		// block per region.
		mTempBuilderOutput.setX(256 * 25);
		mTempBuilderOutput.setMipmaps(false);
		mTempBuilderOutput.setFaces(false);
		Allocation mTempOut = Allocation.createTyped(rs, mTempBuilderOutput.create(), Allocation.MipmapControl.MIPMAP_NONE, 0);

		// Calculate region details
		int region_width = (int) Math.ceil(bitmap.getWidth() / (double)MATRIX_N);
		// Ceiling division lets five regions cover the whole image: a width of 1001 gives 201, so
		// the last column spans only 197 pixels.
		int region_height = (int) Math.ceil(bitmap.getHeight() / (double)MATRIX_N);

		// Set global variables for histogram script
		mScriptHistogram.set_matrix_n(MATRIX_N);
		mScriptHistogram.set_region_width(region_width);
		mScriptHistogram.set_region_height(region_height);
		mScriptHistogram.set_a_allocationOut(mTempOut);
		// The globals and reset are set before the launch below, because the kernel reads them
		// during that pass.
		mScriptHistogram.invoke_reset();

		// Call histogram script
		mScriptHistogram.forEach_root(a_allocationIn, a_allocationOut);

		// Get histogram
		byte[] histogram = new byte[256 * 25];
		mTempOut.copyTo(histogram);

		// Fill data
		float tempMin[] = new float[25];
		float tempMax[] = new float[25];
		int x0 = -1, x1 = 0, index = 0, cont = 0;

		for (int i = 0; i < histogram.length; i++){
			// Only a bin equal to 1 counts as marked. x0 keeps the first marked level in the block
			// and x1 the last.
			if (histogram[i] == 1){
				if (x0 < 0) {
					x0 = cont;
				}
				x1 = cont;
			}

			// Each block closes at its 256th entry. Marks at levels 20 and 200 give a minimum of
			// 20/255 ≈ 0.078 and a maximum of 200/255 ≈ 0.784. A block with no marks gives 0 for
			// both.
			if (cont == 255){
				if (x0 < 0){
					x0 = 0;
				}

				tempMin[index] = x0 / (float) 255;
				tempMax[index] = x1 / (float) 255;

				index++;
				x0 = -1;
				x1 = 0;
				cont = 0;
			} else {
				cont++;
			}
		}

		// Adjust histogram minimums and maximums
		List<Integer> checkedList = new ArrayList<Integer>(tempMin.length);
		adjustHistogramValues(tempMin, MAXIMUM_MIN, checkedList);
		// Minimums are adjusted before maximums, and each pass works in place, so a region fixed
		// earlier can already serve as a valid neighbour for a later one.
		adjustHistogramValues(tempMax, MINIMUM_MAX, checkedList);

		// Calculate region centers
		int tempX[] = new int[25];
		int tempY[] = new int[25];

		int y = region_height / 2;

		for (int i = 0; i < MATRIX_N; i++){
			// Centres are half a region in from each region's corner and stored row-major at i * 5
			// + j. A width of 1000 gives x centres 100, 300, 500, 700 and 900.
			int x = region_width / 2;

			for (int j = 0; j < MATRIX_N; j++){
				tempX[i * MATRIX_N + j] = x;
				tempY[i * MATRIX_N + j] = y;

				x += region_width;
			}

			y += region_height;
		}

		// Create allocations for input elements
		Allocation allocationMin = Allocation.createSized(rs, Element.F32(rs), tempMin.length);
		allocationMin.copyFrom(tempMin);

		Allocation allocationMax = Allocation.createSized(rs, Element.F32(rs), tempMax.length);
		allocationMax.copyFrom(tempMax);

		Allocation allocationX = Allocation.createSized(rs, Element.I32(rs), tempX.length);
		allocationX.copyFrom(tempX);

		Allocation allocationY = Allocation.createSized(rs, Element.I32(rs), tempY.length);
		allocationY.copyFrom(tempY);

		// Pass allocations to convertion script
		mScriptConversion.set_a_allocationMin(allocationMin);
		mScriptConversion.set_a_allocationMax(allocationMax);
		mScriptConversion.set_a_allocationX(allocationX);
		mScriptConversion.set_a_allocationY(allocationY);

		// Set global variables for convertion script
		if (grayscale) {
			// The script global is an int, so the boolean is passed as 1 or 0.
			mScriptConversion.set_grayscale(1);
		} else {
			mScriptConversion.set_grayscale(0);
		}
		mScriptConversion.set_matrix_n(MATRIX_N);
		mScriptConversion.set_region_width(region_width);
		mScriptConversion.set_region_height(region_height);

		// Call convert script
		mScriptConversion.forEach_launch(a_allocationIn, a_allocationOut);

		// Copy output to bitmap
		a_allocationOut.copyTo(bitmap);
	}

	/**
	 * An out-of-range region gets the mean of the valid regions that checkRegionsAround reaches.
	 * If none are reached, a minimum becomes 0 and a maximum becomes 1. The limit argument chooses
	 * which rule applies, so it must be one of the two constants exactly.
	 */
	public void adjustHistogramValues(float region[], float limit, List<Integer> checkList){
		for (int i = 0; i < region.length; i++){
			// Reset for each region, because checkRegionsAround only adds to these fields.
			count = 0;
			total = 0;
			checkList.clear();

			if (limit == MAXIMUM_MIN && region[i] > MAXIMUM_MIN || limit == MINIMUM_MAX && region[i] < MINIMUM_MAX) {
				checkRegionsAround(i, region, limit, checkList);

				if (count == 0) {
					if (limit == MAXIMUM_MIN) {
						region[i] = 0;
					} else {
						region[i] = 1;
					}
				} else {
					region[i] = total / count;
				}
			}
		}
	}

	private int count;
	private float total;

	/**
	 * Searches the up to eight grid neighbours. A valid neighbour adds its value to total and
	 * count. An invalid one is searched in turn, so the search spreads through connected bad
	 * regions until it reaches good ones. checkList stops any index from being visited twice
	 * within one search.
	 */
	public void checkRegionsAround(int index, float region[], float limit, List<Integer> checkList){
		int newIndex = -1;

		for (int i = 0; i < 8; i++){
			switch(i){
			case 0:
				newIndex = index - 1;
				break;
			case 1:
				newIndex = index + 1;
				break;
			case 2:
				newIndex = index - MATRIX_N;
				break;
			case 3:
				newIndex = index + MATRIX_N;
				break;
			case 4:
				newIndex = index - MATRIX_N - 1;
				break;
			case 5:
				newIndex = index - MATRIX_N + 1;
				break;
			case 6:
				newIndex = index + MATRIX_N - 1;
				break;
			case 7:
				newIndex = index + MATRIX_N + 1;
				break;
			}

			// A step off the left or right edge would wrap into the far column of another row.
			if (newIndex < 0 || newIndex >= region.length || Math.abs(newIndex % MATRIX_N - index % MATRIX_N) > 1 || checkList.contains(newIndex)){
				continue;
			}

			checkList.add(newIndex);

			if (limit == MAXIMUM_MIN && region[newIndex] <= limit || limit == MINIMUM_MAX && region[newIndex] >= limit){
				total += region[newIndex];
				count++;
			} else {
				checkRegionsAround(newIndex, region, limit, checkList);
			}
		}
	}
}
