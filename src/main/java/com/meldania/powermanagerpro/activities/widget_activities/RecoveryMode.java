/*
 * Reboots the device into recovery through a root shell, launched as a translucent activity that
 * first checks root access and may ask the user to confirm. onCreate registers this instance in
 * the shared Utils.ACTIVITY slot, applies theme and orientation from preferences and starts
 * RootAccess. RootAccess checks root on a worker thread; onPostExecute then shows either the
 * no-root dialog or, after raising the stored launch count, a rate or new-app prompt, the
 * confirmation dialog, or the reboot itself. Every path that reaches Run ends in Exit.
 * Utils.SetupSharedPreferences must run before RootAccess is built, because its field reads
 * Utils.SP.
 */
package com.meldania.powermanagerpro.activities.widget_activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import static com.meldania.powermanagerpro.Utils.ACTIVITY;
import static com.meldania.powermanagerpro.Utils.DEVELOPER_MODE;

public class RecoveryMode extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing the previously registered activity's task first keeps only one of these
        // activities alive; SafeMode and SystemUI use the same slot the same way.
        if (ACTIVITY != null) {
            ACTIVITY.finishAffinity();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        ACTIVITY = this;
        Utils.SetupSharedPreferences(this);
        // A stored theme of 0, the default, selects the light translucent theme; any other value,
        // such as 1, selects the dark one.
        if (Utils.SP.getInt("theme", 0) == 0)
            setTheme(R.style.Theme_AppCompat_Translucent_Light);
        else
            setTheme(R.style.Theme_AppCompat_Translucent_Dark);

        // The preference defaults to true, so with nothing stored the screen is locked to
        // portrait; false lets the sensor choose.
        Boolean mOrientation = Utils.SP.getBoolean("screen_orientation", true);
        if(mOrientation)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Started last so preferences are loaded before RootAccess reads Utils.SP in its field
        // initializer.
        new RootAccess().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while the slot still points here, so destroying an older instance does not
        // erase a newer activity that has already replaced it.
        if (ACTIVITY == this)
            ACTIVITY = null;
    }

    @SuppressLint("StaticFieldLeak")
    public class RootAccess extends AsyncTask<String, String, Boolean> {
        /**
         * Read once when the task is created in onCreate; the default of true means the
         * confirmation dialog is shown unless the user turned it off.
         */
        Boolean mConfirm = Utils.SP.getBoolean("confirm", true);
        MaterialDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is built only on API 18 and up, so on older devices mProgress
            // stays null, which is why onPostExecute checks it before dismissing.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                mProgress = new MaterialDialog.Builder(RecoveryMode.this)
                        .content(getString(R.string.acquiring_root_access))
                        .progress(true, 0)
                        .cancelable(false).canceledOnTouchOutside(false)
                        .show();
        }

        @Override
        protected Boolean doInBackground(String... mRoot) {
            // Runs on the AsyncTask worker thread, keeping the root check off the UI thread; its
            // Boolean becomes the result passed to onPostExecute.
            return RootTools.isAccessGiven();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            // When DEVELOPER_MODE is set, a failed root check still falls through to the
            // launch-count branch as if root were granted.
            if(!result && !DEVELOPER_MODE) {
                // onPostExecute runs on the UI thread, so this Handler posts there and the no-root
                // dialog appears 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(RecoveryMode.this)
                                .title(getString(R.string.no_root_access_dialog_title))
                                .content(getString(R.string.no_root_access_dialog_message))
                                .positiveText(getString(R.string.close_button))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull final MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        // Finishes this activity and the activities below it in
                                        // the task that share its affinity.
                                        finishAffinity();
                                    }
                                })
                                .dismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Runs on any dismissal of the no-root dialog, starting
                                        // the service only when floating_mode is true (default
                                        // false).
                                        if (Utils.SP.getBoolean("floating_mode", false))
                                            Utils.StartService(RecoveryMode.this);
                                    }
                                })
                                .cancelable(false)
                                .show();


                    }
                }, 500);
            }
            else {
                Integer mLaunchesNumberUntilPrompt = 5;
                // Raised on every launch that gets past the root check and written back with
                // apply, which saves asynchronously; for example a stored 4 becomes 5.
                Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) + 1;
                Utils.mEditor.putInt("launchCount", mLaunchCount).apply();

                Boolean mRated = Utils.SP.getBoolean("rated", false);
                Boolean mNewApp = Utils.SP.getBoolean("new_app", true);

                // equals compares the boxed values. A prompt opens the confirmation dialog only
                // once it is dismissed. Run(1) reboots without asking only when confirm is off and
                // no prompt is due.
                if (mLaunchCount.equals(mLaunchesNumberUntilPrompt) && !mRated) {
                    // With a stored count of 4 the new count is 5, so a user whose rated flag is
                    // false sees this prompt; a later count such as 6 no longer matches.
                    MaterialDialog mDialog = Utils.RateApp();

                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Run(0);
                        }
                    });

                    mDialog.show();
                } else if (mNewApp && mLaunchCount.equals(3)) {
                    // Checked only when the rate prompt is not due: a stored 2 becomes 3 and, with
                    // new_app still at its default of true, this prompt shows.
                    MaterialDialog mDialog = Utils.NewApp();

                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Run(0);
                        }
                    });

                    mDialog.show();
                } else if (mConfirm)
                    Run(0);
                else
                    Run(1);
            }

        }

        /**
         * Action 0 asks before rebooting and 1 reboots at once; any other value matches no case
         * and does nothing.
         */
        private void Run(final Integer action) {
            switch (action) {
                case 0:
                    new MaterialDialog.Builder(RecoveryMode.this)
                            .title(getString(R.string.recovery_mode))
                            .content(getString(R.string.recovery_mode_message))
                            .positiveText(getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // Command id 0; getShell(true) asks for a root shell, and
                                        // a timeout, denied root or I/O failure is only printed.
                                        Command recovery = new Command(0, "reboot recovery");
                                        RootTools.getShell(true).add(recovery);
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Runs however the dialog is dismissed, so confirming and
                                    // declining both end the activity.
                                    Exit();
                                }
                            })
                            .negativeText(getString(R.string.negative_button))
                            .show();
                    break;

                case 1:
                    try {
                        Command recovery = new Command(0, "reboot recovery");
                        RootTools.getShell(true).add(recovery);
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                    // Reached after the catch too, so the activity closes whether or not the
                    // command was queued.
                    Exit();
                    break;
            }
        }
    }

    public void Exit()
    {
        // On API 21 and up the task is also removed from the recent-apps list; older versions only
        // finish the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else
            finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
