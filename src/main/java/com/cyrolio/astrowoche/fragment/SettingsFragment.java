/*
 * Shows the settings screen from an XML preference resource, puts a common header above the list,
 * and reacts to three of its preferences. The user sign entry shows the persisted sign's name and
 * icon, the tracking checkbox switches tracking at once, and the premium entry opens the premium
 * page. onCreate loads the preferences before onCreateView adds the header.
 */
package com.cyrolio.astrowoche.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.util.AstrowocheHeaderUtils;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment {

	/**
	 * These keys must match the keys in the settings XML, because findPreference returns no
	 * preference for an unknown key.
	 */
	public static final String SETTINGS_KEY_USER_SIGN = "user_sign";
	public static final String SETTINGS_KEY_PREMIUM = "premium";
	public static final String SETTINGS_KEY_GCM_ENABLED = "gcm_enabled";
	public static final String SETTINGS_KEY_IVW_ENABLED = "ivw_enabled";

	private static final String TAG = SettingsFragment.class.getName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		initPreferences();
	}

	@Override
	public void onResume() {
		super.onResume();
		AstrowocheUtils.highlightCurrentMenuPosition(getActivity());
		TrackingUtils.trackAppView(getActivity(), "Einstellungen");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initView(inflater, view);
		return view;
	}

	private void fillUserSignValue() {
		ListPreference userSignPref = (ListPreference) findPreference(SETTINGS_KEY_USER_SIGN);
		Activity activity = getActivity();
		Sign sign = Sign.getSignFor(
				activity,
				AstrowocheUtils.getPersistenceUserSignPosition(activity,
						true));
		// The summary and icon come from the persisted sign position, not from the preference's
		// own value.
		userSignPref.setSummary(sign.getName());
		userSignPref.setIcon(AstrowocheUtils.getIconDrawable(activity, sign, false));
	}

	private void initPreferences() {
		fillUserSignValue();
		ListPreference userSignPref = (ListPreference) findPreference(SETTINGS_KEY_USER_SIGN);
		userSignPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				fillUserSignValue();
				// Returning false stops the preference from saving the chosen value itself; the
				// summary is then rebuilt from the persisted sign.
				return false;
			}
		});

		CheckBoxPreference ivwEnabledPref = (CheckBoxPreference) findPreference(SETTINGS_KEY_IVW_ENABLED);
		ivwEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A checkbox preference delivers its new value as a Boolean; returning true lets
				// the new state be saved.
				boolean ivwTrackingEnabled = (Boolean) newValue;
				TrackingUtils.enOrDisableIvwTracking(ivwTrackingEnabled);
				return true;
			}
		});

		Preference premiumPref = findPreference(SETTINGS_KEY_PREMIUM);
		premiumPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				AstrowocheUtils.startPremiumPage(getActivity());
				return true;
			}
		});
	}

	private void initView(final LayoutInflater inflater, final View view) {
		View listView = view.findViewById(android.R.id.list);
		// The header is added to the list's parent rather than the list, so it stays fixed above
		// the list and does not scroll with it.
		ViewGroup parentView = (ViewGroup) listView.getParent();

		View child = parentView.getChildAt(0);
		// The parent's first child is given a white background before the header is added at index
		// 0 ahead of it.
		child.setBackgroundColor(getResources().getColor(android.R.color.white));

		// Inflated with the parent for layout params but not attached, so addView can place it at
		// index 0.
		View headerView = inflater.inflate(R.layout.common_header, parentView, false);
		AstrowocheHeaderUtils.initHeader(getActivity(), headerView, parentView,
				getString(R.string.settings_header));
		parentView.addView(headerView, 0);
	}
}
