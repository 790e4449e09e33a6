/*
 * Displays a card bitmap centered over a parallax background that is cut from the middle of the
 * same card and blurred. The first measure pass after a card is set records the view size and
 * builds the background, and later passes reuse that size exactly. The vertical padding, crop
 * size, border width and blur radius are static, so the first instance to initialize fixes them
 * for every later card in the process.
 */
package com.cyrolio.astrowoche.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

public class TarotCardView extends ParallaxImageView{

    private static final String TAG = TarotCardView.class.getName();
    /**
     * -1 marks that the shared static values below are not computed yet; initBackgroundBitmap
     * replaces it on its first run.
     */
    private static int verticalPadding = -1;
    private static int[] cardBackgroundOrgDims;
    private static int borderWidth;
    private static int blurRadius;

    private Bitmap bitmap;
    private Bitmap backgroundBitmap;

    private int left;

    private Paint paint;
    private int width;
    private int height;

    public TarotCardView(Context context) {
        super(context);
    }

    public TarotCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Once a background exists the view size is already known, so the background is rebuilt at
        // once; otherwise a layout pass builds it in onMeasure.
        if(this.backgroundBitmap != null) {
            this.initBackgroundBitmap();
            super.setBitmap(this.backgroundBitmap);
        } else {
            this.requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first pass after a card arrives measures from the specs; after that the stored
        // width and height are forced with EXACTLY specs.
        if(bitmap != null && backgroundBitmap == null) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

            width = getMeasuredWidth();
            height = getMeasuredHeight();
            this.initBackgroundBitmap();
            super.setBitmap(this.backgroundBitmap);
        } else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(this.backgroundBitmap != null && paint != null) {

            Log.v(TAG, String.format("draw: %d / %d", width, height));

            // Drawn after super so the sharp card lies on top, centered horizontally and offset by
            // the shared vertical padding.
            canvas.drawBitmap(bitmap, left, verticalPadding, paint);
        }
    }

    @Override
    protected void onInit() {
        Log.v(TAG, "onInit");
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private void initBackgroundBitmap() {
        Log.v(TAG, "initBackgroundBitmap");

        boolean needsInit = verticalPadding == -1;
        if(needsInit) {
            verticalPadding = (height - bitmap.getHeight()) / 2;

            cardBackgroundOrgDims = new int[2];

            borderWidth = getResources().getDimensionPixelSize(R.dimen.tarot_card_border_width);
            blurRadius = getResources().getDimensionPixelSize(R.dimen.tarot_card_blur_radius);
        }

        left = (width - bitmap.getWidth()) / 2;

        if(needsInit) {
            // calculate the parallax scale ratio
            int largerWidth = getLargerWidth(width);
            // The height grows by the same number of pixels as the width; for example, width 1000,
            // larger width 1200 and height 1600 give 1800 and a ratio of 0.667.
            int largerHeight = height + largerWidth - width;
            float ratio = largerWidth / (float) largerHeight;

            Log.v(TAG, String.format("ratio: %f (%d -> %d / %d -> %d)", ratio,
                    width, largerWidth, height, largerHeight));

            // calculate the tarot-card background size
            cardBackgroundOrgDims[0] = bitmap.getWidth() - borderWidth * 2;
            // The crop is the card width minus both borders, with its height set by the parallax
            // ratio: a 600 px card with 20 px borders gives 560 by round(560 / 0.667) = 840.
            cardBackgroundOrgDims[1] = Math.round(cardBackgroundOrgDims[0] / ratio);
        }

        // Centers the crop in the card; with the numbers above and a 900 px tall card this gives
        // xPos 20 and yPos 30. createBitmap throws if the crop does not fit inside the card.
        int xPos = (bitmap.getWidth() - cardBackgroundOrgDims[0]) / 2;
        int yPos = (bitmap.getHeight() - cardBackgroundOrgDims[1]) / 2;

        Log.v(TAG, String.format("original background-dims: %d / %d",
                cardBackgroundOrgDims[0], cardBackgroundOrgDims[1]));

        backgroundBitmap = Bitmap.createBitmap(bitmap, xPos, yPos, cardBackgroundOrgDims[0], cardBackgroundOrgDims[1]);
        backgroundBitmap = AstrowocheUtils.getBlurredImage(backgroundBitmap, blurRadius);

        super.setBitmap(backgroundBitmap);
    }
}
