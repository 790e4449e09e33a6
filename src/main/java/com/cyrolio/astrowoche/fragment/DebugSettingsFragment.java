/*
 * Debug screen whose controls act directly on app state: a toast with the device density, logging
 * and deleting all entries of six horoscope and tarot persistence stores, printing the Facebook
 * key hash, and a checkbox that stores whether test products are used. No state is kept between
 * clicks; each handler builds fresh persistence controllers from the current activity. The
 * checkbox writes to the app's private preferences file under KEY_USE_TEST_PRODUCTS, which other
 * code can read from the same file.
 */
package com.cyrolio.astrowoche.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.cyrolio.android.util.FacebookHelper;
import com.cyrolio.android.util.SystemUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.persistence.DayHoroscopePersistenceController;
import com.cyrolio.astrowoche.persistence.LoveHoroscopePersistenceController;
import com.cyrolio.astrowoche.persistence.SignInfoPersistenceController;
import com.cyrolio.astrowoche.persistence.TarotMappingEntryPersistenceController;
import com.cyrolio.astrowoche.persistence.WeekHoroscopePersistenceController;
import com.cyrolio.astrowoche.persistence.YearHoroscopePersistenceController;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

public class DebugSettingsFragment extends Fragment {

    /**
     * Preference key prefixed with this class's full name, keeping it apart from keys without that
     * prefix; when absent it reads as false.
     */
    public static final String KEY_USE_TEST_PRODUCTS = DebugSettingsFragment.class.getName() + ".useTestProducts";

    private static final String TAG = DebugSettingsFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; all handlers are attached in initViews.
        View view = inflater.inflate(R.layout.fragment_debug_settings, null);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AstrowocheUtils.highlightCurrentMenuPosition(getActivity());
    }
    
    private void initViews(View view) {
        View showDensityButton = view.findViewById(R.id.show_density);
        showDensityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Density is read at click time from the current activity.
                Toast.makeText(getActivity(), "density: " + SystemUtils.getDeviceDensity(getActivity()), Toast.LENGTH_LONG).show();
            }
        });

        Button showDatabaseContentsButton = (Button) view.findViewById(R.id.log_database_contents);
        showDatabaseContentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each store is logged in turn after a marker line, so the log output can be split
                // by store; the controllers are created per click and not kept.
                DayHoroscopePersistenceController dayHoroscopesPersistenceController = new DayHoroscopePersistenceController(getActivity());
                Log.d(TAG, "log day-horoscopes");
                dayHoroscopesPersistenceController.logEntries();

                WeekHoroscopePersistenceController weekHoroscopePersistenceController = new WeekHoroscopePersistenceController(getActivity());
                Log.d(TAG, "log week-horoscopes");
                weekHoroscopePersistenceController.logEntries();

                YearHoroscopePersistenceController yearHoroscopePersistenceController = new YearHoroscopePersistenceController(getActivity());
                Log.d(TAG, "log year-horoscopes");
                yearHoroscopePersistenceController.logEntries();

                SignInfoPersistenceController signInfoPersistenceController = new SignInfoPersistenceController(getActivity());
                Log.d(TAG, "log sign-infos");
                signInfoPersistenceController.logEntries();

                LoveHoroscopePersistenceController loveHoroscopePersistenceController = new LoveHoroscopePersistenceController(getActivity());
                Log.d(TAG, "log love-horoscopes");
                loveHoroscopePersistenceController.logEntries();

                TarotMappingEntryPersistenceController tarotMappingEntryPersistenceController = new TarotMappingEntryPersistenceController(getActivity());
                Log.d(TAG, "log tarot-mapping-entries");
                tarotMappingEntryPersistenceController.logEntries();
            }
        });

        Button truncateDbButton = (Button) view.findViewById(R.id.truncate_db);
        truncateDbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every entry in all six stores at once with no confirmation step, in the
                // same order as the logging handler.
                DayHoroscopePersistenceController dayHoroscopePersistenceController = new DayHoroscopePersistenceController(getActivity());
                Log.d(TAG, "delete day-horoscopes");
                dayHoroscopePersistenceController.deleteAllEntries();

                WeekHoroscopePersistenceController weekHoroscopePersistenceController = new WeekHoroscopePersistenceController(getActivity());
                Log.d(TAG, "delete week-horoscopes");
                weekHoroscopePersistenceController.deleteAllEntries();

                YearHoroscopePersistenceController yearHoroscopePersistenceController = new YearHoroscopePersistenceController(getActivity());
                Log.d(TAG, "delete year-horoscopes");
                yearHoroscopePersistenceController.deleteAllEntries();

                SignInfoPersistenceController signInfoPersistenceController = new SignInfoPersistenceController(getActivity());
                Log.d(TAG, "delete sign-infos");
                signInfoPersistenceController.deleteAllEntries();

                LoveHoroscopePersistenceController loveHoroscopePersistenceController = new LoveHoroscopePersistenceController(getActivity());
                Log.d(TAG, "delete love-horoscopes");
                loveHoroscopePersistenceController.deleteAllEntries();

                TarotMappingEntryPersistenceController tarotMappingEntryPersistenceController = new TarotMappingEntryPersistenceController(getActivity());
                Log.d(TAG, "delete tarot-mapping-entries");
                tarotMappingEntryPersistenceController.deleteAllEntries();
            }
        });

        Button showFbKeyHashButton = (Button) view.findViewById(R.id.show_fb_key_hash);
        showFbKeyHashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Static helper call that needs only the activity.
                FacebookHelper.printKeyHash(getActivity());
            }
        });

        CheckBox useTestProductsCheckbox = (CheckBox) view.findViewById(R.id.use_test_products);
        // The same private preferences file the change listener writes to, named by the
        // preference_file_key resource.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // State is restored before the listener is attached, so setting it here does not write the
        // value back.
        useTestProductsCheckbox.setChecked(sharedPref.getBoolean(KEY_USE_TEST_PRODUCTS, false));
        useTestProductsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preferences are looked up again at change time instead of reusing the outer
                // instance.
                SharedPreferences sharedPref = getActivity().getSharedPreferences(
                        getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(KEY_USE_TEST_PRODUCTS, isChecked);
                // apply updates the in-memory value at once and writes to disk in the background,
                // so readers of the key see the change straight away.
                editor.apply();
            }
        });
    }
}
