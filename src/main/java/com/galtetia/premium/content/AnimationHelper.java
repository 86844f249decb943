/*
 * Static helpers that start view animations at once and keep no state. They cross-fade a
 * TransitionDrawable background, interpolate between two colors through a listener, and fade a
 * view in or out while switching its visibility. They can also grow a view to its natural height
 * or shrink it away.
 */
package com.galtetia.premium.content;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class AnimationHelper {

    private static final String LOG_TAG = "AnimationHelper";

    /**
     * The background must be a TransitionDrawable: the null check only catches a missing
     * background, and any other drawable type fails the cast below.
     */
    public static void animateTransitionDrawable(View view, int duration, boolean isReverse) {
        // Non-null view is required
        if (view == null) {
            Log.e(LOG_TAG, "View cannot be null");
            return;
        }

        // If duration is not
        // specified, default duration is set
        final int DEFAULT_DURATION = 250;
        // Zero or a negative duration falls back to 250 ms.
        if (duration <= 0) {
            duration = DEFAULT_DURATION;
        }

        TransitionDrawable transition = (TransitionDrawable) view.getBackground();

        if (transition == null) {
            Log.e(LOG_TAG, "Background is not transition drawable");
            return;
        }

        // false runs the transition from the first layer to the second; true runs it back.
        if (!isReverse) {
            transition.startTransition(duration);
        } else {
            transition.reverseTransition(duration);
        }
    }

    /**
     * The animator yields interpolated ARGB ints that the listener must read and apply itself;
     * with a null listener it runs with no visible effect.
     */
    public static void animateColorChange(int startColor, int endColor, int duration, ValueAnimator.AnimatorUpdateListener updateListener) {
        // If duration is not
        // specified, default duration is set
        final int DEFAULT_DURATION = 250;
        if (duration <= 0) {
            duration = DEFAULT_DURATION;
        }

        // ArgbEvaluator blends alpha, red, green and blue separately rather than the packed int.
        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        anim.setDuration(duration);
        if (updateListener != null) {
            anim.addUpdateListener(updateListener);
        }

        anim.start();
    }

    public static void animateFadeIn(View view, int duration) {
        // Acts only when the view is not yet visible, so repeated calls don't restart the fade;
        // duration gets no default here.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
            animation1.setInterpolator(new DecelerateInterpolator());
            animation1.setDuration(duration);
            // Keeps the final alpha applied after the animation ends.
            animation1.setFillAfter(true);
            view.startAnimation(animation1);
        }
    }

    public static void animateFadeOut(final View view, int duration) {
        if (view.getVisibility() == View.VISIBLE) {
            Animation animation1 = new AlphaAnimation(1.0f, 0.0f);
            animation1.setInterpolator(new DecelerateInterpolator());
            animation1.setDuration(duration);
            animation1.setFillAfter(true);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE, not just transparent, so the view stops taking layout space once
                    // faded.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation1);
        }
    }

    public static void animateExpand(final View v) {
        // Measures at the parent's exact width with unbounded height to learn the natural height;
        // the parent must be a View and already laid out.
        int matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        int wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(matchParentMeasureSpec, wrapContentMeasureSpec);
        final int targetHeight = v.getMeasuredHeight();

        // Starts from 1px and only then shows the view, so it appears almost hidden before
        // growing.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame restores WRAP_CONTENT so later content changes still resize the
                // view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void animateCollapse(final View v) {
        // Shrinks from the last measured height, so the view must have been measured already.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // For example 200px at interpolatedTime 0.25 gives 200 - 50 = 150px.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }
}
