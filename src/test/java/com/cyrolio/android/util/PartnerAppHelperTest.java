/*
 * Sets up a device on which a partner app's campaign download was tapped and the partner app is
 * installed and running. It then checks that the free premium month is granted only once the
 * campaign id is stored in the default preferences. The first helper, built against a feed with no
 * campaigns, must grant nothing. Opening the premium page bootstrapped must then turn the client
 * into a premium partner client and remove the stored id.
 */
package com.cyrolio.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.fragment.PremiumFragment;
import com.cyrolio.astrowoche.util.AstrowochePremiumHelper;

import de.renvivex.adapp.api.ICampaign;
import de.renvivex.adapp.callback.CampaingListener;
import de.renvivex.adapp.data.TrackingType;
import de.renvivex.adapp.util.StateSaver;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In its own class, as the campaign and premium states stay in static fields. */
@RunWith(RobolectricTestRunner.class)
public class PartnerAppHelperTest {

    /**
     * Rebuilt from PartnerAppHelper's class name. The test writes and checks this
     * default-preference key, so it has to equal the key the helper reads and clears.
     */
    public static final String KEY_CAMPAIGN_ID = PartnerAppHelper.class.getName() + ".campaignId";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Builds a helper for the given feed URL and blocks until its listener reports either an error
     * or a campaign, so the caller gets the helper only after its feed request has finished.
     */
    private PartnerAppHelper helperOf(String baseUrl) throws Exception {
        // A holder object is needed because the anonymous listener cannot assign a local variable,
        // and the polling lambda reads the same object.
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
    public void partnerAppStartedSinceTheStoredCampaignGrantsTheFreeMonth() throws Exception {
        Backend.server();
        Backend.registerBilling();
        // the download of the feed's only campaign was tapped; now the partner app is installed and running
        new StateSaver().setCampaignState(app.getSharedPreferences(StateSaver.PREFS_NAME, 0), 4711, TrackingType.Clicked);
        PackageInfo partnerApp = new PackageInfo();
        partnerApp.packageName = "de.example.sternenhimmel";
        shadowOf(app.getPackageManager()).installPackage(partnerApp);
        // The process list is faked as well as the install, so the helper finds the partner
        // package both installed and among the running processes.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = partnerApp.packageName;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        // with no campaign id stored, the feed that has no campaign left grants nothing
        assertFalse(helperOf("http://apps.example:8080/").isRenviVexCampaignUsed());

        // with the campaign's id stored, the next start grants the month
        preferences.edit().putInt(KEY_CAMPAIGN_ID, 4711).commit();
        // The bootstrapped premium page is the next app start. runUntil waits, for up to 30
        // seconds, until the partner premium flag is set.
        Backend.openPage(PremiumFragment.class, true);
        Backend.runUntil(AstrowochePremiumHelper::isPremiumPartnerClient);
        assertTrue(AstrowochePremiumHelper.isPremiumClient());
        assertFalse(preferences.contains(KEY_CAMPAIGN_ID));
    }
}
