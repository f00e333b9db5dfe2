/*
 * Lifecycle observer that stores the observed screen's name when it is built. Its create, resume,
 * pause and destroy handlers run only after it has been added to a Lifecycle.
 */
package com.welnoren.android.paperscan.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class PaperScanLifecycleLogger implements LifecycleObserver {

    private ErrorLogger.PaperScanActivityName activityName;

    public PaperScanLifecycleLogger(ErrorLogger.PaperScanActivity activity) {
        activityName = activity.getName();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void logOnCreate() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void logOnResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void logOnPause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void logOnDestroy() {
    }

}
