/*
 * Application subclass that keeps the application context in a static field for code without a
 * Context, then starts tracking with two tracker configs, an offer identifier and the debug-build
 * flag.
 */
package com.cyrolio.astrowoche.app;

import android.app.Application;
import android.content.Context;

import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

/**
 * Main app of the Astrowoche App
 *
 */
public class AstrowocheApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        TrackingUtils.onApplicationCreate(
                this,
                new int[]{R.xml.global_tracker, R.xml.app_tracker},
                R.string.ivw_offer_identifier,
                AstrowocheUtils.isDebugBuildType());
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
