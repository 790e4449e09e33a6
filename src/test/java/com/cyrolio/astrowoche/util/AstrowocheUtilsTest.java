/*
 * Checks that the test-products switch has no effect outside a debug build. Even with
 * KEY_USE_TEST_PRODUCTS stored as true, isUseTestProducts must stay false, because this build is
 * not a debug build type.
 */
package com.cyrolio.astrowoche.util;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.fragment.DebugSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AstrowocheUtilsTest {

    @Test
    public void testProductsAreNeverUsedByAReleaseBuild() {
        Application app = RuntimeEnvironment.getApplication();
        // Written to the file named by R.string.preference_file_key, not to the default
        // preferences.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(DebugSettingsFragment.KEY_USE_TEST_PRODUCTS, true).commit();
        assertFalse(AstrowocheUtils.isDebugBuildType());
        assertFalse(AstrowocheUtils.isUseTestProducts(app));
    }
}
