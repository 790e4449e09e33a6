package com.cyrolio.astrowoche.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.cyrolio.android.mosesgcm.GcmIntentServiceWrapper;
import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.DeeplinkActivity;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.activity.SplashActivity;
import com.cyrolio.astrowoche.fragment.HoroscopeFragment;
import com.cyrolio.astrowoche.fragment.PremiumFragment;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application, used as the context for preferences, receivers and every shadow
     * lookup in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Push payload shared by the tests. Its type "weekly" is what the notification test expects to
     * lead to the WEEK page of HoroscopeFragment.
     */
    private final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("title", "Dein Wochenhoroskop").putExtra("msg", "Die neue Woche ist da.").putExtra("type", "weekly");

    @Test
    public void pushMessageBecomesANotificationThatOpensItsPageUnlessPushIsOff() {

        // With push switched off, the receiver must start no service at all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gcm_enabled", false).commit();
        new GcmBroadcastReceiverWrapper().onReceive(app, push);
        // getNextStartedService pops from the shadow's queue, so null here means the disabled call
        // queued nothing.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gcm_enabled", true).commit();
        new GcmBroadcastReceiverWrapper().onReceive(app, push);
        // Takes the one service the enabled call started. Its intent is replayed into the service
        // below.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AstrowocheGcmIntentService.class.getName(), service.getComponent().getClassName());

        // handleIntent runs the service's work on the test thread, so the notification exists by
        // the time the next line reads it.
        Robolectric.buildIntentService(AstrowocheGcmIntentService.class, service).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Die neue Woche ist da.", shadowOf(notification).getContentText().toString());
        // getSavedIntent gives the intent the PendingIntent wraps, so its target and extras can be
        // checked without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SingleContainerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(HoroscopeFragment.class.getName(), open.getStringExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME));
        // The -1 default makes a missing redirect extra fail instead of matching ordinal 0.
        assertEquals(HoroscopeFragment.HoroscopePages.WEEK.ordinal(), open.getIntExtra(HoroscopeFragment.KEY_REDIRECT, -1));
        // The default of false means this passes only if the extra was explicitly set to true.
        assertTrue(open.getBooleanExtra(SingleContainerActivity.KEY_DO_BOOTSTRAP, false));

        // a message without extras is ignored
        Robolectric.buildIntentService(AstrowocheGcmIntentService.class, new Intent(push.getAction())).create().handleIntent();
        // Still one notification: an intent carrying only the action and no extras added nothing.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void wrapperHandsThePushMessageToEachRegisteredService() {
        // Registers the target class before the wrapper handles the push. The wrapper is then
        // expected to start exactly that class.
        GcmIntentServiceWrapper.registerConcreteService(app, AstrowocheGcmIntentService.class);
        Robolectric.buildIntentService(GcmIntentServiceWrapper.class, push).create().handleIntent();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AstrowocheGcmIntentService.class.getName(), service.getComponent().getClassName());
        // The forwarded intent must carry the original extras and action, not just the component.
        assertEquals("Die neue Woche ist da.", service.getStringExtra("msg"));
        assertEquals("weekly", service.getStringExtra("type"));
        assertEquals(push.getAction(), service.getAction());
    }

    private Intent deeplink(String path) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("astrowoche://open/push/" + path));
        DeeplinkActivity deeplink = Robolectric.buildActivity(DeeplinkActivity.class, view).setup().get();
        assertTrue(deeplink.isFinishing());
        return shadowOf(deeplink).getNextStartedActivity();
    }

    @Test
    public void deeplinksOpenTheirPageAndTabAndAnyOtherPathTheSplash() throws Exception {
        // Indexed by HoroscopePages ordinal, so the order must follow the enum: the entry at
        // YEAR's ordinal must be "yearly". An enum with more than three values would run past the
        // array.
        String[] tabs = {"daily", "weekly", "yearly"};
        for (HoroscopeFragment.HoroscopePages page : HoroscopeFragment.HoroscopePages.values()) {
            Intent next = deeplink(tabs[page.ordinal()]);
            assertEquals(HoroscopeFragment.class.getName(), next.getStringExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME));
            assertEquals(page.ordinal(), next.getIntExtra(HoroscopeFragment.KEY_REDIRECT, -1));
        }
        // The routing checks above need neither of these. Actually creating the page below needs
        // the stub server and billing set up first.
        Backend.server();
        Backend.registerBilling();
        SingleContainerActivity year = Robolectric.buildActivity(SingleContainerActivity.class, deeplink("yearly")).setup().get();
        ViewPager pager = year.findViewById(R.id.detail_fragment_container).findViewById(android.R.id.content);
        // Waits until the pager has an adapter and has moved to the YEAR tab, which shows the
        // redirect extra took effect once the page was built.
        Backend.runUntil(() -> pager.getAdapter() != null && pager.getCurrentItem() == HoroscopeFragment.HoroscopePages.YEAR.ordinal());

        // "store" routes to PremiumFragment. A path that names no page, such as "monthly", falls
        // back to SplashActivity.
        assertEquals(PremiumFragment.class.getName(), deeplink("store").getStringExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME));
        assertEquals(SplashActivity.class.getName(), deeplink("monthly").getComponent().getClassName());
    }

    @Test
    public void openedAppboyNotificationOpensThePageItNames() {
        // Appboy's custom values travel as a nested Bundle under KEY_APPBOY_EXTRA. Its "open"
        // value "daily" is expected to map to the DAY tab.
        Bundle custom = new Bundle();
        custom.putString("open", "daily");
        Intent opened = new Intent(app.getPackageName() + ".intent.APPBOY_NOTIFICATION_OPENED").putExtra("cid", "42")
                .putExtra(AppboyBroadcastReceiver.KEY_APPBOY_EXTRA, custom);
        new AppboyBroadcastReceiver().onReceive(app, opened);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HoroscopeFragment.class.getName(), next.getStringExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME));
        assertEquals(HoroscopeFragment.HoroscopePages.DAY.ordinal(), next.getIntExtra(HoroscopeFragment.KEY_REDIRECT, -1));
        // The started intent is also tagged with "Appboy" under SOURCE_KEY.
        assertEquals("Appboy", next.getStringExtra(AppboyBroadcastReceiver.SOURCE_KEY));
    }
}
