package com.cyrolio.astrowoche.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.fragment.HoroscopeFragment;
import com.cyrolio.astrowoche.fragment.TarotFragment;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void setUp() throws Exception {
        Backend.server();
        Backend.registerBilling();
    }

    @Test
    public void drawerEntryOpensItsPageInPlaceOfTheShownOne() throws Exception {
        SingleContainerActivity activity = Backend.openPage(HoroscopeFragment.class, false);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View drawerParent = activity.findViewById(R.id.drawer_parent);
        ListView list = activity.findViewById(R.id.drawer_list);
        assertEquals("Horoskop", activity.getActionBar().getTitle());
        drawer.openDrawer(drawerParent);
        // the drawer slides while it is drawn
        Backend.runUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(drawerParent);
        });

        // list position 0 is the logo, 1 the horoscope, 2 the tarot page
        View tarotRow = list.getAdapter().getView(2, null, list);
        assertEquals("Tageskarte", ((TextView) tarotRow.findViewById(android.R.id.text1)).getText());
        shadowOf(list).performItemClick(2);
        Backend.runUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(drawerParent);
        });
        Backend.runUntil(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TarotFragment.class.getName(), next.getStringExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME));
        assertEquals("Tarot", activity.getActionBar().getTitle());
    }

    @Test
    public void backLeavesTheHoroscopePageButReturnsToItFromAnyOther() throws Exception {
        SingleContainerActivity tarot = Backend.openPage(TarotFragment.class, false);
        tarot.onBackPressed();
        Intent next = shadowOf(tarot).getNextStartedActivity();
        assertEquals(HoroscopeFragment.class.getName(), next.getStringExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME));

        SingleContainerActivity horoscope = Robolectric.buildActivity(SingleContainerActivity.class, next).setup().get();
        assertFalse(horoscope.isFinishing());
        horoscope.onBackPressed();
        assertNull(shadowOf(horoscope).getNextStartedActivity());
        assertTrue(horoscope.isFinishing());
    }
}
