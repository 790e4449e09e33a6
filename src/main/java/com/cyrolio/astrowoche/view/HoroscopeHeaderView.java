/*
 * A parallax header that sizes its height from its width at a ratio of 5.5 and draws an optional
 * line of text centred over the image. The text paint and position are built in the onInit hook,
 * which the parent runs after scaling the bitmap, so text set later is not drawn until onInit runs
 * again.
 */
package com.cyrolio.astrowoche.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.cyrolio.android.util.DimensionUtils;
import com.cyrolio.astrowoche.R;

public class HoroscopeHeaderView extends ParallaxImageView {

    private static final String TAG = HoroscopeHeaderView.class.getName();

    /**
     * For example, a header 1100 px wide becomes Math.round(1100 / 5.5) = 200 px tall.
     */
    private static float DAY_HOROSCOPE_HEADER_IMAGE_RATIO = 5.5f;

    private Paint textPaint;
    private int textX;
    private int textY;
    private String text;

    public HoroscopeHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HoroscopeHeaderView(Context context) {
        super(context);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setText(int resId) {
        setText(getContext().getString(resId));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with a desired size of 0 gives the full spec size for EXACTLY and AT_MOST,
        // and 0 for UNSPECIFIED.
        int measuredWidth = getDefaultSize(0, widthMeasureSpec);
        final int measuredHeight = getDayHoroscopeHeaderImageHeight(measuredWidth);
        // Both sides are passed as EXACTLY, so the parent keeps this size. If the width came out
        // as zero, which happens with an UNSPECIFIED width spec, the parent takes the size from
        // the image instead.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text != null && textPaint != null) {
            canvas.drawText(text, textX, textY, textPaint);
        }
    }

    @Override
    protected void onInit() {
        int width = getMeasuredWidth();
        if (text != null && width > 0) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(getContext().getResources().getColor(R.color.text_light));
            textPaint.setTextSize(getContext().getResources().getDimension(R.dimen.day_horoscope_header_text_size));
            textPaint.setTextAlign(Paint.Align.LEFT);

            float shadowSize = DimensionUtils.getDpInPx(getContext(), 0.5f);
            textPaint.setShadowLayer(shadowSize, shadowSize, shadowSize, getResources().getColor(android.R.color.black));
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            // center the text within the header
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // Text bounds are measured from the baseline, with a negative top, so subtracting top
            // moves the baseline down until the glyphs are centred; e.g. a height of 200 and
            // bounds from -30 to 6 give (200 - 36) / 2 + 30 = 112.
            textX = (width - bounds.width()) / 2;
            textY = ((getMeasuredHeight() - bounds.height()) / 2) - bounds.top;
        }
    }

    private int getDayHoroscopeHeaderImageHeight(int measuredWidth) {
        return Math.round(measuredWidth / DAY_HOROSCOPE_HEADER_IMAGE_RATIO);
    }

}
