/*
 * Shows the tarot card for the user's sign: its name, its image and five category texts. The card
 * is reloaded on each resume and whenever an ACTION_USER_SIGN_CHANGED broadcast arrives.
 * onCreateView builds a TarotViews holder and an ad helper. resetContents then asks
 * HoroscopeContentUtils for the card, and its callback fills the holder, records the card for
 * sharing and reloads the ad. A share button opens a context menu whose items, like matching
 * options items, pass the current card to AstrowocheShareUtils. Lifecycle events go to a
 * FacebookHelper created in onCreate, and onDestroy drops the view references so later callbacks
 * do nothing.
 */
package com.cyrolio.astrowoche.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrolio.android.util.FacebookHelper;
import com.cyrolio.android.util.FacebookHelper.LifecycleCallback;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.TarotCard;
import com.cyrolio.astrowoche.util.AstrowocheAppruptAdHelper;
import com.cyrolio.astrowoche.util.AstrowocheHeaderUtils;
import com.cyrolio.astrowoche.util.AstrowocheShareUtils;
import com.cyrolio.astrowoche.util.AstrowocheShareUtils.PredefinedShareReceiver;
import com.cyrolio.astrowoche.util.AstrowocheUtils;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;
import com.cyrolio.astrowoche.view.TarotCardView;

public class TarotFragment extends Fragment {
	private final static String TAG = TarotFragment.class.getName();
	/**
	 * Registered against the host activity in onCreate and unregistered in onDestroy, so the two
	 * calls are paired across the fragment's lifetime.
	 */
	private UserSignChangedReceiver userSignChangedReceiver;
	private View shareButton;
	private FacebookHelper fbHelper;
	/**
	 * The last card the callback actually displayed, and the payload for both share paths; it is
	 * set only when a non-null card arrived while the name view existed.
	 */
	private TarotCard currentTarotCard;
	/**
	 * A new instance is made for each view creation in setContents; the card callback calls
	 * reloadAd on it.
	 */
	private AstrowocheAppruptAdHelper adHelper;
	/**
	 * Null before onCreateView and after onDestroy; the card callback checks it to skip updates on
	 * a torn-down view.
	 */
	private TarotViews tarotViews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() is used here, so the fragment must already be attached when onCreate runs.
		registerUserSignChangedReceiver();

		// The helper gets the saved state, and every later lifecycle method here forwards its
		// event to it: RESUME, PAUSE, ACTIVITY_RESULT, SAVE_INSTANCE_STATE and DESTROY.
		fbHelper = new FacebookHelper(this, savedInstanceState);
		fbHelper.setFragment(this);
		fbHelper.setBasicPermissions();
	}

	@Override
	public void onDestroy() {
		// Nulling the holder makes any card callback that arrives after destruction fail its null
		// check and change nothing.
		if (tarotViews != null) {
			tarotViews.nameView = null;
			tarotViews.tarotCardView = null;
		}
		tarotViews = null;
		// Pairs with registerForContextMenu in initViews.
		unregisterForContextMenu(shareButton);
		unregisterUserSignChangedReceiver();
		userSignChangedReceiver = null;
		AstrowocheHeaderUtils.onDestroy();
		// fbHelper is nulled right after, so no lifecycle method may forward to it once onDestroy
		// has run.
		fbHelper.callLifecycleCallback(LifecycleCallback.DESTROY);
		fbHelper = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the XML root's layout params are not resolved against the
		// container.
		View rootView = inflater.inflate(R.layout.fragment_tarot, null);
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AstrowocheUtils.highlightCurrentMenuPosition(getActivity());
		AstrowocheHeaderUtils.onResume();
		// The card is requested on every resume, so the first display issues two requests: one
		// from setContents and one here.
		resetContents();
		TrackingUtils.trackAppView(getActivity(), "Tarotkarte");
		fbHelper.callLifecycleCallback(LifecycleCallback.RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		AstrowocheHeaderUtils.onPause();
		fbHelper.callLifecycleCallback(LifecycleCallback.PAUSE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		fbHelper.callLifecycleCallback(LifecycleCallback.ACTIVITY_RESULT,
				requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		fbHelper.callLifecycleCallback(LifecycleCallback.SAVE_INSTANCE_STATE,
				outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Non-share items return false without calling super, unlike onContextItemSelected.
		boolean result = false;
		PredefinedShareReceiver shareReceiver = AstrowocheShareUtils
				.getShareReceiverByMenuItem(item);
		if (shareReceiver != null) {
			// currentTarotCard stays null until the first non-null card has been shown, so a share
			// before that passes null.
			AstrowocheShareUtils.shareTarotCard(getActivity(), fbHelper,
					shareReceiver, currentTarotCard);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		PredefinedShareReceiver shareReceiver = AstrowocheShareUtils
				.getShareReceiverByMenuItem(item);
		if (shareReceiver != null) {
			AstrowocheShareUtils.shareTarotCard(getActivity(), fbHelper,
					shareReceiver, currentTarotCard);
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the share button gets share_menu; any other view passed in receives no items from
		// this method.
		if (v.getId() == R.id.share_button) {
			getActivity().getMenuInflater().inflate(R.menu.share_menu, menu);
		}

	}

	private void registerUserSignChangedReceiver() {
		IntentFilter userSignChangedFilter = new IntentFilter(
				AstrowocheUtils.ACTION_USER_SIGN_CHANGED);
		userSignChangedReceiver = new UserSignChangedReceiver();
		// The receiver is tied to the activity, not the view, so it can call resetContents while
		// tarotViews is null; the callback's guard covers that case.
		getActivity().registerReceiver(userSignChangedReceiver,
				userSignChangedFilter);
	}

	private void unregisterUserSignChangedReceiver() {
		if (userSignChangedReceiver != null) {
			getActivity().unregisterReceiver(userSignChangedReceiver);
		}
	}

	private void openShareMenu(View v) {
		// This works only because initViews registered the button with registerForContextMenu;
		// onCreateContextMenu then fills the menu.
		getActivity().openContextMenu(v);
	}

	private void resetContents() {
		// The user's sign is read fresh on each call, so a request made after a sign-change
		// broadcast uses the new sign.
		HoroscopeContentUtils.requestTarotCardForSign(getActivity(),
				AstrowocheUtils.getUserSign(getActivity(), true),
				new HoroscopeContentUtils.TarotCallback() {

					@Override
					public void onHavingTarotCard(TarotCard tarotCard) {
						// A null card or a missing view skips everything, leaving the previous
						// texts and currentTarotCard in place.
						if (tarotViews != null && tarotViews.nameView != null
								&& tarotCard != null) {
							tarotViews.nameView.setText(tarotCard.getName());
							Bitmap bitmap = BitmapFactory.decodeResource(
									getResources(),
									tarotCard.getBitmapResId());
							tarotViews.tarotCardView.setBitmap(bitmap);
							// The index order love, job, finance, health, common must match the
							// order in which setContents fills contentViews.
							tarotViews.contentViews[0].setText(tarotCard
									.getLoveText());
							tarotViews.contentViews[1].setText(tarotCard
									.getJobText());
							tarotViews.contentViews[2].setText(tarotCard
									.getFinanceText());
							tarotViews.contentViews[3].setText(tarotCard
									.getHealthText());
							tarotViews.contentViews[4].setText(tarotCard
									.getCommonText());
							// Recorded only after the views are updated, so a share uses the card
							// that is on screen.
							currentTarotCard = tarotCard;
							adHelper.reloadAd();
						}
					}
				});
	}

	private void setContents(View originView) {
		// An existing holder is reused; its fields are overwritten with the new layout's views.
		if (tarotViews == null) {
			tarotViews = new TarotViews();
		}
		tarotViews.nameView = (TextView) originView
				.findViewById(R.id.tarot_name);
		tarotViews.tarotCardView = (TarotCardView) originView
				.findViewById(R.id.tarot_card);
		tarotViews.contentViews = new TextView[5];
		tarotViews.contentViews[0] = (TextView) originView
				.findViewById(R.id.tarot_love_text);
		tarotViews.contentViews[1] = (TextView) originView
				.findViewById(R.id.tarot_job_text);
		tarotViews.contentViews[2] = (TextView) originView
				.findViewById(R.id.tarot_finance_text);
		tarotViews.contentViews[3] = (TextView) originView
				.findViewById(R.id.tarot_health_text);
		tarotViews.contentViews[4] = (TextView) originView
				.findViewById(R.id.tarot_common_text);
		// Assigned before resetContents, because the card callback dereferences adHelper to reload
		// the ad.
		adHelper = AstrowocheAppruptAdHelper
				.getInstanceForNewLifecycle(getActivity());
		resetContents();
		adHelper.loadOrHideAd(originView,
				AstrowocheAppruptAdHelper.AD_TYPE_RULE_PROPS_TAROT_CARD);
	}

	private void initViews(View rootView) {
		// The header gets the horoscopes_bg view as its origin view, while setContents looks up
		// the card views from rootView.
		View originView = rootView.findViewById(R.id.horoscopes_bg);
		AstrowocheHeaderUtils.initHeader(getActivity(), rootView, originView,
				null);

		shareButton = rootView.findViewById(R.id.share_button);
		// A plain tap opens the same context menu that a long press shows on a registered view.
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openShareMenu(v);
			}
		});
		registerForContextMenu(shareButton);

		setContents(rootView);
	}

	/**
	 * A plain holder for one inflated layout; contentViews holds the five category texts by fixed
	 * index.
	 */
	private static class TarotViews {
		TextView[] contentViews;
		TarotCardView tarotCardView;
		TextView nameView;
	}

	/**
	 * An inner class, so onReceive can call the fragment's resetContents; it acts only on
	 * ACTION_USER_SIGN_CHANGED, matching the filter.
	 */
	private class UserSignChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AstrowocheUtils.ACTION_USER_SIGN_CHANGED.equals(action)) {
				resetContents();
			}
		}
	}

}
