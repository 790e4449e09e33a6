/*
 * Walks a monthly subscription from the price boxes through the billing answer to the premium
 * state. It then checks the effects of that state across the app: the week opens without a dialog,
 * the banner goes, and the saved sign goes to the push backend. The order of steps matters,
 * because a forged answer must be rejected first and the premium state, held in static fields,
 * then lasts for the rest of the test.
 */
package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.cyrolio.android.mosesgcm.MosesGcmHelper;
import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.util.AstrowochePremiumHelper;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Reads the text of the child-th view in a price box; the caller must pass an index whose view
     * is a TextView.
     */
    private static String boxText(Activity activity, int parentId, int child) {
        return ((TextView) ((ViewGroup) activity.findViewById(parentId)).getChildAt(child)).getText().toString();
    }

    @Test
    public void monthlySubscriptionIsPremiumOnlyOnceTheStoreAnswersThePurchase() throws Exception {
        StubServer server = Backend.server();
        BillingServiceStandIn billing = Backend.registerBilling();
        SingleContainerActivity activity = Backend.openPage(PremiumFragment.class, true);
        // The year box is filled last among the prices, so once it has text the month box can be
        // read too.
        Backend.runUntil(() -> boxText(activity, R.id.price_parent_year, 0).length() > 0);
        assertEquals("Monatsabo\n2,99 € im Monat", boxText(activity, R.id.price_parent_month, 0));
        // The yearly price is shown per month, 2,5 € against the monthly 2,99 €.
        assertEquals("nur 2,5 € im Monat", boxText(activity, R.id.price_parent_year, 1));
        assertFalse(AstrowochePremiumHelper.isPremiumClient());

        activity.findViewById(R.id.price_parent_month).performClick();
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.vending.billing.PURCHASE", buy.intent.getAction());
        // Before the purchase the app asks the server for a token, and the recorded createToken
        // line shows that request was sent.
        Backend.runUntil(() -> server.recorded().stream().anyMatch(line -> line.startsWith("moses createToken")));
        assertFalse(AstrowochePremiumHelper.isPremiumClient());

        // an answer with a payload that the app did not ask for is not taken
        Intent answer = billing.completePurchase(AstrowochePremiumHelper.PRODUCTS[0]);
        Intent forged = new Intent(answer).putExtra("INAPP_PURCHASE_DATA",
                answer.getStringExtra("INAPP_PURCHASE_DATA").replaceFirst("\"developerPayload\":\"[^\"]*\"", "\"developerPayload\":\"forged\""));
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, forged);
        assertFalse(AstrowochePremiumHelper.isPremiumClient());

        // Stier picked in the header holds for this run only
        AstrowocheUtils.saveTempUserSign(activity, 1);
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, answer);
        assertTrue(AstrowochePremiumHelper.isPremiumClient());
        // 299.0 cents is the 2,99 € monthly price, logged with the event name.
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(log -> log.msg.equals("revenue 299.0 cent for event Monatsabo")));
        assertEquals(View.GONE, activity.findViewById(R.id.price_parent_wrapper).getVisibility());
        assertEquals(activity.getString(R.string.premium_message_is_premium_client),
                ((TextView) activity.findViewById(R.id.premium_client_text)).getText().toString());
        // the week needs no premium dialog any more, and the banner is gone
        SingleContainerActivity horoscope = Backend.openPage(HoroscopeFragment.class, false);
        ViewPager pager = horoscope.findViewById(R.id.detail_fragment_container).findViewById(android.R.id.content);
        Backend.runUntil(() -> pager.getAdapter() != null);
        // The latest dialog is kept so that assertSame below proves the week button opened no new
        // one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        horoscope.findViewById(R.id.week_horoscope_button).performClick();
        Backend.runUntil(() -> pager.getCurrentItem() == 1);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        View banner = Backend.openPage(TarotFragment.class, false).findViewById(R.id.cv_ad_view);
        Backend.runUntil(() -> banner.getVisibility() == View.GONE);
        // a premium client's saved sign goes to the push backend
        Backend.runUntil(() -> server.recorded().stream().anyMatch(line -> line.startsWith("moses saveAppEventLogger") && line.contains("value=widder")));
        assertFalse(server.recorded().stream().anyMatch(line -> line.contains("value=stier")));
        // an event's value reaches the backend as it was given
        MosesGcmHelper.sendEventIfGcmHelperAvailable("sign", "Widder & Stier", false, null, null);
        // The value, with its space and ampersand, must arrive unchanged inside the recorded event
        // map.
        Backend.runUntil(() -> server.recorded().stream().anyMatch(line -> line.contains("key=sign, value=Widder & Stier}")));
    }
}
