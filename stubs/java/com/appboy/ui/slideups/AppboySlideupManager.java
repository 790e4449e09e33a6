// Stand-in for the Appboy SDK's in-app message (slideup) manager: it only remembers the activity
// that is registered; no message is ever shown.
package com.appboy.ui.slideups;

import android.app.Activity;

public class AppboySlideupManager {

    private static AppboySlideupManager instance;

    private Activity activity;

    public static synchronized AppboySlideupManager getInstance() {
        if (instance == null) {
            instance = new AppboySlideupManager();
        }
        return instance;
    }

    public void registerSlideupManager(Activity activity) {
        this.activity = activity;
    }

    public void unregisterSlideupManager(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
