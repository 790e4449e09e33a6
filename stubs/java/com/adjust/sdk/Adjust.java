// Stand-in for the Adjust attribution SDK, which is not rebuilt here: it logs the revenue events
// it is handed; nothing is sent.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    public static void trackRevenue(double amountInCents, String eventToken) {
        Log.d("Adjust", String.format("revenue %s cent for event %s", amountInCents, eventToken));
    }
}
