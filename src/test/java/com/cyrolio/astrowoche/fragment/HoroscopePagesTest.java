/*
 * Opens each horoscope page (week, sign facts, tarot, year and love) against the server that
 * Backend starts, with billing registered before every test. Shown texts are checked for
 * membership in the lines of the server's text file rather than for exact values. Each test waits
 * with Backend.runUntil until its views have been filled, because content arrives asynchronously.
 * The two persistence checks update a stored row and expect one changed row, which shows the page
 * saved what it loaded.
 */
package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.model.TarotCard;
import com.cyrolio.astrowoche.persistence.TarotMappingEntryPersistenceController;
import com.cyrolio.astrowoche.persistence.YearHoroscopePersistenceController;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HoroscopePagesTest {

    /**
     * One entry per line of the text file; any served text is expected to equal a whole line.
     */
    private List<String> texts;

    @Before
    public void setUp() throws Exception {
        Backend.server();
        Backend.registerBilling();
        // The path is relative to the working directory of the test run.
        texts = Files.readAllLines(Paths.get("stubs/server/texts.txt"), StandardCharsets.UTF_8);
    }

    @Test
    public void weekPageOffersPremiumAndCancellingReturnsToTheDay() throws Exception {
        SingleContainerActivity activity = Backend.openPage(HoroscopeFragment.class, true);
        ViewPager pager = activity.findViewById(R.id.detail_fragment_container).findViewById(android.R.id.content);
        TextView weekButton = activity.findViewById(R.id.week_horoscope_button);
        Backend.runUntil(() -> pager.getAdapter() != null);
        // The star in the button label marks the week as premium content for a user without a
        // subscription.
        assertEquals("Woche \u2605", weekButton.getText().toString());

        weekButton.performClick();
        Backend.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The pager has already moved to the week page, index 1, when the premium dialog shows.
        // Cancelling the dialog is what sends it back to the day page, index 0.
        assertEquals(1, pager.getCurrentItem());
        dialog.cancel();
        Backend.runUntil(() -> pager.getCurrentItem() == 0);
        // the pager keeps the week page beside the day, with its texts
        TextView weekText = activity.findViewById(R.id.week_horoscope_text);
        Backend.runUntil(() -> weekText.getText().length() > 0);
        assertTrue(texts.contains(weekText.getText().toString()));
    }

    @Test
    public void aboutButtonOpensTheSignFacts() throws Exception {
        SingleContainerActivity activity = Backend.openPage(HoroscopeFragment.class, false);
        View facts = activity.findViewById(R.id.sign_info_parent);
        TextView food = activity.findViewById(R.id.sign_info_food_text);
        // The facts start collapsed at height 0 once their texts have loaded; the about button
        // must make the height positive.
        Backend.runUntil(() -> food.getText().length() > 0 && facts.getLayoutParams().height == 0);
        assertTrue(texts.contains(((TextView) activity.findViewById(R.id.sign_info_character_text)).getText().toString()));
        assertTrue(texts.contains(food.getText().toString()));
        assertTrue(texts.contains(((TextView) activity.findViewById(R.id.sign_info_props_text)).getText().toString()));

        activity.findViewById(R.id.about_button).performClick();
        Backend.runUntil(() -> facts.getLayoutParams().height > 0);
    }

    @Test
    public void tarotPageShowsTheCardOfTheDayWithItsFiveTexts() throws Exception {
        SingleContainerActivity activity = Backend.openPage(TarotFragment.class, false);
        TextView name = activity.findViewById(R.id.tarot_name);
        Backend.runUntil(() -> name.getText().length() > 0);
        AtomicReference<TarotCard> card = new AtomicReference<TarotCard>();
        // The same card is requested here for sign 0, the default sign, so that its fields can be
        // compared with what the page shows.
        HoroscopeContentUtils.requestTarotCardForSign(activity, Sign.getSignFor(activity, 0), card::set);
        Backend.runUntil(() -> card.get() != null);
        assertEquals(card.get().getName(), name.getText().toString());
        String[] shown = new String[5];
        // The order of ids matches the order of getters in the expected array below.
        int[] ids = {R.id.tarot_love_text, R.id.tarot_job_text, R.id.tarot_finance_text, R.id.tarot_health_text, R.id.tarot_common_text};
        for (int i = 0; i < ids.length; i++) {
            shown[i] = ((TextView) activity.findViewById(ids[i])).getText().toString();
        }
        assertArrayEquals(new String[] {card.get().getLoveText(), card.get().getJobText(), card.get().getFinanceText(),
                card.get().getHealthText(), card.get().getCommonText()}, shown);
        TarotMappingEntryPersistenceController cards = new TarotMappingEntryPersistenceController(activity);
        // One updated row proves the page stored the tarot mapping it loaded.
        assertEquals(1, cards.updateTarotMappingEntry(cards.getAllTarotMappingEntries().get(0)));
    }

    @Test
    public void yearPageShowsTheYearHoroscope() throws Exception {
        SingleContainerActivity activity = Backend.openPage(HoroscopeFragment.class, true);
        ViewPager pager = activity.findViewById(R.id.detail_fragment_container).findViewById(android.R.id.content);
        Backend.runUntil(() -> pager.getAdapter() != null);
        activity.findViewById(R.id.year_horoscope_button).performClick();
        // The text view is looked up on each round because it only exists once the year page has
        // been added.
        Backend.runUntil(() -> {
            TextView text = activity.findViewById(R.id.text);
            return text != null && text.getText().length() > 0;
        });
        assertTrue(((TextView) activity.findViewById(R.id.headline)).getText().toString().startsWith("Ein Jahr"));
        YearHoroscopePersistenceController years = new YearHoroscopePersistenceController(activity);
        assertEquals(1, years.updateYearHoroscope(years.getAllHoroscopes().get(0)));
    }

    @Test
    public void loveHoroscopeListsTheUsersSignWithEveryOther() throws Exception {
        SingleContainerActivity activity = Backend.openPage(LoveHoroscopeFragment.class, true);
        ListView list = activity.findViewById(R.id.love_horoscopes_list);
        Backend.runUntil(() -> list.getAdapter() != null);
        // One row per sign: the user's sign paired with each of the twelve, itself included.
        assertEquals(12, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(3, null, list).findViewById(android.R.id.text1);
        // Index 3 pairs the default sign with the fourth sign, and the text of the pair follows
        // after a line break.
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("Widder und Krebs\n"));
        String premiumText = activity.getString(R.string.premium_dialog_text_love_horoscope);
        // All shown dialogs are searched, not just the latest, since the premium dialog need not
        // be the last one; each is cast to AlertDialog to read its message.
        Backend.runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(
                dialog -> premiumText.equals(shadowOf((AlertDialog) dialog).getMessage().toString())));
    }
}
