/*
 * Copies an image given by a content Uri into the app's picture storage as a JPEG. The image is
 * scaled to fit maxWidth by maxHeight and rotated when it is taller than wide. The constructor
 * fixes a timestamp that names the file. importImage returns the path without the ORIGINAL suffix,
 * which ElaborationManager extends with the suffixes it needs, or null on any failure.
 */
package com.welnoren.android.paperscan.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.welnoren.android.paperscan.utils.Constants;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImportManager {
    private static String TAG = "ImportManager";

    private Context context;
    private Uri uri;
    private Bitmap bitmap;
    private String filepath;
    private String timeStamp;
    private int maxWidth;
    private int maxHeight;

    protected ImportManager(Context c, Uri u, int width, int height) {
        context = c;
        uri = u;
        maxWidth = width;
        maxHeight = height;
        // The timestamp has one-second resolution, so two instances created in the same second get
        // the same base name.
        timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY).format(new Date());
    }

    protected String importImage() {
        FileOutputStream out = null;

        try {
            File dir = Constants.getStoragePicturePath(context);
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            File file = new File(dir, "scan_" + timeStamp +
                    Constants.FileType.ORIGINAL.getSuffix());
            // The returned path leaves out the ORIGINAL suffix that the written file carries, so
            // callers append suffixes themselves.
            filepath = dir.getAbsolutePath() + "/scan_" + timeStamp;
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            // Scaling keeps the aspect ratio by using the smaller ratio: for 4000x3000 into
            // 2000x2000 the ratios are 0.5 and 0.667, so width becomes 2000 and height 3000*0.5 =
            // 1500.
            if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                float widthRatio = (float) maxWidth / (float) bitmap.getWidth();
                float heightRatio = (float) maxHeight / (float) bitmap.getHeight();
                int width;
                int height;
                if (widthRatio < heightRatio) {
                    width = maxWidth;
                    height = (int) (bitmap.getHeight() * widthRatio);
                } else {
                    width = (int) (bitmap.getWidth() * heightRatio);
                    height = maxHeight;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            // A portrait image is rotated 270 degrees so it is stored wider than tall.
            if (bitmap.getHeight() > bitmap.getWidth()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }
            out = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
            // JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            bitmap.recycle();
            return filepath;
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            try {
                if (out != null)
                    out.close();
                if (bitmap != null)
                    bitmap.recycle();
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, e.getMessage(), e);
            }
        }
    }

}
