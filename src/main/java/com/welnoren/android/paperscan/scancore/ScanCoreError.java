/*
 * Turns scan-core error codes into a user-facing string resource id and a critical flag. It looks
 * codes up in a fixed preset table and falls back to a generic, non-critical error for unknown
 * codes. print forwards an error to an OnNativeScanListener's onError, either as the resource id
 * alone or as a formatted message with description id 0. The errorOnTrue, errorOnFalse and
 * makeError helpers build preset errors and return null when no callback is given.
 */
package com.welnoren.android.paperscan.scancore;

import android.os.Build;

import com.welnoren.android.paperscan.R;

public class ScanCoreError {
    private static final String TAG = "ScanCoreError";

    public enum CORE_ERROR_PRESET {
        /**
         * Negative codes are Android-side states, and positive codes come from the native core.
         */
        ANDROID_CORE_ALREADY_INITIALIZED(-1, false), ANDROID_CORE_ALREADY_RUNNING(-2, false),
        ANDROID_CORE_NOT_RUNNING(-3, false), ANDROID_CORE_ALREADY_SHUTDOWN(-4, false),
        ANDROID_CORE_SHUTTING_DOWN(-5, false),
        // errors reported from native core (critical = true -> native core requests aborting)
        NATIVE_CORE_ERROR_ENCOUNTERED(10, R.string.activity_native_core_error_encountered, true),
        NATIVE_CORE_MUTEX_FAIL(11, false),
        NATIVE_CORE_OUT_OF_MEMORY(33, false),
        NATIVE_CORE_DISABLED_AUTO_DETECT(12, R.string.activity_native_core_disabled_auto_detect, false);

        public final int errorID; // error code from native core
        public final int errorDescriptionID; // error description for user

        public final boolean critical;

        CORE_ERROR_PRESET(int errorID, int errorDescriptionID, boolean critical) {
            this.errorID = errorID;
            this.errorDescriptionID = errorDescriptionID;
            this.critical = critical;
        }

        CORE_ERROR_PRESET(int errorID, boolean critical) {
            this.errorID = errorID;
            // The sign of the code picks the generic message: -3 gets the Android-core text, and
            // 11 or 33 get the native-core text.
            this.errorDescriptionID = errorID<0 ? R.string.activity_android_core_error_encountered : R.string.activity_native_core_error_encountered;
            this.critical = critical;
        }
    }

    public final int errorID; // error code from native core
    public final int additionalID; // error details from native core
    public boolean isCritical; // whether error wants us to abort

    private final int errorDescriptionID; // error description for user

    public ScanCoreError(NativeInteractor.OnNativeScanListener error_callback, int errorID, int additionalID) {
        this.additionalID = additionalID;
        this.errorID = errorID;

        // The presets are searched linearly and the first code match wins; the codes listed are
        // all distinct.
        for (CORE_ERROR_PRESET preset : CORE_ERROR_PRESET.values()) {
            if (preset.errorID == errorID) {
                errorDescriptionID = preset.errorDescriptionID;
                isCritical = preset.critical;
                return;
            }
        }

        // An unknown code gets description id 0, which makes print build a text message instead of
        // passing a resource id.
        isCritical = false;

        // On this one model, unknown codes are marked critical.
        if (Build.MODEL.equals("GT-I9300")) { // Galaxy SIII
            isCritical = true;
        }

        errorDescriptionID = 0;
    }

    /**
     * The callback argument is not used, and additionalID is always 0 for a preset-built error.
     */
    private ScanCoreError(NativeInteractor.OnNativeScanListener error_callback, CORE_ERROR_PRESET preset) {
        this.errorID = preset.errorID;
        this.errorDescriptionID = preset.errorDescriptionID;
        this.additionalID = 0;
        this.isCritical = preset.critical;
    }

    public static void print(NativeInteractor.OnNativeScanListener error_callback, ScanCoreError error) {
        String error_message;

        if (error_callback != null && error != null) {
            // A non-zero description id is sent alone, and the listener resolves the text. For
            // unknown code 42 with additionalID 255, the message is "Uncritical exceptional error
            // caught (#42, #ff)".
            if (error.errorDescriptionID != 0) {
                error_message = null;
                error_callback.onError(error.errorDescriptionID, error_message);
            } else {
                error_message = error.isCritical ? "Critical" : "Uncritical";
                error_message = error_message + " exceptional error caught (#" + error.errorID + ", #" + Integer.toHexString(error.additionalID) + ")";
                error_callback.onError(error.errorDescriptionID, error_message);
            }
        }
    }

    /**
     * Returns a preset error only when the condition is true and the callback is non-null;
     * otherwise it returns null. errorOnFalse is the mirror case.
     */
    public static ScanCoreError errorOnTrue(boolean throw_error, CORE_ERROR_PRESET error_type, NativeInteractor.OnNativeScanListener error_callback) {
        return throw_error ? makeError(error_type, error_callback) : null;
    }

    public static ScanCoreError errorOnFalse(boolean throw_error, CORE_ERROR_PRESET error_type, NativeInteractor.OnNativeScanListener error_callback) {
        return !throw_error ? makeError(error_type, error_callback) : null;
    }

    public static ScanCoreError makeError(CORE_ERROR_PRESET error_type, NativeInteractor.OnNativeScanListener error_callback) {
        // A null callback yields null, so callers cannot tell "no error" from "no listener".
        return error_callback != null ? new ScanCoreError(error_callback, error_type) : null;
    }

}
