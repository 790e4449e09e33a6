/*
 * Shows the weekly horoscope for the user's sign: a dated headline, a parallax header image, the
 * intro, headline and main text, plus advice, motto and author. Content is requested from
 * HoroscopeContentUtils when the view is built, on every resume and on each
 * ACTION_USER_SIGN_CHANGED broadcast. The callback writes either the data or a loading-error text
 * into all six views. prepareIntro starts each configured boost term found in the intro on a new
 * line and styles it. onDestroy nulls the view arrays so that a callback arriving later changes
 * nothing.
 */
package com.cyrolio.astrowoche.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.WeekHoroscope;
import com.cyrolio.astrowoche.util.AstrowocheUtils;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;
import com.cyrolio.astrowoche.view.HoroscopeHeaderView;

public class WeekHoroscopeFragment extends Fragment {
	private final static String TAG = WeekHoroscopeFragment.class.getName();
	private UserSignChangedReceiver userSignChangedReceiver;
	/**
	 * Indices 0 to 2 are intro, headline and main text, filled in initWeekHoroscopeViews.
	 */
	private TextView[] textViews;
	/**
	 * Indices 0 to 2 are advice, motto and author, filled in initAdviceParentView.
	 */
	private TextView[] adviceTextViews;
	private TextView headlineView;
	/**
	 * Null before onCreateView and after onDestroy, hence the checks before forwarding onResume
	 * and onPause.
	 */
	private HoroscopeHeaderView headerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Logs the identity hash so that separate instances can be told apart in the log.
		Log.d(TAG, "create " + System.identityHashCode(this));
		super.onCreate(savedInstanceState);
		registerUserSignChangedReceiver();
	}

	@Override
	public void onDestroy() {
		// With the arrays nulled, the data callback's null check skips all writes once the
		// fragment is destroyed.
		textViews = null;
		adviceTextViews = null;
		headlineView = null;
		headerView = null;
		unregisterUserSignChangedReceiver();
		userSignChangedReceiver = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (headerView != null) {
			headerView.onResume();
		}
		// Data is requested on every resume, so the first display issues a request both from
		// initWeekHoroscopeViews and from here.
		fillTexts();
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

		View rootView = inflater.inflate(R.layout.fragment_week_horoscope,
				null);
		initViews(inflater, rootView);
		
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

	private Spannable prepareIntro(String text) {

		// Terms come from a string array resource and are matched literally and case-sensitively
		// through indexOf.
		String[] specialTerms = getActivity().getResources().getStringArray(
				R.array.week_horoscope_intro_boost_terms);
		String nl = System.getProperty("line.separator");
		String temptext = text;
		// The first pass inserts a line break before only the first occurrence of each term; for
		// example, text "ab XY cd" with term "XY" becomes "ab " + nl + "XY cd".
		for (String term : specialTerms) {
			int startIndex = temptext.indexOf(term);
			if (startIndex >= 0) {
				temptext = temptext.substring(0, startIndex) + nl
						+ temptext.substring(startIndex);
			}
		}
		Spannable spannableText = new SpannableString(temptext);
		// The second pass searches the already changed text, so the span indices include the
		// inserted breaks; in the example, with a one-character separator, "XY" starts at 4 and is
		// styled from 4 to 6.
		for (String term : specialTerms) {
			int startIndex = temptext.indexOf(term);
			if (startIndex >= 0) {
				int endIndex = startIndex + term.length();
				// With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the span does not
				// take the style.
				spannableText.setSpan(new TextAppearanceSpan(getActivity(),
						R.style.TextAppearance_Common_Important), startIndex,
						endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return spannableText;
	}

	private void fillTexts() {
		// The date headline is set at once, before the horoscope request is answered.
		AstrowocheUtils.setWeekDayText(getActivity(), headlineView);
		HoroscopeContentUtils.requestWeekHoroscopeData(getActivity(),
				AstrowocheUtils.getUserSign(getActivity(), true),
				new HoroscopeContentUtils.WeekHoroscopeCallback() {

					@Override
					public void onHavingHoroscope(WeekHoroscope weekHoroscope) {
						// The answer is dropped when either array is null, as happens after
						// onDestroy.
						if (textViews != null && adviceTextViews != null) {
							if (weekHoroscope == null) {
								// Null data replaces all six texts with the same loading-error
								// string, the intro included.
								String error = getString(R.string.data_loading_error);
								textViews[0].setText(error);
								textViews[1].setText(error);
								textViews[2].setText(error);
								adviceTextViews[0].setText(error);
								adviceTextViews[1].setText(error);
								adviceTextViews[2].setText(error);
							} else {
								textViews[0].setText(prepareIntro(weekHoroscope
										.getIntro()));
								textViews[1].setText(weekHoroscope
										.getHeadline());
								textViews[2].setText(weekHoroscope.getText());
								adviceTextViews[0].setText(weekHoroscope
										.getAdvice());
								adviceTextViews[1].setText(weekHoroscope
										.getMotto());
								// The author is shown with a leading dash, so author "X" appears
								// as "- X".
								adviceTextViews[2].setText("- "
										+ weekHoroscope.getAuthor());
							}
						}
					}
				});
	}

	@SuppressLint("WrongViewCast")
	private void initAdviceParentView(View rootView) {
		adviceTextViews = new TextView[3];
		adviceTextViews[0] = (TextView) rootView.findViewById(R.id.advice);
		adviceTextViews[1] = (TextView) rootView.findViewById(R.id.motto);
		adviceTextViews[2] = (TextView) rootView.findViewById(R.id.author);
	}

	@SuppressWarnings("deprecation")
	private void initWeekHoroscopeViews(LayoutInflater inflater, View rootView) {
		headlineView = (TextView) rootView
				.findViewById(R.id.week_horoscope_date);
		headerView = (HoroscopeHeaderView) rootView
				.findViewById(R.id.header_image);
		// The header title and a week-type extract of the header image are set once per view
		// creation.
		headerView.setText(R.string.week_horoscope);
		AstrowocheUtils.setParallaxImage(
				getActivity(),
				headerView,
				AstrowocheUtils.getHoroscopeHeaderImageExtract(getActivity(),
						AstrowocheUtils.HeaderImageType.WEEK));
		textViews = new TextView[3];
		textViews[0] = (TextView) rootView
				.findViewById(R.id.week_horoscope_intro);
		textViews[1] = (TextView) rootView
				.findViewById(R.id.week_horoscope_headline);
		textViews[2] = (TextView) rootView
				.findViewById(R.id.week_horoscope_text);
		// Issues this view's first data request; adviceTextViews must already exist by this point.
		fillTexts();
	}

	private void initViews(LayoutInflater inflater, View rootView) {
		// Must run before initWeekHoroscopeViews, which ends with fillTexts. That callback writes
		// adviceTextViews and skips everything while that array is null.
		initAdviceParentView(rootView);
		initWeekHoroscopeViews(inflater, rootView);
	}

	/**
	 * Reuses fillTexts on a sign change, so the date headline is refreshed along with the texts.
	 */
	private class UserSignChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AstrowocheUtils.ACTION_USER_SIGN_CHANGED.equals(action)) {
				fillTexts();
			}
		}
	}

}
