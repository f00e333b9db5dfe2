/*
 * Bridges to the native post-processing library, which is loaded when the class initializes. A
 * false result from the native call becomes an unchecked NativeException carrying the native error
 * text.
 */
package com.welnoren.android.paperscan.backend;

import android.content.res.AssetManager;

public class SPPNativeInterface {
    static {
        // If the library cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("post-proc-lib");
    }
    private static native boolean nativeExecute(byte[] imageData, String[] files,
        AssetManager assetManager, float coordinates[],
        int thumbSize, boolean toGrayscale);
    private static native String nativeGetPostProcError();

    /**
     * Executes the native post-processing and throws a NativeException when it fails.
     */
    public static void execute(byte[] imageData, String files[], AssetManager assetManager, float coordinates[],
            int thumbSize, boolean toGrayscale) {

        boolean result = nativeExecute(imageData, files, assetManager, coordinates,
                thumbSize, toGrayscale);
        // The native error text is fetched only after a failed run.
        if (!result)
            throw new NativeException("POSTPROCFAILURE" + ": error after scan -- "
                    + nativeGetPostProcError());
    }


    static class NativeException extends RuntimeException {
        NativeException(String message) {
            super(message);
        }
    }
}
