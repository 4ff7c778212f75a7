/*
 * Runs a floating launcher button over other apps as a started service and opens a full-screen
 * power menu from it. Dragging the button moves its window; on release it is clamped to the screen
 * height and slides to the nearer side edge, and the final position is saved to the default shared
 * preferences for the next start. A single tap hides the button, inflates a fresh overlay, blurs
 * the wallpaper into its background and plays a circular reveal followed by the item animations.
 * Start-intent extras and preference switches together decide which power items are shown. Picking
 * an item plays the reverse animation, removes the overlay, starts the matching activity or stops
 * the service, and then shows the button again.
 */
package com.meldania.powermanagerpro.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.ogaclejapan.arclayout.ArcLayout;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.activities.widget_activities.DownloadMode;
import com.meldania.powermanagerpro.activities.widget_activities.HotReboot;
import com.meldania.powermanagerpro.activities.widget_activities.PowerOff;
import com.meldania.powermanagerpro.activities.widget_activities.Reboot;
import com.meldania.powermanagerpro.activities.widget_activities.RecoveryMode;
import com.meldania.powermanagerpro.activities.widget_activities.SafeMode;
import com.meldania.powermanagerpro.activities.widget_activities.SystemUI;
import com.meldania.powermanagerpro.core.AnimatorUtils;
import com.meldania.powermanagerpro.core.ClipRevealFrame;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;

/**
 * Service callbacks, touch listeners, handler runnables and animator listeners all run on the main
 * thread here, so the fields below are shared between them without any locking.
 */
public class ServiceFloatModeLayout extends Service {

    /**
     * Default preferences: hold the saved "x"/"y" window offset of the button and the per-item
     * switches that VisibilityManager reads to hide menu items.
     */
    private SharedPreferences SP;
    /**
     * One editor is created in onCreate and reused by both snap animations; each put is committed
     * at once.
     */
    private SharedPreferences.Editor mEditor;

    private WindowManager mWindowManager;

    private GestureDetector mGestureDetector;

    /**
     * Recomputed on every drag release and used only for the bottom clamp.
     */
    private Integer StatusBarHeight;
    /**
     * Drag state: mInit* hold the raw finger position and the window offset captured on
     * ACTION_DOWN, mDelta* is the finger movement since then, and mCoordinatesDestination* is the
     * resulting window offset. mCoordinatesX/Y hold the latest raw finger position and also serve
     * as the start value of the snap animation.
     */
    private Integer mCoordinatesDestinationX;
    private Integer mCoordinatesDestinationY;
    private Integer mInitCoordinatesX;
    private Integer mInitCoordinatesY;
    private Integer mInitMarginX;
    private Integer mInitMarginY;
    private Integer mDeltaX;
    private Integer mDeltaY;
    private Integer mCoordinatesX;
    private Integer mCoordinatesY;

    /**
     * Bound to the power-off view; every arc item's show and hide animation flies from and back to
     * this view's position.
     */
    private View mCenterItem;
    private View mHotReboot;
    private View mReboot;
    private View mDownloadMode;
    private View mSafeMode;
    private View mRestartSystemUI;
    private View mRecoveryMode;
    private View mLaunchApp;
    private View mCloseButton;
    private View mStopService;
    /**
     * Bound to the empty_bundle view, which is made visible only while mEmptyBundle is true.
     */
    private View mShouldStopService;
    private ArcLayout mArcLayout;
    private View mRootLayout;
    private View mServiceLayout;
    private ImageView mChatHead;
    private LayoutInflater mLayoutInflater;
    /**
     * A ClipRevealFrame, so the reveal can be driven through its clip properties on builds below
     * Lollipop.
     */
    private ClipRevealFrame mMenuLayout;

    /**
     * All start as true, so every power item stays hidden until a Bundle arrives. Once one does, a
     * missing key reads as false from getBoolean, which shows that item unless its preference
     * hides it.
     */
    private Boolean mPowerOffHidden = true;
    private Boolean mRebootHidden = true;
    private Boolean mHotRebootHidden = true;
    private Boolean mRecoveryModeHidden = true;
    private Boolean mDownloadModeHidden = true;
    private Boolean mSafeModeHidden = true;
    private Boolean mRestartSystemUiHidden = true;
    private Boolean mEmptyBundle = false;
    /**
     * Reset to false each time an overlay is inflated and set by the first HideButtons call, so a
     * second tap during the hide animation does nothing.
     */
    private Boolean mMenuHiding = false;

    /**
     * Display size in pixels, filled in onCreate and used for the bottom clamp and for choosing
     * and reaching the snap edge.
     */
    private Point mPoint = new Point();

    /**
     * Last extras seen; a start without extras replaces it with null, and the flags then keep
     * their earlier values.
     */
    private Bundle mBundle;

    /**
     * Reads the same extras as onStartCommand but returns null, so binding gives callers no
     * interface. Unlike onStartCommand, a non-null intent here leaves mEmptyBundle unchanged.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            mBundle = intent.getExtras();
        } else {
            mEmptyBundle = true;
        }
        // getExtras returns null for an intent without extras, in which case none of the flags
        // change.
        if (mBundle != null) {
            mPowerOffHidden = mBundle.getBoolean("POWER_OFF");
            mRebootHidden = mBundle.getBoolean("REBOOT");
            mHotRebootHidden = mBundle.getBoolean("HOT_REBOOT");
            mRecoveryModeHidden = mBundle.getBoolean("RECOVERY_MODE");
            mDownloadModeHidden = mBundle.getBoolean("DOWNLOAD_MODE");
            mSafeModeHidden = mBundle.getBoolean("SAFE_MODE");
            mRestartSystemUiHidden = mBundle.getBoolean("SYSTEMUI");
        }

        return null;
    }

    /**
     * Can run many times for one instance; each start rereads the flags, which take effect the
     * next time the menu is opened, because VisibilityManager runs only at open time.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            mBundle = intent.getExtras();
            mEmptyBundle = false;
        } else {
            // START_STICKY lets the system restart the service with a null intent. Until it is
            // started again with an intent, every opened menu also shows the empty_bundle view.
            mEmptyBundle = true;
        }
        // Example: extras holding only REBOOT=false set every flag to false, since absent keys
        // also read as false, so every item shows unless a preference hides it.
        if (mBundle != null) {
            mPowerOffHidden = mBundle.getBoolean("POWER_OFF");
            mRebootHidden = mBundle.getBoolean("REBOOT");
            mHotRebootHidden = mBundle.getBoolean("HOT_REBOOT");
            mRecoveryModeHidden = mBundle.getBoolean("RECOVERY_MODE");
            mDownloadModeHidden = mBundle.getBoolean("DOWNLOAD_MODE");
            mSafeModeHidden = mBundle.getBoolean("SAFE_MODE");
            mRestartSystemUiHidden = mBundle.getBoolean("SYSTEMUI");
        }

        return START_STICKY;
    }

    /**
     * Creates the button window once per service instance; the touch listener attached here drives
     * both dragging and opening the menu.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();

        SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mEditor = SP.edit();

        // With nothing saved yet, the button appears at the left edge, 560 px below the top.
        final int x = SP.getInt("x", 0);
        final int y = SP.getInt("y", 560);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mGestureDetector = new GestureDetector(this, new SingleTapConfirm());
        mChatHead = new ImageView(this);
        mChatHead.setImageResource(R.mipmap.ic_launcher);

        // Filled once here; later drags and snaps all use this size.
        mWindowManager.getDefaultDisplay().getSize(mPoint);

        // TYPE_PHONE lets the window float above other apps, and FLAG_NOT_FOCUSABLE leaves key
        // input with the app underneath. Top|start gravity makes params.x/y offsets from the
        // top-left corner, the same values the snap animations later save.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        mWindowManager.addView(mChatHead, params);
        // Only the listener registration is inside the try; the addView call above is not covered.
        try {
            mChatHead.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("InflateParams")
                public boolean onTouch(View v, MotionEvent event) {
                    // This is the window's own params object, so changing it and calling
                    // updateViewLayout moves the button window.
                    final WindowManager.LayoutParams params = (WindowManager.LayoutParams) mChatHead.getLayoutParams();
                    mCoordinatesX = (int) event.getRawX();
                    mCoordinatesY = (int) event.getRawY();
                    boolean consumed;
                    // SingleTapConfirm makes onTouchEvent return true only on the up event of a
                    // single tap, so drags and presses fall through to the else branch.
                    if (mGestureDetector.onTouchEvent(event)) {
                        // Hidden while the menu is open; HideMenu makes it visible again when the
                        // hide animation ends.
                        mChatHead.setVisibility(View.GONE);
                        // A full-screen, translucent, non-focusable window stacked above the
                        // button that hosts the menu.
                        WindowManager.LayoutParams overlay = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        // Inflated anew on every open, and every view field below is rebound to
                        // it, so listeners and animations always act on the current overlay.
                        mServiceLayout = mLayoutInflater.inflate(R.layout.service_layout, null);
                        mMenuHiding = false;
                        mWindowManager.addView(mServiceLayout, overlay);
                        mRootLayout = mServiceLayout.findViewById(R.id.root_layout);
                        mMenuLayout = mServiceLayout.findViewById(
                                R.id.menu_layout);
                        mArcLayout = mServiceLayout.findViewById(R.id.arc_layout);
                        mCloseButton = mServiceLayout.findViewById(R.id.close_button_service);
                        mCenterItem = mServiceLayout.findViewById(R.id.power_off_service);
                        mReboot = mServiceLayout.findViewById(R.id.reboot_service);
                        mHotReboot = mServiceLayout.findViewById(R.id.hot_reboot_service);
                        mRecoveryMode = mServiceLayout.findViewById(R.id.recovery_mode_service);
                        mDownloadMode = mServiceLayout.findViewById(R.id.download_mode_service);
                        mSafeMode = mServiceLayout.findViewById(R.id.safe_mode_service);
                        mRestartSystemUI = mServiceLayout.findViewById(R.id.restart_system_ui_service);
                        mLaunchApp = mServiceLayout.findViewById(R.id.launch_app_service);
                        mStopService = mServiceLayout.findViewById(R.id.stop_service);
                        mShouldStopService = mServiceLayout.findViewById(R.id.empty_bundle);
                        mRootLayout.setVisibility(View.VISIBLE);
                        // Item visibility is applied before any animation is built, so the layout
                        // reflects both the extras and the preferences.
                        VisibilityManager();
                        if (mEmptyBundle) {
                            mShouldStopService.setVisibility(View.VISIBLE);
                        }
                        // Delays the close by 200 ms, then hides with a null action, which only
                        // removes the overlay.
                        mCloseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        HideButtons(view, null);
                                    }
                                }, 200);
                            }
                        });

                        // Each item hides the menu with the close button as the circle center and
                        // passes an action code that HideMenu's switch reads: 0–6 power actions, 7
                        // opens the app, 99 stops the service.
                        mLaunchApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HideButtons(mCloseButton, 7);
                            }
                        });

                        mStopService.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HideButtons(mCloseButton, 99);
                            }
                        });

                        mCenterItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HideButtons(mCloseButton, 0);
                            }
                        });

                        mReboot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HideButtons(mCloseButton, 1);
                            }
                        });

                        mHotReboot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HideButtons(mCloseButton, 2);
                            }
                        });

                        mRecoveryMode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HideButtons(mCloseButton, 3);
                            }
                        });

                        mDownloadMode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HideButtons(mCloseButton, 4);
                            }
                        });

                        mSafeMode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HideButtons(mCloseButton, 5);
                            }
                        });

                        mRestartSystemUI.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HideButtons(mCloseButton, 6);
                            }
                        });

                        // The 100 ms delay gives the newly added overlay time for a layout pass,
                        // so mRootLayout has a non-zero width and height before the wallpaper is
                        // scaled to it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    WallpaperManager mWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                                    Drawable mWallpaper = mWallpaperManager.getDrawable();
                                    Bitmap mBitmap = ((BitmapDrawable) mWallpaper).getBitmap();
                                    // Scaled to the root size with filtering so the blurred image
                                    // fills the menu exactly; for example, a 2160×1920 wallpaper
                                    // becomes 1080×1920.
                                    mBitmap = Bitmap.createScaledBitmap(mBitmap, mRootLayout.getWidth(), mRootLayout.getHeight(), true);
                                    Bitmap mBlurredBitmap = Blur(mBitmap);
                                    BitmapDrawable mBackground = new BitmapDrawable(getResources(), mBlurredBitmap);
                                    mMenuLayout.setBackground(mBackground);
                                } else {
                                    mMenuLayout.setBackgroundColor(Color.WHITE);
                                }
                                // The reveal is centered on the button's own bounds and grows from
                                // its radius to cover the root layout.
                                ShowButtons(mChatHead);
                            }
                        }, 100);
                        // Only the tap path reports the event as consumed.
                        consumed = true;
                    } else {
                        switch (event.getAction()) {
                            // ACTION_DOWN has no break and falls into ACTION_MOVE: the delta is
                            // then zero and the window is laid out at its current offset.
                            case MotionEvent.ACTION_DOWN:
                                mInitCoordinatesX = mCoordinatesX;
                                mInitCoordinatesY = mCoordinatesY;
                                mInitMarginX = params.x;
                                mInitMarginY = params.y;

                            case MotionEvent.ACTION_MOVE:
                                // Example: down at raw (300, 800) with offset (0, 560), move to
                                // (350, 900) gives a delta of (50, 100) and a new offset of (50,
                                // 660).
                                mDeltaX = mCoordinatesX - mInitCoordinatesX;
                                mDeltaY = mCoordinatesY - mInitCoordinatesY;

                                mCoordinatesDestinationX = mInitMarginX + mDeltaX;
                                mCoordinatesDestinationY = mInitMarginY + mDeltaY;

                                params.x = mCoordinatesDestinationX;
                                params.y = mCoordinatesDestinationY;

                                mWindowManager.updateViewLayout(mChatHead, params);
                                break;

                            // Only drags reach this case, since the up event of a tap is consumed
                            // by the gesture detector branch above.
                            case MotionEvent.ACTION_UP:
                                mDeltaX = mCoordinatesX - mInitCoordinatesX;
                                mDeltaY = mCoordinatesY - mInitCoordinatesY;

                                mCoordinatesDestinationX = mInitMarginX + mDeltaX;
                                mCoordinatesDestinationY = mInitMarginY + mDeltaY;

                                StatusBarHeight = getStatusBarHeight();

                                // Keeps the button on screen vertically. Example: height 1920,
                                // button 144 px, status bar 75 px; a destination of 1800 gives
                                // 1800 + 219 > 1920, so y becomes 1920 − 219 = 1701.
                                if (mCoordinatesDestinationY < 0) {
                                    mCoordinatesDestinationY = 0;
                                } else if (mCoordinatesDestinationY + (mChatHead.getHeight() + StatusBarHeight) > mPoint.y) {
                                    mCoordinatesDestinationY = mPoint.y - (mChatHead.getHeight() + StatusBarHeight);
                                }

                                // Only y is written here; x keeps its last move value until the
                                // snap animation overwrites it.
                                params.y = mCoordinatesDestinationY;
                                setPosition();
                        }
                        // Every non-tap event returns false.
                        consumed = false;
                    }
                    return consumed;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the edge from the raw finger x, not the button's position. Example: on a screen 1080
     * px wide, a release at x = 540 snaps left and x = 541 snaps right.
     */
    private void setPosition() {
        if (mCoordinatesX <= mPoint.x / 2) {
            moveToLeft();
        } else {
            moveToRight();
        }
    }

    /**
     * Computes the reveal center from v's bounds and a radius long enough to reach the farthest
     * corner of the root layout.
     */
    private void ShowButtons(View v) {
        int cx = (v.getLeft() + v.getRight()) / 2;
        int cy = (v.getTop() + v.getBottom()) / 2;

        float radiusOfFab = 1f * v.getWidth() / 2f;

        // Example: root 1080×1920 and center (72, 72) give hypot(1008, 1848) ≈ 2105.
        float radiusFromFabToRoot = (float) Math.hypot(
                Math.max(cx, mRootLayout.getWidth() - cx),
                Math.max(cy, mRootLayout.getHeight() - cy));

        ShowMenu(cx, cy, radiusOfFab, radiusFromFabToRoot);
    }

    private void HideButtons(View v, Integer mAction) {
        // Only the first tap hides the open menu; the overlay can be removed only once.
        if (mMenuHiding)
            return;
        mMenuHiding = true;
        // These three controls fade out at once, before the item animations start.
        mCloseButton.animate().alpha(0);
        mLaunchApp.animate().alpha(0);
        mStopService.animate().alpha(0);

        int cx = (v.getLeft() + v.getRight()) / 2;
        int cy = (v.getTop() + v.getBottom()) / 2;

        float radiusOfFab = 1f * v.getWidth() / 2f;

        float radiusFromFabToRoot = (float) Math.hypot(
                Math.max(cx, mRootLayout.getWidth() - cx),
                Math.max(cy, mRootLayout.getHeight() - cy));

        // The radii are passed in the reverse order from ShowButtons, so the circle shrinks from
        // full coverage down to the button's radius.
        HideMenu(cx, cy, radiusFromFabToRoot, radiusOfFab, mAction);
    }

    /**
     * Plays the animations one after another: the 200 ms reveal, then the center item, then each
     * arc child at 50 ms each. With n arc children, this takes about 200 + 50 × (n + 1) ms.
     */
    private void ShowMenu(int cx, int cy, float startRadius, float endRadius) {
        // The frame must be visible before the reveal starts, or nothing is drawn while it runs.
        mMenuLayout.setVisibility(View.VISIBLE);

        List<Animator> animList = new ArrayList<>();

        Animator mRevealAnimation = createCircularReveal(mMenuLayout, cx, cy, startRadius, endRadius);
        mRevealAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // The close, launch and stop controls fade in only once the reveal has finished.
        mRevealAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mCloseButton.animate().alpha(1);

                mLaunchApp.animate().alpha(1);

                mStopService.animate().alpha(1);
            }
        });
        mRevealAnimation.setDuration(200);
        animList.add(mRevealAnimation);

        animList.add(createShowItemAnimator(mCenterItem));

        // GONE children are animated too and still take their 50 ms slot in the sequence.
        int len = mArcLayout.getChildCount();
        for (int i = 0; i < len; i++) {
            animList.add(createShowItemAnimator(mArcLayout.getChildAt(i)));
        }

        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playSequentially(animList);

        mAnimatorSet.start();
    }

    /**
     * Mirrors ShowMenu in reverse: arc children from last to first, then the center item, then the
     * shrinking reveal, whose end listener tears down the overlay and runs the chosen action.
     */
    private void HideMenu(int cx, int cy, float startRadius, float endRadius, final Integer mAction) {
        List<Animator> animList = new ArrayList<>();

        for (int i = mArcLayout.getChildCount() - 1; i >= 0; i--) {
            animList.add(createHideItemAnimator(mArcLayout.getChildAt(i)));
        }
        animList.add(createHideItemAnimator(mCenterItem));

        Animator mRevealAnimation = createCircularReveal(mMenuLayout, cx, cy, startRadius, endRadius);
        mRevealAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mRevealAnimation.setDuration(200);
        mRevealAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Everything in this listener runs only after the whole sequence has finished, so
                // the overlay stays in place until the last frame.
                mRootLayout.setVisibility(View.GONE);

                mCloseButton.animate().alpha(0);

                mLaunchApp.animate().alpha(0);

                mStopService.animate().alpha(0);

                // Clears the arc children before the overlay window is removed; the next open
                // inflates fresh views.
                mArcLayout.removeAllViews();

                mWindowManager.removeView(mServiceLayout);

                // A null action, from the close button, only closes the menu.
                if (mAction != null) {
                    switch (mAction) {
                        case 0:
                            Intent PowerOffIntent = new Intent(getApplicationContext(), PowerOff.class);
                            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                            // non-activity context such as the application context; together with
                            // CLEAR_TASK, any existing task for the activity is cleared first.
                            PowerOffIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(PowerOffIntent);
                            break;
                        case 1:
                            Intent RebootIntent = new Intent(getApplicationContext(), Reboot.class);
                            RebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(RebootIntent);
                            break;
                        case 2:
                            Intent HotRebootIntent = new Intent(getApplicationContext(), HotReboot.class);
                            HotRebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(HotRebootIntent);
                            break;
                        case 3:
                            Intent RecoveryModeIntent = new Intent(getApplicationContext(), RecoveryMode.class);
                            RecoveryModeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(RecoveryModeIntent);
                            break;
                        case 4:
                            Intent DownloadModeIntent = new Intent(getApplicationContext(), DownloadMode.class);
                            DownloadModeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(DownloadModeIntent);
                            break;
                        case 5:
                            Intent SafeModeIntent = new Intent(getApplicationContext(), SafeMode.class);
                            SafeModeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(SafeModeIntent);
                            break;
                        case 6:
                            Intent SystemUiIntent = new Intent(getApplicationContext(), SystemUI.class);
                            SystemUiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(SystemUiIntent);
                            break;
                        case 7:
                            Intent launchAppIntent = new Intent(getApplicationContext(), MainActivity.class);
                            launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(launchAppIntent);
                            // Stops the service after opening the app; onDestroy then removes the
                            // button window.
                            stopSelf();
                            break;
                        case 99:
                            stopSelf();
                            break;
                    }
                }

                // Runs after every action, including those that call stopSelf above.
                mChatHead.setVisibility(View.VISIBLE);
            }
        });
        animList.add(mRevealAnimation);

        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playSequentially(animList);

        mAnimatorSet.start();
    }

    /**
     * Puts the item at the center item's position with scale 0, then animates it out to its own
     * place at full size. Example: center at (500, 900) and item at (300, 600) give a start offset
     * of (200, 300).
     */
    private Animator createShowItemAnimator(View item) {

        float dx = mCenterItem.getX() - item.getX();
        float dy = mCenterItem.getY() - item.getY();

        // The starting state is applied immediately, because the animator waits its turn in the
        // sequence and the item would otherwise appear at full size until then.
        item.setScaleX(0f);
        item.setScaleY(0f);
        item.setTranslationX(dx);
        item.setTranslationY(dy);

        Animator anim = ObjectAnimator.ofPropertyValuesHolder(
                item,
                AnimatorUtils.scaleX(0f, 1f),
                AnimatorUtils.scaleY(0f, 1f),
                AnimatorUtils.translationX(dx, 0f),
                AnimatorUtils.translationY(dy, 0f)
        );

        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(50);

        return anim;
    }

    /**
     * Reverse of createShowItemAnimator: shrinks the item to scale 0 while moving it onto the
     * center item.
     */
    private Animator createHideItemAnimator(final View item) {
        float dx = mCenterItem.getX() - item.getX();
        float dy = mCenterItem.getY() - item.getY();

        Animator mAnimator = ObjectAnimator.ofPropertyValuesHolder(
                item,
                AnimatorUtils.scaleX(1f, 0f),
                AnimatorUtils.scaleY(1f, 0f),
                AnimatorUtils.translationX(0f, dx),
                AnimatorUtils.translationY(0f, dy)
        );

        mAnimator.setInterpolator(new DecelerateInterpolator());

        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The translation is reset after the move, while the scale stays at 0, so the item
                // remains invisible in its own place.
                item.setTranslationX(0f);
                item.setTranslationY(0f);
            }
        });

        mAnimator.setDuration(50);

        return mAnimator;
    }

    /**
     * Returns an unstarted animator; callers set the duration, interpolator and listeners and then
     * place it in an AnimatorSet.
     */
    private Animator createCircularReveal(
            final ClipRevealFrame view,
            int x, int y, float startRadius, float endRadius) {
        Animator mReveal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mReveal = ViewAnimationUtils.createCircularReveal(view, x, y, startRadius, endRadius);
        } else {
            // Below Lollipop, the frame itself clips to a circle around (x, y) while its radius is
            // animated.
            view.setClipOutLines(true);
            view.setClipCenter(x, y);

            // ObjectAnimator resolves the name "ClipRadius" to a setClipRadius setter on the view
            // by reflection, so that setter must keep a matching name.
            mReveal = ObjectAnimator.ofFloat(view, "ClipRadius", startRadius, endRadius);
            mReveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clipping is switched off once the radius animation ends.
                    view.setClipOutLines(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        return mReveal;
    }

    /**
     * Slides the button to x = 0 over 300 ms, then saves its final offset.
     */
    private void moveToLeft() {
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) mChatHead.getLayoutParams();
        params.x = 0;

        // The animator takes its end value from params.x now; the update listener then overwrites
        // params.x on every frame, starting from the finger's raw x.
        ValueAnimator mAnimator = ValueAnimator.ofInt(mCoordinatesX, params.x);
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
                // Saves the final x and the clamped y from the release; onCreate reads these back
                // the next time the service is created.
                mEditor.putInt("x", params.x).commit();
                mEditor.putInt("y", params.y).commit();
            }
        });

        mAnimator.setDuration(300);

        mAnimator.start();
    }

    private void moveToRight() {
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) mChatHead.getLayoutParams();
        // Right edge: screen width minus button width; for example, 1080 − 144 = 936.
        params.x = mPoint.x - mChatHead.getWidth();

        ValueAnimator mAnimator = ValueAnimator.ofInt(mCoordinatesX, params.x);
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
                mEditor.putInt("x", params.x).commit();
                mEditor.putInt("y", params.y).commit();
            }
        });

        mAnimator.setDuration(300);

        mAnimator.start();
    }

    /**
     * A fixed 25 dp converted to pixels and rounded up; for example, density 2.625 gives
     * ceil(65.625) = 66.
     */
    private int getStatusBarHeight() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    @Contract("null -> null")
    private Bitmap Blur(Bitmap image) {
        if (null == image) return null;

        Bitmap mOutputBitmap = Bitmap.createBitmap(image);
        RenderScript mRenderScript = RenderScript.create(this);

        // Input and output allocations wrap the two bitmaps; the result is copied back into the
        // output bitmap after the blur.
        Allocation mTmpIn = Allocation.createFromBitmap(mRenderScript, image);
        Allocation mTmpOut = Allocation.createFromBitmap(mRenderScript, mOutputBitmap);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // U8_4 matches four 8-bit channels per pixel, and 25 is the largest radius the
            // intrinsic blur accepts.
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
            theIntrinsic.setRadius(25.f);
            theIntrinsic.setInput(mTmpIn);
            theIntrinsic.forEach(mTmpOut);
            theIntrinsic.destroy();
        }
        // On builds below Jelly Bean MR1 no blur runs, so the result is an unblurred copy.
        mTmpOut.copyTo(mOutputBitmap);
        // The allocations and the context are destroyed once the pixels have been copied back.
        mTmpIn.destroy();
        mTmpOut.destroy();
        mRenderScript.destroy();

        return mOutputBitmap;
    }

    private Bitmap getScreenshot(final View view) {
        Bitmap mBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        view.draw(mCanvas);
        return mBitmap;
    }

    /**
     * An item is hidden if its preference switch is on or its extra flag is true; it is shown only
     * when both are false.
     */
    private void VisibilityManager() {
        if (SP.getBoolean("power_off", false) || mPowerOffHidden) {
            mCenterItem.setVisibility(View.GONE);
        } else {
            mCenterItem.setVisibility(View.VISIBLE);
        }

        if (SP.getBoolean("reboot", false) || mRebootHidden) {
            mReboot.setVisibility(View.GONE);
        } else {
            mReboot.setVisibility(View.VISIBLE);
        }

        if (SP.getBoolean("hot_reboot", false) || mHotRebootHidden) {
            mHotReboot.setVisibility(View.GONE);
        } else {
            mHotReboot.setVisibility(View.VISIBLE);
        }

        if (SP.getBoolean("recovery_mode", false) || mRecoveryModeHidden) {
            mRecoveryMode.setVisibility(View.GONE);
        } else {
            mRecoveryMode.setVisibility(View.VISIBLE);
        }

        if (SP.getBoolean("download_mode", false) || mDownloadModeHidden) {
            mDownloadMode.setVisibility(View.GONE);
        } else {
            mDownloadMode.setVisibility(View.VISIBLE);
        }

        if (SP.getBoolean("safe_mode", false) || mSafeModeHidden) {
            mSafeMode.setVisibility(View.GONE);
        } else {
            mSafeMode.setVisibility(View.VISIBLE);
        }

        if (SP.getBoolean("systemui", false) || mRestartSystemUiHidden) {
            mRestartSystemUI.setVisibility(View.GONE);
        } else {
            mRestartSystemUI.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports only completed single taps, which is what makes the tap branch of the touch listener
     * fire.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatHead != null) mWindowManager.removeView(mChatHead);
        if (mBundle != null) mBundle.clear();
        mRestartSystemUiHidden = null;
        mSafeModeHidden = null;
        mDownloadModeHidden = null;
        mRecoveryModeHidden = null;
        mHotRebootHidden = null;
        mRebootHidden = null;
        mPowerOffHidden = null;
        stopSelf();
    }
}
