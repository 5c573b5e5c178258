/*
 * Ties the observability module to every process start; the tests' relaunch calls this onCreate
 * again to imitate a new launch.
 */
package com.bellevo.app;

import android.app.Application;

/**
 * The app's launch: each process start opens the observability module, which records only when
 * collection is allowed.
 */
public final class LBApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LBObservability.startIfConsented(this);
    }
}
