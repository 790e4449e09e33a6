// Stand-in for the Apprupt ad SDK's ad view. Ads are not rebuilt here: the view shows nothing.
package com.apprupt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CvAdView extends View {

    public CvAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
