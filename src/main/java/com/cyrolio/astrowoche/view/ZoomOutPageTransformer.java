/*
 * Scales, shifts and fades each ViewPager page by its offset from the current page. Pages more
 * than one page away are hidden. Nearer pages shrink to no less than MIN_SCALE and fade to no less
 * than MIN_ALPHA, and they are pulled back towards the page in front.
 */
package com.cyrolio.astrowoche.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the pages beside the current one while swiping. Position 0 is the page in
 * front, -1 and 1 are its neighbours a full page to the left and right.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // off screen
            page.setAlpha(0f);
        } else {
            // A page at position 0.1 or -0.1 gets scale 0.9. From 0.15 outward on either side the
            // scale stays at MIN_SCALE, 0.85.
            final float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // The scaled page would leave a gap towards the page in front; it is moved back by
            // half the width it lost.
            final float horizontalShift = page.getWidth() * (1 - scale) / 2;
            page.setTranslationX(position < 0 ? horizontalShift : -horizontalShift);
            page.setScaleX(scale);
            page.setScaleY(scale);
            // Example: scale 0.85 gives alpha 0.5, scale 1 gives alpha 1.
            page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
