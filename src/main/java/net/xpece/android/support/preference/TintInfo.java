package net.xpece.android.support.preference;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.annotation.RestrictTo;

/**
 * Holds a tint color list and its blending mode.
 */
@RestrictTo(RestrictTo.Scope.GROUP_ID)
final class TintInfo {
    /**
     * This is a plain holder with no defaults, so both fields start as null.
     */
    public ColorStateList mTintList;
    public PorterDuff.Mode mTintMode;
}
