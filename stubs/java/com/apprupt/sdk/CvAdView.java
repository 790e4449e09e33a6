// Stand-in for the Apprupt ad SDK's ad view. Ads are not rebuilt here: the view remembers and logs
// the ad space it was asked to load and shows nothing.
package com.apprupt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class CvAdView extends View {

    private int adSpaceId;

    public CvAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(int adSpaceId) {
        this.adSpaceId = adSpaceId;
        Log.i(CvAdView.class.getName(), "load ad space " + adSpaceId);
    }

    public void reloadAd() {
        if (adSpaceId != 0) {
            loadAd(adSpaceId);
        }
    }
}
