package com.meldania.powermanagerpro;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no hardware renderer, so the platform's circular reveal cannot start on any
 * view; this reveal only runs its course, and lets the menu's other animations and listeners run.
 */
@Implements(ViewAnimationUtils.class)
public class ShadowCircularReveal {
    @Implementation
    protected static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return ValueAnimator.ofFloat(startRadius, endRadius);
    }
}
