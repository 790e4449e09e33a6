/*
 * Shows the app settings, using SettingsFragment on Honeycomb and later, and the settings XML with
 * hand-wired preferences on older versions. On the older path, the user_sign list shows the
 * current sign name as its summary and the premium entry opens the premium page. Back and the
 * action bar home button both just finish the activity. Lifecycle callbacks forward to the
 * tracking and ad helpers.
 */
package com.cyrolio.astrowoche.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.cyrolio.android.util.AppruptAdUtils;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.fragment.SettingsFragment;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

public class SettingsActivity extends PreferenceActivity {


    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtils.onActivityStart(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        TrackingUtils.onActivityStop(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtils.onActivityResume(this);
        AppruptAdUtils.onActivityResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        TrackingUtils.onActivityPause(this);
        AppruptAdUtils.onActivityPause();
    }


    @Override
    public void onBackPressed() {
        goBack();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }


    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The fragment brings the whole settings screen: header, sign icon and the IVW switch.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        } else {
            // This deprecated preference API is used only below Honeycomb. initPreferences must
            // come after it, because it looks up the preferences this XML adds.
            addPreferencesFromResource(R.xml.settings);
            initPreferences();
        }
        initActionBar();
    }


    private void goBack() {
        finish();
    }


    private void fillUserSignValue() {
        final ListPreference userSignPref = (ListPreference) findPreference("user_sign");
        // Reads the stored sign position through AstrowocheUtils and shows the matching sign's
        // name as the summary.
        final Sign sign = Sign.getSignFor(this, AstrowocheUtils.getPersistenceUserSignPosition(this, true));
        userSignPref.setSummary(sign.getName());
    }


    private void initPreferences() {
        fillUserSignValue();
        ListPreference listPref = (ListPreference) findPreference("user_sign");
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                fillUserSignValue();
                // Returning false tells the framework not to store newValue, so the summary is
                // refilled from the value already stored.
                return false;
            }
        });

        Preference premiumPref = findPreference("premium");
        premiumPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                AstrowocheUtils.startPremiumPage(SettingsActivity.this);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }


    @SuppressLint("AppCompatMethod")
    private void initActionBar() {
        // display back-button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The platform action bar exists only from Honeycomb on, so older versions get no up
            // button.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

}
