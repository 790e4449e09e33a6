package com.cyrolio.astrowoche.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrolio.astrowoche.R;

/**
 * Define an activity that contains a {@link android.widget.ListView} for the use as navigation drawer
 */
public abstract class NavigationDrawerActivity extends DefaultActionBarActivity {
    private static final String TAG = NavigationDrawerActivity.class.getName();

    /**
     * Hold last drawer-list position to avoid double page-transactions
     */
    private static int lastDrawerListPosition = 0;

    private CharSequence drawerTitle;
    private CharSequence actionBarTitle;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ListAdapter adapter;
    private View drawerParent;
    /**
     * A drawer-list position, so it includes any logo offset a subclass adds. It starts at 0.
     */
    private int selectedDrawerListPosition;


    abstract protected void openPage(int position);


    abstract protected ListAdapter getListAdapter();


    protected String getTitleOfPosition(int position) {
        return null;
    }


    @Override
    public void setTitle(CharSequence title) {
        // Remembered so the title can be restored when the drawer closes.
        actionBarTitle = title;
        setActionBarTitle(title);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The action bar home/up action should open or close the drawer.
        switch (item.getItemId()) {
            // The home action is consumed even before the drawer list exists.
            case android.R.id.home:
                if (drawerList != null) {
                    toggleDrawer();
                }
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                toggleDrawer();
                consumed = true;
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }
        return consumed;
    }


    /**
     * Sets title and highlighting for a menu-item and remembers its page position, without opening the page.
     *
     * @param position The position of the item in the drawerList
     */
    public void onChooseMenuItem(int position) {
        checkAndSetTitleOfPosition(position);
        highlightMenuItem(position);
        // Stored as a page position so doOpenPage skips reopening the page already shown.
        lastDrawerListPosition = getPagePositionForListPosition(position);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        drawerLayout = null;
        drawerParent = null;
        drawerList = null;
        adapter = null;
        drawerToggle = null;
        drawerTitle = null;
        actionBarTitle = null;
        super.onDestroy();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Built here rather than in onCreate so the layout set by a subclass's onCreate already
        // exists for findViewById.
        initNavigationDrawer();
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requires the toggle created in initNavigationDrawer.
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Overwrite this if you want to set own highlighting of the menu-item to highlight, for example if you want to set the complete item to highlight and not the current text view-item or something.
     *
     * @param drawerList the drawerList
     * @param adapter    the adapter of the drawerList
     * @param position   the position of the item to highlight
     */
    protected void onHighlightMenuItem(final ListView drawerList, final ListAdapter adapter, int position) {
        drawerList.setItemChecked(position, true);
    }


    /**
     * Overwrite if you want to change the content of the drawer parent-view.
     *
     * @return The parent view of the drawer content.
     */
    protected View getDrawerParent() {
        return getDrawerList();
    }


    /**
     * Overwrite if you want to set own drawerList-view to your activity
     *
     * @return the drawerList view
     */
    protected ListView getDrawerList() {
        return (ListView) findViewById(R.id.drawer_list);
    }


    /**
     * Default position returns identical position on list and page.
     * <p/>
     * Overwrite to map list positions to different page positions.
     *
     * @param position The position of the drawerList
     * @return A position, to navigate only with this position
     */
    @SuppressWarnings({"RedundantIfStatement", "SameReturnValue"})
    protected int getPagePositionForListPosition(int position) {
        return position;
    }


    protected boolean isDrawerOpen() {
        return drawerList != null && drawerLayout.isDrawerOpen(drawerParent);
    }


    protected int getCurrentDrawerListPosition() {
        return getPagePositionForListPosition(selectedDrawerListPosition);
    }


    /**
     * Call this to select an item of the drawerList by its position
     *
     * @param position The position of the drawerList to select
     */
    protected void highlightMenuItem(int position) {
        selectedDrawerListPosition = position;
        drawerList.setItemChecked(position, true);
        onHighlightMenuItem(drawerList, adapter, position);
    }


    /**
     * Overwrite this to customize the drawer after its list got initialized
     */
    protected void onInitDrawerList(View drawerParent, ListView drawerList) {
    }


    protected void setDrawerList() {
        drawerList = getDrawerList();
        drawerParent = getDrawerParent();
        // The adapter field must be set before highlightMenuItem passes it on.
        adapter = getListAdapter();
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        onInitDrawerList(drawerParent, drawerList);
    }


    private void initNavigationDrawer() {
        // Set the title on the action when drawer open
        drawerTitle = getTitle();
        setTitle(drawerTitle);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        setDrawerList();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                // Every settled close tries to open the selected page, even without a click.
                // doOpenPage skips the page that is already current.
                if (selectedDrawerListPosition >= 0) {
                    doOpenPage(selectedDrawerListPosition);
                }
                setActionBarTitle(actionBarTitle);
                // calls onPrepareOptionsMenu()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                } else {
                    supportInvalidateOptionsMenu();
                }
            }


            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                setActionBarTitle(drawerTitle);
                // calls onPrepareOptionsMenu()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                } else {
                    supportInvalidateOptionsMenu();
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }


    protected void checkAndSetTitleOfPosition(final int position) {
        if (drawerList != null && position >= 0) {
            final String title = getTitleOfPosition(position);
            if (title != null) {
                setTitle(title);
            }
        }
    }


    protected void doOpenPage(int position) {
        position = getPagePositionForListPosition(position);
        // Nothing is opened when the target is the last chosen page.
        if (position != lastDrawerListPosition) {
            openPage(position);
        }
    }


    private void toggleDrawer() {
        try {
            if (drawerLayout.isDrawerOpen(drawerParent)) {
                drawerLayout.closeDrawer(drawerParent);
            } else {
                drawerLayout.openDrawer(drawerParent);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "error", e);
        }
    }


    private void selectItem(int position) {
        Log.v(TAG, String.format("drawer-list-position: %d -> %d", selectedDrawerListPosition, position));
        // Clicking the selected item keeps its title and highlight. The drawer still closes.
        if (position != selectedDrawerListPosition) {
            checkAndSetTitleOfPosition(position);
            highlightMenuItem(position);
        }
        drawerLayout.closeDrawer(drawerParent);
    }


    /**
     * Define what a click on a drawer-item do.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            Log.v(TAG, String.format("onItemClick: %d, view: %s", position, view.getClass().getName()));
            selectItem(position);
        }
    }

}
