// Stand-in for the Appboy SDK's user: custom attributes are only logged.
package com.appboy;

import android.util.Log;

public class AppboyUser {

    public boolean setCustomUserAttribute(String key, boolean value) {
        Log.d("Appboy", "attribute " + key + ": " + value);
        return true;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        Log.d("Appboy", "attribute " + key + ": " + value);
        return true;
    }
}
