package com.cyrolio.astrowoche.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.cyrolio.android.util.AppruptAdUtils;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.fragment.SettingsFragment;

public class SettingsActivity extends PreferenceActivity {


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
    protected void onResume() {
        super.onResume();
        TrackingUtils.onActivityResume(this);
        AppruptAdUtils.onActivityResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        TrackingUtils.onActivityPause(this);
        AppruptAdUtils.onActivityPause();
    }


    @Override
    public void onBackPressed() {
        // Back and the up button both just finish this activity.
        goBack();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment brings the whole settings screen: header, sign icon and the IVW switch.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        initActionBar();
    }


    private void goBack() {
        finish();
    }


    @SuppressLint("AppCompatMethod")
    private void initActionBar() {
        // display back-button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

}
