/*
 * Base for the app's activities that turns on the action bar's home button in onCreate and offers
 * setActionBarTitle for writing the title straight to the bar.
 */
package com.cyrolio.astrowoche.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A support FragmentActivity on the framework action bar, whose home button is enabled so that
 * android.R.id.home reaches onOptionsItemSelected.
 */
public abstract class DefaultActionBarActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        // getActionBar is null when the theme has no action bar, so both calls are skipped then.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Writes the title to the action bar itself. It must not call setTitle, which subclasses
     * override to call this method.
     */
    protected void setActionBarTitle(CharSequence title) {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
