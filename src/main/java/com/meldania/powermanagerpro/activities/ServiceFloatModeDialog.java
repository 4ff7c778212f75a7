package com.meldania.powermanagerpro.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.meldania.powermanagerpro.R;

/**
 * A service that keeps the launcher icon floating in its own window. The icon can be dragged and
 * snaps to the nearer side edge. A tap opens the popup power menu with the extra STOP, so the menu
 * offers to stop this service.
 */
public class ServiceFloatModeDialog extends Service {

    private SharedPreferences.Editor mEditor;

    private WindowManager mWindowManager;

    private GestureDetector mGestureDetector;

    private Integer mInitCoordinatesX;
    private Integer mInitCoordinatesY;
    private Integer mInitMarginX;
    private Integer mInitMarginY;
    private Integer mCoordinatesX;

    private ImageView mChatHead;

    private Point mPoint = new Point();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mEditor = SP.edit();

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return true;
            }
        });
        mChatHead = new ImageView(this);
        mChatHead.setImageResource(R.mipmap.ic_launcher);

        mWindowManager.getDefaultDisplay().getSize(mPoint);

        // The head starts at the position saved by the last snap, or at (0, 560).
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = SP.getInt("x", 0);
        params.y = SP.getInt("y", 560);
        mWindowManager.addView(mChatHead, params);

        mChatHead.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCoordinatesX = (int) event.getRawX();
                int mCoordinatesY = (int) event.getRawY();
                // A confirmed single tap opens the popup menu. Any other event moves the head.
                if (mGestureDetector.onTouchEvent(event)) {
                    startActivity(new Intent(getApplicationContext(), RebootDialogActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("STOP", true));
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mInitCoordinatesX = mCoordinatesX;
                        mInitCoordinatesY = mCoordinatesY;
                        mInitMarginX = params.x;
                        mInitMarginY = params.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        params.x = mInitMarginX + mCoordinatesX - mInitCoordinatesX;
                        params.y = mInitMarginY + mCoordinatesY - mInitCoordinatesY;
                        mWindowManager.updateViewLayout(mChatHead, params);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Y is kept between the top and the bottom less the head and a 25 dp
                        // status bar; x snaps to the side nearer the finger.
                        int mMaxY = mPoint.y - (mChatHead.getHeight() + (int) Math.ceil(25 * getResources().getDisplayMetrics().density));
                        params.y = Math.max(0, Math.min(mInitMarginY + mCoordinatesY - mInitCoordinatesY, mMaxY));
                        moveTo(params, mCoordinatesX <= mPoint.x / 2 ? 0 : mPoint.x - mChatHead.getWidth());
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Slides the head from the finger's raw X to the given edge, then saves its position.
     */
    private void moveTo(final WindowManager.LayoutParams params, int x) {
        ValueAnimator mAnimator = ValueAnimator.ofInt(mCoordinatesX, x);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.x = (Integer) valueAnimator.getAnimatedValue();
                mWindowManager.updateViewLayout(mChatHead, params);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mEditor.putInt("x", params.x).putInt("y", params.y).commit();
            }
        });
        mAnimator.setDuration(300);
        mAnimator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatHead != null) mWindowManager.removeView(mChatHead);
    }
}
