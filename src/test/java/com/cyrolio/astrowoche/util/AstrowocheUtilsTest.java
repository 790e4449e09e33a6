package com.cyrolio.astrowoche.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.fragment.DebugSettingsFragment;
import com.cyrolio.astrowoche.model.Sign;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AstrowocheUtilsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AstrowocheUtils.resetUserSignToPersistentValue(app);
        shadowOf(app).clearBroadcastIntents();
    }

    private int signChangedBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (AstrowocheUtils.ACTION_USER_SIGN_CHANGED.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void temporarySignIsUsedUntilResetAndEachChangeIsBroadcast() {
        assertNull(AstrowocheUtils.getUserSign(app, false));
        assertSame(Sign.getSignFor(app, 0), AstrowocheUtils.getUserSign(app, true));

        AstrowocheUtils.saveUserSign(app, 4);
        assertEquals(4, AstrowocheUtils.getPersistenceUserSignPosition(app, false));
        assertEquals(1, signChangedBroadcasts());

        AstrowocheUtils.saveTempUserSign(Robolectric.buildActivity(Activity.class).get(), 7);
        assertSame(Sign.getSignFor(app, 7), AstrowocheUtils.getUserSign(app, false));
        assertEquals(4, AstrowocheUtils.getPersistenceUserSignPosition(app, true));
        assertEquals(2, signChangedBroadcasts());

        AstrowocheUtils.resetUserSignToPersistentValue(app);
        assertSame(Sign.getSignFor(app, 4), AstrowocheUtils.getUserSign(app, true));
        assertEquals(3, signChangedBroadcasts());
    }

    @Test
    public void testProductsAreNeverUsedByAReleaseBuild() {
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(DebugSettingsFragment.KEY_USE_TEST_PRODUCTS, true).commit();
        assertFalse(AstrowocheUtils.isDebugBuildType());
        assertFalse(AstrowocheUtils.isUseTestProducts(app));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerImageIsTheBandOfItsTypeAtScreenWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap source = BitmapFactory.decodeResource(activity.getResources(), R.drawable.horoscope_headers);
        int band = source.getHeight() / AstrowocheUtils.HeaderImageType.values().length;
        for (AstrowocheUtils.HeaderImageType type : AstrowocheUtils.HeaderImageType.values()) {
            Bitmap extract = AstrowocheUtils.getHoroscopeHeaderImageExtract(activity, type);
            assertEquals(activity.getResources().getDisplayMetrics().widthPixels, extract.getWidth());
            assertEquals(type.name(), source.getPixel(source.getWidth() / 2, type.ordinal() * band + band / 2),
                    extract.getPixel(extract.getWidth() / 2, extract.getHeight() / 2));
        }
    }
}
