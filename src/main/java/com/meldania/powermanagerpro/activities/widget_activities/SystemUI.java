/*
 * Restarts the system UI by killing its process through root, from a translucent activity that
 * checks root access and may ask the user first. onCreate takes the shared Utils.ACTIVITY slot,
 * applies theme and orientation and starts RootAccess. Its onPostExecute shows the no-root dialog
 * or counts the launch, and reaches Run only when Utils.BusyboxChecker returns true. Run(0)
 * confirms before killing and Run(1) kills at once, and both end in Exit.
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
import com.stericson.RootTools.RootTools;

import static com.meldania.powermanagerpro.Utils.ACTIVITY;
import static com.meldania.powermanagerpro.Utils.DEVELOPER_MODE;

public class SystemUI extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ends the previous widget activity's task so only one of these activities is active.
		if (ACTIVITY != null) {
			ACTIVITY.finishAffinity();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		ACTIVITY = this;
		Utils.SetupSharedPreferences(this);
		if (Utils.SP.getInt("theme", 0) == 0)
			setTheme(R.style.Theme_AppCompat_Translucent_Light);
		else
			setTheme(R.style.Theme_AppCompat_Translucent_Dark);

		Boolean mOrientation = Utils.SP.getBoolean("screen_orientation", true);
		if(mOrientation)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);


		// Started after preferences are set up, because RootAccess reads Utils.SP in its field
		// initializer.
		new RootAccess().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if this instance still holds the slot, so a newer activity's registration
		// survives.
		if (ACTIVITY == this)
			ACTIVITY = null;
	}

	@SuppressLint("StaticFieldLeak")
	public class RootAccess extends AsyncTask<String, String, Boolean> {
		/**
		 * Read when the task is created; the default of true means the confirmation dialog is
		 * used.
		 */
		Boolean mConfirm = Utils.SP.getBoolean("confirm", true);
		MaterialDialog mProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// On devices below API 18 mProgress stays null, hence the null check before dismissing
			// it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				mProgress = new MaterialDialog.Builder(SystemUI.this)
						.content(getString(R.string.acquiring_root_access))
						.progress(true, 0)
						.cancelable(false).canceledOnTouchOutside(false)
						.show();
		}

		@Override
		protected Boolean doInBackground(String... mRoot) {
			// The root check runs on the worker thread and its result goes to onPostExecute on the
			// UI thread.
			return RootTools.isAccessGiven();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			// With DEVELOPER_MODE set, a missing root grant still reaches the launch-count branch.
			if(!result && !DEVELOPER_MODE) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						new MaterialDialog.Builder(SystemUI.this)
								.title(getString(R.string.no_root_access_dialog_title))
								.content(getString(R.string.no_root_access_dialog_message))
								.positiveText(getString(R.string.close_button))
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull final MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
										// Finishes this activity and those below it in the task
										// sharing its affinity.
										finishAffinity();
									}
								})
								.dismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialogInterface) {
										// The service is started on dismissal only when
										// floating_mode is true.
										if (Utils.SP.getBoolean("floating_mode", false))
											Utils.StartService(SystemUI.this);
									}
								})
								.cancelable(false)
								.show();
					}
				}, 500);
			}
			else {
				Integer mLaunchesNumberUntilPrompt = 5;
				Integer mLaunchCount = Utils.SP.getInt("launchCount", 0) + 1;
				// The count is stored before the BusyboxChecker check, so it rises even on
				// launches where Run is never reached.
				Utils.mEditor.putInt("launchCount", mLaunchCount).apply();

				Boolean mRated = Utils.SP.getBoolean("rated", false);
				Boolean mNewApp = Utils.SP.getBoolean("new_app", true);

				// When this returns false, this method shows no dialog and does not call Exit.
				if (Utils.BusyboxChecker()) {
					// A new count of 5 with rated false shows the rate prompt; a new count of 3
					// with new_app true shows the new-app prompt; each leads to Run(0) when
					// dismissed.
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

		}

		/**
		 * 0 asks before killing the process and 1 kills it directly; other values do nothing.
		 */
		private void Run(final Integer action) {
			switch (action) {
				case 0:
					new MaterialDialog.Builder(SystemUI.this)
							.title(getString(R.string.restart_systemui))
							.content(getString(R.string.restart_systemui_message))
							.positiveText(getString(R.string.positive_button))
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
									// Kills the process named com.android.systemui through
									// RootTools.
									RootTools.killProcess("com.android.systemui");
								}
							})
							.dismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									// Any dismissal, by confirm or decline, ends the activity.
									Exit();
								}
							})
							.negativeText(getString(R.string.negative_button))
							.show();
					break;

				case 1:
					// With confirm off there is no dialog: the process is killed and the activity
					// closes right away.
					RootTools.killProcess("com.android.systemui");
					Exit();
					break;
			}
		}
	}

	public void Exit()
	{
		// API 21 and up also removes the task from recent apps; older versions only finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			finishAndRemoveTask();
		else
			finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
