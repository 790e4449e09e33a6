/*
 * Checks TarotUtils' mapping between XML card names, zero-based positions and drawable resources.
 * A name with an article, "der_narr", gives -1, not 0. Image names are numbered from one, so
 * position 0 gives tarot_01_narr and position 10 gives tarot_11_rad_des_schicksals. The "ae"
 * spelling in names appears as "ä" in the display name, as in "Der Gehängte".
 */
package com.cyrolio.astrowoche.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cyrolio.astrowoche.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TarotUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void xmlNameDropsTheArticleAndUmlautsAndFindsThePosition() {
        assertEquals(0, TarotUtils.getTarotPositionFromXmlName(app, "narr"));
        assertEquals(10, TarotUtils.getTarotPositionFromXmlName(app, "rad_des_schicksals"));
        assertEquals(12, TarotUtils.getTarotPositionFromXmlName(app, "gehaengte"));
        assertEquals(-1, TarotUtils.getTarotPositionFromXmlName(app, "der_narr"));
    }

    @Test
    public void cardImageIsNamedAfterItsNumberAndName() {
        assertEquals(R.drawable.tarot_01_narr, TarotUtils.getTarotCard(app, 0).getBitmapResId());
        assertEquals(R.drawable.tarot_11_rad_des_schicksals, TarotUtils.getTarotCard(app, 10).getBitmapResId());
        assertEquals(R.drawable.tarot_15_maessigkeit, TarotUtils.getTarotCard(app, 14).getBitmapResId());
        assertEquals("Der Gehängte", TarotUtils.getTarotCard(app, 12).getName());
    }
}
