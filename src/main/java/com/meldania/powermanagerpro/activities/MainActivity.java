/*
 * Hosts the main screen of a root-based power menu. On creation it applies the light or dark theme
 * from shared preferences, builds a drag-reorderable list of action buttons over the shared
 * Utils.mItems list, and starts a background root check. Tapping a row passes its item ID to
 * ActionChooser, which sends a shell command through a root shell or kills the system UI process,
 * either at once or behind a confirmation dialog. Static fields hold the current instance, the
 * theme colour and the preference flags so that the static adapter and ActionChooser can reach
 * them. onResume loads those flags and must run before any row is tapped, and Utils.SHOULD_LOCK_UI
 * blocks the settings item and the back button until the root check ends.
 */
package com.meldania.powermanagerpro.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import mehdi.sakout.fancybuttons.FancyButton;

public class MainActivity extends AppCompatActivity {

    /**
     * Static handle to the running instance, so the static ActionChooser and Adapter can build
     * dialogs and resolve colours. It is reassigned on every onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppCompatActivity ACTIVITY;

    @SuppressLint("StaticFieldLeak")
    private FancyButton BATTERY_INFO;
    @SuppressLint("StaticFieldLeak")
    private FancyButton DEVICE_INFO;

    @SuppressLint("StaticFieldLeak")
    public static RecyclerView mRecyclerView;
    @SuppressLint("StaticFieldLeak")
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;

    /**
     * Both resource IDs are chosen together in onCreate from the "theme" preference.
     * mButtonBorderColor is the border colour shown while any button is held down.
     */
    private static Integer mTheme;
    private static Integer mButtonBorderColor;
    /**
     * These boxed flags stay null until assigned. mConfirm, mBackToClose and mOrientation are
     * first set in onResume, and mBackPressedOnce, mRated and mLaunchCount are set in onCreate;
     * they are unboxed later by ActionChooser, onBackPressed and RootAccess.
     */
    private static Boolean mOrientation;
    private static Boolean mConfirm;
    private static Boolean mBackPressedOnce;
    private static Boolean mBackToClose;
    private static Boolean mRated;
    /**
     * Counts launches including the current one. RootAccess compares it with
     * mLaunchesNumberUntilPrompt and with 3 once root is confirmed.
     */
    private static Integer mLaunchCount;
    /**
     * The check in RootAccess uses equals, not at-least, so with 5 the rating dialog can appear
     * only on exactly the fifth launch.
     */
    private static Integer mLaunchesNumberUntilPrompt = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so that the static members here and Utils refer to this instance before any
        // other step in onCreate runs.
        ACTIVITY = this;
        Utils.ACTIVITY = this;

        mBackPressedOnce = false;

        // Utils.SP is read right after for the theme and Utils.mEditor is written for the launch
        // count, so this call comes before both.
        Utils.SetupSharedPreferences();

        Utils.GetItemsOrder();

        // A stored theme of 0 selects light, and any other value selects dark. setTheme runs
        // before setContentView so that the inflated layout uses the chosen theme.
        if (Utils.SP.getInt("theme", 0) == 0) {
            mTheme = R.style.AppTheme_Light;
            mButtonBorderColor = R.color.colorButtonBorder_Theme_Light;
        } else {
            mTheme = R.style.AppTheme_Dark;
            mButtonBorderColor = R.color.colorButtonBorder_Theme_Dark;
        }

        setTheme(mTheme);
        setContentView(R.layout.activity_main_layout);

        // The floating service is stopped while this screen is shown. onPause starts it again when
        // floating mode is on.
        Utils.StopService(this);

        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        mActivityManager.killBackgroundProcesses(getPackageName());

        BATTERY_INFO = findViewById(R.id.battery_info);
        DEVICE_INFO = findViewById(R.id.device_info);

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setNestedScrollingEnabled(true);

        // A drag starts only after a 300 ms long press, not on finger movement, so a short tap
        // still reaches the button's click listener.
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setLongPressTimeout(300);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is given the drag manager's wrapped adapter rather than Adapter itself, so a
        // completed drag reaches Adapter.onMoveItem.
        mRecyclerView.setAdapter(mRecyclerViewDragDropManager.createWrappedAdapter(new Adapter()));

        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        // The root check runs off the main thread. Its onPreExecute locks the UI until
        // onPostExecute decides what to show.
        new RootAccess().execute();

        mRated = Utils.SP.getBoolean("rated", false);

        // Incremented and committed on every create, so the first launch stores 1. onBackPressed
        // lowers the stored value by one before it opens the reboot popup.
        mLaunchCount = Utils.SP.getInt("launchCount", 0) + 1;
        Utils.mEditor.putInt("launchCount", mLaunchCount).commit();

        BATTERY_INFO.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(MainActivity.this, BatteryInfoActivity.class);
                startActivity(mIntent);
            }
        });
        // Shows the themed border while the finger is down and clears it on release or cancel.
        // Returning false leaves the event unconsumed, so the click listener still fires.
        BATTERY_INFO.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BATTERY_INFO.setBorderColor(ContextCompat.getColor(MainActivity.this, mButtonBorderColor));
                        break;
                    case MotionEvent.ACTION_UP:
                        BATTERY_INFO.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        BATTERY_INFO.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        DEVICE_INFO.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(MainActivity.this, DeviceInfoActivity.class);
                startActivity(mIntent);
            }
        });
        // Gives the same press-border feedback as the battery button.
        DEVICE_INFO.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        DEVICE_INFO.setBorderColor(ContextCompat.getColor(MainActivity.this, mButtonBorderColor));
                        break;
                    case MotionEvent.ACTION_UP:
                        DEVICE_INFO.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        DEVICE_INFO.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Runs the action for an item ID: 0 powers off, 1 reboots, 2 restarts zygote, 3 boots to
     * recovery, 4 boots to download mode on Samsung or to the bootloader otherwise, 5 enters safe
     * mode, and 6 kills the system UI. When mConfirm is true the command runs only from the
     * dialog's positive button; otherwise it runs at once. IDs outside 0 to 6 do nothing. Each
     * command is added to RootTools.getShell(true), and a timeout, denied root or I/O error is
     * only printed.
     */
    public static void ActionChooser(Integer mInt) {
        switch (mInt) {
            case 0:
                if (mConfirm) {
                    new MaterialDialog.Builder(ACTIVITY)
                            .title(ACTIVITY.getString(R.string.power_off))
                            .content(ACTIVITY.getString(R.string.power_off_message))
                            .positiveText(ACTIVITY.getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // The first Command argument is its numeric ID; the string
                                        // is run as written in the root shell.
                                        Command power_off = new Command(0, "reboot -p");
                                        RootTools.getShell(true).add(power_off);
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(ACTIVITY.getString(R.string.negative_button))
                            .show();
                } else {
                    try {
                        Command power_off = new Command(0, "reboot -p");
                        RootTools.getShell(true).add(power_off);
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1:
                if (mConfirm) {
                    new MaterialDialog.Builder(ACTIVITY)
                            .title(ACTIVITY.getString(R.string.reboot))
                            .content(ACTIVITY.getString(R.string.reboot_message))
                            .positiveText(ACTIVITY.getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        Command reboot = new Command(0, "reboot");
                                        RootTools.getShell(true).add(reboot);
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(ACTIVITY.getString(R.string.negative_button))
                            .show();
                } else {
                    try {
                        Command reboot = new Command(0, "reboot");
                        RootTools.getShell(true).add(reboot);
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                if (mConfirm) {
                    new MaterialDialog.Builder(ACTIVITY)
                            .title(ACTIVITY.getString(R.string.hot_reboot))
                            .content(ACTIVITY.getString(R.string.hot_reboot_message))
                            .positiveText(ACTIVITY.getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // Restarting zygote relaunches the Android framework
                                        // without a kernel reboot.
                                        Command hot_reboot = new Command(0, "setprop ctl.restart zygote");
                                        RootTools.getShell(true).add(hot_reboot);
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(ACTIVITY.getString(R.string.negative_button))
                            .show();
                } else {
                    try {
                        Command hot_reboot = new Command(0, "setprop ctl.restart zygote");
                        RootTools.getShell(true).add(hot_reboot);
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
                if (mConfirm) {
                    new MaterialDialog.Builder(ACTIVITY)
                            .title(ACTIVITY.getString(R.string.recovery_mode))
                            .content(ACTIVITY.getString(R.string.recovery_mode_message))
                            .positiveText(ACTIVITY.getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        Command recovery = new Command(0, "reboot recovery");
                                        RootTools.getShell(true).add(recovery);
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(ACTIVITY.getString(R.string.negative_button))
                            .show();
                } else {
                    try {
                        Command recovery = new Command(0, "reboot recovery");
                        RootTools.getShell(true).add(recovery);
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 4:
                // final so the dialog callback can read it. The brand is upper-cased before
                // comparing, so for example "samsung" matches "SAMSUNG".
                final Boolean mIsSamsung = Build.BRAND.toUpperCase().equals("SAMSUNG");

                if (mConfirm) {
                    new MaterialDialog.Builder(ACTIVITY)
                            .title(mIsSamsung ? ACTIVITY.getString(R.string.download_mode) : ACTIVITY.getString(R.string.bootloader_mode))
                            .content(mIsSamsung ? ACTIVITY.getString(R.string.download_mode_message) : ACTIVITY.getString(R.string.bootloader_mode_message))
                            .positiveText(ACTIVITY.getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    if (mIsSamsung) {
                                        try {
                                            Command download = new Command(0, "reboot download");
                                            RootTools.getShell(true).add(download);
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Command bootloader;

                                        // Below API 19 (KitKat) the plain reboot command is used;
                                        // from API 19 on, the request goes through svc power
                                        // instead.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            bootloader = new Command(0, "reboot bootloader");
                                        } else {
                                            bootloader = new Command(0, "svc power reboot bootloader");
                                        }

                                        try {
                                            RootTools.getShell(true).add(bootloader);
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            })
                            .negativeText(ACTIVITY.getString(R.string.negative_button))
                            .show();
                } else {
                    if (mIsSamsung) {
                        try {
                            Command download = new Command(0, "reboot download");
                            RootTools.getShell(true).add(download);
                        } catch (TimeoutException | RootDeniedException | IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Command bootloader;

                        // Same API 19 split as in the confirmed path above.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            bootloader = new Command(0, "reboot bootloader");
                        } else {
                            bootloader = new Command(0, "svc power reboot bootloader");
                        }

                        try {
                            RootTools.getShell(true).add(bootloader);
                        } catch (TimeoutException | RootDeniedException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 5:
                if (mConfirm) {
                    new MaterialDialog.Builder(ACTIVITY)
                            .title(ACTIVITY.getString(R.string.safe_mode))
                            .content(ACTIVITY.getString(R.string.safe_mode_message))
                            .positiveText(ACTIVITY.getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // Sets the persistent safe-mode property, then restarts
                                        // zygote. Because of &&, the restart runs only if setprop
                                        // succeeds.
                                        Command safe = new Command(0, "setprop persist.sys.safemode 1 && setprop ctl.restart zygote");
                                        RootTools.getShell(true).add(safe);
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(ACTIVITY.getString(R.string.negative_button))
                            .show();
                } else {
                    try {
                        Command safe = new Command(0, "setprop persist.sys.safemode 1 && setprop ctl.restart zygote");
                        RootTools.getShell(true).add(safe);
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 6:
                // Restarting the system UI is offered only when Utils.BusyboxChecker returns true.
                // Otherwise the tap does nothing, with or without confirmation.
                if (Utils.BusyboxChecker()) {
                    if (mConfirm) {
                        new MaterialDialog.Builder(ACTIVITY)
                                .title(ACTIVITY.getString(R.string.restart_systemui))
                                .content(ACTIVITY.getString(R.string.restart_systemui_message))
                                .positiveText(ACTIVITY.getString(R.string.positive_button))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {

                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        // killProcess is given the system UI's process name.
                                        RootTools.killProcess("com.android.systemui");
                                    }
                                })
                                .negativeText(ACTIVITY.getString(R.string.negative_button))
                                .show();
                    } else {
                        RootTools.killProcess("com.android.systemui");
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reassigned on every resume, not only in onCreate.
        Utils.ACTIVITY = this;

        // Confirm, back-to-close and portrait lock all default to on when never set. They are read
        // on each resume, so changes made in settings apply on return.
        mConfirm = Utils.SP.getBoolean("confirm", true);
        mBackToClose = Utils.SP.getBoolean("back_to_close", true);
        mOrientation = Utils.SP.getBoolean("screen_orientation", true);

        Utils.SetupSharedPreferences();

        // true locks the screen to portrait; false lets the sensor choose the orientation.
        if (mOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Mirrors onPause: when floating mode is on, the service runs only while this activity is
        // not in front.
        if (Utils.SP.getBoolean("floating_mode", false)) {
            Utils.StopService(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause stores any reorder made by dragging before this activity leaves
        // the foreground.
        Utils.SaveItemsOrder();

        if (Utils.SP.getBoolean("floating_mode", false)) {
            Utils.StartService(this);
        }
    }

    @Override
    public void onBackPressed() {
        // While the root check is running, back presses are ignored entirely.
        if (!Utils.SHOULD_LOCK_UI) {
            if (mBackToClose) {
                // Double-press to exit: the first press sets mBackPressedOnce, and a second press
                // within 2000 ms closes the activity. After that the flag resets.
                if (mBackPressedOnce) {
                    super.onBackPressed();

                    // After closing, the reboot popup opens when popup mode is on (it defaults to
                    // true). The stored launch count is first lowered by one, so for example a
                    // stored 4 becomes 3.
                    if (Utils.SP.getBoolean("popup_mode", true)) {
                        Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) - 1;
                        Utils.mEditor.putInt("launchCount", mLaunchCount).commit();
                        startActivity(new Intent(this, RebootDialogActivity.class));
                    }
                } else {
                    mBackPressedOnce = true;
                    Utils.ToastShort(this, getString(R.string.back_to_close_message));

                    // The Handler is created on the main thread here, so the reset runs on the
                    // same thread that reads the flag.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mBackPressedOnce = false;
                        }
                    }, 2000);
                }
            } else {
                // Without back-to-close, a single press finishes this activity and every activity
                // below it in the task, then applies the same popup-mode step as the double-press
                // path.
                finishAffinity();

                if (Utils.SP.getBoolean("popup_mode", true)) {
                    Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) - 1;
                    Utils.mEditor.putInt("launchCount", mLaunchCount).commit();
                    startActivity(new Intent(this, RebootDialogActivity.class));
                }
            }
        }
    }

    /**
     * Static adapter over the shared Utils.mItems list. It reads ACTIVITY and mButtonBorderColor
     * statically, so it depends on onCreate having set them before the first bind.
     */
    public static class Adapter
            extends RecyclerView.Adapter<MainActivity.ViewHolder>
            implements DraggableItemAdapter<MainActivity.ViewHolder> {

        Adapter() {
            // Stable IDs are each item's ID field, the same value passed to ActionChooser.
            // SetupItemsOrder is called before the list asks for any item.
            setHasStableIds(true);

            Utils.SetupItemsOrder();
        }

        @Override
        public long getItemId(int position) {
            return Utils.mItems.get(position).ID;
        }

        @Override
        public MainActivity.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            final View mView = mInflater.inflate(R.layout.recyclerview_item_layout, parent, false);
            return new MainActivity.ViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(final MainActivity.ViewHolder holder, int position) {
            // The item object is captured rather than the position, so a row that is dragged
            // elsewhere keeps dispatching its own ID.
            final Utils.Item mItem = Utils.mItems.get(position);

            holder.mButton.setText(mItem.TEXT);

            holder.mButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The ID, cast to int, picks the action; for example an item with ID 1
                    // reboots.
                    ActionChooser((int) mItem.ID);
                }
            });
            holder.mButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Same press-border feedback as the two info buttons, with colours
                            // resolved through the static ACTIVITY.
                            holder.mButton.setBorderColor(ContextCompat.getColor(ACTIVITY, mButtonBorderColor));
                            break;
                        case MotionEvent.ACTION_UP:
                            holder.mButton.setBorderColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            holder.mButton.setBorderColor(Color.TRANSPARENT);
                            break;
                    }
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return Utils.mItems.size();
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            // Remove-then-insert shifts the items in between: moving from 0 to 2 in [A, B, C]
            // removes A to give [B, C], then inserts it at 2 to give [B, C, A].
            Utils.Item mMovedItem = Utils.mItems.remove(fromPosition);

            Utils.mItems.add(toPosition, mMovedItem);

            notifyItemMoved(fromPosition, toPosition);

            // After 200 ms the new order is saved and then read back into Utils.mItems.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Utils.SaveItemsOrder();
                    Utils.GetItemsOrder();
                }
            }, 200);
        }

        @Override
        public boolean onCheckCanStartDrag(MainActivity.ViewHolder holder, int position, int x, int y) {
            // Any row may be dragged from any touch point.
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MainActivity.ViewHolder holder, int position) {
            // Returning null sets no ItemDraggableRange, so a row is not limited to a sub-range of
            // positions.
            return null;
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Every drop position is accepted.
            return true;
        }

        // advrecyclerview 0.11 also reports the start and end of a drag; onMoveItem does the work.
        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        }
    }

    /**
     * Holds the single button of a row. Extending the draggable base class lets the drag manager
     * track the row while it is dragged.
     */
    public static class ViewHolder
            extends AbstractDraggableItemViewHolder {

        FancyButton mButton;

        ViewHolder(View itemView) {
            super(itemView);

            mButton = itemView.findViewById(R.id.button);
        }
    }

    /**
     * Checks for root on a background thread and switches from a waiting layout (relativeLayout2)
     * to the main layout (relativeLayout3) on success. It is an inner class so that it can reach
     * the activity's views, invalidateOptionsMenu and finishAffinity.
     */
    public class RootAccess extends AsyncTask<String, String, Boolean> {

        Boolean mNewApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Locking first and then invalidating the menu makes onPrepareOptionsMenu disable
            // settings for the whole check.
            Utils.SHOULD_LOCK_UI = true;

            invalidateOptionsMenu();

            // Read before the check so that onPostExecute can decide whether to show the new-app
            // dialog.
            mNewApp = Utils.SP.getBoolean("new_app", true);

            findViewById(R.id.relativeLayout2).setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayout3).setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... mRoot) {
            // The returned value chooses the branch taken in onPostExecute.
            return RootTools.isAccessGiven();
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // Utils.DEVELOPER_MODE unlocks the UI even when root is not granted.
            if (result || Utils.DEVELOPER_MODE) {
                findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
                findViewById(R.id.relativeLayout3).setVisibility(View.VISIBLE);

                Utils.SHOULD_LOCK_UI = false;

                invalidateOptionsMenu();

                // Both prompts fire only on an exact launch count. The rating dialog appears on
                // launch 5 unless "rated" is true, and the new-app dialog appears on launch 3
                // while "new_app" is still true.
                if (mLaunchCount.equals(mLaunchesNumberUntilPrompt)) {
                    if (!mRated) {
                        Utils.RateApp().show();
                    }
                }

                if (mLaunchCount.equals(3) && mNewApp) {
                    Utils.NewApp().show();
                }
            } else {
                // Without root, relativeLayout is hidden. After 500 ms a dialog appears that can't
                // be dismissed by back or by touching outside, and its only button closes the
                // whole task.
                findViewById(R.id.relativeLayout).setVisibility(View.GONE);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        new MaterialDialog.Builder(MainActivity.this)
                                .title(getString(R.string.no_root_access_dialog_title))
                                .content(getString(R.string.no_root_access_dialog_message))
                                .positiveText(getString(R.string.close_button))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {

                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        finishAffinity();
                                    }
                                })
                                .dismissListener(new DialogInterface.OnDismissListener() {

                                    // Runs on any dismissal, including after the close button, so
                                    // the floating service starts again when floating mode is on.
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        if (Utils.SP.getBoolean("floating_mode", false)) {
                                            Utils.StartService(MainActivity.this);
                                        }
                                    }
                                })
                                .cancelable(false)
                                .canceledOnTouchOutside(false)
                                .show();
                    }
                }, 500);
            }
        }
    }

    /**
     * Makes lang the JVM default locale and the resources' locale, then recreate rebuilds the
     * activity so that strings reload. For example, picking "it" in the menu passes "it" here. The
     * choice is not written to preferences in this method.
     */
    public void setLocale(String lang) {
        Locale mLocale = new Locale(lang);

        Locale.setDefault(mLocale);

        Configuration mConfiguration = getResources().getConfiguration();
        mConfiguration.locale = mLocale;

        getResources().updateConfiguration(mConfiguration, getResources().getDisplayMetrics());

        recreate();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called after each invalidateOptionsMenu from RootAccess, so settings is greyed out
        // during the root check and enabled after it.
        menu.findItem(R.id.settings).setEnabled(!Utils.SHOULD_LOCK_UI);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Both icons are drawn white at 35 dp for the action bar.
        IconicsDrawable mSettingsIcon = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_settings).actionBar().color(Color.WHITE).sizeDp(35);
        IconicsDrawable mLocaleIcon = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_language).actionBar().color(Color.WHITE).sizeDp(35);

        MenuItem mSettings = menu.findItem(R.id.settings);
        mSettings.setIcon(mSettingsIcon);

        MenuItem mLocale = menu.findItem(R.id.locale);
        mLocale.setIcon(mLocaleIcon);
        // The language picker appears only in developer mode.
        mLocale.setVisible(Utils.DEVELOPER_MODE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                // The order is stored before SettingsActivity starts, not only on the onPause that
                // follows.
                Utils.SaveItemsOrder();
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.locale:
                // Holds two language codes; the tapped text is passed directly to setLocale.
                String[] mStringArray = {"en", "it"};
                new MaterialDialog.Builder(this)
                        .items((CharSequence[]) mStringArray)
                        .itemsCallback(new MaterialDialog.ListCallback() {

                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                setLocale(text.toString());
                            }
                        })
                        .show();
                break;
        }
        // Returns true for every item, including unknown ones, which marks the event as handled.
        return true;
    }
}
