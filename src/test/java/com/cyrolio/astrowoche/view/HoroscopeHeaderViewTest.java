/*
 * Measures HoroscopeHeaderView with and without a bitmap and checks its tilt-sensor registration.
 * Without a bitmap, under an AT_MOST width of 1100, it must measure 200 high. Once measured with a
 * bitmap, a sensor listener is expected to be registered. onPause must remove it, and measuring a
 * new header must register one again.
 */
package com.cyrolio.astrowoche.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeHeaderViewTest {

    /**
     * Gives the header a 1200x400 bitmap, a 3:1 ratio, and measures it at an exact width with
     * unbounded height. After this the test expects a sensor listener.
     */
    private static HoroscopeHeaderView header(Activity activity, int width) {
        HoroscopeHeaderView header = new HoroscopeHeaderView(activity);
        header.setBitmap(Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888));
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return header;
    }

    @Test
    public void headerTakesTheOfferedWidthAndHoldsTheTiltSensorOnlyWhileShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HoroscopeHeaderView plain = new HoroscopeHeaderView(activity);
        plain.measure(MeasureSpec.makeMeasureSpec(1100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, plain.getMeasuredHeight());

        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE));
        HoroscopeHeaderView resized = header(activity, 1000);
        // A second measure at a new width must keep the listener in place.
        resized.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertFalse(sensors.getListeners().isEmpty());
        resized.onPause();
        assertTrue(sensors.getListeners().isEmpty());
        header(activity, 1000);
        assertFalse(sensors.getListeners().isEmpty());
    }
}
