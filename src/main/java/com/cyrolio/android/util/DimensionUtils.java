/*
 * Converts dp to pixels with the display metrics of the context's resources, scaling by their
 * density.
 */
package com.cyrolio.android.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {

    private DimensionUtils() {
        throw new RuntimeException();
    }

    /**
     * Pixels for a dp value at the device's density, e.g. 10 dp give 20 px at xhdpi.
     */
    public static float getDpInPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
