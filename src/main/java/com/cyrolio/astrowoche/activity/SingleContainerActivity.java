/*
 * Hosts one detail fragment beneath the navigation drawer. onCreate sets the layout and adds the
 * fragment named by AstrowocheUtils.getFragmentClassName under a fixed tag, on first creation
 * only. It then runs bootstrap when the starting intent asks for it. Activity results are passed
 * on to that tagged fragment.
 */
package com.cyrolio.astrowoche.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

public class SingleContainerActivity extends AstrowocheNavigationDrawerActivity {
    private static final String TAG = SingleContainerActivity.class.getName();

    /**
     * Fragment tag used both when adding the detail fragment and when finding it again for
     * activity results.
     */
    public static final String TAG_DETAIL_FRAGMENT_TAG = SingleContainerActivity.class.getName() + ".detailFragmentTag";
    /**
     * Boolean intent extra; when true, onCreate calls AstrowocheUtils.bootstrap.
     */
    public static final String KEY_DO_BOOTSTRAP = SingleContainerActivity.class.getName() + ".doBootstrap";


    protected Fragment getDetailFragment() {
        return Fragment.instantiate(this, AstrowocheUtils.getFragmentClassName(this), null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before updateFragment, which adds into detail_fragment_container.
        setContentView(R.layout.activity_single_container);
        updateFragment(savedInstanceState);
        maybeBootstrap();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        Log.v(TAG, String.format("onActivityResult, result-code: %d", resultCode));
        super.onActivityResult(requestCode, resultCode, data);
        // The tagged fragment is handed the result explicitly after super; if none is found, the
        // result is not forwarded.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DETAIL_FRAGMENT_TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Do bootstrap if the intent-extras contains a correct key.
     */
    private void maybeBootstrap() {
        final Bundle extras = getIntent().getExtras();
        Log.d(TAG, "bootstrap?");
        if (extras != null) {
            boolean doBootstrap = extras.getBoolean(KEY_DO_BOOTSTRAP, false);
            if (doBootstrap) {
                AstrowocheUtils.bootstrap(this, null);
            }
        }
    }


    private void updateFragment(Bundle savedInstanceState) {
        // After recreation the fragment manager restores the existing fragment, so adding again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.detail_fragment_container, getDetailFragment(), TAG_DETAIL_FRAGMENT_TAG)
                    .commit();
        }
    }

}
