/*
 * Opens the tarot page against the stub server, with billing registered, and checks ad handling
 * through the log output of CvAdView and AppruptAdUtils. A client whose premium state comes back
 * as not paying must get a visible banner and a load of the tarot card ad space. Two interstitial
 * requests in a row for the same ad space must show it only once, while the follow-up action runs
 * both times.
 */
package com.cyrolio.astrowoche.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.apprupt.sdk.CvAdView;
import com.cyrolio.android.util.AppruptAdUtils;
import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.fragment.TarotFragment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingAndAdsTest {

    @Before
    public void setUp() throws Exception {
        Backend.server();
        Backend.registerBilling();
    }

    @Test
    public void bannerIsLoadedForAClientWhoDoesNotPay() throws Exception {
        SingleContainerActivity tarot = Backend.openPage(TarotFragment.class, true);
        View banner = tarot.findViewById(R.id.cv_ad_view);
        AtomicBoolean retrieved = new AtomicBoolean();
        // The flag is set only for a non-paying result, so a paying client would leave the wait
        // unfulfilled.
        AstrowochePremiumHelper.doWhenPremiumClientStateRetrieved(paying -> retrieved.set(!paying));
        Backend.runUntil(retrieved::get);
        // Runs what was posted to the main looper after the premium state arrived, before
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(ShadowLog.getLogsForTag(CvAdView.class.getName()).stream()
                .anyMatch(log -> log.msg.equals("load ad space " + AstrowocheAppruptAdHelper.AD_TYPE_RULE_PROPS_TAROT_CARD.getAdSpaceId())));
    }

    @Test
    public void interstitialKeepsItsMinimumGap() throws Exception {
        SingleContainerActivity activity = Backend.openPage(TarotFragment.class, true);
        // the page's banner waits for the premium state; the interstitial call below clears its ad view
        Backend.runUntil(() -> ShadowLog.getLogsForTag(CvAdView.class.getName()).stream()
                .anyMatch(log -> log.msg.equals("load ad space " + AstrowocheAppruptAdHelper.AD_TYPE_RULE_PROPS_TAROT_CARD.getAdSpaceId())));
        AtomicInteger done = new AtomicInteger();
        // Clearing the log once the banner has loaded means the counts below see only the two
        // interstitial calls.
        ShadowLog.clear();
        // The action runs whether or not an interstitial is shown, so done counts calls, not ads.
        AstrowocheAppruptAdHelper.maybeDoActionAfterInterstitialAd(activity, 8731, done::incrementAndGet);
        Backend.runUntil(() -> done.get() == 1);
        AstrowocheAppruptAdHelper.maybeDoActionAfterInterstitialAd(activity, 8731, done::incrementAndGet);
        Backend.runUntil(() -> done.get() == 2);
        // startsWith("interstitial...") cannot match the "no interstitial..." lines, so the two
        // checks count disjoint entries: one shown, and at least one skipped.
        assertEquals(1, ShadowLog.getLogsForTag(AppruptAdUtils.class.getName()).stream()
                .filter(log -> log.msg.startsWith("interstitial of ad space 8731")).count());
        assertTrue(ShadowLog.getLogsForTag(AppruptAdUtils.class.getName()).stream()
                .anyMatch(log -> log.msg.startsWith("no interstitial of ad space 8731")));
    }
}
