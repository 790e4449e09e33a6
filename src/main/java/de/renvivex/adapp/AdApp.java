/*
 * Keeps one process-wide SDK instance whose base URL, user ID, app ID and debug flag are saved in
 * private preferences and restored on first access. Campaign requests and button tracking build
 * their URLs from these values and pass the network work to background tasks. Campaign states live
 * in a separate preferences file, which isUsed reads after refreshing the stats. init must have
 * run, in this session or an earlier one, before the URLs carry real values.
 */
package de.renvivex.adapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import de.renvivex.adapp.api.IAdApp;
import de.renvivex.adapp.callback.CampaingListener;
import de.renvivex.adapp.callback.SuccessListener;
import de.renvivex.adapp.data.TrackingType;
import de.renvivex.adapp.tasks.CampaignLoaderTask;
import de.renvivex.adapp.tasks.CampaignStateTask;
import de.renvivex.adapp.util.HelperLog;
import de.renvivex.adapp.util.HelperStats;
import de.renvivex.adapp.util.StateSaver;
import de.renvivex.adapp.util.URLBuilder;

public class AdApp implements IAdApp {
	
	private final static String PREF_KEY_BASE_URL = "pref.base.url";
	private final static String PREF_KEY_USER_ID = "pref.user.id";
	private final static String PREF_KEY_APP_ID = "pref.app.id";
	private final static String PREF_KEY_DEBUG = "pref.debug";
	
	private static String sPrefName = "AdAppPrefs"; 
	
	private static IAdApp sInstance;
	
	private String mBaseURL;
	private String mUserID;
	private String mAppID;
	/**
	 * Stays true until init or a restore replaces it; a restore without the debug key yields
	 * false.
	 */
	private boolean mDebug = true;
	
	public static IAdApp getInstance(Context ctx) {
		if (sInstance == null) {
			// Restores only on the first call; later contexts are ignored and the same instance is
			// returned.
			sInstance = restoreInstance(ctx);
		}
		return sInstance;
	}

	private static IAdApp restoreInstance(Context ctx) {
		IAdApp retValue = new AdApp(ctx);
		if (ctx != null) {
			SharedPreferences prefs = ctx.getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
			// All three string keys must exist, or the instance comes back uninitialized with null
			// fields; the debug key is optional.
			if (prefs != null &&
					prefs.contains(PREF_KEY_APP_ID) && 
					prefs.contains(PREF_KEY_BASE_URL) &&
					prefs.contains(PREF_KEY_USER_ID)) {
				String url = prefs.getString(PREF_KEY_BASE_URL, null);
				String uid = prefs.getString(PREF_KEY_USER_ID, null);
				String aid = prefs.getString(PREF_KEY_APP_ID, null);
				boolean debug = prefs.getBoolean(PREF_KEY_DEBUG, false);
				retValue.init(ctx, url, uid, aid, debug);
			}
		}
		return retValue;
	}
	
	private AdApp(Context ctx) {
		// used only inside this class
	}
	
	public boolean init(Context ctx, String url, String userID, String appID, boolean debug) {
		mBaseURL = url;
		mUserID = userID;
		mAppID = appID;
		mDebug = debug;
		HelperLog.log("init adapp sdk, version " + Const.VERSION);
		// Returns false when ctx is null, in which case the values stay only in memory; otherwise
		// it returns the result of a synchronous commit.
		return saveInstance(ctx);
	}

	private boolean saveInstance(Context ctx) {
		boolean retValue = false;
		if (ctx != null) {
			SharedPreferences.Editor edit = ctx.getSharedPreferences(sPrefName, Context.MODE_PRIVATE).edit();
			edit.putString(PREF_KEY_BASE_URL, mBaseURL);
			edit.putString(PREF_KEY_USER_ID, mUserID);
			edit.putString(PREF_KEY_APP_ID, mAppID);
			edit.putBoolean(PREF_KEY_DEBUG, mDebug);
			retValue = edit.commit();
		}
		return retValue;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void requestCampaign(Context ctx, CampaingListener listener) {
		String url = URLBuilder.buildCampaignUrl(mBaseURL, mUserID, mAppID);
		if (isNetworkAvailable(ctx)) {
			CampaignLoaderTask ct = new CampaignLoaderTask(ctx, listener);
			// From Honeycomb on, the thread pool executor lets several loads run in parallel
			// instead of queueing on the serial default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				ct.execute(url);
			}
		} else if (listener != null) {
			listener.onError("Network not available.", new Exception("Campaign can only be loaded when internet connection is established."));
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager = 
	          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True whenever the system reports an active network, whatever state it is in; context
	    // must be non-null.
	    return activeNetworkInfo != null;
	}
	
	@Override
	public void storeButtonDidPressedWithCampaign(Context ctx, int campaignID) {
		this.storeButtonDidPressedWithCampaign(ctx, campaignID, null);
	}
	
	@Override
	public void storeButtonDidPressedWithCampaign(Context ctx, int campaignID, SuccessListener listener) {
		String url = URLBuilder.buildStatusUrl(mBaseURL, mUserID, mAppID);
		// State tasks use the StateSaver preferences file, not AdAppPrefs, and record Clicked; the
		// cancel path records Canceled the same way.
		new CampaignStateTask(ctx.getSharedPreferences(StateSaver.PREFS_NAME, Context.MODE_PRIVATE),
				url, campaignID, listener).execute(TrackingType.Clicked);
	}

	@Override
	public void cancelButtonDidPressedWithCampaign(Context ctx, int campaignID) {
		this.cancelButtonDidPressedWithCampaign(ctx, campaignID, null);
	}
	
	@Override
	public void cancelButtonDidPressedWithCampaign(Context ctx, int campaignID, SuccessListener listener) {
		String url = URLBuilder.buildStatusUrl(mBaseURL, mUserID, mAppID);
		new CampaignStateTask(ctx.getSharedPreferences(StateSaver.PREFS_NAME, Context.MODE_PRIVATE),
				url, campaignID, listener).execute(TrackingType.Canceled);
	}
	
	public boolean isUsed(Context context, int campaignID) {
		// Stats are refreshed before the read, so the state returned includes that update.
		updateCampaignStats(context);
		
		StateSaver stateSaver = new StateSaver();
		SharedPreferences prefs = context.getSharedPreferences(StateSaver.PREFS_NAME, Context.MODE_PRIVATE);
		TrackingType tt = stateSaver.getCampaignState(prefs, campaignID);
		// Relies on TrackingType declaration order: Used and every constant declared after it
		// count as used.
		return tt.ordinal() >= TrackingType.Used.ordinal();
	}
	
	private void updateCampaignStats(Context context) {	
		HelperStats.getInstance(context).updateCampaignStats();
	}
	
	public boolean isDebug() {
		return mDebug;
	}

	@Override
	public String getBaseURL() {
		return mBaseURL;
	}

	@Override
	public String getUserID() {
		return mUserID;
	}
	
	@Override
	public String getAppID() {
		return mAppID;
	}
}
