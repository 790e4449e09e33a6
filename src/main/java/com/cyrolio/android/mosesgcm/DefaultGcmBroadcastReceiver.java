/*
 * Routes each incoming broadcast to the IntentService class a subclass names, starting it through
 * WakefulBroadcastReceiver so the device stays awake until that service calls
 * completeWakefulIntent on the same intent.
 */
package com.cyrolio.android.mosesgcm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * This {@code BroadcastReceiver} forwards configured {@code IntentService}s.
 */
public abstract class DefaultGcmBroadcastReceiver extends WakefulBroadcastReceiver {


	private static final String TAG = DefaultGcmBroadcastReceiver.class.getName();


	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "gcm message received");
		// The received intent itself is retargeted, so the service sees the original action, data
		// and extras.
		ComponentName comp = new ComponentName(context, getIntentServiceClass());
		startWakefulService(context, intent.setComponent(comp));

	}


	/**
	 * @return class of concrete {@code IntentService}
	 */
	protected abstract Class<? extends IntentService> getIntentServiceClass();


}
