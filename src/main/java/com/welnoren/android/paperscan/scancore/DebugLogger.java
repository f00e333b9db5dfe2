/*
 * Sends debug and error messages to the app's Log with a "ScanCore Android / " tag prefix; each
 * kind is gated by its own constant flag.
 */
package com.welnoren.android.paperscan.scancore;

import com.welnoren.android.paperscan.utils.Log;

public class DebugLogger {
    static final boolean DEBUG = true;
    static final boolean ERRORDEBUG = true;

    static void log(String TAG, String message) {
        if (DEBUG)
            Log.d("ScanCore Android / " + TAG, message);
    }

    static void error(String TAG, String message) {
        if (ERRORDEBUG)
            Log.e("ScanCore Android / " + TAG, message);
    }
}
