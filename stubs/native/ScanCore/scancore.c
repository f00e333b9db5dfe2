/*
 * Stand-in for the native "ScanCore" library (scancore/NativeInteractor, scancore/CropDeskew).
 * On a device ScanCore is the GL camera renderer and live page-outline detector; this machine has
 * no GL or camera, so it behaves as that renderer does when it sees no page: a texture id once the
 * surface is set, no errors, GL context switches succeed, no outline found (getLatestCoordinates
 * answers null, so the full frame is used), no low variance and therefore no automatic capture.
 * CropDeskew's crop runs for real on post-proc-lib's code.
 */
#include "../../../src/main/cpp/post-proc-lib/postproc.c"

#define INTERACTOR(name) Java_com_welnoren_android_paperscan_scancore_NativeInteractor_##name

static volatile int surface_set; /* texture exists from setCoreSurface until stopAndDestroyCore */

JNIEXPORT void JNICALL INTERACTOR(setCoreSurface)(JNIEnv *env, jclass cls, jobject surface,
        jint width, jint height, jint resolutionWidth, jint resolutionHeight) {
    surface_set = 1;
}

JNIEXPORT jint JNICALL INTERACTOR(getCoreTexture)(JNIEnv *env, jclass cls) { return surface_set ? 1 : -1; }
JNIEXPORT void JNICALL INTERACTOR(updateCoreTexture)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL INTERACTOR(manualRegisterOnOpenGLError)(JNIEnv *env, jclass cls) {}
JNIEXPORT jintArray JNICALL INTERACTOR(getCoreErrors)(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT void JNICALL INTERACTOR(toggleLineColor)(JNIEnv *env, jclass cls, jboolean found) {}
JNIEXPORT jfloatArray JNICALL INTERACTOR(getLatestCoordinates)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { return NULL; }
JNIEXPORT void JNICALL INTERACTOR(initCore)(JNIEnv *env, jclass cls, jboolean debug) {}
JNIEXPORT void JNICALL INTERACTOR(startCore)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL INTERACTOR(stopAndDestroyCore)(JNIEnv *env, jclass cls) { surface_set = 0; }
JNIEXPORT jboolean JNICALL INTERACTOR(setCoreContext)(JNIEnv *env, jclass cls, jboolean set) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL INTERACTOR(hasLowVariance)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

#define CROP_DESKEW(name) Java_com_welnoren_android_paperscan_scancore_CropDeskew_##name

JNIEXPORT void JNICALL CROP_DESKEW(nativeConstructCropDeskew)(JNIEnv *env, jclass cls, jobjectArray files) {
    Java_com_welnoren_android_paperscan_scancore_PostProcInterface_nativeSetupPostProc(env, cls, files, NULL);
}

JNIEXPORT jboolean JNICALL CROP_DESKEW(nativeExecuteCropDeskew)(JNIEnv *env, jclass cls, jfloatArray coords,
        jint thumbSize, jint degrees) {
    return Java_com_welnoren_android_paperscan_scancore_PostProcInterface_nativeExecutePostProc(
            env, cls, coords, thumbSize, degrees, JNI_FALSE, 0);
}

JNIEXPORT void JNICALL CROP_DESKEW(nativeDeconstructCropDeskew)(JNIEnv *env, jclass cls) {
    for (int i = 0; i < 3; i++) {
        free(resources[i]);
        resources[i] = NULL;
    }
}
