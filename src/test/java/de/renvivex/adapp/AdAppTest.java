package de.renvivex.adapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.cyrolio.astrowoche.Backend;

import de.renvivex.adapp.api.IAdApp;
import de.renvivex.adapp.api.ICampaign;
import de.renvivex.adapp.callback.CampaingListener;
import de.renvivex.adapp.data.Campaign;
import de.renvivex.adapp.data.TrackingType;
import de.renvivex.adapp.util.CampaignParser;
import de.renvivex.adapp.util.StateSaver;
import de.renvivex.adapp.util.URLBuilder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdAppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void campaignIsLoadedTrackedAndCountsAsUsedOnceThePartnerAppRuns() throws Exception {
        // The returned server records the tracking calls that the assertions below look for.
        StubServer server = Backend.server();
        IAdApp adApp = AdApp.getInstance(app);
        adApp.init(app, "http://apps.example:8080", "astro", "astrowoche-android", false);
        AtomicReference<ICampaign> campaign = new AtomicReference<ICampaign>();
        adApp.requestCampaign(app, new CampaingListener() {
            public void onError(String msg, Exception e) {
                // Any reported error fails the test from inside the callback.
                throw new AssertionError(msg, e);
            }

            public void onCampaingReceived(ICampaign received) {
                campaign.set(received);
            }
        });
        Backend.runUntil(() -> campaign.get() != null);
        // The id and package name come from the feed the stub serves. The process name is what
        // isUsed later looks for among running processes.
        assertEquals(4711, campaign.get().getCampaignID());
        assertEquals("de.example.sternenhimmel", campaign.get().getProcessName());
        AtomicReference<Bitmap> image = new AtomicReference<Bitmap>();
        campaign.get().getImage(image::set);
        Backend.runUntil(() -> image.get() != null);

        // The number after "tracking" in recorded lines is the TrackingType reached: cancel gives
        // 0, store press 1, and the install below 2, which matches Installed being 2 in the URL
        // test.
        adApp.cancelButtonDidPressedWithCampaign(app, 4711);
        Backend.runUntil(() -> server.recorded().contains("campaign 4711 tracking 0"));
        adApp.storeButtonDidPressedWithCampaign(app, 4711);
        // the task stores the click only once the server has answered
        Backend.runUntil(() -> server.recorded().contains("campaign 4711 tracking 1") && new StateSaver()
                .getCampaignState(app.getSharedPreferences(StateSaver.PREFS_NAME, 0), 4711) == TrackingType.Clicked);

        PackageInfo partner = new PackageInfo();
        partner.packageName = "de.example.sternenhimmel";
        // Installing the partner package is not yet use: isUsed stays false, but the install is
        // still reported as tracking 2.
        shadowOf(app.getPackageManager()).installPackage(partner);
        assertFalse(adApp.isUsed(app, 4711));
        Backend.runUntil(() -> server.recorded().contains("campaign 4711 tracking 2"));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "de.example.sternenhimmel";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        // Once a process with the campaign's process name is running, the campaign counts as used.
        assertTrue(adApp.isUsed(app, 4711));

        // a feed that fails to load leaves the last one saved
        SharedPreferences prefs = app.getSharedPreferences(StateSaver.PREFS_NAME, 0);
        // The successful request above must have saved its feed under this key.
        String feed = prefs.getString("PREF_LAST_FEED_KEY", null);
        assertNotNull(feed);
        // Re-initialising to a base that fails. The listener must get the fixed error message and
        // never a campaign.
        adApp.init(app, "http://apps.example:8080/missing", "astro", "astrowoche-android", false);
        AtomicReference<String> failure = new AtomicReference<String>();
        adApp.requestCampaign(app, new CampaingListener() {
            public void onError(String msg, Exception e) {
                failure.set(msg);
            }

            public void onCampaingReceived(ICampaign received) {
                throw new AssertionError(received.getCampaignID());
            }
        });
        Backend.runUntil(() -> "Campaign could not be loaded.".equals(failure.get()));
        assertEquals(feed, prefs.getString("PREF_LAST_FEED_KEY", null));
    }

    @Test
    public void statesOnlyMoveForward() {
        SharedPreferences prefs = app.getSharedPreferences(StateSaver.PREFS_NAME, 0);
        StateSaver states = new StateSaver();
        // An id with no stored state reads as Canceled.
        assertEquals(TrackingType.Canceled, states.getCampaignState(prefs, 7));
        states.setCampaignState(prefs, 7, TrackingType.Installed);
        // Clicked is ignored after Installed because it is an earlier state. Used, a later one, is
        // accepted.
        states.setCampaignState(prefs, 7, TrackingType.Clicked);
        assertEquals(TrackingType.Installed, states.getCampaignState(prefs, 7));
        states.setCampaignState(prefs, 7, TrackingType.Used);
        assertEquals(TrackingType.Used, states.getCampaignState(prefs, 7));
    }

    @Test
    public void urlsGetOneSlashAfterTheBaseAndTheTrackingOrdinal() {
        // A campaign URL is the base plus "/api/", user, app, "Campaigns" and a fixed size query.
        // A base ending in a slash still gives only one slash. Adding id 9 with Installed appends
        // "9/Tracking/2". A null base gives null.
        assertEquals("http://a/api/u/x/Campaigns?imageSize=57x57&intersticialSize=57x57", URLBuilder.buildCampaignUrl("http://a", "u", "x"));
        assertEquals("http://a/api/u/x/Campaigns/", URLBuilder.buildStatusUrl("http://a/", "u", "x"));
        assertEquals("http://a/api/u/x/Campaigns/9/Tracking/2",
                URLBuilder.buildStatusUrl(URLBuilder.buildStatusUrl("http://a/", "u", "x"), 9, TrackingType.Installed));
        assertNull(URLBuilder.buildCampaignUrl(null, "u", "x"));
    }

    @Test
    public void campaignWithoutAllKeysIsReportedAndEmptyInputIsNoFeed() {
        AtomicReference<String> error = new AtomicReference<String>();
        // A campaign lacking required keys makes the whole parse null and is reported to the
        // callback. "{}" and "" also give null, and the throwing callback shows "" reports no
        // error. An empty array gives an empty, non-null result.
        assertNull(new CampaignParser().parseCampaigns("{\"Campaigns\": [{\"AppName\": \"A\", \"CampaignID\": 1}]}", (msg, e) -> error.set(msg)));
        assertNotNull(error.get());
        assertNull(new CampaignParser().parseCampaigns("{}", null));
        assertNull(new CampaignParser().parseCampaigns("", (msg, e) -> {
            throw new AssertionError(msg);
        }));
        Campaign[] none = new CampaignParser().parseCampaigns("{\"Campaigns\": []}", null);
        assertEquals(0, none.length);
    }
}
