/*
 * Builds a display string of the app's version from the package manager's entry for the app's own
 * package.
 */
package com.cyrolio.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class TextUtils {

    private static final String TAG = TextUtils.class.getName();

    private TextUtils() {
        throw new RuntimeException();
    }

    /**
     * The app's version name and code, e.g. "Version 1.0 (1)", or null if the package is unknown.
     */
    public static String getVersionString(Context context) {
        String version = null;
        try {
            // Flags 0 suffice, since only versionName and versionCode are read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.format("Version %s (%d)", info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The error is only logged, so callers get null and must handle it.
            Log.e(TAG, "error", e);
        }
        return version;
    }
}
