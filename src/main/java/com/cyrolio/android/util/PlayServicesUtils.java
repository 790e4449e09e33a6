/*
 * Checks whether Google Play services are available to an activity. When a user can fix the
 * problem, the library's error dialog is shown; otherwise only a warning is logged. Any result
 * other than success returns false.
 */
package com.cyrolio.android.util;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/** utility-klasse, zur reagierung auf die verfügbarkeit der google-play-services */
public class PlayServicesUtils {

    private static final String TAG = PlayServicesUtils.class.getName();
    /**
     * Request code for the error dialog; the activity gets it back in its result callback.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean checkPlayServices(Activity activity) {
        boolean retVal = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.w(TAG, "This device is not supported.");
            }
            // False even when a dialog was shown, because the user has not fixed anything yet.
            retVal = false;
        }
        return retVal;
    }
}
