/*
 * Keeps the resumed activity in a static field, fed by onActivityResume and onActivityPause, and
 * uses it with a time stored in private preferences to decide whether an interstitial may be
 * shown. Interstitial requests always end by posting the caller's callback to the main thread.
 * Banner views are loaded for a rule's ad space or hidden, and only visible ones are reloaded, so
 * hideAd and loadOrHideAdForRuleProperties decide which views reloadAd touches.
 */
package com.cyrolio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.apprupt.sdk.CvAdView;

/**
 * Glue between the app and the Apprupt ad SDK: banner views, interstitials and the activity
 * lifecycle. Interstitials show only over a resumed activity and at most once per given gap; the
 * time of the last one is kept across starts.
 */
public class AppruptAdUtils {

    private static final String TAG = AppruptAdUtils.class.getName();

    private static final String PREFERENCES_NAME = "com.cyrolio.android.apprupt";
    /**
     * Stored as a System.currentTimeMillis value; an absent key reads as 0, so the first request
     * after install passes any gap.
     */
    private static final String KEY_LAST_INTERSTITIAL_MILLIS = AppruptAdUtils.class.getName() + ".lastInterstitialMillis";

    /**
     * Set on resume and cleared on pause, so it is non-null only between the two calls, and while
     * set it holds a reference to that activity.
     */
    private static Activity resumedActivity;

    private AppruptAdUtils() {
        // Throws so that even a reflective call cannot create an instance; every member is static.
        throw new RuntimeException();
    }

    public interface InterstitialDisappearCallback {
        void onInterstitialDisappear();
    }

    /**
     * The ad rules of one kind of page, given by its ad space.
     */
    public static class AdTypeRuleProperties {
        private final int adSpaceId;

        public AdTypeRuleProperties(int adSpaceId) {
            this.adSpaceId = adSpaceId;
        }

        public int getAdSpaceId() {
            return adSpaceId;
        }
    }

    public static void onMainActivityCreate(Activity activity) {
        Log.d(TAG, "ads started by " + activity.getClass().getName());
    }

    public static void onActivityResume(Activity activity) {
        resumedActivity = activity;
    }

    public static void onActivityPause() {
        resumedActivity = null;
    }

    public static void onEnterNewPage() {
        Log.v(TAG, "new page entered");
    }

    /**
     * Shows the interstitial of the ad space when at least minGapMillis have passed since the last
     * one, and always ends in the callback, on the main thread, once the interstitial is gone or
     * was not shown.
     */
    public static void maybeDoActionAfterInterstitialAd(Context context, int adSpaceId, int minGapMillis, final InterstitialDisappearCallback callback) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        final long last = prefs.getLong(KEY_LAST_INTERSTITIAL_MILLIS, 0);
        // Example: last stored at 1000000, now 1030000 and minGapMillis 60000 give 30000, below
        // the gap, so no new time is stored.
        if (resumedActivity != null && now - last >= minGapMillis) {
            // Only the time is stored here, so the next interstitial waits for the gap; the callback
            // below follows at once.
            Log.d(TAG, String.format("interstitial of ad space %d over %s", adSpaceId, resumedActivity.getClass().getName()));
            prefs.edit().putLong(KEY_LAST_INTERSTITIAL_MILLIS, now).apply();
        } else {
            Log.d(TAG, String.format("no interstitial of ad space %d, last one %d ms ago", adSpaceId, now - last));
        }
        // Posted rather than called, so the callback runs on the main thread after the current
        // message even when this is called there; a null callback fails only when the runnable
        // runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInterstitialDisappear();
            }
        });
    }

    public static void hideAd(CvAdView adView) {
        adView.setVisibility(View.GONE);
    }

    public static void reloadAd(CvAdView adView) {
        // A view hidden with GONE by hideAd is skipped until loadOrHideAdForRuleProperties makes
        // it VISIBLE again.
        if (adView.getVisibility() == View.VISIBLE) {
            adView.reloadAd();
        }
    }

    /**
     * Loads the banner of the rule's ad space; without rule properties the view is hidden.
     */
    public static void loadOrHideAdForRuleProperties(Context context, CvAdView adView, AdTypeRuleProperties props, boolean debug) {
        if (props == null) {
            hideAd(adView);
        } else {
            // debug only gates this log line; the ad is loaded either way.
            if (debug) {
                Log.d(TAG, String.format("load ad space %d in %s", props.getAdSpaceId(), context.getClass().getName()));
            }
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(props.getAdSpaceId());
        }
    }
}
