// Stand-in for the Appboy SDK's GCM receiver: Appboy's own pushes are not shown here.
package com.appboy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppboyGcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AppboyGcmReceiver", "gcm intent: " + intent.getAction());
    }
}
