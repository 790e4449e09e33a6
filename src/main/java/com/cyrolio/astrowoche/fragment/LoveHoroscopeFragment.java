/*
 * Shows a love horoscope for the user's sign as a list with one row per sign, and lets any row be
 * shared from a context menu. initViews measures a list row's line height, makes a plain click
 * open the same menu as a long press, and loads content through resetContents. resetContents also
 * runs on every resume and whenever the user-sign-changed broadcast arrives. The loaded horoscope
 * is kept in currentLoveHoroscope, turned into one styled text per sign and given to
 * SignChooserAdapter. Sharing reads that horoscope and the chosen row position. FacebookHelper is
 * forwarded create, resume, pause, result, save and destroy events.
 */
package com.cyrolio.astrowoche.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolio.android.util.FacebookHelper;
import com.cyrolio.android.util.FacebookHelper.LifecycleCallback;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.android.util.ViewUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.LoveHoroscope;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.util.AstrowocheHeaderUtils;
import com.cyrolio.astrowoche.util.AstrowocheShareUtils;
import com.cyrolio.astrowoche.util.AstrowocheShareUtils.PredefinedShareReceiver;
import com.cyrolio.astrowoche.util.AstrowocheUtils;
import com.cyrolio.astrowoche.util.AstrowocheUtils.HeaderImageType;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils.LoveHoroscopeCallback;
import com.cyrolio.astrowoche.view.HoroscopeHeaderView;

public class LoveHoroscopeFragment extends Fragment {
	private static final String TAG = LoveHoroscopeFragment.class.getName();

	/**
	 * Registered in onCreate and unregistered in onDestroy, so sign changes reload the content for
	 * as long as the fragment exists.
	 */
	private UserSignChangedReceiver userSignChangedReceiver;
	
	private TextView titleView;
	private ListView loveHoroscopesList;
	/**
	 * Row chosen by a plain click, or -1 when no row is chosen or the menu came from a long press,
	 * which carries its own row.
	 */
	private int loveHoroscopesListClickPosition = -1;
	/**
	 * Last horoscope delivered by the content request, or null before loading or after a failed
	 * load; sharing is skipped while it is null.
	 */
	private LoveHoroscope currentLoveHoroscope;
	
	private HoroscopeHeaderView headerView;

	private FacebookHelper fbHelper;
	
	/**
	 * Measured in initViews from a throwaway list row; it stays -1 until then and sets the extra
	 * spacing under each headline.
	 */
	private int signTextViewLineHeight = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerUserSignChangedReceiver();

		fbHelper = new FacebookHelper(this, savedInstanceState);
		fbHelper.setFragment(this);
		fbHelper.setBasicPermissions();
	}

	@Override
	public void onDestroy() {
		titleView = null;
		headerView = null;
		loveHoroscopesList = null;

		unregisterUserSignChangedReceiver();
		userSignChangedReceiver = null;

		AstrowocheHeaderUtils.onDestroy();

		fbHelper.callLifecycleCallback(LifecycleCallback.DESTROY);
		fbHelper = null;

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters from XML are not applied
		// against the container.
		View view = inflater.inflate(R.layout.fragment_love_horoscope, null);
		initViews(inflater, view);

		// Must follow initViews, because loveHoroscopesList is assigned there.
		registerForContextMenu(loveHoroscopesList);

		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		unregisterForContextMenu(loveHoroscopesList);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (headerView != null) {
			headerView.onResume();
		}

		AstrowocheUtils.highlightCurrentMenuPosition(getActivity());

		AstrowocheHeaderUtils.onResume();
		// Together with the call in initViews, this means the content is requested twice when the
		// fragment first appears.
		resetContents();

		fbHelper.callLifecycleCallback(LifecycleCallback.RESUME);
		TrackingUtils.trackAppView(getActivity(), "Liebeshoroskop");
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (headerView != null) {
			headerView.onPause();
		}

		AstrowocheHeaderUtils.onPause();
		fbHelper.callLifecycleCallback(LifecycleCallback.PAUSE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		fbHelper.callLifecycleCallback(LifecycleCallback.ACTIVITY_RESULT, requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		fbHelper.callLifecycleCallback(LifecycleCallback.SAVE_INSTANCE_STATE, outState);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (view == loveHoroscopesList) {
			// A long press brings its row in the menu info; a plain click stores its row after this.
			loveHoroscopesListClickPosition = -1;
			getActivity().getMenuInflater().inflate(R.menu.share_menu_short, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Nothing can be shared until a horoscope has loaded; the item then falls through to the
		// default handling.
		if (currentLoveHoroscope != null) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			// When the menu comes from the plain-click path, its adapter menu info is missing or
			// names the first visible row. The position stored by the click listener is used
			// instead. A value of -1 means no row has been chosen yet.
			int signPosition = (info == null || this.loveHoroscopesListClickPosition >= 0)
					? this.loveHoroscopesListClickPosition : info.position;

			// Example: a plain click on row 3 first runs onCreateContextMenu (stored value -1),
			// then stores 3, so 3 is shared. A long press on row 5 leaves -1 stored, so
			// info.position 5 is used.
			if (signPosition >= 0) {
				// A null receiver means the item is not a share target, so it also falls through
				// to the default handling.
				PredefinedShareReceiver shareReceiver = AstrowocheShareUtils.getShareReceiverByMenuItem(item);

				if (shareReceiver != null) {
					AstrowocheShareUtils.shareLoveHoroscope(getActivity(), fbHelper, shareReceiver, currentLoveHoroscope,
									                        Sign.getSignFor(getActivity(), signPosition));

					return true;
				}
			}
		}

		return super.onContextItemSelected(item);
	}

	private void registerUserSignChangedReceiver() {
		IntentFilter userSignChangedFilter = new IntentFilter(AstrowocheUtils.ACTION_USER_SIGN_CHANGED);

		userSignChangedReceiver = new UserSignChangedReceiver();
		getActivity().registerReceiver(userSignChangedReceiver, userSignChangedFilter);
	}

	private void unregisterUserSignChangedReceiver() {
		if (userSignChangedReceiver != null) {
			getActivity().unregisterReceiver(userSignChangedReceiver);
		}
	}
	
	/**
	 * start is the old length, so both spans cover only the appended headline.
	 */
	private void appendSignTextViewHeadline(Editable text, String newText, int height) {
		int start = text.length();

		text.append(newText);

		int end = text.length();

		// Exclusive bounds keep the body text appended later from taking on the bold style or the
		// extra height.
		text.setSpan(new ExtraLineHeightSpan(height), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Builds one row's text: a bold headline naming the horoscope's sign and the row's sign, then
	 * the body from getTexts() at the row sign's position. If loveHoroscope is null, the result is
	 * an empty editable. The texts array must reach that position, because the log line reads it
	 * before the null check.
	 */
	private Editable getTextForSignTextView(LoveHoroscope loveHoroscope, Sign sign) {
		Editable editable = Editable.Factory.getInstance().newEditable("");

		if (loveHoroscope != null) {
			String[] texts = loveHoroscope.getTexts();

			String nl = System.getProperty("line.separator");
			String headline = getString(R.string.love_horoscope_header, loveHoroscope.getSign().getName(),
					                    sign.getName());
			// Extra space is 20% of the row line height. A line height of 40 px gives 8 px. Before
			// measurement, -1 * 0.2 = -0.2, which casts to 0, so no extra space is added.
			appendSignTextViewHeadline(editable, headline + nl, (int) (signTextViewLineHeight * 0.2));

			Log.d(TAG, String.format("sign: %d / %s, text: %s", sign.getPosition(), sign.getName(), texts[sign.getPosition()]));
			String text = texts[sign.getPosition()];

			// A null entry leaves the row with only its headline.
			if (text != null) {
				editable.append(text);
			}
		}

		return editable;
	}


	private void resetContents() {
		HoroscopeContentUtils.requestLoveHoroscopeData(getActivity(), AstrowocheUtils.getUserSign(getActivity(), true),
	                                                   new LoveHoroscopeCallback() {
			@Override
			public void onHavingHoroscope(final LoveHoroscope loveHoroscope) {
				// The views are filled only from the result of this second request, which again
				// asks for the user's sign.
				HoroscopeContentUtils.requestLoveHoroscopeData(getActivity(), AstrowocheUtils.getUserSign(getActivity(), true),
															   new LoveHoroscopeCallback() {
					@Override
					public void onHavingHoroscope(LoveHoroscope loveHoroscope) {
						// Stored even when null, so a failed load also switches sharing off.
						currentLoveHoroscope = loveHoroscope;

						// On a failed load, the list shows an error text in place of rows;
						// ListView shows its empty view only while it has no adapter items.
						if (loveHoroscope == null) {
							String noDataString = getString(R.string.data_loading_error);

							Context context = getActivity();
							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View emptyView = inflater.inflate(R.layout.empty_love_horoscope, null);
							TextView tv = (TextView) emptyView.findViewById(R.id.love_horoscope_text);
							tv.setText(noDataString);

							loveHoroscopesList.setEmptyView(emptyView);
						} else {
							// On success, the headline goes to the title and the rows are rebuilt
							// from the new horoscope.
							titleView.setText(loveHoroscope.getHeadline());
							initLoveHoroscopesList(loveHoroscope);
						}
					}
				});
			}
	     });
	}

	/**
	 * Texts are built in the order of Sign.getAllSigns, and the adapter reads signs from the same
	 * call, so index i of the texts belongs to sign i.
	 */
	private void initLoveHoroscopesList(LoveHoroscope loveHoroscope) {
		Sign[] signs = Sign.getAllSigns(getActivity());

		Spannable[] texts = new Spannable[signs.length];
		int index = 0;

		for (Sign currentSign: signs) {
			texts[index] = getTextForSignTextView(loveHoroscope, currentSign);
			index++;
		}
		loveHoroscopesList.setAdapter(new SignChooserAdapter(getActivity(), texts));
	}
	
	private void initViews(LayoutInflater inflater, View view) {
		View backgroundView = view.findViewById(R.id.horoscopes_bg);
		// Sets up the header on this fragment's root and background view.
		AstrowocheHeaderUtils.initHeader(getActivity(), view, backgroundView, null);

		TextView headline = (TextView) view.findViewById(R.id.week_horoscope_date);
		AstrowocheUtils.setWeekDayText(getActivity(), headline);

		// This row is never attached; it only supplies the text view whose line height sizes the
		// headline spacing.
		View listItemView = inflater.inflate(R.layout.love_horoscopes_list_item, null);

		TextView tv = (TextView) listItemView.findViewById(android.R.id.text1);
		signTextViewLineHeight = tv.getLineHeight();

		titleView = (TextView) view.findViewById(R.id.love_horoscope_title);
		titleView.setMovementMethod(new ScrollingMovementMethod());

		loveHoroscopesList = (ListView) view.findViewById(R.id.love_horoscopes_list);
		loveHoroscopesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// a plain click opens the share context menu as well
				// A long click on the list is what raises the context menu registered in
				// onCreateView.
				loveHoroscopesList.performLongClick();
				// This line must follow performLongClick. That call builds the menu straight away
				// and resets the position to -1 in onCreateContextMenu, so storing the row first
				// would lose it.
				loveHoroscopesListClickPosition = position;
		    }
		});

		// Asynchronous results land in titleView and loveHoroscopesList, which are both assigned
		// above this call.
		resetContents();

		headerView = (HoroscopeHeaderView) view.findViewById(R.id.header_image);
		headerView.setText(R.string.love_horoscope);

		Bitmap headerImageExtract = AstrowocheUtils.getHoroscopeHeaderImageExtract(getActivity(),
				                                                                   HeaderImageType.LOVE);
		AstrowocheUtils.setParallaxImage(getActivity(), headerView, headerImageExtract);

		// The final true and null arguments are passed on to the premium dialog helper.
		AstrowocheUtils.showPremiumDialogWhenNoPremiumClient(inflater, getActivity(),
				                                             getString(R.string.premium_dialog_text_love_horoscope), true, null);
	}

	/**
	 * Widens every line the span covers by a fixed number of pixels, placed below the text, by
	 * raising bottom and descent in the font metrics.
	 */
	private static class ExtraLineHeightSpan implements LineHeightSpan {
	    private final int height;

	    ExtraLineHeightSpan(int height) {
	        this.height = height;
	    }

	    @Override
	    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, FontMetricsInt fm) {
	        fm.bottom += height;
	        fm.descent += height;
	    }
	}

	private static class SignChooserAdapter extends BaseAdapter {
		/**
		 * Position of the row bound last, used to pick the slide direction. If last is 4, row 5
		 * slides up from the bottom and row 3 slides down from the top.
		 */
		private int lastPosition = -1;
		private Context context;
		private Sign[] signs;
		private Spannable[] texts;
		private LayoutInflater inflater;
		private GradientDrawable signBackgroundDrawable;

		public SignChooserAdapter(Context context, Spannable[] texts) {
			this.context = context;
			this.signs = Sign.getAllSigns(context);
			this.texts = texts;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return signs.length;
		}
	
		@Override
		public Object getItem(int position) {
			return signs[position];
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so each call inflates and animates a fresh row.
			View view = inflater.inflate(R.layout.love_horoscopes_list_item, parent, false);

			ImageView iconAView = (ImageView) view.findViewById(R.id.icon_a);
			ImageView iconBView = (ImageView) view.findViewById(R.id.icon_b);

			// The left icon always shows the user's current sign; the right icon shows this row's
			// sign.
			Sign sign = AstrowocheUtils.getUserSign(context, true);
			Drawable drawable = AstrowocheUtils.getIconDrawable(context, sign, true);
			ViewUtils.setBackground(iconAView, getSignBackground());
			iconAView.setImageDrawable(drawable);

			sign = signs[position];
			drawable = AstrowocheUtils.getIconDrawable(context, sign, true);
			ViewUtils.setBackground(iconBView, getSignBackground());
			iconBView.setImageDrawable(drawable);

			// Rows beyond the texts array keep the layout's default text.
			if (texts != null && texts.length > position) {
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(texts[position]);
			}

			Animation animation =
					AnimationUtils.loadAnimation(context, position > lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top);
			view.startAnimation(animation);
			lastPosition = position;

			return view;
		}

		/**
		 * Built on first use, then the same drawable instance serves as the background of both
		 * icons in every row.
		 */
		private Drawable getSignBackground() {
			if (signBackgroundDrawable == null) {
				signBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
						                                      new int[] {Color.DKGRAY, Color.DKGRAY, Color.WHITE});
				signBackgroundDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
				signBackgroundDrawable.setGradientRadius(context.getResources().getDimensionPixelSize(R.dimen.sign_radius));
				// The radial center sits slightly below the middle, at 51.5% of the height.
				signBackgroundDrawable.setGradientCenter(0.5f, 0.515f);
			}

			return signBackgroundDrawable;
		}
	}

	/**
	 * An inner class, not a static one, so it can call resetContents on the fragment it belongs
	 * to.
	 */
	private class UserSignChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The filter admits only this action; the check guards against any other intent
			// reaching the receiver.
			if (AstrowocheUtils.ACTION_USER_SIGN_CHANGED.equals(action)) {
				resetContents();
			}
		}
	}
}
