/*
 * Checks that a stored earlier campaign id leads to a free premium month when the premium page
 * opens. The app marks the user as a partner premium client, shows its success dialog and stores
 * the new campaign id in the default shared preferences. That premium state stays in static
 * fields, hence the separate class.
 */
package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrolio.android.util.PartnerAppHelperTest;
import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.util.AstrowochePremiumHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** In its own class, as the premium state it grants stays in the app's static fields. */
@RunWith(RobolectricTestRunner.class)
public class PartnerMonthTest {

    /**
     * The application context, shared by the fields and the test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences hold the campaign id read and written under
     * PartnerAppHelperTest.KEY_CAMPAIGN_ID.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void campaignThatFollowsAnotherGrantsTheFreeMonth() throws Exception {
        Backend.server();
        Backend.registerBilling();
        // Id 4710 is stored before the page opens so that the campaign served, 4711, counts as
        // following an earlier one.
        preferences.edit().putInt(PartnerAppHelperTest.KEY_CAMPAIGN_ID, 4710).commit();
        Backend.openPage(PremiumFragment.class, true);
        Backend.runUntil(() -> AstrowochePremiumHelper.isPremiumPartnerClient());
        Backend.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.premium_partner_app_sucess_msg), shadowOf(success).getMessage().toString());
        assertTrue(AstrowochePremiumHelper.isPremiumClient());
        // The id of the campaign that granted the month replaces the earlier one.
        assertEquals(4711, preferences.getInt(PartnerAppHelperTest.KEY_CAMPAIGN_ID, -1));
    }
}
