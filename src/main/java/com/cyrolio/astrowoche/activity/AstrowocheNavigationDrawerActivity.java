/*
 * Builds the app's navigation drawer from the navigation_items string array and turns drawer picks
 * into new single-container screens. Each array entry is a pipe-separated record of id, size,
 * title and icon. getNavigationItemPart splits every entry and collects one field, which
 * getListAdapter, getTitleOfPosition, openPage and getOrdinalOfMenuItem then use. A logo item sits
 * at list position 0, so list positions are one higher than record indexes:
 * getPagePositionForListPosition subtracts one and getOrdinalOfMenuItem adds one. Lifecycle
 * callbacks also forward to the tracking and ad helpers.
 */
package com.cyrolio.astrowoche.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolio.android.util.AppruptAdUtils;
import com.cyrolio.android.util.TextUtils;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.adapter.NavigationDrawerListAdapter;
import com.cyrolio.astrowoche.fragment.DebugSettingsFragment;
import com.cyrolio.astrowoche.fragment.HoroscopeFragment;
import com.cyrolio.astrowoche.fragment.ImprintFragment;
import com.cyrolio.astrowoche.fragment.LoveHoroscopeFragment;
import com.cyrolio.astrowoche.fragment.PremiumFragment;
import com.cyrolio.astrowoche.fragment.TarotFragment;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

public class AstrowocheNavigationDrawerActivity extends NavigationDrawerActivity {
    private static final String TAG = AstrowocheNavigationDrawerActivity.class.getName();

    /**
     * Field order of a pipe-separated navigation record; ordinal() is the split index passed to
     * getNavigationItemPart.
     */
    private enum NavigationDrawerParts {
        ID,
        SIZE,
        TITLE,
        ICON
    }

    /**
     * Title fields kept from the last getListAdapter call, in record order without the logo;
     * getTitleOfPosition returns null until they are set.
     */
    private String[] titles = null;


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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSetDefaultOrientation()) {
            AstrowocheUtils.setRequestedOrientation(this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppruptAdUtils.onActivityResume(this);
        TrackingUtils.onActivityResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        TrackingUtils.onActivityPause(this);
        AppruptAdUtils.onActivityPause();
    }


    @Override
    public void onBackPressed() {
        // Only when the selected list item is the first record (list position 1, page 0) does back
        // behave normally; any other selection, including the initial list position 0 which maps
        // to page -1, starts the horoscope screen.
        if (getCurrentDrawerListPosition() == 0) {
            super.onBackPressed();
        } else {
            AstrowocheUtils.startNewSingleContainerActivity(this, HoroscopeFragment.class);
        }
    }


    /**
     * Linear search of the id fields for an exact match, returning the drawer list position of the
     * first match, or -1 when no id matches or the array is missing. Example: with ids horoscope,
     * tarot, the id tarot is index 1 and yields list position 2.
     */
    public int getOrdinalOfMenuItem(final String id) {
        int ordinal = -1;
        String[] ids = getNavigationItemPart(NavigationDrawerParts.ID.ordinal());
        if (ids != null) {
            int i = 0;
            for (String currentId : ids) {
                if (currentId.equals(id)) {
                    ordinal = i;
                    break;
                }
                ++i;
            }
        }

        if (ordinal > -1) {
            ++ordinal; // add one, because of position offset
        }

        return ordinal;
    }


    /**
     * Subclasses can return false to keep onCreate from applying the app's default orientation.
     */
    protected boolean isSetDefaultOrientation() {
        return true;
    }


    @Override
    protected void onInitDrawerList(final View drawerParent, final ListView drawerList) {
        super.onInitDrawerList(drawerParent, drawerList);
        // The drawer parent layout must contain a version_text view, which is filled with the app
        // version string.
        final TextView versionView = (TextView) drawerParent.findViewById(R.id.version_text);
        versionView.setText(TextUtils.getVersionString(this));
    }


    /**
     * The cast requires the NavigationDrawerListAdapter built by getListAdapter; its selection is
     * set before the base class checks the list row.
     */
    @Override
    protected void onHighlightMenuItem(ListView drawerList, ListAdapter adapter, int position) {
        ((NavigationDrawerListAdapter) adapter).setSelectedPosition(position);
        super.onHighlightMenuItem(drawerList, adapter, position);
    }


    /**
     * The logo row at list position 0 maps to page -1, which openPage ignores.
     */
    @Override
    protected int getPagePositionForListPosition(int listPosition) {
        return listPosition - 1; // shift by one, the logo item
    }


    @Override
    protected void openPage(final int position) {
        final String[] keys = getNavigationItemPart(NavigationDrawerParts.ID.ordinal());
        // Negative positions open nothing; a non-negative position is used as a record index into
        // the id array.
        if (position >= 0) {
            final String key = keys[position];
            openPage(key);
        }
    }


    @Override
    protected View getDrawerParent() {
        return findViewById(R.id.drawer_parent);
    }


    @Override
    protected ListAdapter getListAdapter() {
        // Size, title and icon arrays share the record order, so index i describes the same drawer
        // entry in each.
        final String[] sizes = getNavigationItemPart(NavigationDrawerParts.SIZE.ordinal());
        titles = getNavigationItemPart(NavigationDrawerParts.TITLE.ordinal());
        final String[] icons = getNavigationItemPart(NavigationDrawerParts.ICON.ordinal());
        final NavigationDrawerListAdapter.NavigationDrawerItem[] items;
        // Without title records the array holds only the logo slot.
        if (titles == null) {
            items = new NavigationDrawerListAdapter.NavigationDrawerItem[1];
        } else {
            items = new NavigationDrawerListAdapter.NavigationDrawerItem[titles.length + 1]; // plus one for the logo item
            for (int i = 0; i < titles.length; i++) {
                // The icon field is a drawable resource name resolved at runtime; getIdentifier
                // returns 0 for an unknown name.
                final int iconRes = getResources().getIdentifier(icons[i], "drawable", getPackageName());
                // Drawer rows show the part of the title after ';'.
                final String title = getRealTitle(titles[i], false);
                items[i + 1] = getNewDefaultItem(sizes[i], title, iconRes);
            }
        }
        items[0] = getNewLogoItem();
        return new NavigationDrawerListAdapter(this, items);
    }


    @Override
    protected String getTitleOfPosition(int position) {
        // Stays null until getListAdapter has loaded titles; the action bar uses the part before
        // ';'.
        String title = null;
        if (titles != null) {
            title = getRealTitle(titles[position - 1], true); // -1, because of the logo item before the first list-item
        }
        return title;
    }


    private String[] getNavigationItemPart(final int partIndex) {
        String[] partValues = null;
        final String[] completeItems = getResources().getStringArray(R.array.navigation_items);
        if (completeItems != null) {
            partValues = new String[completeItems.length];
            int i = 0;
            for (String s : completeItems) {
                // Regex split on a literal pipe, so a record such as a|small|b|c gives four
                // fields.
                final String[] allPartValues = s.split("\\|");
                // Records with fewer fields fall back to field 0, the id, so a record holding only
                // an id reuses it as size, title and icon.
                partValues[i] = allPartValues.length > partIndex ? allPartValues[partIndex] : allPartValues[0];
                ++i;
            }
        }
        return partValues;
    }


    private void openPage(String key) {
        // Keys not listed here open nothing; settings starts its own activity rather than a
        // fragment container.
        switch (key) {
            case "horoscope":
                AstrowocheUtils.startNewSingleContainerActivity(this, HoroscopeFragment.class);
                break;
            case "tarot":
                AstrowocheUtils.startNewSingleContainerActivity(this, TarotFragment.class);
                break;
            case "love_horoscope":
                AstrowocheUtils.startNewSingleContainerActivity(this, LoveHoroscopeFragment.class);
                break;
            case "premium":
                AstrowocheUtils.startNewSingleContainerActivity(this, PremiumFragment.class);
                break;
            case "settings":
                AstrowocheUtils.startSettingsActivity(this);
                break;
            case "imprint":
                AstrowocheUtils.startNewSingleContainerActivity(this, ImprintFragment.class);
                break;
            case "debug-settings":
                AstrowocheUtils.startNewSingleContainerActivity(this, DebugSettingsFragment.class);
                break;
            default:
                break;
        }
    }


    private NavigationDrawerListAdapter.NavigationDrawerDefaultItem getNewDefaultItem(final String size, final String title, final int iconRes) {
        // Only the exact size "small" gives a small item; any other value, including null, gives a
        // large one.
        return "small".equals(size)
                ? new NavigationDrawerListAdapter.NavigationDrawerSmallItem(true, title, iconRes)
                : new NavigationDrawerListAdapter.NavigationDrawerLargeItem(true, title, iconRes);
    }


    private NavigationDrawerListAdapter.NavigationDrawerImageItem getNewLogoItem() {
        return new NavigationDrawerListAdapter.NavigationDrawerImageItem(false, R.drawable.logo_large);
    }


    /**
     * Splits at the first ';': the action bar gets the text before it, the drawer row the text
     * after it. Example: "A;B" gives "A" for the action bar and "B" for the row; null and titles
     * without ';' pass through unchanged.
     */
    private static String getRealTitle(String title, boolean actionBar) {
        if (title != null && title.contains(";")) {
            final int delimPos = title.indexOf(";");
            if (actionBar) {
                title = title.substring(0, delimPos);
            } else {
                title = title.substring(delimPos + 1);
            }
        }
        return title;
    }

}
