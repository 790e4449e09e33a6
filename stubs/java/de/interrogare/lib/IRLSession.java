// Stand-in for the interrogare measurement library, which no registry serves: it only tracks
// whether a session runs.
package de.interrogare.lib;

import android.content.Context;

public class IRLSession {

    private static boolean initialized;
    private static boolean running;

    public static void initIRLSession(Context context, String offerIdentifier, boolean debug) {
        initialized = true;
    }

    public static void startSession() {
        running = initialized;
    }

    public static void terminateSession() {
        running = false;
    }
}
