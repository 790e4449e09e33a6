package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HoroscopePagesTest {

    @Before
    public void setUp() throws Exception {
        Backend.server();
        Backend.registerBilling();
    }

    @Test
    public void weekPageOffersPremiumAndCancellingReturnsToTheDay() throws Exception {
        SingleContainerActivity activity = Backend.openPage(HoroscopeFragment.class, true);
        ViewPager pager = activity.findViewById(R.id.detail_fragment_container).findViewById(android.R.id.content);
        TextView weekButton = activity.findViewById(R.id.week_horoscope_button);
        Backend.runUntil(() -> pager.getAdapter() != null);
        assertEquals("Woche \u2605", weekButton.getText().toString());

        weekButton.performClick();
        Backend.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, pager.getCurrentItem());
        dialog.cancel();
        Backend.runUntil(() -> pager.getCurrentItem() == 0);
    }

    @Test
    public void yearPageShowsTheYearHoroscope() throws Exception {
        SingleContainerActivity activity = Backend.openPage(HoroscopeFragment.class, true);
        ViewPager pager = activity.findViewById(R.id.detail_fragment_container).findViewById(android.R.id.content);
        Backend.runUntil(() -> pager.getAdapter() != null);
        activity.findViewById(R.id.year_horoscope_button).performClick();
        Backend.runUntil(() -> {
            TextView text = activity.findViewById(R.id.text);
            return text != null && text.getText().length() > 0;
        });
        assertTrue(((TextView) activity.findViewById(R.id.headline)).getText().toString().startsWith("Ein Jahr"));
    }

    @Test
    public void loveHoroscopeListsTheUsersSignWithEveryOther() throws Exception {
        SingleContainerActivity activity = Backend.openPage(LoveHoroscopeFragment.class, true);
        ListView list = activity.findViewById(R.id.love_horoscopes_list);
        Backend.runUntil(() -> list.getAdapter() != null);
        assertEquals(12, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(3, null, list).findViewById(android.R.id.text1);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("Widder und Krebs\n"));
        String premiumText = activity.getString(R.string.premium_dialog_text_love_horoscope);
        Backend.runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(
                dialog -> premiumText.equals(shadowOf((AlertDialog) dialog).getMessage().toString())));
    }
}
