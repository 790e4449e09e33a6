/*
 * Shows one day's horoscope in three sections, morning, noon and evening, each with a header
 * image, a text and a share button, plus an ad. onCreateView builds the views and starts an
 * asynchronous text request through fillTexts. That request runs again on every resume and
 * whenever the user-sign broadcast arrives, and its callback fills the texts and reloads the ad.
 * Header images are set once the parent view has been laid out. A share button opens a context
 * menu, and the chosen entry shares that section's text and image through the Facebook helper,
 * which receives every lifecycle callback this fragment gets.
 */
package com.cyrolio.astrowoche.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cyrolio.android.util.FacebookHelper;
import com.cyrolio.android.util.SystemUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.DayHoroscope;
import com.cyrolio.astrowoche.util.AstrowocheAppruptAdHelper;
import com.cyrolio.astrowoche.util.AstrowocheShareUtils;
import com.cyrolio.astrowoche.util.AstrowocheUtils;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;
import com.cyrolio.astrowoche.view.HoroscopeHeaderView;

import java.util.Date;

public class DayHoroscopeFragment extends Fragment {

    private static final String TAG = DayHoroscopeFragment.class.getName();

    /**
     * Share buttons indexed by HeaderImageType ordinal, as filled in initShareMenus; kept so
     * onDestroy can unregister their context menus.
     */
    private View[] shareButtons;
    /**
     * Header views for morning, noon and evening at slots 0, 1 and 2; null before onCreateView and
     * after onDestroy.
     */
    private HoroscopeHeaderView[] headerViews;
    /**
     * Text views in the same slot order as headerViews; onContextItemSelected reads them by
     * HeaderImageType ordinal, so each ordinal must match the slot filled for that section in
     * initViews.
     */
    private TextView[] textViews;
    /**
     * Time of the latest text request, passed along as the horoscope date when sharing.
     */
    private Date currentDate;

    private UserSignChangedReceiver userSignChangedReceiver;
    private FacebookHelper fbHelper;
    /**
     * Parent width of the header images; -1, or any value up to 0, means not yet measured and
     * makes retrieveDayHoroscopeHeaderImageExtract wait for a layout pass.
     */
    private int headerImageWidth = -1;
    /**
     * The share button whose context menu is open; a plain view's menu carries no menu info.
     */
    private int contextMenuViewId;

    AstrowocheAppruptAdHelper adHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver lives from onCreate to onDestroy, so a sign change refills the texts even
        // while the fragment is paused.
        registerUserSignChangedReceiver();

        // The helper gets the saved state here and each lifecycle event below, as Facebook sharing
        // goes through it.
        fbHelper = new FacebookHelper(this, savedInstanceState);
        fbHelper.setFragment(this);
        fbHelper.setBasicPermissions();
    }

    @Override
    public void onDestroy() {
        // Null when no view was ever created; each button was registered in initShareMenus.
        if (shareButtons != null) {
            for (View currentShareButton : shareButtons) {
                unregisterForContextMenu(currentShareButton);
            }
        }

        textViews = null;
        headerViews = null;

        unregisterUserSignChangedReceiver();
        userSignChangedReceiver = null;

        // The helper gets DESTROY before the field is cleared, as it is not used after this point.
        fbHelper.callLifecycleCallback(FacebookHelper.LifecycleCallback.DESTROY);
        fbHelper = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the width unknown so the next header image request measures the parent again.
        headerImageWidth = -1;

        if(headerViews != null) {
            for (HoroscopeHeaderView headerView : headerViews) {
                headerView.onResume();
            }
        }

        // Reloads the texts with a fresh date on every return to the foreground, so a day change
        // while away shows the new day.
        fillTexts();
        fbHelper.callLifecycleCallback(FacebookHelper.LifecycleCallback.RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(headerViews != null) {
            for (HoroscopeHeaderView headerView : headerViews) {
                headerView.onPause();
            }
        }

        fbHelper.callLifecycleCallback(FacebookHelper.LifecycleCallback.PAUSE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");


        super.onActivityResult(requestCode, resultCode, data);
        fbHelper.callLifecycleCallback(FacebookHelper.LifecycleCallback.ACTIVITY_RESULT, requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fbHelper.callLifecycleCallback(FacebookHelper.LifecycleCallback.SAVE_INSTANCE_STATE, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; initViews wires headers, texts, share buttons and the ad, and
        // starts the first text request.
        View view = inflater.inflate(R.layout.fragment_day_horoscope, null);
        initViews(view);
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Recorded for every view before the id check; onContextItemSelected maps it back to a
        // section.
        contextMenuViewId = view.getId();

        // Only the three share buttons get the share menu; for any other view the menu stays as
        // the superclass built it.
        if(view.getId() == R.id.share_morning_button
                || view.getId() == R.id.share_noon_button
                || view.getId() == R.id.share_evening_button) {
            getActivity().getMenuInflater().inflate(R.menu.share_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //maps the id of the share button to the matching header image
        final AstrowocheUtils.HeaderImageType headerImageType;
        // Example: tapping the noon button stores share_noon_button, giving DAY_NOON, and the noon
        // text is then read from textViews at DAY_NOON's ordinal. Any id other than morning or
        // noon falls through to evening.
        switch (contextMenuViewId) {
            case R.id.share_morning_button:
                headerImageType = AstrowocheUtils.HeaderImageType.DAY_MORNING;
                break;
            case R.id.share_noon_button:
                headerImageType = AstrowocheUtils.HeaderImageType.DAY_NOON;
                break;
            default:
                headerImageType = AstrowocheUtils.HeaderImageType.DAY_EVENING;
                break;
        }

        boolean consumed;

        // A null receiver means the item is not a share entry, so the superclass handles it.
        AstrowocheShareUtils.PredefinedShareReceiver shareReceiver = AstrowocheShareUtils.getShareReceiverByMenuItem(item);
        if (shareReceiver != null) {
            AstrowocheShareUtils.shareHoroscope(
                    getActivity(),
                    fbHelper,
                    shareReceiver,
                    headerImageType,
                    currentDate,
                    textViews[headerImageType.ordinal()].getText());
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    private void setHeaderImage(HoroscopeHeaderView headerView, AstrowocheUtils.HeaderImageType headerImageType) {
        Bitmap bitmap = AstrowocheUtils.getHoroscopeHeaderImageExtract(getActivity(), headerImageType);
        headerView.setBitmap(bitmap);

    }
    private void retrieveDayHoroscopeHeaderImageExtract(
            final HoroscopeHeaderView headerView,
            final AstrowocheUtils.HeaderImageType headerImageType) {
        // Until a width is known, the image waits for the parent's next global layout; once a
        // width is stored it is set straight away.
        if(headerImageWidth <= 0) {
            final ViewTreeObserver vto;
            final View parentView = (View)headerView.getParent();
            vto = parentView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener can fire after the fragment is detached; then no image is set,
                    // but the listener is still removed.
                    Activity activity = getActivity();
                    if(activity != null) {
                        headerImageWidth = parentView.getWidth();
                        setHeaderImage(headerView, headerImageType);
                    }
                    // Removing itself makes the listener run once per request instead of on every
                    // layout.
                    SystemUtils.removeOnGlobalLayoutListener(parentView, vto, this);
                }
            });
        } else {
            setHeaderImage(headerView, headerImageType);
        }
    }

    private void registerUserSignChangedReceiver() {
        IntentFilter userSignChangedFilter = new IntentFilter(AstrowocheUtils.ACTION_USER_SIGN_CHANGED);
        userSignChangedReceiver = new UserSignChangedReceiver();
        // Needs an attached activity, which holds in onCreate; the registration belongs to the
        // activity.
        getActivity().registerReceiver(userSignChangedReceiver, userSignChangedFilter);
    }

    private void unregisterUserSignChangedReceiver() {
        // onDestroy clears the field right after this call, so each registration is undone at most
        // once.
        if (userSignChangedReceiver != null) {
            getActivity().unregisterReceiver(userSignChangedReceiver);
        }
    }

    private void fillTexts() {
        // Taken before the request, so a share carries the time the texts were asked for, not when
        // they arrived.
        currentDate = new Date();

        HoroscopeContentUtils.requestDayHoroscopeData(getActivity(), AstrowocheUtils.getUserSign(getActivity(), true),
                new HoroscopeContentUtils.DayHoroscopeCallback() {
                    @Override
                    public void onHavingHoroscope(DayHoroscope dayHoroscope) {
                        // An answer that comes after onDestroy has no views left to fill.
                        if (textViews == null) {
                            return;
                        }
                        // A null horoscope puts the loading error into all three sections and
                        // leaves the ad unchanged.
                        if (dayHoroscope == null) {
                            String noDataString = getString(R.string.data_loading_error);
                            textViews[0].setText(noDataString);
                            textViews[1].setText(noDataString);
                            textViews[2].setText(noDataString);
                        } else {
                            textViews[0].setText(dayHoroscope.getMorningText());
                            textViews[1].setText(dayHoroscope.getNoonText());
                            textViews[2].setText(dayHoroscope.getEveningText());
                            // The ad is reloaded only when real texts were shown.
                            adHelper.reloadAd();
                        }
                    }
                });
    }

    private void openShareMenu(View view) {
        getActivity().openContextMenu(view);
    }

    private void initShareMenus(View view) {
        // Sized so that DAY_EVENING's ordinal, the highest index written below, fits.
        shareButtons = new View[AstrowocheUtils.HeaderImageType.DAY_EVENING.ordinal() + 1];
        shareButtons[AstrowocheUtils.HeaderImageType.DAY_MORNING.ordinal()] = view.findViewById(R.id.share_morning_button);
        shareButtons[AstrowocheUtils.HeaderImageType.DAY_NOON.ordinal()] = view.findViewById(R.id.share_noon_button);
        shareButtons[AstrowocheUtils.HeaderImageType.DAY_EVENING.ordinal()] = view.findViewById(R.id.share_evening_button);
        for(View currentShareButton : shareButtons) {
            // A plain tap opens the same context menu a long press would.
            currentShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShareMenu(v);
                }
            });
            // Registration makes this fragment build the menu in onCreateContextMenu; without it
            // openContextMenu would not reach the share menu.
            registerForContextMenu(currentShareButton);
        }
    }

    private void initViews(View view) {
        // Each section is wired in the same order: header label, header image request, then its
        // text view at the same index.
        headerViews = new HoroscopeHeaderView[3];
        headerViews[0] = (HoroscopeHeaderView) view.findViewById(R.id.header_morning);
        headerViews[0].setText(R.string.morning);
        retrieveDayHoroscopeHeaderImageExtract(headerViews[0], AstrowocheUtils.HeaderImageType.DAY_MORNING);

        textViews = new TextView[3];
        textViews[0] = (TextView) view.findViewById(R.id.text_morning);

        headerViews[1] = (HoroscopeHeaderView) view.findViewById(R.id.header_noon);
        headerViews[1].setText(R.string.noon);
        retrieveDayHoroscopeHeaderImageExtract(headerViews[1], AstrowocheUtils.HeaderImageType.DAY_NOON);

        textViews[1] = (TextView) view.findViewById(R.id.text_noon);

        headerViews[2] = (HoroscopeHeaderView) view.findViewById(R.id.header_evening);
        headerViews[2].setText(R.string.evening);
        retrieveDayHoroscopeHeaderImageExtract(headerViews[2], AstrowocheUtils.HeaderImageType.DAY_EVENING);

        textViews[2] = (TextView) view.findViewById(R.id.text_evening);

        initShareMenus(view);

        // Must exist before fillTexts below, whose success callback calls reloadAd on it.
        adHelper = AstrowocheAppruptAdHelper.getInstanceForNewLifecycle(getActivity());
        fillTexts();
        adHelper.loadOrHideAd(view, AstrowocheAppruptAdHelper.AD_TYPE_RULE_PROPS_DAY);
    }

    /**
     * Refills the texts when the user's sign changes; fillTexts reads the sign anew on each call.
     */
    private class UserSignChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(AstrowocheUtils.ACTION_USER_SIGN_CHANGED.equals(action)) {
                fillTexts();
            }
        }
    }
}
