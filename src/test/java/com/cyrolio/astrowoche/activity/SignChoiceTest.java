package com.cyrolio.astrowoche.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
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

@RunWith(RobolectricTestRunner.class)
public class SignChoiceTest {

    @Test
    public void headerSpinnerShowsTheTarotCardOfTheChosenSign() throws Exception {
        Backend.server();
        Backend.registerBilling();
        SingleContainerActivity activity = Backend.openPage(TarotFragment.class, false);
        TextView name = activity.findViewById(R.id.tarot_name);
        Backend.runUntil(() -> name.getText().length() > 0);

        Spinner spinner = activity.findViewById(R.id.sign_spinner);
        spinner.setSelection(5);
        Backend.runUntil(() -> AstrowocheUtils.getUserSign(activity, true).getPosition() == 5);
        AtomicReference<TarotCard> card = new AtomicReference<TarotCard>();
        Backend.runUntil(() -> {
            HoroscopeContentUtils.requestTarotCardForSign(activity, Sign.getSignFor(activity, 5), card::set);
            return card.get() != null && name.getText().toString().equals(card.get().getName());
        });
        assertEquals(card.get().getLoveText(), ((TextView) activity.findViewById(R.id.tarot_love_text)).getText().toString());
        // the choice holds for this run only, which a dialog explains
        assertEquals(activity.getString(R.string.sign_persistent_dialog_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(-1, AstrowocheUtils.getPersistenceUserSignPosition(activity, false));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsSaveTheChosenSign() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference signPreference = settings.findPreference("user_sign");
        assertEquals("Widder", signPreference.getSummary());

        ListView list = settings.getListView();
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView signs = dialog.getListView();
        signs.getAdapter().getView(8, null, signs).performClick();

        assertEquals(8, AstrowocheUtils.getPersistenceUserSignPosition(settings, false));
        assertEquals("Schütze", signPreference.getSummary());
    }
}
