/*
 * Checks the share buttons of the day horoscope, tarot and love pages. Each share opens a menu of
 * targets. A target whose app is not installed shows a dialog naming it, while an installed one
 * receives a chooser intent whose inner intent carries the target's package, its text and
 * sometimes an image. setUp opens the main page and waits until the evening text is shown, since
 * every share reads the displayed texts.
 */
package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The main page that setUp opened.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        Backend.server();
        Backend.registerBilling();
        main = Robolectric.buildActivity(SingleContainerActivity.class).setup().get();
        Backend.runUntil(() -> {
            TextView evening = main.findViewById(R.id.text_evening);
            return evening != null && evening.getText().length() > 0;
        });
    }

    /** Taps the share button and picks the menu entry with the given title. */
    private void share(int buttonId, String receiver) {
        // The tap must open a menu dialog first; pick then reads it as the latest alert dialog.
        main.findViewById(buttonId).performClick();
        pick(receiver);
    }

    /**
     * Clicks every menu item whose text equals receiver. If none matches, nothing is clicked and
     * the test fails later when no intent was started.
     */
    private static void pick(String receiver) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (receiver.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    @Test
    public void noonHoroscopeIsSharedWithSignAndText() {
        share(R.id.share_noon_button, "Andere Apps");
        String text = shared(main).getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the time of day and the sign, followed by the shown noon text.
        assertTrue(text, text.startsWith("Mittags, Widder, "));
        assertTrue(text, text.contains(((TextView) main.findViewById(R.id.text_noon)).getText()));
    }

    /**
     * Registering a package under the name from the resource makes the app treat that target as
     * installed.
     */
    private static void install(Activity activity, int packageResId) {
        PackageInfo app = new PackageInfo();
        app.packageName = activity.getString(packageResId);
        shadowOf(activity.getPackageManager()).installPackage(app);
    }

    /** The intent that the activity's last share handed to the chooser. */
    private static Intent shared(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void eachTargetGetsItsTextsAndAMissingAppItsDialog() throws Exception {
        String evening = ((TextView) main.findViewById(R.id.text_evening)).getText().toString();
        share(R.id.share_evening_button, "WhatsApp");
        // With the app missing, the share shows a dialog titled with the target's name, and the
        // null below shows nothing was started.
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("WhatsApp", shadowOf(missing).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Three target apps are installed so that the next shares go through to the chooser.
        install(main, R.string.app_package_whatsapp);
        install(main, R.string.app_package_twitter);
        install(main, R.string.app_package_gmail);
        share(R.id.share_evening_button, "WhatsApp");
        Intent whatsapp = shared(main);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).startsWith("Abends, Widder, "));
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).contains(evening));
        share(R.id.share_evening_button, "Twitter");
        Intent twitter = shared(main);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mein Horoskop für den Abend des "));
        Uri image = twitter.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // The image goes through a content URI and must decode as a bitmap through the content
        // resolver.
        assertNotNull(BitmapFactory.decodeStream(main.getContentResolver().openInputStream(image)));
        share(R.id.share_evening_button, "Gmail");
        Intent gmail = shared(main);
        assertEquals("Mein Tageshoroskop", gmail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(gmail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Der Abend für Widder am "));
        assertTrue(gmail.getStringExtra(Intent.EXTRA_TEXT).contains(evening));

        Activity tarot = Backend.openPage(TarotFragment.class, false);
        TextView name = tarot.findViewById(R.id.tarot_name);
        Backend.runUntil(() -> name.getText().length() > 0);
        tarot.findViewById(R.id.share_button).performClick();
        pick("Andere Apps");
        Intent card = shared(tarot);
        // The tarot share names the sign and the card shown on the page, then breaks the line
        // before the rest.
        assertTrue(card.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tageskarte für Widder: " + name.getText() + "\n"));
    }

    @Test
    public void lovePairOfTheClickedRowIsShared() throws Exception {
        Activity love = Backend.openPage(LoveHoroscopeFragment.class, false);
        ListView list = love.findViewById(R.id.love_horoscopes_list);
        Backend.runUntil(() -> list.getChildCount() > 0);
        // Row 4 pairs the user's sign with the fifth sign, and its click opens the same share menu
        // as the buttons.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        pick("Andere Apps");
        String text = shared(love).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Widder und L\u00f6we: "));
    }

    @Test
    public void facebookPostEndsInTheSuccessMessage() throws Exception {
        install(main, R.string.app_package_facebook);
        share(R.id.share_morning_button, "Facebook");
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.share_facebook_headline), shadowOf(preview).getTitle().toString());
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Posting replaces the preview with a new dialog, so the wait ends once the latest dialog
        // is a different one.
        Backend.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != preview);
        assertEquals(main.getString(R.string.share_day_horoscope_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
