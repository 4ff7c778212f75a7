/*
 * Shows a root-backed power menu in a translucent activity. onCreate applies the saved theme and
 * orientation, records whether the launch came from the floating service, and starts RootAccess.
 * RootAccess checks root off the UI thread, then either shows a closing no-root dialog or adds
 * RebootDialogFragment. The fragment builds its list from Utils.mGsonItems and maps each tapped
 * item's text through Utils.StringMatcher to a case that runs a root shell command, with a confirm
 * dialog first when enabled. Static fields carry state from the activity into the static fragment,
 * and the lifecycle callbacks use floating_mode and mShouldStartService to decide when to call
 * StartService or StopService.
 */
package com.meldania.powermanagerpro.activities;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * The activity has no layout of its own: it only hosts the progress dialog, the no-root dialog and
 * the fragment's dialog, and the fragment finishes it once detached.
 */
public class RebootDialogActivity extends AppCompatActivity {
    /**
     * These fields are static because RebootDialogFragment is a static nested class and cannot
     * reach the activity's instance fields; each onCreate overwrites them for the newest launch.
     */
    public static Integer mTheme;
    public static Bundle mBundle;
    /**
     * mShouldStartService starts as the floating_mode preference and is set to false only by the
     * fragment's stop-service button. That keeps onPause and onDetach from starting the service
     * again.
     */
    public static Boolean mIsService = false, mShouldStartService;
    Boolean mOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Utils.ACTIVITY is assigned before any other Utils call, and the fragment later uses it
        // as the context for its list items.
        Utils.ACTIVITY = this;
        Utils.SetupSharedPreferences();
        // A stored theme of 0, which is also the default when unset, selects the light translucent
        // theme; any other value selects the dark one.
        if (Utils.SP.getInt("theme", 0) == 0)
            mTheme = R.style.Theme_AppCompat_Translucent_Light;
        else mTheme = R.style.Theme_AppCompat_Translucent_Dark;
        // setTheme comes before any dialog is created, so every dialog built on this activity
        // picks up the chosen theme.
        setTheme(mTheme);
        // The extras may be null when the intent carries none; every read of mBundle here and in
        // onDetach checks for null first.
        mBundle = getIntent().getExtras();
        // Set on every create, so a menu opened normally after one from the service is not
        // taken for one from the service.
        mIsService = mBundle != null && mBundle.getBoolean("STOP") && Utils.SP.getBoolean("floating_mode", false);
        Utils.GetItemsOrder();
        Utils.StopService(RebootDialogActivity.this);
        mOrientation = Utils.SP.getBoolean("screen_orientation", true);
        // The screen_orientation preference defaults to true, which locks the activity to
        // portrait; false lets the sensor choose the orientation.
        if (mOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Captured once per create, so toggling the preference while the menu is open does not
        // change this flag, although onPause and onDetach still read the live preference as well.
        mShouldStartService = Utils.SP.getBoolean("floating_mode", false);
        // The root check runs in an AsyncTask, so the UI thread does not block while the user
        // answers a root prompt.
        new RootAccess().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called again on resume so that Utils.ACTIVITY points back at this instance after another
        // activity has replaced it.
        Utils.ACTIVITY = this;
        Utils.SetupSharedPreferences();
        // StopService is paired with the StartService call in onPause: the service is stopped
        // while the menu is in front and may be started again when the menu leaves.
        if (Utils.SP.getBoolean("floating_mode", false))
            Utils.StopService(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StartService is called only if floating mode is still on and the stop-service button was
        // not pressed; after that button sets mShouldStartService to false, pausing starts
        // nothing.
        if (Utils.SP.getBoolean("floating_mode", false) && mShouldStartService)
            Utils.StartService(this);
    }

    /**
     * Its three callbacks run in order: onPreExecute shows the progress dialog, doInBackground
     * checks root, and onPostExecute picks the next dialog.
     */
    public class RootAccess extends AsyncTask<String, String, Boolean> {
        /**
         * Stays null below API 18 because onPreExecute creates it only on newer versions, so
         * onPostExecute must check it before dismissing.
         */
        MaterialDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Below JELLY_BEAN_MR2 no progress dialog appears, and the root check runs with
            // nothing shown on screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mProgress = new MaterialDialog.Builder(RebootDialogActivity.this).content(getString(R.string.acquiring_root_access)).progress(true, 0).cancelable(false).canceledOnTouchOutside(false).show();
            }
        }

        @Override
        protected Boolean doInBackground(String... mRoot) {
            // The boolean returned here reaches onPostExecute as result.
            return RootTools.isAccessGiven();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before either follow-up dialog, so the two never
            // stack.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            // Utils.DEVELOPER_MODE bypasses the root result: when it is on, the menu opens even
            // though root was denied.
            if (!result && !Utils.DEVELOPER_MODE) {
                Handler handler = new Handler();
                // The no-root dialog is posted with a 500 ms delay and is neither cancelable nor
                // closable by outside touch, so only its button leaves it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(RebootDialogActivity.this).title(getString(R.string.no_root_access_dialog_title)).content(getString(R.string.no_root_access_dialog_message)).positiveText(getString(R.string.close_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                // finishAffinity closes this activity together with any activities
                                // below it in the same task.
                                finishAffinity();
                            }
                        }).dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // A dismiss listener also runs after the Close button, so the
                                // service is started again on the no-root path whenever floating
                                // mode is on.
                                if (Utils.SP.getBoolean("floating_mode", false))
                                    Utils.StartService(RebootDialogActivity.this);
                            }
                        }).cancelable(false).canceledOnTouchOutside(false).show();
                    }
                }, 500);
            } else {
                // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
                // if onPostExecute runs after the activity saved its state, for example when the
                // root prompt paused it.
                getFragmentManager().beginTransaction().add(new RebootDialogFragment(), "reboot_dialog").commitAllowingStateLoss();
            }
        }
    }

    /**
     * Reads the static mBundle, mIsService and mShouldStartService of the outer class, and uses
     * the shared preferences from Utils.SP.
     */
    public static class RebootDialogFragment extends DialogFragment {
        /**
         * mLaunchesNumberUntilPrompt is the exact launch count that shows the rating prompt; the
         * check uses equals, not a greater-or-equal test.
         */
        Integer mLaunchCount, mLaunchesNumberUntilPrompt = 5;
        Boolean mRated, mNewApp, mBackToClose;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Utils.StopService(getActivity());
            Utils.Sleep(200);
            // When back_to_close_popup is false the fragment is made non-cancelable, so the back
            // key no longer closes the menu.
            mBackToClose = Utils.SP.getBoolean("back_to_close_popup", true);
            if (!mBackToClose) {
                setCancelable(false);
            }
            mRated = Utils.SP.getBoolean("rated", false);
            // The count is increased and committed on every dialog creation. For example, a stored
            // 4 becomes 5, is written back, and then matches the prompt threshold below.
            mLaunchCount = Utils.SP.getInt("launchCount", 0) + 1;
            Utils.mEditor.putInt("launchCount", mLaunchCount).commit();
            // The rating prompt shows only on the launch where the count equals 5 exactly, and
            // only if rated is still false; later launches skip it even when rated stays false.
            if (mLaunchCount.equals(mLaunchesNumberUntilPrompt) && !mRated) {
                Utils.RateApp().show();
            }
            mNewApp = Utils.SP.getBoolean("new_app", true);
            // The new-app notice shows only on the third counted launch, and only while new_app is
            // true.
            if (mNewApp && mLaunchCount.equals(3)) {
                Utils.NewApp().show();
            }
            // Declared final so the anonymous list callback can capture it; it is read once, when
            // the dialog is built.
            final Boolean mConfirm = Utils.SP.getBoolean("confirm", true);
            MaterialSimpleListAdapter mAdapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                @Override
                public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                    // Dispatch goes by the item's displayed text, not by its index, because the
                    // list order comes from mGsonItems and can change. Text that matches none of
                    // the cases 0 to 6 does nothing.
                    switch (Utils.StringMatcher(item.getContent().toString())) {
                        case 0:
                            // The same pattern applies in cases 0 to 5: with confirm on, the root
                            // command runs only from the positive button, and the activities stay
                            // open; with confirm off, finishAffinity runs first and the command
                            // follows at once.
                            if (mConfirm) {
                                new MaterialDialog.Builder(getActivity()).title(getString(R.string.power_off)).content(getString(R.string.power_off_message)).positiveText(getString(R.string.positive_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        try {
                                            // Each Command uses id 0, and getShell(true) asks
                                            // RootTools for a root shell. The listed exceptions
                                            // are only printed, so a failure leaves the user with
                                            // no feedback.
                                            Command power_off = new Command(0, "reboot -p");
                                            RootTools.getShell(true).add(power_off);
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).negativeText(getString(R.string.negative_button)).show();
                            } else {
                                // The activities are closed before the command is queued, so the
                                // menu is gone by the time the device shuts down.
                                getActivity().finishAffinity();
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
                                new MaterialDialog.Builder(getActivity()).title(getString(R.string.reboot)).content(getString(R.string.reboot_message)).positiveText(getString(R.string.positive_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        try {
                                            Command reboot = new Command(0, "reboot");
                                            RootTools.getShell(true).add(reboot);
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).negativeText(getString(R.string.negative_button)).show();
                            } else {
                                getActivity().finishAffinity();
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
                                new MaterialDialog.Builder(getActivity()).title(getString(R.string.hot_reboot)).content(getString(R.string.hot_reboot_message)).positiveText(getString(R.string.positive_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        try {
                                            // Restarting the zygote service through the
                                            // ctl.restart init property restarts the Android
                                            // framework without a full kernel reboot.
                                            Command hot_reboot = new Command(0, "setprop ctl.restart zygote");
                                            RootTools.getShell(true).add(hot_reboot);
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).negativeText(getString(R.string.negative_button)).show();
                            } else {
                                getActivity().finishAffinity();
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
                                new MaterialDialog.Builder(getActivity()).title(getString(R.string.recovery_mode)).content(getString(R.string.recovery_mode_message)).positiveText(getString(R.string.positive_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        try {
                                            Command recovery = new Command(0, "reboot recovery");
                                            RootTools.getShell(true).add(recovery);
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).negativeText(getString(R.string.negative_button)).show();
                            } else {
                                getActivity().finishAffinity();
                                try {
                                    Command recovery = new Command(0, "reboot recovery");
                                    RootTools.getShell(true).add(recovery);
                                } catch (TimeoutException | RootDeniedException | IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 4:
                            // Samsung devices use download mode, others the bootloader
                            final Boolean mIsSamsung = Build.BRAND.toUpperCase().equals("SAMSUNG");
                            if (mConfirm) {
                                new MaterialDialog.Builder(getActivity()).title(mIsSamsung ? getString(R.string.download_mode) : getString(R.string.bootloader_mode)).content(mIsSamsung ? getString(R.string.download_mode_message) : getString(R.string.bootloader_mode_message)).positiveText(getString(R.string.positive_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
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
                                            Command command;
                                            // Below KitKat the plain reboot bootloader command is
                                            // used; on KitKat and later the command goes through
                                            // svc power instead.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                                command = new Command(0, "reboot bootloader");
                                            } else {
                                                command = new Command(0, "svc power reboot bootloader");
                                            }
                                            try {
                                                RootTools.getShell(true).add(command);
                                            } catch (TimeoutException | RootDeniedException | IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }).negativeText(getString(R.string.negative_button)).show();
                            } else {
                                getActivity().finishAffinity();
                                Command command;
                                if (mIsSamsung) {
                                    command = new Command(0, "reboot download");
                                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    command = new Command(0, "reboot bootloader");
                                } else {
                                    command = new Command(0, "svc power reboot bootloader");
                                }
                                try {
                                    RootTools.getShell(true).add(command);
                                } catch (TimeoutException | RootDeniedException | IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 5:
                            if (mConfirm) {
                                new MaterialDialog.Builder(getActivity()).title(getString(R.string.safe_mode)).content(getString(R.string.safe_mode_message)).positiveText(getString(R.string.positive_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        try {
                                            // Both setprop calls run in one shell line joined by
                                            // &&, so the zygote restart runs only if setting
                                            // persist.sys.safemode to 1 succeeds.
                                            Command safe = new Command(0, "setprop persist.sys.safemode 1 && setprop ctl.restart zygote");
                                            RootTools.getShell(true).add(safe);
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).negativeText(getString(R.string.negative_button)).show();
                            } else {
                                getActivity().finishAffinity();
                                try {
                                    Command safe = new Command(0, "setprop persist.sys.safemode 1 && setprop ctl.restart zygote");
                                    RootTools.getShell(true).add(safe);
                                } catch (TimeoutException | RootDeniedException | IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 6:
                            // The SystemUI restart is offered only when Utils.BusyboxChecker
                            // returns true; otherwise tapping the item does nothing.
                            if (Utils.BusyboxChecker()) {
                                if (mConfirm) {
                                    new MaterialDialog.Builder(getActivity()).title(getString(R.string.restart_systemui)).content(getString(R.string.restart_systemui_message)).positiveText(getString(R.string.positive_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                            getActivity().finishAffinity();
                                            // finishAffinity runs before SystemUI is killed, so
                                            // the menu does not stay on screen while SystemUI
                                            // restarts.
                                            RootTools.killProcess("com.android.systemui");
                                        }
                                    }).negativeText(getString(R.string.negative_button)).show();
                                } else {
                                    getActivity().finishAffinity();
                                    RootTools.killProcess("com.android.systemui");
                                }
                            }
                            break;
                    }
                }
            });
            // Each entry of mGsonItems must parse as an integer ID, because Integer.parseInt
            // throws NumberFormatException on anything else. IDToStringConverter turns the ID into
            // the text that StringMatcher later matches.
            for (String mGsonItem : Utils.mGsonItems) {
                mAdapter.add(new MaterialSimpleListItem.Builder(Utils.ACTIVITY).content(Utils.IDToStringConverter(Integer.parseInt(mGsonItem))).backgroundColor(Color.WHITE).build());
            }
            // The positive button carries the cancel label and only dismisses. The negative button
            // carries the launch-app label and opens MainActivity.
            final MaterialDialog mDialog = new MaterialDialog.Builder(getActivity()).title(getString(R.string.app_name)).adapter(mAdapter, null).iconRes(R.mipmap.ic_launcher).buttonsGravity(GravityEnum.CENTER).positiveText(getString(R.string.cancel_button)).negativeText(getString(R.string.launch_app_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    materialDialog.dismiss();
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    materialDialog.dismiss();
                    // The count is read back from preferences and reduced by one to undo this
                    // launch's increment. For example, a stored 6 becomes 5, so opening the app
                    // from the menu does not count as a menu launch.
                    mLaunchCount = Utils.SP.getInt("launchCount", 0) - 1;
                    Utils.mEditor.putInt("launchCount", mLaunchCount).commit();
                    Utils.StopService(getActivity());
                    // This putBoolean has no commit or apply of its own in this method.
                    Utils.mEditor.putBoolean("floating_mode", true);
                    Intent mIntent = new Intent(getActivity(), MainActivity.class);
                    // CLEAR_TASK with NEW_TASK starts MainActivity in a fresh task without this
                    // menu activity, and EXCLUDE_FROM_RECENTS keeps that task out of the recents
                    // list.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(mIntent);
                }
            }).build();
            // The neutral stop-service button is added only when floating mode is on and the menu
            // came from the service, as set through the STOP extra in onCreate.
            if (Utils.SP.getBoolean("floating_mode", false) && mIsService) {
                mDialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.stop_service_fullscreen));
                mDialog.getActionButton(DialogAction.NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // mShouldStartService is cleared before dismiss, because dismissing leads
                        // to onDetach, which would otherwise start the service again.
                        mShouldStartService = false;
                        mDialog.dismiss();
                        Utils.StopService(getActivity());
                    }
                });
            }
            mDialog.show();
            return mDialog;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // On detach the fragment either starts the service again, or, when it should not,
            // clears the static extras so a stale STOP flag is not read on a later launch.
            if (Utils.SP.getBoolean("floating_mode", false) && mShouldStartService) {
                Utils.StartService(getActivity());
            } else if (mBundle != null)
                mBundle.clear();
            // The host activity is finished on every detach, so closing the menu by any path also
            // removes the translucent activity behind it.
            getActivity().finish();
        }
    }
}
