// Stand-in for the Appboy SDK (user engagement and push), which no registry serves. It keeps
// sessions, custom events and user attributes in memory; nothing is sent.
package com.appboy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Appboy {

    private static Appboy instance;

    private final Set<Activity> openActivities = new HashSet<Activity>();
    private final List<String> customEvents = new ArrayList<String>();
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

    public void requestSlideupRefresh() {
    }

    public void logCustomEvent(String eventName) {
        customEvents.add(eventName);
    }

    public List<String> getCustomEvents() {
        return customEvents;
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }
}
