/*
 * Picks the background setter by API level: setBackground from Jelly Bean on, the older
 * setBackgroundDrawable before it.
 */
package com.cyrolio.android.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ViewUtils {

    private ViewUtils() {
        throw new RuntimeException();
    }

    /**
     * Sets the background on every API level; a null drawable clears it.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // This version check is why the NewApi and deprecation warnings are suppressed on the
        // method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
