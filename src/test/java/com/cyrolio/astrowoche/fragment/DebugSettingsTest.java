/*
 * Drives the debug settings page through its buttons. After one week-horoscope request fills the
 * week table, the first button writes every table and row to the log. The second empties the
 * table, and the third logs the key hash of the app's signature. The test-products checkbox must
 * write its flag straight into the preference file. The same table is checked before and after, so
 * the buttons have to be pressed in this order.
 */
package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.widget.CheckBox;

import com.cyrolio.android.util.DatabaseUtils;
import com.cyrolio.android.util.FacebookHelper;
import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.model.WeekHoroscope;
import com.cyrolio.astrowoche.persistence.WeekHoroscopePersistenceController;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {

    @Test
    public void tablesAreLoggedAndEmptiedTheKeyHashShownAndTheTestProductsFlagKept() throws Exception {
        Backend.server();
        SingleContainerActivity activity = Backend.openPage(DebugSettingsFragment.class, false);
        AtomicReference<WeekHoroscope> week = new AtomicReference<WeekHoroscope>();
        // Sign 0 is requested, but the assertion below shows that one answer fills the table with
        // all twelve signs.
        HoroscopeContentUtils.requestWeekHoroscopeData(activity, Sign.getSignFor(activity, 0), week::set);
        Backend.runUntil(() -> week.get() != null);
        WeekHoroscopePersistenceController weeks = new WeekHoroscopePersistenceController(activity);
        assertEquals(12, weeks.getAllHoroscopes().size());

        ShadowLog.clear();
        activity.findViewById(R.id.log_database_contents).performClick();
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(DatabaseUtils.class.getName());
        // The dump starts each table with its name, the package and its row count, then logs the
        // rows with their fields, which is why the stored week text can be found with "text=".
        assertTrue(logged.stream().anyMatch(log -> log.msg.startsWith("table week_horoscope of com.cyrolio.astrowoche: 12 entries")));
        assertTrue(logged.stream().anyMatch(log -> log.msg.contains("text=" + week.get().getText())));

        // The truncate button runs synchronously: the table is empty right after the click.
        activity.findViewById(R.id.truncate_db).performClick();
        assertTrue(weeks.getAllHoroscopes().isEmpty());

        // A known signature of three bytes is put into the package info so the expected hash can
        // be worked out here. It is the Base64 of the SHA-1 digest of exactly those bytes, since
        // "SHA" names SHA-1 in MessageDigest.
        Signature signature = new Signature(new byte[] {1, 2, 3});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {signature};
        activity.findViewById(R.id.show_fb_key_hash).performClick();
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(new byte[] {1, 2, 3}));
        assertTrue(ShadowLog.getLogsForTag(FacebookHelper.class.getName()).stream().anyMatch(log -> log.msg.equals("key-hash: " + hash)));

        ((CheckBox) activity.findViewById(R.id.use_test_products)).setChecked(true);
        // Checking the box alone stores the flag under KEY_USE_TEST_PRODUCTS, with no save step.
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getBoolean(DebugSettingsFragment.KEY_USE_TEST_PRODUCTS, false));
    }
}
