/*
 * Tests the navigation drawer of SingleContainerActivity. Choosing each entry must start the right
 * page, with its title and its own row checked, or start SettingsActivity for one entry. The
 * entries must have the expected kinds, titles and id-to-position mapping. Back from any other
 * page must lead to the horoscope page, and back from the horoscope page must finish it.
 */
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
import com.cyrolio.astrowoche.adapter.NavigationDrawerListAdapter;
import com.cyrolio.astrowoche.fragment.DebugSettingsFragment;
import com.cyrolio.astrowoche.fragment.HoroscopeFragment;
import com.cyrolio.astrowoche.fragment.ImprintFragment;
import com.cyrolio.astrowoche.fragment.LoveHoroscopeFragment;
import com.cyrolio.astrowoche.fragment.PremiumFragment;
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

    /** Chooses the drawer entry on the horoscope page and returns the intent that it starts. */
    private static Intent choose(int position) throws Exception {
        // Each call opens a new horoscope page without bootstrap, so every choice starts from the
        // same closed drawer.
        SingleContainerActivity activity = Backend.openPage(HoroscopeFragment.class, false);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View drawerParent = activity.findViewById(R.id.drawer_parent);
        ListView list = activity.findViewById(R.id.drawer_list);
        assertEquals("Horoskop", activity.getActionBar().getTitle());
        drawer.openDrawer(drawerParent);
        // the drawer slides while it is drawn
        Backend.runUntil(() -> {
            // computeScroll advances the slide by hand. Without it the drawer would never report
            // itself open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(drawerParent);
        });
        // performItemClick needs a row view, so one is built from the adapter. The position also
        // serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent[] next = new Intent[1];
        // The drawer is kept sliding while waiting for the started intent.
        Backend.runUntil(() -> {
            drawer.computeScroll();
            return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    @Test
    public void drawerEntryOpensItsPageWithItsTitleAndHighlight() throws Exception {
        // list position 0 is the logo, 1 the horoscope
        Object[][] pages = {{2, TarotFragment.class, "Tarot"}, {3, LoveHoroscopeFragment.class, "Liebeshoroskop"},
                {4, PremiumFragment.class, "Premium"}, {6, ImprintFragment.class, "Impressum"},
                {7, DebugSettingsFragment.class, "Entwickler"}};
        for (Object[] page : pages) {
            // Each row holds the list position, the fragment the intent must name, and the
            // expected action bar title.
            Intent next = choose((Integer) page[0]);
            assertEquals(((Class) page[1]).getName(), next.getStringExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME));
            SingleContainerActivity opened = Robolectric.buildActivity(SingleContainerActivity.class, next).setup().get();
            assertEquals(page[2], opened.getActionBar().getTitle());
            // page[0] is a boxed Integer and the checked position is autoboxed, so the two compare
            // by equals.
            assertEquals(page[0], ((ListView) opened.findViewById(R.id.drawer_list)).getCheckedItemPosition());
        }
        // Position 5 starts SettingsActivity rather than a fragment page, so its intent is checked
        // by component.
        assertEquals(SettingsActivity.class.getName(), choose(5).getComponent().getClassName());
    }

    @Test
    public void drawerEntriesAreReadFromIdSizeTitleAndIcon() {
        SingleContainerActivity activity = Backend.openPage(HoroscopeFragment.class, false);
        ListView list = activity.findViewById(R.id.drawer_list);
        // Row kinds: image at 0, large at 1 and small at 5. Rows 2 to 4 are not checked here.
        assertTrue(list.getAdapter().getItem(0) instanceof NavigationDrawerListAdapter.NavigationDrawerImageItem);
        assertTrue(list.getAdapter().getItem(1) instanceof NavigationDrawerListAdapter.NavigationDrawerLargeItem);
        assertTrue(list.getAdapter().getItem(5) instanceof NavigationDrawerListAdapter.NavigationDrawerSmallItem);
        // "Horoskop;Mein Horoskop": the action bar takes the first part, the drawer the second
        assertEquals("Horoskop", activity.getActionBar().getTitle());
        assertEquals("Mein Horoskop", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText());
        assertEquals("Liebeshoroskop", ((TextView) list.getAdapter().getView(3, null, list).findViewById(android.R.id.text1)).getText());
        // Maps an entry id to its list position, with -1 for an unknown id. debug-settings sits at
        // 7, the Entwickler row above.
        assertEquals(7, activity.getOrdinalOfMenuItem("debug-settings"));
        assertEquals(-1, activity.getOrdinalOfMenuItem("unknown"));
    }

    @Test
    public void backLeavesTheHoroscopePageButReturnsToItFromAnyOther() throws Exception {
        SingleContainerActivity tarot = Backend.openPage(TarotFragment.class, false);
        // Back on any page other than the horoscope page starts the horoscope page.
        tarot.onBackPressed();
        Intent next = shadowOf(tarot).getNextStartedActivity();
        assertEquals(HoroscopeFragment.class.getName(), next.getStringExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME));

        SingleContainerActivity horoscope = Robolectric.buildActivity(SingleContainerActivity.class, next).setup().get();
        assertFalse(horoscope.isFinishing());
        // Back on the horoscope page starts nothing and finishes the activity.
        horoscope.onBackPressed();
        assertNull(shadowOf(horoscope).getNextStartedActivity());
        assertTrue(horoscope.isFinishing());
    }
}
