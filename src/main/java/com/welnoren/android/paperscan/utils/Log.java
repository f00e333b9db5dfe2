/*
 * Static logging facade with Android-style methods that take a tag and a message. The float
 * overload of d turns the number into text and forwards it to the String overload. Two private
 * helpers each write one line to their own stream, formatted "level: tag: msg" or "time: tag:
 * msg", and write only while the initialized flag is true.
 */
package com.welnoren.android.paperscan.utils;

import android.app.Activity;
import android.content.Context;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.FileOutputStream;
import java.io.IOException;

/*
    logging facade with the i, d, e and v functions; the public log functions currently do nothing.

 */
public class Log {
    private final static String TAG = "Log";

    private static final String filename = "log.txt";
    private static final String filename_time = "log_time.txt";
    private static final String subdirName = "Logs";
    private static final String LOG_TAG = "LOGWRITER";
    private static boolean fileCreated = false;

    /**
     * Both streams start as null, and the initialized check in the writers keeps them from being
     * used before they are opened.
     */
    private static FileOutputStream oS = null;
    private static FileOutputStream oS_Time = null;

    private static boolean initialized = false;

    public static void init(Context context) {
    }


    public static void d(String tag, String msg) {
    }

    /**
     * For example, d(tag, 1.5f) forwards the string "1.5".
     */
    public static void d(String tag, float msg) {
        d(tag, Float.toString(msg));
    }

    public static void i(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void wtf(String tag, String msg) {
    }

    private static void logToFile(String level, String tag, String msg) {
        if (initialized) {
            try {
                // For example, logToFile("E", "Scan", "fail") writes "E: Scan: fail" followed by
                // the platform line separator.
                oS.write((level + ": " + tag + ": " + msg + System.getProperty("line.separator")).getBytes());
            } catch (IOException e) {
                // Write failures go to Sentry's logcat adapter instead of being thrown, so a
                // logging error does not reach the caller.
                SentryLogcatAdapter.e(tag, e.getMessage(), e);
            }
        }
    }

    public static void t(String tag, String logMessage) {
    }

    private static void logToFileTime(String tag, String msg) {
        if (initialized) {
            try {
                oS_Time.write(("time: " + tag + ": " + msg + System.getProperty("line.separator")).getBytes());
            } catch (IOException e) {
                SentryLogcatAdapter.e(tag, e.getMessage(), e);
            }
        }
    }

    public static void close() {
    }


    public static void sendLog(Activity p) {
    }

}
