package com.meldania.powermanagerpro.activities.widget_activities;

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

/**
 * Translucent activity that a widget opens to power the device off. It closes the previously
 * tracked activity and checks root off the main thread. Then it either asks for confirmation or
 * runs the command directly.
 */
@SuppressWarnings("all")
public class PowerOff extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //check if ACTIVITY is not null
        if (Utils.ACTIVITY != null) {
            //finish the last activity created
            Utils.ACTIVITY.finishAffinity();

            //animation for the new opening activity
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        //save the current activity
        Utils.ACTIVITY = this;

        //initialize and setup shared preferences objects
        Utils.SetupSharedPreferences(this);

        //check for the current theme
        if (Utils.SP.getInt("theme", 0) == 0) {
            // A theme value of 0 selects the light translucent theme; any other value selects the
            // dark one. The translucent theme lets the dialogs show over whatever was on screen.
            setTheme(R.style.Theme_AppCompat_Translucent_Light);
        }
        else {
            setTheme(R.style.Theme_AppCompat_Translucent_Dark);
        }

        //check the user preference about the screen orientation
        Boolean mOrientation = Utils.SP.getBoolean("screen_orientation", true);
        // The preference defaults to true, so the activity stays locked to portrait until the user
        // turns that off.
        if (mOrientation) {
            //set the orientation to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            //let the sensor decide the orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        //check for root access
        new RootAccess().execute();
    }

    @Override
    protected void onDestroy() {
        // Clearing the shared reference stops the next launch from calling finishAffinity on this
        // destroyed activity.
        super.onDestroy();

        //nullify ACTIVITY
        if (Utils.ACTIVITY == this)
            Utils.ACTIVITY = null;
    }

    //exit from activity
    public void Exit() {
        // finishAndRemoveTask needs API 21. Older versions only finish the activity and leave the
        // task in recents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
        else {
            finish();
        }
        // This is called after finishing, so the fade applies to this activity's exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    //check for root access
    public class RootAccess extends AsyncTask<String, String, Boolean> {
        MaterialDialog mProgress;
        Boolean mConfirm;

        //constructor
        public RootAccess() {
            // The confirm preference is read once here, so a change made while the check runs is
            // not seen. The default of true means a confirm dialog is shown.
            mConfirm = Utils.SP.getBoolean("confirm", true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is only shown on API 18 and up. On older versions mProgress
            // stays null, which the null check in onPostExecute allows for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mProgress = new MaterialDialog.Builder(PowerOff.this)
                        .content(getString(R.string.acquiring_root_access))
                        .progress(true, 0)
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .show();
            }
        }

        @Override
        protected Boolean doInBackground(String... mRoot) {
            return RootTools.isAccessGiven();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }

            // Developer mode carries on as if root were granted.
            if (result || Utils.DEVELOPER_MODE) {
                //use to decide when show rate dialog
                Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) + 1;
                // The counter only grows on launches that get this far. apply writes it
                // asynchronously.
                Utils.mEditor.putInt("launchCount", mLaunchCount).apply();

                //number of activity launches allowed before showing the dialog
                Integer mLaunchesNumberUntilPrompt = 5;

                //check if the user has already rated the app
                Boolean mRated = Utils.SP.getBoolean("rated", false);

                //check if the new app dialog should be shown
                Boolean mNewApp = Utils.SP.getBoolean("new_app", true);

                // Both checks are exact matches. The rate dialog appears only on the 5th counted
                // launch and the new app dialog only on the 3rd. The two never coincide, and
                // neither comes back once the counter passes 5.
                if (mLaunchCount.equals(mLaunchesNumberUntilPrompt) && !mRated) {
                    //show the rate dialog
                    MaterialDialog mDialog = Utils.RateApp();

                    //set the listener to onDismiss event
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            //start the specified action
                            Run(0);
                        }
                    });

                    //show the dialog
                    mDialog.show();
                }
                else if (mNewApp && mLaunchCount.equals(3)) {
                    //show the new app dialog
                    MaterialDialog mDialog = Utils.NewApp();

                    //set the listener to onDismiss event
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            //start the specified action
                            Run(0);
                        }
                    });

                    //show the dialog
                    mDialog.show();
                }
                else {
                    // With no prompt shown, confirmation asks first and otherwise the command runs
                    // at once. On the 3rd and 5th launches the dismiss listeners above call Run(0),
                    // so a confirm dialog appears even with confirmation off.
                    if (mConfirm) {
                        //start the specified action
                        Run(0);
                    }
                    else {
                        //start the specified action
                        Run(1);
                    }
                }
            }
            else {
                // Handler() binds to the main looper because onPostExecute runs there. The no-root
                // dialog appears 500 ms after the check ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(PowerOff.this)
                                .title(getString(R.string.no_root_access_dialog_title))
                                .content(getString(R.string.no_root_access_dialog_message))
                                .positiveText(getString(R.string.close_button))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        //finish all activities
                                        finishAffinity();
                                    }
                                })
                                .dismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // This runs however the dialog closes. With floating mode
                                        // on, the service is started before leaving.
                                        if (Utils.SP.getBoolean("floating_mode", false)) {
                                            Utils.StartService(PowerOff.this);
                                        }
                                    }
                                })
                                .cancelable(false)
                                .show();
                    }
                }, 500);
            }
        }

        /**
         * 0 asks for confirmation first, 1 runs the command at once, and any other value does
         * nothing.
         */
        private void Run(Integer action) {
            switch (action) {
                case 0:
                    //show confirm dialog
                    new MaterialDialog.Builder(PowerOff.this)
                            .title(getString(R.string.power_off))
                            .content(getString(R.string.power_off_message))
                            .positiveText(getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    //execute power off command
                                    try {
                                        // The -p flag makes reboot power the device off instead of
                                        // restarting it.
                                        Command power_off = new Command(0, "reboot -p");
                                        // getShell(true) asks for a root shell, and the command is
                                        // queued on it.
                                        RootTools.getShell(true).add(power_off);
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        // A failure is only logged; the activity still closes.
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                // This fires on the positive button, the negative button and back,
                                // so the activity exits whatever the choice.
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    //exit the activity
                                    Exit();
                                }
                            })
                            .negativeText(getString(R.string.negative_button))
                            .show();
                    break;
                case 1:
                    //execute power off command
                    try {
                        // This is the same command as the confirmed path, run without asking.
                        Command power_off = new Command(0, "reboot -p");
                        RootTools.getShell(true).add(power_off);
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }

                    //exit the activity
                    Exit();
                    break;
                default:
                    break;
            }
        }
    }
}
