// Stand-in for Google Analytics' Tracker: it keeps the hits it was sent, each with the screen name
// set at that time, so that a test can read them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final int configResId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        if (screenName != null) {
            copy.put("&cd", screenName);
        }
        hits.add(copy);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
