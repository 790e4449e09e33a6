/*
 * Checks that a subscription owned before the app starts is found when the premium page opens. The
 * purchase is completed on the registered billing service before any page exists, so it is already
 * there when the app asks for owned items. The app's premium state lives in static fields, so this
 * test runs in its own class.
 */
package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.util.AstrowochePremiumHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In its own class, as the premium state stays in the app's static fields. */
@RunWith(RobolectricTestRunner.class)
public class OwnedSubscriptionTest {

    @Test
    public void subscriptionBoughtBeforeMakesThePremiumStateAtStart() throws Exception {
        Backend.server();
        BillingServiceStandIn billing = Backend.registerBilling();
        // Index 1 of PRODUCTS is the product used here as the yearly subscription.
        String year = AstrowochePremiumHelper.PRODUCTS[1];
        // The buy intent is requested with billing API version 3, type "subs" and payload
        // "earlier", then completed, so the item is owned before the app first asks.
        billing.getBuyIntent(3, RuntimeEnvironment.getApplication().getPackageName(), year, "subs", "earlier");
        billing.completePurchase(year);

        SingleContainerActivity activity = Backend.openPage(PremiumFragment.class, true);
        AtomicBoolean paying = new AtomicBoolean();
        // The callback receives whether the user is a premium client once the app has retrieved
        // that state, so waiting on the flag waits for a true answer.
        AstrowochePremiumHelper.doWhenPremiumClientStateRetrieved(paying::set);
        Backend.runUntil(paying::get);
        // For a premium client the price boxes are hidden and the premium message shown instead.
        Backend.runUntil(() -> activity.findViewById(R.id.price_parent_wrapper).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.premium_message_is_premium_client),
                ((TextView) activity.findViewById(R.id.premium_client_text)).getText().toString());
    }
}
