/*
 * Gathers the app's fixed values in one place: storage locations, the package and app names, a
 * database file name, negative request and result codes, byte widths of primitive types, and the
 * filename suffix for each stored file type. Everything is static, and PATH_PICTURES is computed
 * once, when the class is first loaded.
 */
package com.welnoren.android.paperscan.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Constants {

    // special path for pictures on sdcard
    public final static String PATH_PICTURES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "//PaperScan//";

    public final static String PACKAGE_NAME = "com.welnoren.android.paperscan";

    public final static String UPLOAD_COMPLETED = PACKAGE_NAME + ".uploadfinished";

    public final static String APP_NAME = "PaperScan";

    public final static String DOCUMENTS_DATABASE_FILENAME = "all_documents";

    /**
     * The request codes and the RESULT_ codes below use the same values, -1 to -3, so compare a
     * value only against constants from its own group.
     */
    public static final int NEW_DOCUMENT_SCAN = -1;
    public static final int CROP_EXISTING_DOCUMENT = -2;
    public static final int ADD_SCAN_TO_DOCUMENT = -3;

    public static final int RESULT_ERROR = -1;
    public static final int RESULT_OK = -2;
    public static final int RESULT_WAITING = -3;

    public static final int BYTES_PER_FLOAT = 4;
    public static final int BYTES_PER_LONG = 8;

    public static final int BYTES_PER_INT = 4;

    public static final boolean time = false;

    /**
     * getSuffix returns the string each constant was built with; for example, FULL gives
     * "_full.jpeg".
     */
    public enum FileType {
        THUMBNAIL("_thumb.jpeg"),
        FULL("_full.jpeg"),
        ORIGINAL("_orig.jpeg"),
        PDF(".pdf");

        private final String mSuffix;

        FileType(String suffix) {
            mSuffix = suffix;
        }

        public String getSuffix() { return mSuffix; }
    }

    /**
     * Both folders sit under the app-specific external files directory; only a File path is built
     * here, and no directory is created.
     */
    public static File getStoragePicturePath(Context context) {
        return new File(context.getExternalFilesDir(null), "Pictures");
    }

    public static File getStoragePDFPath(Context context) {
        return new File(context.getExternalFilesDir(null), "Documents");
    }

}
