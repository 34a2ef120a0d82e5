/*
 * Starts metrics before the link hub so that crash tracking is already in place. Only the
 * running-low and running-critical memory trims are passed on as memory warnings.
 */
package com.belleto.tv;

import android.app.Application;

/** Starts metrics first, then the link hub. */
public class NinoTvApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Metrics.get(this).start();

        LinkHub.get(this).ensureRunning();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            Metrics.get(this).memoryWarning();
        }
    }
}
