/*
 * Shows the yearly horoscope for the user's sign in three text views below a parallax header,
 * together with an ad handled by AstrowocheAppruptAdHelper. The text is requested from
 * HoroscopeContentUtils when the view is built, on every resume and on each
 * ACTION_USER_SIGN_CHANGED broadcast. On null data the callback writes a loading-error text into
 * all three views; otherwise it writes headline, intro and text and then reloads the ad. onDestroy
 * nulls the view array so that a late answer is ignored.
 */
package com.cyrolio.astrowoche.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.YearHoroscope;
import com.cyrolio.astrowoche.util.AstrowocheAppruptAdHelper;
import com.cyrolio.astrowoche.util.AstrowocheUtils;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;
import com.cyrolio.astrowoche.view.HoroscopeHeaderView;

public class YearHoroscopeFragment extends Fragment {
	private UserSignChangedReceiver userSignChangedReceiver;
	/**
	 * Indices 0 to 2 are headline, intro and text, filled in initViews.
	 */
	private TextView[] textViews;
	private HoroscopeHeaderView headerView;
	/**
	 * A new instance is made for each view creation; the data callback calls reloadAd on it.
	 */
	private AstrowocheAppruptAdHelper adHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerUserSignChangedReceiver();
	}

	@Override
	public void onDestroy() {
		// Once the array is null, callbacks skip their writes through the textViews check.
		textViews = null;
		headerView = null;
		unregisterUserSignChangedReceiver();
		userSignChangedReceiver = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (headerView != null) {
			headerView.onResume();
		}
		// Text is requested on every resume, so the first display issues a request both from
		// initViews and from here.
		fillText();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (headerView != null) {
			headerView.onPause();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.fragment_year_horoscope, null);
		initViews(rootView);
		return rootView;
	}

	private void registerUserSignChangedReceiver() {
		IntentFilter userSignChangedFilter = new IntentFilter(
				AstrowocheUtils.ACTION_USER_SIGN_CHANGED);
		userSignChangedReceiver = new UserSignChangedReceiver();
		getActivity().registerReceiver(userSignChangedReceiver,
				userSignChangedFilter);
	}

	private void unregisterUserSignChangedReceiver() {
		if (userSignChangedReceiver != null) {
			getActivity().unregisterReceiver(userSignChangedReceiver);
		}
	}

	private void fillText() {
		HoroscopeContentUtils.requestYearHoroscopeData(getActivity(),
				AstrowocheUtils.getUserSign(getActivity(), true),
				new HoroscopeContentUtils.YearHoroscopeCallback() {

					@Override
					public void onHavingHoroscope(YearHoroscope yearHoroscope) {
						if (textViews != null) {
							if (yearHoroscope == null) {
								// The error branch does not reload the ad; only successful data
								// does.
								String error = getString(R.string.data_loading_error);
								textViews[0].setText(error);
								textViews[1].setText(error);
								textViews[2].setText(error);
							} else if (textViews[0] != null) {
								textViews[0].setText(yearHoroscope
										.getHeadline());
								textViews[1].setText(yearHoroscope.getIntro());
								textViews[2].setText(yearHoroscope.getText());
								adHelper.reloadAd();
							}
						}
					}
				});
	}

	@SuppressLint("WrongViewCast")
	private void initViews(View rootView) {
		headerView = (HoroscopeHeaderView) rootView.findViewById(R.id.header);
		headerView.setText(R.string.year_horoscope);
		AstrowocheUtils.setParallaxImage(
				getActivity(),
				headerView,
				AstrowocheUtils.getHoroscopeHeaderImageExtract(getActivity(),
						AstrowocheUtils.HeaderImageType.YEAR));
		textViews = new TextView[3];
		textViews[0] = (TextView) rootView.findViewById(R.id.headline);
		textViews[1] = (TextView) rootView.findViewById(R.id.intro);
		textViews[2] = (TextView) rootView.findViewById(R.id.text);
		// Assigned before fillText, because a successful callback dereferences adHelper to reload
		// the ad.
		adHelper = AstrowocheAppruptAdHelper
				.getInstanceForNewLifecycle(getActivity());
		fillText();
		adHelper.loadOrHideAd(rootView,
				AstrowocheAppruptAdHelper.AD_TYPE_RULE_PROPS_YEAR);

	}

	/**
	 * An inner class, so onReceive can call fillText; it acts only on ACTION_USER_SIGN_CHANGED,
	 * matching the registered filter.
	 */
	private class UserSignChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AstrowocheUtils.ACTION_USER_SIGN_CHANGED.equals(action)) {
				fillText();
			}
		}
	}

}
