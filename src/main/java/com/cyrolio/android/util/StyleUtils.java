package com.cyrolio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Hilfs-Methoden für Styling von Views.
 */
public class StyleUtils {

    private static final String TAG = StyleUtils.class.getName();

    private StyleUtils() {
        throw new RuntimeException();
    }

    /**
     * kann verwendet werden, um bei einer bitmap nur die breite oder einfach die hoehe anzugeben,
     * die hoehe / breite wird dann automatisch bestimmt.
     * 
     * @param bmp       bitmap
     * @param width     breite (bei {@code 0} wird diese automatisch berechnet)
     * @param height    hoehe (bei {@code 0} wird diese automatisch berechnet)
     * @return          die skalierte bitmap
     */
    public static Bitmap getResizedBitmap(Bitmap bmp, int width, int height) {
        int orgWidth = bmp.getWidth();
        int orgHeight = bmp.getHeight();

        // Width wins: if it is not positive it follows from height; only then is height derived.
        // E.g. 400x300 with width 200 gives height 150. Integer division truncates, and two
        // positive values may change the aspect ratio.
        if (width <= 0) {
            width = (orgWidth * height) / orgHeight;
        } else if (height <= 0) {
            height = (orgHeight * width) / orgWidth;
        }

        Log.v(TAG, String.format("resized bitmap from %d / %d to %d / %d", orgWidth, orgHeight, width, height));

        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }

    /**
     * setzt die bitmap seitenverhältnis safe in den hintergrund der view ein, die auf volle bildbreite gezogen wird.
     *
     * @param context   activity-context
     * @param bmp       bitmap
     * @param view      view, die hintergrund bekommen soll
     */
    public static void applyFullWidthBackground(final Context context, final Bitmap bmp, final View view) {

        // The view's width is known only after layout, so scaling waits for the first layout pass.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int width = view.getWidth();
                Bitmap resizedBmp = getResizedBitmap(bmp, width, 0);
                ViewUtils.setBackground(view, new BitmapDrawable(context.getResources(), resizedBmp));
                // The listener removes itself after one run, so later width changes do not rescale
                // the background.
                SystemUtils.removeOnGlobalLayoutListener(view, vto, this);
            }
        });
    }
}
