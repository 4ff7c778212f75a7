/*
 * Keeps one app activity at a time in Utils.ACTIVITY, applies the theme and orientation
 * preferences, then starts RootAccess. RootAccess shows a spinner, checks root off the main
 * thread, and on the main thread either reports missing root or counts the launch and chooses
 * among the rate prompt, the new-app prompt, the confirmation dialog and an immediate command. The
 * reboot command goes to the root shell from Run, and Exit closes the activity afterwards.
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

/**
 * Widget entry point that checks root, then reboots into download mode on Samsung devices and into
 * the bootloader on the others. It asks for confirmation first unless the confirm preference is
 * off.
 */
public class DownloadMode extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any earlier activity in the static slot is closed, along with the activities below it in
		// its task, before this one takes its place.
		if (ACTIVITY != null) {
			ACTIVITY.finishAffinity();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		// onDestroy clears the slot only while it still holds this activity, so an older activity
		// destroyed later cannot clear a newer one.
		ACTIVITY = this;
		// This must run before any Utils.SP read. A theme value of 0 gives the light theme, and
		// any other value gives the dark one.
		Utils.SetupSharedPreferences(this);
		if (Utils.SP.getInt("theme", 0) == 0)
			setTheme(R.style.Theme_AppCompat_Translucent_Light);
		else
			setTheme(R.style.Theme_AppCompat_Translucent_Dark);

		// The default true locks the screen to portrait; false lets the sensor decide.
		Boolean mOrientation = Utils.SP.getBoolean("screen_orientation", true);
		if(mOrientation)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);


		new RootAccess().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ACTIVITY == this)
			ACTIVITY = null;
	}

	@SuppressLint("StaticFieldLeak")
	public class RootAccess extends AsyncTask<String, String, Boolean> {
		/**
		 * These fields are set when the task is built in onCreate, so later preference changes do
		 * not affect this run.
		 */
		Boolean mConfirm = Utils.SP.getBoolean("confirm", true);
		// Only an exact brand match of "SAMSUNG" after upper-casing picks download mode.
		final Boolean mIsSamsung = Build.BRAND.toUpperCase().equals("SAMSUNG");
		MaterialDialog mProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner only shows on API 18 and up; below that mProgress stays null, which is
			// why the null check at dismissal is needed.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				mProgress = new MaterialDialog.Builder(DownloadMode.this)
						.content(getString(R.string.acquiring_root_access))
						.progress(true, 0)
						.cancelable(false).canceledOnTouchOutside(false)
						.show();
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
			// With DEVELOPER_MODE on, a missing root takes the normal path. Otherwise the no-root
			// dialog appears after 500 ms.
			if(!result && !DEVELOPER_MODE) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						new MaterialDialog.Builder(DownloadMode.this)
								.title(getString(R.string.no_root_access_dialog_title))
								.content(getString(R.string.no_root_access_dialog_message))
								.positiveText(getString(R.string.close_button))
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull final MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
										finishAffinity();
									}
								})
								.dismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialogInterface) {
										// Runs on any dismissal, not only the close button.
										if (Utils.SP.getBoolean("floating_mode", false))
											Utils.StartService(DownloadMode.this);
									}
								})
								.cancelable(false)
								.show();
					}
				}, 500);
			}
			else {
				Integer mLaunchesNumberUntilPrompt = 5;
				// The count rises on every launch with root. For example, a stored 4 becomes 5 and
				// matches the rate prompt; at 6 and later it never matches again.
				Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) + 1;
				Utils.mEditor.putInt("launchCount", mLaunchCount).apply();

				Boolean mRated = Utils.SP.getBoolean("rated", false);
				Boolean mNewApp = Utils.SP.getBoolean("new_app", true);

				// Each prompt opens the confirmation dialog on dismiss. The direct action runs
				// only when confirm is off and neither prompt is due.
				if (mLaunchCount.equals(mLaunchesNumberUntilPrompt) && !mRated) {
					MaterialDialog mDialog = Utils.RateApp();

					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Run(0);
						}
					});

					mDialog.show();
				} else if (mNewApp && mLaunchCount.equals(3)) {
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
		 * Samsung devices reboot into download mode. The others reboot into the bootloader, through
		 * the svc power service from API 19 on.
		 */
		private Command DownloadCommand() {
			// Samsung is checked first, so it gets download mode on every API level.
			if (mIsSamsung)
				return new Command(0, "reboot download");
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				return new Command(0, "reboot bootloader");
			else
				return new Command(0, "svc power reboot bootloader");
		}

		/**
		 * 0 asks first and 1 runs at once; any other value does nothing and does not exit.
		 */
		private void Run(final Integer action) {
			switch (action) {
				case 0:
					new MaterialDialog.Builder(DownloadMode.this)
							.title(getString(mIsSamsung ? R.string.download_mode : R.string.bootloader_mode))
							.content(getString(mIsSamsung ? R.string.download_mode_message : R.string.bootloader_mode_message))
							.positiveText(getString(R.string.positive_button))
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
									try {
										// The command is sent only from the positive button. A
										// shell failure is only printed, and the dialog still
										// closes.
										RootTools.getShell(true).add(DownloadCommand());
									} catch (TimeoutException | RootDeniedException | IOException e) {
										e.printStackTrace();
									}
								}
							})
							.dismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									// Every way of closing the dialog, including the negative
									// button, ends the activity.
									Exit();
								}
							})
							.negativeText(getString(R.string.negative_button))
							.show();
					break;

				case 1:
					try {
						RootTools.getShell(true).add(DownloadCommand());
					} catch (TimeoutException | RootDeniedException | IOException e) {
						e.printStackTrace();
					}
					// Exit runs even when getting the shell failed.
					Exit();
					break;
			}
		}
	}

	public void Exit()
	{
		// On API 21 and up the task also leaves the recents list; older versions only finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			finishAndRemoveTask();
		else
			finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
