/*
 * Shows three horoscope pages (day, week, year) in a swipeable pager, with a row of three header
 * buttons that both follow and switch the current page, plus a collapsible sign-info area that is
 * filled asynchronously for the user's sign. onCreateView builds the header, the buttons and the
 * sign-info area, but the pager is only created when the premium helper reports product values. A
 * receiver registered in onCreate and unregistered in onDestroy refills the sign texts when the
 * sign changes and relabels the week button when the premium state changes. Selecting the week
 * page without premium opens a premium dialog, and cancelling that dialog returns the pager to the
 * day page.
 */
package com.cyrolio.astrowoche.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cyrolio.android.util.AppruptAdUtils;
import com.cyrolio.android.util.IabHelper;
import com.cyrolio.android.util.SystemUtils;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.android.util.ViewUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.SignInfo;
import com.cyrolio.astrowoche.util.AstrowocheAnimationUtils;
import com.cyrolio.astrowoche.util.AstrowocheHeaderUtils;
import com.cyrolio.astrowoche.util.AstrowochePremiumHelper;
import com.cyrolio.astrowoche.util.AstrowocheUtils;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;
import com.cyrolio.astrowoche.view.ZoomOutPageTransformer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HoroscopeFragment extends Fragment {
    private static final String TAG = HoroscopeFragment.class.getName();

    /**
     * Intent extra holding the ordinal of the page to open first; getStartPage reads it and
     * removes it from the extras bundle it got.
     */
    public static final String KEY_REDIRECT = HoroscopeFragment.class.getName() + ".redirect";

    /**
     * Ordinals 0, 1 and 2 serve as both button index and pager position, because the two
     * position-mapping methods return their argument unchanged.
     */
    public static enum HoroscopePages {
        DAY, WEEK, YEAR
    }

    /**
     * Stays null until the first premium callback builds the pager, so every button click listener
     * checks it before switching pages.
     */
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Indexed by HoroscopePages ordinal; set to null in onDestroy, and the text and highlight
     * helpers check for that before using it.
     */
    private TextView[] buttons;
    private AstrowochePremiumHelper premiumHelper;
    private StateChangedReceiver stateChangedReceiver;
    /**
     * Character, food and props texts in this order; set to null in onDestroy, which the data
     * callback in fillTexts relies on.
     */
    private TextView[] signInfoTextViews;
    /**
     * Whether the sign-info area is currently expanded; the about button animates to the opposite
     * state and then flips this flag.
     */
    private boolean enlarged = false;
    /**
     * Index of the highlighted button, or -1 while none is highlighted yet; highlightButton reads
     * it to reset the previous button.
     */
    private int selectedButton = -1;
    /**
     * Target height for expanding the sign-info area; -1 until the first global layout measures
     * the area.
     */
    private int signInfoAreaHeight = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "create " + System.identityHashCode(this));

        // The receiver is registered on the activity, so it lives from here until
        // unregisterStateChangedReceiver runs in onDestroy.
        registerStateChangedReceiver();
    }

    @Override
    public void onDestroy() {
        // premiumHelper is only assigned in onCreateView, so it is still null if no view was ever
        // created.
        if (premiumHelper != null) {
            premiumHelper.onDestroy();
        }
        // Clearing the view references lets late callbacks, such as the sign data answer, see null
        // and do nothing.
        viewPager = null;
        buttons = null;
        signInfoTextViews = null;

        unregisterStateChangedReceiver();
        stateChangedReceiver = null;
        AstrowocheHeaderUtils.onDestroy();

        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_horoscope, null);
        initViews(inflater, view);

        // Each callback goes to switchToPremiumOrDefaultClient, which builds the pager on the
        // first call and only refreshes the adapter on any later call.
        premiumHelper = AstrowochePremiumHelper.getInstance(getActivity(), R.string.class, AstrowocheUtils.isUseTestProducts(getActivity()), new AstrowochePremiumHelper.ProductOrPartnerValuesCallback() {
            @Override
            public void onHavingProductValues(IabHelper.ProductValues[] allProductValues, boolean premiumClient) {
                switchToPremiumOrDefaultClient(inflater, view, premiumClient);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AstrowocheUtils.highlightCurrentMenuPosition(getActivity());
        AstrowocheHeaderUtils.onResume();
        TrackingUtils.sendLoggedIvwEvents();
        // Labels and sign texts are refilled on each resume, so the date-based day and year labels
        // match the current date.
        fillButtonTexts();
        fillTexts();
    }

    @Override
    public void onPause() {
        super.onPause();
        AstrowocheHeaderUtils.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

        // Forwards the result to every fragment in the child manager, so the pages hosted by the
        // pager can handle results of activities they started.
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                Log.d(TAG, "fragment: " + fragment.getClass().getName());
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void onPremiumStateChanged() {
        setWeekButtonText();
    }

    private PagerAdapter getNewViewPagerAdapter() {
        return new HoroscopePagerAdapter(getChildFragmentManager());
    }

    /**
     * Picks the button shape by position: index 0 gets the left shape, the last index the right
     * shape and any other the middle one; active chooses the highlighted variant. With three
     * buttons, position 1 gets the middle shape. Needs buttons to be non-null.
     */
    private Drawable getBackground(int position, boolean active) {
        final int resId;

        if (position == 0) {
            if (active) {
                resId = R.drawable.bg_header_button_left_active;
            } else {
                resId = R.drawable.bg_header_button_left;
            }
        } else if (position == (buttons.length - 1)) {
            if (active) {
                resId = R.drawable.bg_header_button_right_active;
            } else {
                resId = R.drawable.bg_header_button_right;
            }
        } else {
            if (active) {
                resId = R.drawable.bg_header_button_middle_active;
            } else {
                resId = R.drawable.bg_header_button_middle;
            }
        }

        return getActivity().getResources().getDrawable(resId);
    }

    /**
     * Returns 0 unless the launching intent carries a KEY_REDIRECT value of 0 or more; for example
     * a redirect of 2 opens the year page.
     */
    private int getStartPage() {
        int startPage = 0;
        final Bundle extras = getActivity().getIntent().getExtras();

        if (extras != null) {
            final int redirectPageOrd = extras.getInt(KEY_REDIRECT, -1);

            if (redirectPageOrd >= 0) {
                startPage = buttonPositionToPagePosition(redirectPageOrd);
                extras.remove(KEY_REDIRECT);
            }
        }

        return startPage;
    }

    /**
     * Builds the week label; when isMaybePremiumClient is false a space and a star are appended to
     * the header text. Writes to buttons[1] without a null check.
     */
    private void setWeekButtonText() {
        String weekText = getString(R.string.week_horoscope_header);

        if (!AstrowochePremiumHelper.isMaybePremiumClient()) {
            weekText += " \u2605";
        }

        buttons[1].setText(weekText);
    }

    private void switchToPremiumOrDefaultClient(final LayoutInflater inflater, final View view, boolean premiumClient) {
        Log.v(TAG, String.format("switch to premium / default client: %s", Boolean.toString(premiumClient)));

        // Only the first callback creates the pager; later ones notify the existing adapter so the
        // current page stays selected.
        if (pagerAdapter == null) {
            initViewPager(inflater, view);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }

        fillButtonTexts();
    }

    /**
     * Button index and pager position are equal here; every conversion between them in this class
     * goes through this method or pagePositionToButtonPosition.
     */
    private int buttonPositionToPagePosition(int butPos) {
        return butPos;
    }

    private int pagePositionToButtonPosition(int pagePos) {
        return pagePos;
    }

    private void registerStateChangedReceiver() {
        // A single receiver handles both the sign-change and the premium-state actions.
        final IntentFilter stateChangedFilter = new IntentFilter(AstrowocheUtils.ACTION_USER_SIGN_CHANGED);
        stateChangedFilter.addAction(AstrowochePremiumHelper.ACTION_PREMIUM_STATE_CHANGED);

        stateChangedReceiver = new StateChangedReceiver();
        getActivity().registerReceiver(stateChangedReceiver, stateChangedFilter);
    }

    private void unregisterStateChangedReceiver() {
        // Skips unregistering when the receiver was never created.
        if (stateChangedReceiver != null) {
            getActivity().unregisterReceiver(stateChangedReceiver);
        }
    }

    @SuppressLint("NewApi")
    private void unhighlightButton(View v, int pos) {
        Drawable bg = getBackground(pos, false);
        ViewUtils.setBackground(v, bg);
    }

    @SuppressLint("NewApi")
    private void highlightButton(View v, int pos) {
        if (selectedButton != -1) {
            if (buttons != null && buttons.length > selectedButton) {
                unhighlightButton(buttons[selectedButton], selectedButton);
            }
        }

        Drawable bg = getBackground(pos, true);
        ViewUtils.setBackground(v, bg);
        selectedButton = pos;
    }

    /**
     * pos is a pager position; the bounds check against buttons happens before conversion, which
     * holds because the mapping is identity.
     */
    private void highlightButton(int pos) {
        if (buttons != null && buttons.length > pos) {
            pos = pagePositionToButtonPosition(pos);
            highlightButton(buttons[pos], pos);
        }
    }

    /**
     * Requests the sign data for the user's sign; the answer arrives through the callback, and a
     * null answer puts the loading-error text into all three fields.
     */
    private void fillTexts() {
        HoroscopeContentUtils.requestSignInfoData(getActivity(), AstrowocheUtils.getUserSign(getActivity(), true), new HoroscopeContentUtils.SignInfoCallback() {

            @Override
            public void onHavingHoroscope(SignInfo horData) {
                // An answer that comes after onDestroy has no views left to fill.
                if (signInfoTextViews == null) {
                    return;
                }
                if (horData == null) {
                    final String noDataString = getString(R.string.data_loading_error);
                    signInfoTextViews[0].setText(noDataString);
                    signInfoTextViews[1].setText(noDataString);
                    signInfoTextViews[2].setText(noDataString);
                } else {
                    signInfoTextViews[0].setText(horData.getCharacter());
                    signInfoTextViews[1].setText(horData.getFood());
                    signInfoTextViews[2].setText(horData.getProps());
                }
            }
        });
    }

    /**
     * The day and year labels are today's date formatted with patterns from string resources; all
     * three buttons must exist.
     */
    private void fillButtonTexts() {
        final Date date = new Date();

        if (buttons != null && buttons.length > 2) {
            buttons[0].setText(new SimpleDateFormat(getString(R.string.date_format_day_button)).format(date));
            setWeekButtonText();
            buttons[2].setText(new SimpleDateFormat(getString(R.string.date_format_year_button)).format(date));
        }
    }

    private void initSignInfoArea(final View signInfoParent) {
        final ViewTreeObserver vto = signInfoParent.getViewTreeObserver();
        // Runs once after the first layout: it measures the area's natural height, caps it at the
        // max dimension and collapses the area to height 0. For example 600 px measured with a 400
        // px maximum stores 400 as the height to expand to. Removing the listener keeps later
        // layouts from collapsing it again.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                signInfoAreaHeight = signInfoParent.getHeight();
                final int maxHeight = getResources().getDimensionPixelSize(R.dimen.horoscopes_header_max_heigh);

                if (maxHeight < signInfoAreaHeight) { // limit to max.
                    signInfoAreaHeight = maxHeight;
                }

                ViewGroup.LayoutParams lp = signInfoParent.getLayoutParams();
                lp.height = 0;
                signInfoParent.setLayoutParams(lp);
                SystemUtils.removeOnGlobalLayoutListener(signInfoParent, vto, this);
            }
        });

        // The order here must match the order fillTexts writes character, food and props.
        signInfoTextViews = new TextView[3];
        signInfoTextViews[0] = (TextView) signInfoParent.findViewById(R.id.sign_info_character_text);
        signInfoTextViews[1] = (TextView) signInfoParent.findViewById(R.id.sign_info_food_text);
        signInfoTextViews[2] = (TextView) signInfoParent.findViewById(R.id.sign_info_props_text);
        fillTexts();
    }

    private void addButtons(LayoutInflater inflater, View view) {
        final ViewGroup headerView = (ViewGroup) view.findViewById(R.id.header);
        // attachToRoot is true, so the button layout becomes a child of the header and its views
        // can be found from the fragment view.
        inflater.inflate(R.layout.horoscopes_buttons, headerView, true);
    }

    private void maybeShowPremiumDialog(LayoutInflater inflater, int buttonPos) {
        // The dialog appears only for a non-premium client on the week page; cancelling it moves
        // the pager back to the day page.
        if (!AstrowochePremiumHelper.isPremiumClient() && buttonPos == HoroscopePages.WEEK.ordinal()) {
            AstrowocheUtils.showPremiumDialogWhenNoPremiumClient(inflater, getActivity(), getString(R.string.premium_dialog_text_week_horoscope), true, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    viewPager.setCurrentItem(HoroscopePages.DAY.ordinal());
                }
            });
        }
    }

    private void initViews(LayoutInflater inflater, View view) {
        final View backgroundView = view.findViewById(R.id.horoscopes_bg);
        AstrowocheHeaderUtils.initHeader(getActivity(), view, backgroundView, null);
        addButtons(inflater, view);

        final View signInfoParent = view.findViewById(R.id.sign_info_parent);
        initSignInfoArea(signInfoParent);

        final View aboutButton = view.findViewById(R.id.about_button);
        aboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Animates towards the opposite of the current state using the height measured by
                // the layout listener, then records the new state.
                AstrowocheAnimationUtils.resizeHoroscopeHeader(signInfoParent, signInfoAreaHeight, !enlarged);
                enlarged = !enlarged;
            }
        });

        buttons = new TextView[3];
        buttons[0] = (TextView) view.findViewById(R.id.day_horoscope_button);
        buttons[0].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(buttonPositionToPagePosition(0));
                }
            }
        });

        buttons[1] = (TextView) view.findViewById(R.id.week_horoscope_button);
        buttons[1].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(buttonPositionToPagePosition(1));
                }
            }
        });

        buttons[2] = (TextView) view.findViewById(R.id.year_horoscope_button);
        buttons[2].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(buttonPositionToPagePosition(2));
                }
            }
        });

        // Labels are set here, before the pager exists, so the buttons show text right away.
        fillButtonTexts();
    }

    private void initViewPager(final LayoutInflater inflater, View view) {
        // The pager is looked up by the platform id android.R.id.content inside this fragment's
        // layout.
        viewPager = (ViewPager) view.findViewById(android.R.id.content);
        pagerAdapter = getNewViewPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The true argument makes the pager draw its pages in reverse order while the transformer
        // animates them.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                highlightButton(pos);
                pos = pagePositionToButtonPosition(pos);
                TrackingUtils.trackAppView(getActivity(), getTrackingPageNameFromButtonPosition(pos));

                maybeShowPremiumDialog(inflater, pos);

                if (pos != HoroscopePages.WEEK.ordinal()) {
                    AppruptAdUtils.onEnterNewPage();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // Highlights the day button when nothing is highlighted yet, so a button is active before
        // the start page is set.
        if (selectedButton == -1) {
            highlightButton(0);
        }

        final int startPage = getStartPage();
        Log.d(TAG, "set start-page: " + startPage);
        viewPager.setCurrentItem(startPage);
        // Another start page is tracked by its page-selected event.
        if (startPage == 0) {
            TrackingUtils.trackAppView(getActivity(), getTrackingPageNameFromButtonPosition(0));
        }
    }

    /**
     * Maps a button index to its tracking name; any index other than 0 or 1 gives the year name.
     */
    private String getTrackingPageNameFromButtonPosition(int pos) {
        String trackingPageName = "Tageshoroskop";

        if (pos == 0) {
            trackingPageName = "Tageshoroskop";
        } else if (pos == 1) {
            trackingPageName = "Wochenhoroskop";
        } else {
            trackingPageName = "Jahreshoroskop";
        }

        return trackingPageName;
    }

    /**
     * Serves exactly three pages: position 0 is the day page, 1 the week page and any other
     * position the year page. getItem creates a new fragment each time the pager needs one.
     */
    private static class HoroscopePagerAdapter extends FragmentStatePagerAdapter {

        public HoroscopePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            final Fragment frag;

            switch (pos) {
            case 0:
                frag = new DayHoroscopeFragment();
                break;
            case 1:
                frag = new WeekHoroscopeFragment();
                break;
            default:
                frag = new YearHoroscopeFragment();
                break;
            }

            return frag;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * An inner class, so it can call this fragment's methods; actions other than the two
     * registered ones are ignored.
     */
    private class StateChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            final String action = i.getAction();

            if (AstrowocheUtils.ACTION_USER_SIGN_CHANGED.equals(action)) {
                fillTexts();
            } else if (AstrowochePremiumHelper.ACTION_PREMIUM_STATE_CHANGED.equals(action)) {
                onPremiumStateChanged();
            }
        }
    }
}
