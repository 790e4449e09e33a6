/*
 * Routes tracking calls to four libraries: Google Analytics, IOLSession (IVW), Adjust and Appboy.
 * Each call is gated by its own static flag, which starts true and can be changed at runtime.
 * onApplicationCreate must run first, because it stores the Analytics tracker config ids that
 * TrackerProvider reads and it initialises the IVW session. Activities then forward their start,
 * stop, resume and pause events, which open and close Appboy and IVW sessions and register the
 * Appboy slideup manager. All state is static and shared by all callers.
 */
package com.cyrolio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.appboy.Appboy;
import com.appboy.ui.slideups.AppboySlideupManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TrackingUtils {
	private final static String TAG = TrackingUtils.class.getName();
	
	/**
	 * Compile-time defaults that seed the mutable flags below.
	 */
	private final static boolean GA_TRACKING_ENABLED = true;
	private final static boolean IVW_TRACKING_ENABLED = true;
	private final static boolean ADJUST_TRACKING_ENABLED = true;
	private final static boolean APPBOY_TRACKING_ENABLED = true;

	private static boolean gaTrackingEnabled = GA_TRACKING_ENABLED;
	private static boolean ivwTrackingEnabled = IVW_TRACKING_ENABLED;
	private static boolean adjustTrackingEnabled = ADJUST_TRACKING_ENABLED;
	private static boolean appboyTrackingEnabled = APPBOY_TRACKING_ENABLED;

	private final static String APPBOY_DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Set by onApplicationCreate. Index 0 configures the global tracker, and index 1, if present,
	 * configures the app tracker.
	 */
	private static int[] gaTrackerConfigResIds;
	private static TrackerProvider trackerProvider = null;

	/**
	 * Contexts whose Appboy session was just opened. Each is consumed by the next onActivityResume
	 * to trigger a single slideup refresh.
	 */
	private static Set<Context> refreshData;

	/**
	 * Throws when Analytics is enabled but no tracker XML id is given, because TrackerProvider
	 * reads element 0. In debug mode Analytics runs dry, sending no hits, and logs verbosely; the
	 * same debug flag goes to the IVW session. ivwOfferIdResId must name a string resource.
	 */
	public static void onApplicationCreate(Context context, int[] gaTrackerConfigResIds, int ivwOfferIdResId,
			boolean isDebug) {
		if (isGaTrackingEnabled()) {
			if (gaTrackerConfigResIds == null || gaTrackerConfigResIds.length == 0) {
				throw new RuntimeException("you must specify at least one Google Analytics tracker XML");
			}
			TrackingUtils.gaTrackerConfigResIds = gaTrackerConfigResIds;
			if (isDebug) {
				GoogleAnalytics.getInstance(context).setDryRun(true);
				GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			}
		}
		if (isIvwTrackingEnabled()) {
			Resources res = context.getResources();
			IOLSession.initIOLSession(context, res.getString(ivwOfferIdResId), isDebug);
		}
	}
	
	public static void onActivityStart(Activity activity) {
		if (isIvwTrackingEnabled()) {
			IOLSession.onActivityStart();
		}
		// openSession returns true only when a new Appboy session was opened. Only then is the
		// activity marked for a slideup refresh on its next resume.
		if (isAppboyTrackingEnabled() &&
				Appboy.getInstance(activity).openSession(activity)) {
			initRefreshData(activity);
		}
	}
	
	public static void onActivityStop(Activity activity) {
		if (isIvwTrackingEnabled()) {
			IOLSession.onActivityStop();
		}
		if (isAppboyTrackingEnabled()) {
			Appboy.getInstance(activity).closeSession(activity);
		}
	}

	/**
	 * In the lifecycle this follows onActivityStart. A session opened at start therefore leads to
	 * exactly one refresh request here, and later resumes without a new session skip it.
	 */
	public static void onActivityResume(Activity activity) {
		if (isAppboyTrackingEnabled()) {
			AppboySlideupManager.getInstance().registerSlideupManager(activity);
			if (isRefreshData(activity)) {
				Appboy.getInstance(activity).requestSlideupRefresh();
			}
		}
	}

	public static void onActivityPause(Activity activity) {
		if (isAppboyTrackingEnabled()) {
			AppboySlideupManager.getInstance().unregisterSlideupManager(activity);
		}
	}
	
	public static void setGaTrackingEnabled(boolean gaTrackingEnabled) {
		TrackingUtils.gaTrackingEnabled = gaTrackingEnabled;
	}
	
	/**
	 * Only changes the flag; the running IVW session is neither started nor terminated, unlike
	 * enOrDisableIvwTracking.
	 */
	public static void setIvwTrackingEnabled(boolean ivwTrackingEnabled) {
		TrackingUtils.ivwTrackingEnabled = ivwTrackingEnabled;
	}

	public static void setAdjustTrackingEnabled(boolean adjustTrackingEnabled) {
		TrackingUtils.adjustTrackingEnabled = adjustTrackingEnabled;
	}

	public static void setAppboyTrackingEnabled(boolean appboyTrackingEnabled) {
		TrackingUtils.appboyTrackingEnabled = appboyTrackingEnabled;
	}
	
	public static void enOrDisableGaTracking(boolean enabled) {
		TrackingUtils.gaTrackingEnabled = enabled;
	}
	
	/**
	 * Besides setting the flag, this starts or terminates the IVW session immediately.
	 */
	public static void enOrDisableIvwTracking(boolean enabled) {
		TrackingUtils.ivwTrackingEnabled = enabled;
		if (enabled) {
			Log.d(TAG, "start IVW session");
			IOLSession.startSession();
		}
		else {
			Log.d(TAG, "terminate IVW session");
			IOLSession.terminateSession();
		}
	}

	public static void enOrDisableAdjustTracking(boolean enabled) {
		TrackingUtils.adjustTrackingEnabled = enabled;
	}

	public static void enOrDisableAppboyTracking(boolean enabled) {
		TrackingUtils.appboyTrackingEnabled = enabled;
	}

	public static void trackGaAppView(Context context, String path) {
		if (isGaTrackingEnabled()) {
			Log.d(TAG, String.format("track GA app view %s", path));
			// The screen name is set on the shared app tracker, so it stays on the tracker for
			// later hits too.
			Tracker t = getTrackerProvider().getGaTracker(context);
			t.setScreenName(path);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	/**
	 * Long.MIN_VALUE means the event has no value, and a null label is likewise left out. Null
	 * category or action throws, but only while Analytics is enabled.
	 */
	public static void trackGaEvent(Context context, String category, String action, String label,
			long value) {
		if (isGaTrackingEnabled()) {
			Log.d(TAG, String.format("track GA event: %s / %s / %s / %d", category, action, label,
					value));
			
			if (category == null || action == null) {
				throw new RuntimeException("category and action must not be null");
			}
			
			Tracker t = getTrackerProvider().getGaTracker(context);
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action);
			if (label != null) {
				eventBuilder.setLabel(label);
			}
			if (value != Long.MIN_VALUE) {
				eventBuilder.setValue(value);
			}
			t.send(eventBuilder.build());
		}
	}
	
	public static void trackGaEvent(Context context, String category, String action, String label) {
		trackGaEvent(context, category, action, label, Long.MIN_VALUE);
	}
	
	/**
	 * Sends one item hit with the quantity fixed at 1. Only category is skipped when null; all
	 * other fields are passed through as given.
	 */
	public static void trackGaItem(Context context, String transactionId, String name, String sku, String category,
			double price, String currencyCode) {
		if (isGaTrackingEnabled()) {
			Log.d(TAG, String.format("track GA item: %s / %s / %s / %s / %f / %s", transactionId, name, sku,
					category, price, currencyCode));

			Tracker t = getTrackerProvider().getGaTracker(context);
			HitBuilders.ItemBuilder itemBuilder = new HitBuilders.ItemBuilder();
			itemBuilder.setTransactionId(transactionId);
			itemBuilder.setName(name);
			itemBuilder.setSku(sku);
			if (category != null) {
				itemBuilder.setCategory(category);
			}
			itemBuilder.setPrice(price);
			itemBuilder.setQuantity(1L);
			itemBuilder.setCurrencyCode(currencyCode);
			t.send(itemBuilder.build());
		}
	}

	public static void trackIvwAppView(String category, String comment) {
		if (isIvwTrackingEnabled()) {
			Log.d(TAG, String.format("track IVW app view %s (%s)", category, comment));
			IOLSession.logEvent(IOLEventType.ViewAppeared, category, comment);
		}
	}
	
	public static void trackIvwDataRefresh(String category, String comment) {
		if (isIvwTrackingEnabled()) {
			Log.d(TAG, String.format("track IVW data refresh %s (%s)", category, comment));
			IOLSession.logEvent(IOLEventType.DataRefresh, category, comment);
		}
	}
	
	/**
	 * The amount is in cents, so 4.99 is passed as 499.
	 */
	public static void trackAdjustBilling(int amountInCent, String eventToken) {
		if (isAdjustTrackingEnabled()) {
			Log.d(TAG, String.format("track adjust billing: %d cent (%s)", amountInCent, eventToken));
			Adjust.trackRevenue(amountInCent, eventToken);
		}
	}

	public static void trackAppboyEvent(Context context, String event) {
		if (isAppboyTrackingEnabled()) {
			Log.d(TAG, String.format("track appboy event: %s", event));
			Appboy.getInstance(context).logCustomEvent(event);
		}
	}

	public static void trackAppboyBooleanAttribute(Context context, String key, boolean value) {
		if (isAppboyTrackingEnabled()) {
			Log.d(TAG, String.format("track appboy attribute (%s / %s)", key, Boolean.toString(value)));
			Appboy.getInstance(context).getCurrentUser().setCustomUserAttribute(key, value);
		}
	}

	public static void trackAppboyDateAttribute(Context context, String key, Date value) {
		if (isAppboyTrackingEnabled()) {
			// A formatter is built per call because SimpleDateFormat is not thread-safe. The date
			// is formatted in the default time zone as year-month-day.
			SimpleDateFormat df = new SimpleDateFormat(APPBOY_DATE_FORMAT);
			String dateAsString = df.format(value);
			Log.d(TAG, String.format("track appboy attribute (%s / %s)", key, dateAsString));
			Appboy.getInstance(context).getCurrentUser().setCustomUserAttribute(key, dateAsString);
		}
	}
	
	/**
	 * The same string is sent as the Analytics screen name and as the IVW category. The second
	 * argument only reaches IVW, as its comment.
	 */
	public static void trackAppView(Context context, String categoryOrPath, String labelOrComment) {
		trackGaAppView(context, categoryOrPath);
		trackIvwAppView(categoryOrPath, labelOrComment);
	}

	public static void trackAppView(Context context, String categoryOrPath) {
		trackAppView(context, categoryOrPath, null);
	}

	public static void sendLoggedIvwEvents() {
		if (isIvwTrackingEnabled()) {
			// Sends events that IOLSession has logged but not yet delivered.
			IOLSession.sendLoggedEvents();
		}
	}
	
	/**
	 * Keys of the tracker cache. APP_TRACKER is the only one requested in this class.
	 */
	private static enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER
	}

	private static TrackerProvider getTrackerProvider() {
		if (trackerProvider == null) {
			trackerProvider = new TrackerProvider();
		}
		return trackerProvider;
	}
	
	private static boolean isGaTrackingEnabled() {
		return gaTrackingEnabled;
	}

	private static boolean isIvwTrackingEnabled() {
		return ivwTrackingEnabled;
	}

	private static boolean isAdjustTrackingEnabled() {
		return adjustTrackingEnabled;
	}

	private static boolean isAppboyTrackingEnabled() {
		return appboyTrackingEnabled;
	}
	
	/**
	 * The set is created lazily on the first session opened. Adding an existing context again has
	 * no effect.
	 */
	private static void initRefreshData(Context context) {
		if (refreshData == null) {
			refreshData = new HashSet<Context>();			
		}
		refreshData.add(context);
	}
	
	/**
	 * Returns true once per mark and removes it, so each opened session causes at most one
	 * refresh.
	 */
	private static boolean isRefreshData(Context context) {
		boolean result = false;
		if (refreshData != null && refreshData.contains(context)) {
			refreshData.remove(context);
			result = true;
		}
		return result;
	}
	
	/**
	 * Caches one Tracker per TrackerName, each built from the stored config resource ids on first
	 * request.
	 */
	public static class TrackerProvider {
		private HashMap<TrackerName, Tracker> trackers;

		/**
		 * Works on the application context, so a cached tracker is not tied to an activity.
		 * APP_TRACKER uses ids[1] when two or more ids exist, otherwise ids[0], and GLOBAL_TRACKER
		 * uses ids[0]. For example, ids {A, B} give the app tracker B, and ids {A} give it A. The
		 * method is synchronized so concurrent callers create at most one tracker per name. It
		 * needs onApplicationCreate to have stored the ids first.
		 */
		private synchronized Tracker getGaTracker(Context context, TrackerName trackerName) {
			context = context.getApplicationContext();
			if (trackers == null) {
				trackers = new HashMap<TrackerName, Tracker>();
			}
			if (!trackers.containsKey(trackerName)) {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
				int trackerConfigResId;
				if (trackerName == TrackerName.APP_TRACKER) {
					if (gaTrackerConfigResIds.length > 1) {
						trackerConfigResId = gaTrackerConfigResIds[1];
					}
					else {
						trackerConfigResId = gaTrackerConfigResIds[0];
					}
				}
				else {
					trackerConfigResId = gaTrackerConfigResIds[0];
				}
				Log.d(TAG, "use tracker: " + trackerConfigResId);
				Tracker t = analytics.newTracker(trackerConfigResId);
				trackers.put(trackerName, t);
			}
			return trackers.get(trackerName);
		}

		private Tracker getGaTracker(Context context) {
			return getGaTracker(context, TrackerName.APP_TRACKER);
		}
	}

	/**
	 * Throws so that this static-only class is never instantiated, even through reflection.
	 */
	private TrackingUtils() {
		throw new RuntimeException();
	}
}
