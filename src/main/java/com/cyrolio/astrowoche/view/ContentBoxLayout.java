/*
 * A RelativeLayout whose height can be frozen: while measuring is allowed it reports its normal
 * height and remembers it, and after setMeasureAllowed(false) it reports that remembered height
 * instead.
 */
package com.cyrolio.astrowoche.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class ContentBoxLayout extends RelativeLayout {

    private static final String TAG = ContentBoxLayout.class.getName();

    private int smallMeasuredHeight = 0;
    private int largeMeasuredHeight = 0;
    private boolean measureAllowed = true;

    public ContentBoxLayout(Context context) {
        super(context);
    }

    public ContentBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentBoxLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getPreventedHeight() {
        return largeMeasuredHeight;
    }

    public void setMeasureAllowed(boolean measureAllowed) {
        this.measureAllowed = measureAllowed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.v(TAG, String.format("largeMeasuredHeight before: %d", largeMeasuredHeight));
        // Always records the full height the content needs, which getPreventedHeight returns even
        // while the reported height is frozen.
        largeMeasuredHeight = getMeasuredHeight();
        Log.v(TAG, String.format("set largeMeasuredHeight to %d (%d)", largeMeasuredHeight, getMeasuredHeight()));

        if (measureAllowed) {
            // Remembered so that later measures made while frozen can reuse it.
            smallMeasuredHeight = getMeasuredHeight();
        } else {
            Log.v(TAG, String.format("prevented dims: %d / %d", getMeasuredWidth(), getMeasuredHeight()));
            // Keeps the new width but reports the height from the last allowed measure; if no
            // measure was ever allowed, this height is 0.
            setMeasuredDimension(getMeasuredWidth(), smallMeasuredHeight);
        }

        Log.v(TAG, String.format("dims after measure: %d / %d (%d / %d), measure allowed? %s",
                getMeasuredWidth(), getMeasuredHeight(), getWidth(), getHeight(), Boolean.toString(measureAllowed)));
    }
}
