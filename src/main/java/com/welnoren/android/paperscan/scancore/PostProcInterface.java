/*
 * Runs post-processing in the native "post-proc-lib" library, which is loaded when the class is
 * initialized. Setup passes resource names and the asset manager to native code, execute runs a
 * native operation on a crop quad, and error text is read from the native side. Execution reaches
 * native code only after the base class reports it is initialized; otherwise it returns false.
 */
package com.welnoren.android.paperscan.scancore;

import android.content.res.AssetManager;

import com.welnoren.android.paperscan.utils.Log;

public class PostProcInterface extends PostProcessingInterface {

    private static final String TAG = "PostProcBridge";

    static {
        System.loadLibrary("post-proc-lib");
    }

    @Override
    public boolean constructIntern(String[] resources, AssetManager assets) {
        DebugLogger.log(TAG, "setup");
        nativeSetupPostProc(resources, assets);
        // Returns true whatever native setup did; native failures surface later through getError.
        return true;
    }

    @Override
    public boolean executeIntern(float[] coordinates, int thumbSize, int degrees, boolean toGrayscale, int operation) {

        if(coordinates == null) {
            // Null coordinates become eight fixed values, the same default
            // NativeInteractor.getFullCoordinates uses.
            coordinates = new float[]{0.0f, 1.f, 1.f, 1.f, 1.f, 0.f, 0.f, 0.f};
        }

    DebugLogger.log(TAG, "execute");
    return (!getInitialized()) ? false : nativeExecutePostProc(coordinates, thumbSize, degrees, toGrayscale, operation);
}

    @Override
    public String getError() {
        // Adds a fixed prefix to the last native error text.
        return "POSTPROCFAILURE: " + nativeGetPostProcError();
    }

    public boolean vulkanPresent(){
        if(!nativeVulkanPresent()){
            // The native error text is logged at info level and false is returned, so the caller
            // decides what to do next.
            Log.i(TAG, "NO VULKAN ERROR: " + nativeGetPostProcError());
            return false;
        }
        return true;
    }

    native private static void nativeSetupPostProc(String[] resources, AssetManager assetManager);
    native private static boolean nativeExecutePostProc(float[] coordinates, int thumbSize, int degrees, boolean toGrayscale, int operation);
    native private static String nativeGetPostProcError();
    native private static boolean nativeVulkanPresent();
}
