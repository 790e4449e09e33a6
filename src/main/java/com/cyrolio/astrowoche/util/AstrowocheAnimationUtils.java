package com.cyrolio.astrowoche.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AstrowocheAnimationUtils {
    private static final String TAG = AstrowocheAnimationUtils.class.getName();

    /**
     * Holds only static helpers. The constructor throws so the class is never instantiated.
     */
    private AstrowocheAnimationUtils() {
        throw new RuntimeException();
    }

    private static final int ANIMATION_DURATION_HOROSCOPE_HEADER_MILLIS = 700;
    private static final int ANIMATION_DURATION_CONTENT_BOX_MILLIS = 500;
    private static final int ANIMATION_DURATION_FADE_OUT_VIEW_MILLIS = 500;

    @SuppressLint("NewApi")
    public static void resizeHoroscopeHeader(final View signInfoParent, final int signInfoAreaHeight, final boolean enlarge) {
        // A height of zero or less leaves the view untouched in both directions.
        if (signInfoAreaHeight > 0) {
            final int heightStart = enlarge ? 0 :signInfoAreaHeight;
            final int heightEnd = enlarge ? signInfoAreaHeight : 0;

            // ValueAnimator requires API 11. Older devices jump straight to the end height without
            // animating.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator anim = ValueAnimator.ofInt(heightStart, heightEnd);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (Integer) valueAnimator.getAnimatedValue();
                        setViewHeight(signInfoParent, value);
                    }
                });
                anim.setDuration(ANIMATION_DURATION_HOROSCOPE_HEADER_MILLIS);
                anim.start();
            } else {
                setViewHeight(signInfoParent, heightEnd);
            }
        }
    }

    @SuppressLint("NewApi")
    public static void resizeContentBox(final View contentBox, final int heightEnd, Animator.AnimatorListener animListener) {
        // Starts from the current laid-out height, which is 0 if the view has not been measured
        // yet.
        final int heightStart = contentBox.getHeight();
        // Below API 11, animListener is never called, because the height is set directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ValueAnimator anim = ValueAnimator.ofInt(heightStart, heightEnd);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (Integer) valueAnimator.getAnimatedValue();
                    setViewHeight(contentBox, value);
                }
            });
            anim.setDuration(ANIMATION_DURATION_CONTENT_BOX_MILLIS);

            if (animListener != null) {
                anim.addListener(animListener);
            }

            anim.start();
        } else {
            setViewHeight(contentBox, heightEnd);
        }
    }

    public static void fadeOutView(View view, Animation.AnimationListener animationListener) {
        // Without fillAfter, the view is drawn fully opaque again when the animation ends. To keep
        // it hidden, hide it in the listener.
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(ANIMATION_DURATION_FADE_OUT_VIEW_MILLIS);

        if (animationListener != null) {
            anim.setAnimationListener(animationListener);
        }
        view.startAnimation(anim);
    }

    /**
     * The view must already have LayoutParams, which normally come from its parent. Otherwise lp
     * is null.
     */
    private static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }
}
