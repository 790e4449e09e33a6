/*
 * Checks that the imprint page loads its URL into a WebView under its title, and that the page's
 * link handling still claims a link that no installed app can open.
 */
package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImprintTest {

    @Test
    public void imprintPageLoadsTheImprint() {
        SingleContainerActivity activity = Backend.openPage(ImprintFragment.class, false);
        // The WebView is the only child placed in the detail container.
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.detail_fragment_container)).getChildAt(0);
        assertEquals(activity.getString(R.string.url_imprint), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Impressum", activity.getActionBar().getTitle());
        // a link that no app opens is passed over
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
    }
}
