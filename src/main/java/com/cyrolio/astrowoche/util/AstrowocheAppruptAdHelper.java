package com.cyrolio.astrowoche.util;

import android.content.Context;
import android.view.View;

import com.apprupt.sdk.CvAdView;
import com.cyrolio.android.util.AppruptAdUtils;
import com.cyrolio.astrowoche.R;

/**
 * A single shared instance. Each new lifecycle rebinds the context and clears the cached ad view.
 */
public class AstrowocheAppruptAdHelper {

    /**
     * A reload requested within 2000 ms of the last load or reload is skipped.
     */
    private static final int MIN_GAP_BEFORE_RELOAD_MILLIS = 2000;

    public static int AD_TYPE_AD_SPACE_ID_INTERSTITIAL = 8731;

    public static AppruptAdUtils.AdTypeRuleProperties AD_TYPE_RULE_PROPS_DAY = new AppruptAdUtils.AdTypeRuleProperties(8730);
    public static AppruptAdUtils.AdTypeRuleProperties AD_TYPE_RULE_PROPS_YEAR = new AppruptAdUtils.AdTypeRuleProperties(8729);
    public static AppruptAdUtils.AdTypeRuleProperties AD_TYPE_RULE_PROPS_TAROT_CARD = new AppruptAdUtils.AdTypeRuleProperties(8728);

    private static AstrowocheAppruptAdHelper instance = null;

    private Context context;


    private CvAdView adView = null;
    private long loadedTime = -1;


    public static AstrowocheAppruptAdHelper getInstanceForNewLifecycle(Context context) {
        if (instance == null) {
            instance = new AstrowocheAppruptAdHelper();
        }
        instance.context = context;
        // reset, so the ad view is looked up again in the next loadOrHideAd call
        instance.adView = null;
        return instance;
    }

    public void loadOrHideAd(View view, AppruptAdUtils.AdTypeRuleProperties props) {
        // The ad view is looked up only once per lifecycle, from the first view passed in. Later
        // views are ignored until the next reset.
        if (adView == null) {
            adView = (CvAdView) view.findViewById(R.id.cv_ad_view);
        }

        if (adView != null) {
            loadOrHideForAdView(props);
        }
    }

   public void reloadAd() {
        // loadedTime stays -1 until a non-premium load, so reloadAd does nothing before that load
        // and never does anything for premium clients.
        if ((adView != null) && (loadedTime != -1)) {
            long now = System.currentTimeMillis();
            if (now - loadedTime > MIN_GAP_BEFORE_RELOAD_MILLIS) {
                reloadAdView();
                // The timestamp is updated at once, before the premium state is known, even when
                // reloadAdView ends up not reloading.
                loadedTime = now;
            }
        }
    }


    public void maybeDoActionAfterInterstitialAd(final int adSpaceId, final AppruptAdUtils.InterstitialDisappearCallback callback) {
        AstrowochePremiumHelper.doWhenPremiumClientStateRetrieved(new AstrowochePremiumHelper.PremiumClientStateRrtrievedCallback() {
            @Override
            public void onStateRetrieved(boolean clientIsPaying) {
                if (clientIsPaying) {
                    // premium client - call action without ad showing
                    callback.onInterstitialDisappear();
                } else {
                    // default client
                    AppruptAdUtils.maybeDoActionAfterInterstitialAd(context, adSpaceId, context.getResources().getInteger(R.integer.min_time_between_interstitial_ads_sec) * 1000, callback);
                }
            }
        });
    }


    private void loadOrHideForAdView(final AppruptAdUtils.AdTypeRuleProperties props) {
        AstrowochePremiumHelper.doWhenPremiumClientStateRetrieved(new AstrowochePremiumHelper.PremiumClientStateRrtrievedCallback() {
            @Override
            public void onStateRetrieved(boolean clientIsPaying) {
                if (clientIsPaying) {
                    // premium client - no ad showing
                    AppruptAdUtils.hideAd(adView);
                } else {
                    // default client
                    AppruptAdUtils.loadOrHideAdForRuleProperties(context, adView, props, AstrowocheUtils.isDebugBuildType());
                    // Marks the load time that reloadAd measures its minimum gap from.
                    loadedTime = System.currentTimeMillis();
                }
            }
        });
    }

    private void reloadAdView() {
        AstrowochePremiumHelper.doWhenPremiumClientStateRetrieved(new AstrowochePremiumHelper.PremiumClientStateRrtrievedCallback() {
            @Override
            public void onStateRetrieved(boolean clientIsPaying) {
                if (!clientIsPaying) { // premium client -> no reload
                    // default client
                    AppruptAdUtils.reloadAd(adView);
                }
            }
        });
    }

    /**
     * Because this goes through getInstanceForNewLifecycle, calling it also rebinds the context
     * and clears the cached ad view.
     */
    public static void maybeDoActionAfterInterstitialAd(Context context, final int adSpaceId, final AppruptAdUtils.InterstitialDisappearCallback callback) {
        AstrowocheAppruptAdHelper instance = getInstanceForNewLifecycle(context);
        instance.maybeDoActionAfterInterstitialAd(adSpaceId, callback);
    }

}
