// Stand-in for the INFOnline (IVW) measurement library, which no registry serves. Events are kept
// in memory until sendLoggedEvents; nothing is sent.
package de.infonline.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IOLSession {

    private static final List<String> loggedEvents = new ArrayList<String>();
    private static boolean sessionRunning;

    public static void initIOLSession(Context context, String offerIdentifier, boolean debug) {
        sessionRunning = true;
    }

    public static void startSession() {
        sessionRunning = true;
    }

    public static void terminateSession() {
        sessionRunning = false;
        loggedEvents.clear();
    }

    public static void onActivityStart() {
    }

    public static void onActivityStop() {
    }

    public static void logEvent(IOLEventType type, String category, String comment) {
        if (sessionRunning) {
            loggedEvents.add(type + "/" + category + "/" + comment);
        }
    }

    public static void sendLoggedEvents() {
        loggedEvents.clear();
    }
}
