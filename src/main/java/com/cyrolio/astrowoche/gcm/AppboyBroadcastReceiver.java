package com.cyrolio.astrowoche.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.cyrolio.android.util.StringUtils;

/**
 * Handles Appboy push broadcasts. Only the "opened" action starts an activity; "received" and any
 * other action are just logged.
 */
public class AppboyBroadcastReceiver extends WakefulBroadcastReceiver {

	public static final String KEY_APPBOY_EXTRA = "extra";
	public static final String DESTINATION_VIEW = "destination";
	// deeplink destinations
	public static final String FEED = "feed";
	public static final String SOURCE_KEY = "source";

	private static final String TAG = AppboyBroadcastReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = context.getPackageName();
		// Both action names are prefixed with this app's package name, so they match only
		// broadcasts meant for this app.
		String actionReceived = packageName + ".intent.APPBOY_PUSH_RECEIVED";
		String actionOpened = packageName + ".intent.APPBOY_NOTIFICATION_OPENED";
		String action = intent.getAction();
		Log.d(TAG, String.format("Received intent with action %s", action));
		if (actionReceived.equals(action)) {
			Log.d(TAG, "Received push notification.");
			// Called when a push notification is received but not yet displayed.
		} else if (actionOpened.equals(action)) {
			// Called when a push notification has been opened by the user.

			// create bundle with intent extras
			Bundle extras = new Bundle();

			// intent extras
			// add DESTINATION_VIEW
			extras.putString(DESTINATION_VIEW, FEED);
			// add cid - the campaign id
			extras.putString("cid", intent.getStringExtra("cid"));

			// custom data properties
			Bundle customData = intent.getExtras().getBundle(KEY_APPBOY_EXTRA);
			// add customData if existing
			if (customData != null) {
				// add extra
				extras.putBundle(KEY_APPBOY_EXTRA, customData);
			}

			// The new bundle carries only the destination, cid and the optional "extra" bundle.
			// Other extras of the incoming intent are not forwarded.
			startAppWithIntent(context, intent, extras);
		} else {
			Log.d(TAG, String.format("Ignoring intent with unsupported action %s", action));
		}
	}

	/**
	 * Copies "open" from the custom bundle into top-level "type", falling back to the custom
	 * "type". If both are empty or missing, "type" stays unset and the splash screen opens.
	 */
	private void transformExtras(Bundle extras) {
		// check for content and place it in the extras as well.
		Bundle custom = extras.getBundle(KEY_APPBOY_EXTRA);
		if (custom != null) {
			// check for open, otherwise for type
			String value = custom.getString("open");
			if (!StringUtils.isEmpty(value)) {
				extras.putString("type", value);
			} else {
				value = custom.getString("type");
				if (!StringUtils.isEmpty(value)) {
					extras.putString("type", value);
				}
			}
		}
	}

	private void startAppWithIntent(Context context, Intent intent, Bundle extras) {
		// This must run before getStartActivityIntent, because the target activity is chosen from
		// the top-level "type".
		transformExtras(extras);

		AstrowocheGcmIntentService service = new AstrowocheGcmIntentService();
		Intent startActivityIntent = service.getStartActivityIntent(context, intent.getAction(), intent.getData(), extras);
		// NEW_TASK is required because a receiver's context is not an Activity.
		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityIntent.putExtra(SOURCE_KEY, "Appboy");
		if (extras != null) {
			startActivityIntent.putExtras(extras);
		}
		Log.d(TAG, "context-class: " + context.getClass());
		context.startActivity(startActivityIntent);
	}
}
