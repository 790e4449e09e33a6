// Stand-in for the Appboy SDK (user engagement and push), which no registry serves. It keeps the
// open sessions in memory and logs events and attributes; nothing is sent.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Appboy {

    private static Appboy instance;

    private final Set<Activity> openActivities = new HashSet<Activity>();
    private final AppboyUser currentUser = new AppboyUser();

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    /**
     * True when this starts a new session, that is when no activity held one open.
     */
    public boolean openSession(Activity activity) {
        boolean newSession = openActivities.isEmpty();
        openActivities.add(activity);
        return newSession;
    }

    public void closeSession(Activity activity) {
        openActivities.remove(activity);
    }

    /**
     * Does nothing in this stub, where Appboy asks its servers for new slideups.
     */
    public void requestSlideupRefresh() {
    }

    public void logCustomEvent(String eventName) {
        Log.d("Appboy", "custom event: " + eventName);
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }
}
