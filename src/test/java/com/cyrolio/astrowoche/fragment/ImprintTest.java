package com.cyrolio.astrowoche.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImprintTest {

    @Test
    public void imprintPageLoadsTheImprint() {
        Intent intent = new Intent().putExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME, ImprintFragment.class.getName());
        SingleContainerActivity activity = Robolectric.buildActivity(SingleContainerActivity.class, intent).setup().get();
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.detail_fragment_container)).getChildAt(0);
        assertEquals(activity.getString(R.string.url_imprint), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Impressum", activity.getActionBar().getTitle());
    }
}
