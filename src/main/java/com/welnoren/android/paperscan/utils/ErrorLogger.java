/*
 * Reports throwables with a chosen severity, first to the app's Log facade and then to Sentry. The
 * one-argument logError uses ERROR, and getSentryLevel maps the app's Level onto Sentry's. The
 * enums name screens, lifecycle events and clickable items, and currentActivity is a mutable
 * static shared by all callers.
 */
package com.welnoren.android.paperscan.utils;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorLogger {

    private static final String activityKey = "activity";
    private static final String userActionKey = "user_action";
    private static final String transitionKey = "transition";

    public enum Level {

        DEBUG,
        INFO,
        WARNING,
        ERROR,
        FATAL
    }

    public enum PaperScanActivityName {
        DOCUMENTS,
        PAGES,
        EDIT,
        SCAN,
        CROP,
        SHARE
    }

    /**
     * Static and writable from anywhere, starting at DOCUMENTS; no method of this class changes
     * it.
     */
    public static PaperScanActivityName currentActivity = PaperScanActivityName.DOCUMENTS;

    public enum ActivityEvent {
        CREATE,
        DESTROY,
        PAUSE,
        RESUME
    }

    public enum ClickableItem {
        DELETE,
        SELECT,
        FINISH_ACTION_MODE,
        ROTATE,
        CROP,
        CONVERT_COLOR,
        RESCAN
    }

    /**
     * Implemented by screens so that PaperScanLifecycleLogger can read their name when it is
     * constructed.
     */
    public interface PaperScanActivity {
        PaperScanActivityName getName();
    }

    public static void logError(Throwable throwable) {
        logError(throwable, Level.ERROR);
    }

    public static void logError(Throwable throwable, Level level) {
        String message = throwable.getMessage();
        // getMessage can be null, so the message line is skipped in that case; the stack trace
        // below still includes the message.
        if (message != null) {
            Log.e("ERROR", message);
        }
        // printStackTrace writes into a StringWriter so that the whole trace can be passed to
        // Log.e as one string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        Log.e("ERROR", sw.toString());

        SentryLevel sentryLevel = getSentryLevel(level);
        // The level is set on the scope passed to the callback, so it applies to this capture
        // only.
        Sentry.captureException(throwable, scope -> scope.setLevel(sentryLevel));
    }

    private static SentryLevel getSentryLevel(Level level) {
        SentryLevel sentryLevel;
        // ERROR falls to the default branch, and each other constant maps to the Sentry level of
        // the same name.
        switch (level) {
            case FATAL:
                sentryLevel = SentryLevel.FATAL;
                break;
            case DEBUG:
                sentryLevel = SentryLevel.DEBUG;
                break;
            case INFO:
                sentryLevel = SentryLevel.INFO;
                break;
            case WARNING:
                sentryLevel = SentryLevel.WARNING;
                break;
            default:
                sentryLevel = SentryLevel.ERROR;
        }
        return sentryLevel;
    }

}
