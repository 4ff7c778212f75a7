package com.meldania.powermanagerpro.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that, while clipping is on, draws only inside the circle of the given centre and
 * radius. Animating "ClipRadius" gives the circular reveal below API 21.
 */
public class ClipRevealFrame extends FrameLayout {

    private final Path mPath = new Path();
    private boolean mClipOutLines;
    private float mCenterX, mCenterY, mRadius;

    public ClipRevealFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClipOutLines(boolean clip) {
        mClipOutLines = clip;
        invalidate();
    }

    public void setClipCenter(int x, int y) {
        mCenterX = x;
        mCenterY = y;
    }

    public void setClipRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mClipOutLines) {
            super.draw(canvas);
            return;
        }
        int mSave = canvas.save();
        mPath.reset();
        mPath.addCircle(mCenterX, mCenterY, mRadius, Path.Direction.CW);
        canvas.clipPath(mPath);
        super.draw(canvas);
        canvas.restoreToCount(mSave);
    }
}
