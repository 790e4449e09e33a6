package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PartnerCampaignTest {

    @Test
    public void partnerAppDownloadIsTrackedAndOpensItsStorePage() throws Exception {
        StubServer server = Backend.server();
        Backend.registerBilling();
        Intent intent = new Intent().putExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME, PremiumFragment.class.getName());
        SingleContainerActivity activity = Robolectric.buildActivity(SingleContainerActivity.class, intent).setup().get();

        View partnerBox = activity.findViewById(R.id.price_parent_partner);
        Backend.runUntil(() -> {
            partnerBox.performClick();
            return ShadowDialog.getLatestDialog() != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sternenhimmel entdecken", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());

        dialog.findViewById(R.id.download_button).performClick();
        assertEquals("market://details?id=de.example.sternenhimmel", shadowOf(activity).getNextStartedActivity().getDataString());
        Backend.runUntil(() -> server.recorded().contains("campaign 4711 tracking 1"));
    }
}
