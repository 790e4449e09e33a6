package com.cyrolio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrolio.astrowoche.Backend;

import de.renvivex.adapp.api.ICampaign;
import de.renvivex.adapp.callback.CampaingListener;
import de.renvivex.adapp.data.TrackingType;
import de.renvivex.adapp.util.StateSaver;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In its own class, as the campaign states it stores stay in the adapp library's static fields. */
@RunWith(RobolectricTestRunner.class)
public class PartnerAppHelperTest {

    public static final String KEY_CAMPAIGN_ID = PartnerAppHelper.class.getName() + ".campaignId";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    private PartnerAppHelper helperOf(String baseUrl) throws Exception {
        AtomicBoolean answered = new AtomicBoolean();
        PartnerAppHelper helper = new PartnerAppHelper(app, baseUrl, "astro", "astrowoche-android", false, new CampaingListener() {
            public void onError(String msg, Exception e) {
                answered.set(true);
            }

            public void onCampaingReceived(ICampaign campaign) {
                answered.set(true);
            }
        });
        Backend.runUntil(answered::get);
        return helper;
    }

    @Test
    public void onlyAnotherReceivedCampaignCountsAsUsed() throws Exception {
        Backend.server();
        // nothing stored: the campaign is only remembered
        assertFalse(helperOf("http://apps.example:8080/").isRenviVexCampaignUsed());
        assertEquals(4711, preferences.getInt(KEY_CAMPAIGN_ID, -1));
        // the same campaign again
        assertFalse(helperOf("http://apps.example:8080/").isRenviVexCampaignUsed());
        // once the partner app is used, the feed has no campaign left: that is no new campaign,
        // and the stored id is dropped
        new StateSaver().setCampaignState(app.getSharedPreferences(StateSaver.PREFS_NAME, 0), 4711, TrackingType.Used);
        assertFalse(helperOf("http://apps.example:8080/").isRenviVexCampaignUsed());
        assertFalse(preferences.contains(KEY_CAMPAIGN_ID));
    }
}
