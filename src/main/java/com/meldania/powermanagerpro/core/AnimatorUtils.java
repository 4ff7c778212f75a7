/*
 * Each method wraps PropertyValuesHolder.ofFloat for one View scale or translation property, so a
 * caller can combine several holders in one ObjectAnimator. The values are passed through
 * unchanged as keyframes.
 */
package com.meldania.powermanagerpro.core;

import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Property holders for the floating menu's item animations.
 */
public class AnimatorUtils {

    /**
     * With a single value, ObjectAnimator starts from the view's current value and animates to it.
     * Two or more values run through each of them in turn.
     */
    public static PropertyValuesHolder scaleX(float... values) {
        return PropertyValuesHolder.ofFloat(View.SCALE_X, values);
    }

    public static PropertyValuesHolder scaleY(float... values) {
        return PropertyValuesHolder.ofFloat(View.SCALE_Y, values);
    }

    public static PropertyValuesHolder translationX(float... values) {
        return PropertyValuesHolder.ofFloat(View.TRANSLATION_X, values);
    }

    public static PropertyValuesHolder translationY(float... values) {
        return PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, values);
    }
}
