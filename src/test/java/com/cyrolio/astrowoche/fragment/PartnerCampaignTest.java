/*
 * Checks the partner campaign box on the premium page. Tapping it opens a dialog for the partner
 * app, and the dialog's download button opens the partner's store page and reports the download to
 * the server. The server's recorded lines then show the campaign's tracking call.
 */
package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PartnerCampaignTest {

    @Test
    public void partnerAppDownloadIsTrackedAndOpensItsStorePage() throws Exception {
        StubServer server = Backend.server();
        Backend.registerBilling();
        SingleContainerActivity activity = Backend.openPage(PremiumFragment.class, false);

        View partnerBox = activity.findViewById(R.id.price_parent_partner);
        // The box is clicked again on every round until a dialog appears, as clicks made before
        // the campaign data has arrived open nothing.
        Backend.runUntil(() -> {
            partnerBox.performClick();
            return ShadowDialog.getLatestDialog() != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sternenhimmel entdecken", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());

        dialog.findViewById(R.id.download_button).performClick();
        // The download opens the store page of the partner package as a market URI.
        assertEquals("market://details?id=de.example.sternenhimmel", shadowOf(activity).getNextStartedActivity().getDataString());
        // The tracking request reaches the server asynchronously, so its recorded line is awaited
        // rather than asserted.
        Backend.runUntil(() -> server.recorded().contains("campaign 4711 tracking 1"));
    }
}
