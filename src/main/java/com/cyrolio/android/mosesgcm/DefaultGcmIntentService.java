/*
 * Turns a wakefully delivered GCM intent into a single status-bar notification, with the fallback
 * title, icons and tap target supplied by a subclass. onHandleIntent runs on the IntentService
 * worker thread and classifies the intent with GoogleCloudMessaging. For ordinary messages that
 * carry a "title" or "msg" extra, it hands them to sendNotification, which asks
 * getStartActivityIntent, getTitle, getSmallIconResId and getLargeIcon for the rest. Whatever the
 * outcome, onHandleIntent releases the wake lock taken by the broadcast receiver at its end.
 */
package com.cyrolio.android.mosesgcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This IntentService will be called by the DefaultGcmBroadcastReceiver. This service builds a
 * notification with the given values from concrete implemented parts.
 */
public abstract class DefaultGcmIntentService extends IntentService {


	private static final String TAG = DefaultGcmIntentService.class.getName();

	/**
	 * Every notification uses this id, so a new message replaces the one already shown instead of
	 * stacking beside it.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String GCM_KEY_TITLE = "title";
	private static final String GCM_KEY_MSG = "msg";


	public DefaultGcmIntentService() {
		// The name given to the IntentService worker thread.
		super("DefaultGcmIntentService");
	}


	/**
	 * This method decides what to do with a GCM message. It checks the type and if it's GCM_MESSAGE it builds
	 * notification by {@code #sendNotification}.<br />
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// The null check must come before the switch, since switching on a null String throws
		// NullPointerException; intents failing any of these tests skip straight to the wake lock
		// release.
		if (extras != null && !extras.isEmpty() && null != messageType) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that GCM will be
			 * extended in the future with new message types, just ignore any message types you're
			 * not interested in, or that you don't recognize.
			 */
			switch (messageType) {
				case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
					Log.e(TAG, GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR);
					break;
				case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
					Log.e(TAG, GoogleCloudMessaging.MESSAGE_TYPE_DELETED);
					break;
				case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
					Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
					final String notificationTitle = extras.getString(GCM_KEY_TITLE);
					final String notificationMsg = extras.getString(GCM_KEY_MSG);
					// A notification is posted when at least one of title and msg is non-empty, so
					// a message with only a title passes a null msg on as content and big text.
					if ((notificationTitle != null && !notificationTitle.isEmpty()) || (notificationMsg != null && !notificationMsg.isEmpty())) {
						// Post notification of received message.
						sendNotification(notificationTitle, notificationMsg, intent.getAction(), intent.getData(), extras);
						Log.i(TAG, "Received: " + extras.toString());
					}
					break;
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}


	/**
	 * Method to build the notification and send it to notification area of android.<br />
	 * <br />
	 * It uses <code>#getTitle</code> for the notification-title if none is given and <code>#getSmallIconResId</code>
	 * for the icon. The intent to start is given by <code>#getStartActivityIntent</code>.<br />
	 * <br />
	 * Attention: It uses the given <code>msg</code> for the contentText and the big text style!
	 *
	 * @param action
	 * 		action of given intent
	 * @param data
	 * 		data of given intent
	 */
	private void sendNotification(String title, String msg, String action, Uri data, Bundle extras) {

		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A null start intent means no notification is shown at all, even for a valid message.
		Intent startAppIntent = getStartActivityIntent(this, action, data, extras);
		if (startAppIntent != null) {
			// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and
			// its extras are overwritten by the latest message, matching the single
			// NOTIFICATION_ID.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// correct title
			if (title == null || title.isEmpty()) {
				// load own title
				title = getTitle(this);
			}

			// If both the message title and getTitle are null, nothing is posted.
			if (title != null) {
				// build notification with BigTextStyle
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setContentTitle(title)
																						   .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
																						   .setContentText(msg)
																						   .setAutoCancel(true);

				// set icon
				// opt: set small icon
				int resId = getSmallIconResId(this);
				// Zero is never a valid Android resource id, so it serves here as "no small icon".
				if (resId != 0) {
					mBuilder.setSmallIcon(resId);
				}
				// opt: set big icon
				Bitmap lIcon = getLargeIcon(this);
				if (lIcon != null) {
					mBuilder.setLargeIcon(lIcon);
				}
				mBuilder.setContentIntent(contentIntent);

				// send notification
				mNM.notify(NOTIFICATION_ID, mBuilder.build());
			}
		}
	}


	/**
	 * This method build the intent to start a defined Activity.
	 *
	 * @param action
	 * 		action of received intent
	 * @param data
	 * 		data if received intent
	 *
	 * @return built Intent or null if not possible to build it
	 */
	protected abstract Intent getStartActivityIntent(Context ctx, String action, Uri data, Bundle extras);


	/**
	 * @return the default title for the GCM notification
	 */
	protected abstract String getTitle(Context ctx);


	/**
	 * @return the Resource-ID of small icon for notification
	 */
	protected abstract int getSmallIconResId(Context ctx);


	/**
	 * @return Bitmap as large-icon for the notification
	 */
	protected abstract Bitmap getLargeIcon(Context ctx);
}
