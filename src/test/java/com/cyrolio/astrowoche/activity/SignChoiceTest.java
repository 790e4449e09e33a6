/*
 * Checks choosing a sign in two places. Picking one in the tarot page's header spinner reloads
 * that sign's card but only for the current run, and its dialog leads to the settings. Choosing
 * one on the settings screen stores it, so pages opened later start on it. Both tests read the
 * stored state back through AstrowocheUtils. The second test also checks that the two switches on
 * the settings screen are stored and take effect.
 */
package com.cyrolio.astrowoche.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.fragment.SettingsFragment;
import com.cyrolio.astrowoche.fragment.TarotFragment;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.model.TarotCard;
import com.cyrolio.astrowoche.util.AstrowocheUtils;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignChoiceTest {

    @Test
    public void headerSpinnerShowsTheTarotCardOfTheChosenSign() throws Exception {
        Backend.server();
        Backend.registerBilling();
        SingleContainerActivity activity = Backend.openPage(TarotFragment.class, false);
        TextView name = activity.findViewById(R.id.tarot_name);
        // The spinner is only touched once the first card has been shown, so the later change of
        // sign is not overwritten by the initial load.
        Backend.runUntil(() -> name.getText().length() > 0);

        Spinner spinner = activity.findViewById(R.id.sign_spinner);
        // Position 5 is a zero-based index into the spinner's signs. The same 5 is passed to
        // getUserSign and Sign.getSignFor below, so all three refer to one sign.
        spinner.setSelection(5);
        Backend.runUntil(() -> AstrowocheUtils.getUserSign(activity, true).getPosition() == 5);
        AtomicReference<TarotCard> card = new AtomicReference<TarotCard>();
        // The card is requested again on every round. The condition holds only once the request
        // has answered and the page shows the same card name, which means the page has caught up
        // with the new sign.
        Backend.runUntil(() -> {
            HoroscopeContentUtils.requestTarotCardForSign(activity, Sign.getSignFor(activity, 5), card::set);
            return card.get() != null && name.getText().toString().equals(card.get().getName());
        });
        assertEquals(card.get().getLoveText(), ((TextView) activity.findViewById(R.id.tarot_love_text)).getText().toString());
        // the choice holds for this run only, which a dialog explains
        AlertDialog persistentSign = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sign_persistent_dialog_msg), shadowOf(persistentSign).getMessage().toString());
        // -1 shows that nothing was written to the stored sign; the spinner choice lives only in
        // the temporary sign that getUserSign reads.
        assertEquals(-1, AstrowocheUtils.getPersistenceUserSignPosition(activity, false));
        // its button leads to the settings, where the sign is kept
        persistentSign.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's follow-up work is posted to the main looper, so the looper is drained before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsScreenSavesTheSignAndStoresAndAppliesTheSwitches() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference signPreference = fragment.findPreference("user_sign");
        // With no sign stored yet, the summary shows the first sign, and the preference carries
        // that sign's icon.
        assertEquals("Widder", signPreference.getSummary());
        assertNotNull(signPreference.getIcon());
        assertEquals(settings.getString(R.string.settings_header),
                ((TextView) fragment.getView().findViewById(android.R.id.text1)).getText().toString());

        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The test relies on the order of the preference list: row 0 is the sign, row 2 the IVW
        // switch and row 3 the push switch.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView signs = dialog.getListView();
        // Clicking the ninth row of the dialog's sign list, index 8, both stores position 8 and
        // updates the preference summary at once, without any waiting.
        signs.getAdapter().getView(8, null, signs).performClick();
        assertEquals(8, AstrowocheUtils.getPersistenceUserSignPosition(settings, false));
        assertEquals("Schütze", signPreference.getSummary());
        Backend.server();
        Backend.registerBilling();
        SingleContainerActivity page = Backend.openPage(TarotFragment.class, false);
        // A page opened after the save starts its spinner on the stored position, not on the first
        // sign.
        assertEquals(8, ((Spinner) page.findViewById(R.id.sign_spinner)).getSelectedItemPosition());

        // the IVW switch is stored and stops IVW tracking at once
        shadowOf(list).performItemClick(2);
        assertFalse(AstrowocheUtils.isIvwTrackingEnabled(settings));
        // The log is cleared so that only the lines written by the next trackAppView call are
        // searched for IVW output.
        ShadowLog.clear();
        TrackingUtils.trackAppView(settings, "Einstellungen");
        assertTrue(ShadowLog.getLogsForTag(TrackingUtils.class.getName()).stream().noneMatch(log -> log.msg.contains("IVW")));
        // the push switch is stored; PushTest shows that messages are then ignored
        shadowOf(list).performItemClick(3);
        assertFalse(AstrowocheUtils.isGcmTrackingEnabled(settings));
    }
}
