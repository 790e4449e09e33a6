package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.model.WeekHoroscope;
import com.cyrolio.astrowoche.persistence.WeekHoroscopePersistenceController;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {

    @Test
    public void truncateEmptiesTheStoredHoroscopesAndTheCheckboxKeepsTheTestProductsFlag() throws Exception {
        Backend.server();
        SingleContainerActivity activity = Backend.openPage(DebugSettingsFragment.class, false);
        AtomicReference<WeekHoroscope> week = new AtomicReference<WeekHoroscope>();
        HoroscopeContentUtils.requestWeekHoroscopeData(activity, Sign.getSignFor(activity, 0), week::set);
        Backend.runUntil(() -> week.get() != null);
        WeekHoroscopePersistenceController weeks = new WeekHoroscopePersistenceController(activity);
        assertEquals(12, weeks.getAllHoroscopes().size());

        activity.findViewById(R.id.truncate_db).performClick();
        assertTrue(weeks.getAllHoroscopes().isEmpty());

        ((CheckBox) activity.findViewById(R.id.use_test_products)).setChecked(true);
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getBoolean(DebugSettingsFragment.KEY_USE_TEST_PRODUCTS, false));
    }
}
