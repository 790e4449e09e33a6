/*
 * Wraps the AdApp SDK singleton so the app can fetch a partner-app campaign, report cancel and
 * store clicks for it, and open its Play Store page. The constructor starts init and an
 * asynchronous campaign request. The request callback stores the campaign and calls
 * setOldCampaignUsed, which compares the campaign ID with the one kept in the default
 * SharedPreferences and raises a flag when the ID has changed. isRenviVexCampaignUsed reads that
 * flag, falls back to the SDK's own isUsed query, and then clears the flag. Calls that use the
 * campaign need the callback to have run first.
 */
package com.cyrolio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.renvivex.adapp.AdApp;
import de.renvivex.adapp.api.IAdApp;
import de.renvivex.adapp.api.ICampaign;
import de.renvivex.adapp.callback.CampaingListener;
import de.renvivex.adapp.data.TrackingType;

/**
 * hilfreiche methoden, für die tracking features zum partner apps (apps factory).
 */
public class PartnerAppHelper {

    private static final String TAG = PartnerAppHelper.class.getName();
    /**
     * Preference key for the last campaign ID seen; a missing key is read as -1, meaning no
     * campaign.
     */
    private static final String KEY_CAMPAIGN_ID = PartnerAppHelper.class.getName()+".campaignId";
    /**
     * Marker in the store URL; the text after it is taken as the package name, so
     * "…/details?id=com.example.app" gives "com.example.app".
     */
    private static final String STORE_URL_PACKAGE_PREFIX = "/details?id=";
    private InitValues initValues;
    private ICampaign renviVexCampaign;
    /**
     * Set by setOldCampaignUsed and cleared at the end of every isRenviVexCampaignUsed call, so a
     * true result is reported once.
     */
    private boolean oldCampaignUsed = false;
    private Context context;

    public PartnerAppHelper(Context context, String baseUrl, String mandantId, String appId, boolean debugMode,
                            CampaingListener listener) {
        // Keeps the application context, so the helper outlives any single activity without
        // holding it.
        this.context = context.getApplicationContext();
        // Starts init and the campaign request at once; getRenviVexCampaign() stays null until
        // the campaign callback has run.
        initRenviVex(baseUrl, mandantId, appId, debugMode, listener);
    }

    public ICampaign getRenviVexCampaign() {
        return renviVexCampaign;
    }

    /** liefert true, wenn für die campaign ein download im google-store gelaufen ist, nach dem die activity
      * zuletzt vorbelegt wurde.
      */
    public boolean isRenviVexCampaignUsed() {
        boolean used = oldCampaignUsed;
        // The flag is only recomputed when it is not already set and a campaign exists.
        // setOldCampaignUsed also stores the current ID, so a second call with the same campaign
        // finds matching IDs and yields false.
        if (!oldCampaignUsed && renviVexCampaign != null) {
            setOldCampaignUsed();
            used = oldCampaignUsed;
            if (!used) {
                // wir fragen in diesem fall nochmal gesondert an, ob die kampagne "used" ist
                used = AdApp.getInstance(context).isUsed(context, renviVexCampaign.getCampaignID());
                if (used) {
                    // damit wir nicht erneut false als "used" liefern, löschen wir die vorgehaltene campaignId
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sp.edit();
                    // With the key gone, the next setOldCampaignUsed reads -1 and keeps the flag
                    // false instead of reporting the change again.
                    editor.remove(KEY_CAMPAIGN_ID);
                    editor.apply();
                    // und vorsichtshalber machen wir nochmal ein init
                    if (initValues != null) {
                        // The re-init goes through the public overload, so its callback compares
                        // and stores the campaign ID again; there is no caller listener for it.
                        initRenviVex(initValues.baseUrl, initValues.mandantId, initValues.appId, initValues.debugMode, null);
                    }
                }
            }
            Log.d(TAG, String.format("apps factory campaign used? %s, new campaign-ID: %s, old campaign used: %s",
                    Boolean.toString(used), renviVexCampaign.getCampaignID(), Boolean.toString(oldCampaignUsed)));
        }
        // Cleared on every call, whatever the result.
        oldCampaignUsed = false;
        return used;
    }

    public void initRenviVex(String baseUrl, String mandantId, String appId, boolean debugMode, CampaingListener listener) {
        // The public overload always compares and persists the campaign ID when the callback
        // arrives.
        this.initRenviVex(baseUrl, mandantId, appId, true, debugMode, listener);
    }

    public void trackRenviVex(TrackingType trackingType) {
        IAdApp iAdApp = AdApp.getInstance(context);
        if (trackingType != null && renviVexCampaign != null) {
            // Tracking types other than Canceled and Clicked are ignored.
            switch (trackingType) {
                case Canceled: {
                    iAdApp.cancelButtonDidPressedWithCampaign(context, renviVexCampaign.getCampaignID());
                    break;
                }
                case Clicked: {
                    iAdApp.storeButtonDidPressedWithCampaign(context, renviVexCampaign.getCampaignID());
                    break;
                }
            }
        }
    }

    public void downloadRenviVexPartnerApp(Activity activity) {

        this.trackRenviVex(TrackingType.Clicked);
        String storeUrl = renviVexCampaign.getStoreURL();
        // When the marker is absent, no store page is opened, although the click has already been
        // tracked.
        int spos = storeUrl.indexOf(STORE_URL_PACKAGE_PREFIX);
        if (spos >= 0) {
            String packageName = storeUrl.substring(spos+STORE_URL_PACKAGE_PREFIX.length());
            SystemUtils.openPlayStoreUrl(activity, packageName);
        }
    }

    private void setOldCampaignUsed() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Worked cases: stored 5 and new 7 gives true and stores 7. Stored 7 and new 7 gives
        // false. Nothing stored gives false and stores the new ID. No campaign (-1) removes the
        // key, and the result is true if an ID was stored.
        int newCampaignId = renviVexCampaign == null ? -1 : renviVexCampaign.getCampaignID();
        int oldCampaignId = sp.getInt(KEY_CAMPAIGN_ID, -1);
        oldCampaignUsed = oldCampaignId == -1 ? false : (oldCampaignId != newCampaignId);
        SharedPreferences.Editor editor = sp.edit();
        if (newCampaignId == -1) {
            editor.remove(KEY_CAMPAIGN_ID);
        }
        else if (newCampaignId != oldCampaignId) {
            editor.putInt(KEY_CAMPAIGN_ID, newCampaignId);
        }
        editor.apply();
    }

    private void initRenviVex(String baseUrl, String mandantId, String appId, final boolean doSetOldCampaignUsed,
                                 boolean debugMode, final CampaingListener listener) {
        IAdApp app = AdApp.getInstance(context);
        // Init runs on every call and always before the campaign request.
        app.init(context, baseUrl, mandantId, appId, debugMode);

        // Later calls, such as the re-init, leave these values unchanged.
        if (initValues == null) {
            // es werden nur die werte des ersten init gemerkt, für das erneute init in isRenviVexCampaignUsed.
            initValues = new InitValues();
            initValues.baseUrl = baseUrl;
            initValues.mandantId = mandantId;
            initValues.appId = appId;
            initValues.debugMode = debugMode;
        }

        app.requestCampaign(context, new CampaingListener() {
            public void onError(String msg, Exception e) {
                Log.e(TAG, msg, e);
                // On error the campaign is reset to null, so trackRenviVex does nothing and the
                // getter returns null.
                renviVexCampaign = null;
                if (doSetOldCampaignUsed) {
                    setOldCampaignUsed();
                }
                if (listener != null) {
                    listener.onError(msg, e);
                }
            }

            public void onCampaingReceived(ICampaign campaign) {
                renviVexCampaign = campaign;
                if (doSetOldCampaignUsed) {
                    setOldCampaignUsed();
                }
                if (listener != null) {
                    listener.onCampaingReceived(campaign);
                }
            }
        });
    }

    /**
     * Holds the arguments of the first init only, reused by the re-init in
     * isRenviVexCampaignUsed().
     */
    private static class InitValues {
        String baseUrl;
        String mandantId;
        String appId;
        boolean debugMode;
    }
}
