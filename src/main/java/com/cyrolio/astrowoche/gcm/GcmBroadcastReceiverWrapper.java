/*
 * Gates every incoming GCM intent on the tracking setting, passing the same context and intent
 * first to a fresh Appboy receiver and then to a fresh AstrowocheGcmBroadcastReceiver; with
 * tracking off, neither receives it.
 */
package com.cyrolio.astrowoche.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.appboy.AppboyGcmReceiver;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

/**
 * Forwards GCM intents to the Appboy receiver and the app's own receiver if GCM tracking is enabled.
 */
public class GcmBroadcastReceiverWrapper extends WakefulBroadcastReceiver {

	private static final String TAG = GcmBroadcastReceiverWrapper.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AstrowocheUtils.isGcmTrackingEnabled(context)) {
			// New receiver objects are created for each broadcast, so neither keeps state between
			// calls.
			AppboyGcmReceiver appboyGcmReceiver = new AppboyGcmReceiver();
			appboyGcmReceiver.onReceive(context, intent);
			AstrowocheGcmBroadcastReceiver gcmBroadcastReceiver = new AstrowocheGcmBroadcastReceiver();
			gcmBroadcastReceiver.onReceive(context, intent);
		} else {
			Log.d(TAG, "gcm disabled");
		}
	}
}
