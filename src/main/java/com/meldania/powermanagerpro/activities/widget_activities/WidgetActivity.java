/*
 * Drives a home-screen widget of power action buttons. onUpdate gives every widget instance one
 * click intent per button, each opening a matching activity. Both onUpdate and the custom
 * "update_widget" broadcast then apply per-button visibility, read from shared preferences through
 * VisibilityManager. State is shared only through the static Utils.SP preferences, which must be
 * set up before VisibilityManager reads them.
 */
package com.meldania.powermanagerpro.activities.widget_activities;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;
import com.meldania.powermanagerpro.activities.ActivityChooser;

public class WidgetActivity extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Any activity held in Utils.ACTIVITY is closed, together with the activities below it in
        // the same task affinity, before the widget is rebuilt.
        if(Utils.ACTIVITY != null)
            Utils.ACTIVITY.finishAffinity();

        // Must run before VisibilityManager, which reads Utils.SP.
        Utils.SetupSharedPreferences(context);

        // Each widget id gets its own freshly built view set; an empty array simply updates
        // nothing.
        for (int appWidgetId : appWidgetIds)
        {
            RemoteViews mViews = new RemoteViews(context.getPackageName(), R.layout.activity_widget_layout);

            Intent mLaunchApp = new Intent(context, ActivityChooser.class);
            mLaunchApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // All eight pending intents use request code 0 and no flags, yet they stay distinct
            // because each targets a different activity class, and intent matching compares the
            // component.
            PendingIntent mLaunchAppPending = PendingIntent.getActivity(context, 0, mLaunchApp, 0);
            mViews.setOnClickPendingIntent(R.id.launch_app_widget, mLaunchAppPending);

            Intent mPowerOff = new Intent(context, PowerOff.class);
            mPowerOff.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mPowerOffPending = PendingIntent.getActivity(context, 0, mPowerOff, 0);
            mViews.setOnClickPendingIntent(R.id.power_off_widget, mPowerOffPending);

            Intent mReboot = new Intent(context, Reboot.class);
            mReboot.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mRebootPending = PendingIntent.getActivity(context, 0, mReboot, 0);
            mViews.setOnClickPendingIntent(R.id.reboot_widget, mRebootPending);

            Intent mFastReboot = new Intent(context, HotReboot.class);
            mFastReboot.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mFastRebootPending = PendingIntent.getActivity(context, 0, mFastReboot, 0);
            mViews.setOnClickPendingIntent(R.id.fast_reboot_widget, mFastRebootPending);

            Intent mRecoveryMode = new Intent(context, RecoveryMode.class);
            mRecoveryMode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mRecoveryModePending = PendingIntent.getActivity(context, 0, mRecoveryMode, 0);
            mViews.setOnClickPendingIntent(R.id.recovery_mode_widget, mRecoveryModePending);

            Intent mDownladMode = new Intent(context, DownloadMode.class);
            mDownladMode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mDownladModePending = PendingIntent.getActivity(context, 0, mDownladMode, 0);
            mViews.setOnClickPendingIntent(R.id.download_mode_widget, mDownladModePending);

            Intent mSafeMode = new Intent(context, SafeMode.class);
            mSafeMode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mSafeModePending = PendingIntent.getActivity(context, 0, mSafeMode, 0);
            mViews.setOnClickPendingIntent(R.id.safe_mode_widget, mSafeModePending);

            Intent mRestartSystemUI = new Intent(context, SystemUI.class);
            mRestartSystemUI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mRestartSystemUIPending = PendingIntent.getActivity(context, 0, mRestartSystemUI, 0);
            mViews.setOnClickPendingIntent(R.id.restart_system_ui_widget, mRestartSystemUIPending);

            // Upper-casing makes the brand test case-insensitive, so "samsung" and "Samsung" both
            // keep the layout's label; any other brand shows the bootloader text on the
            // download-mode button.
            if(!Build.BRAND.toUpperCase().equals("SAMSUNG"))
                mViews.setTextViewText(R.id.download_mode_widget, context.getString(R.string.bootloader_mode));

            VisibilityManager(mViews);

            // A full update replaces whatever the host held for this id, intents and visibilities
            // together.
            appWidgetManager.updateAppWidget(appWidgetId, mViews);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class first dispatches standard widget broadcasts, such as the system update
        // request that ends in onUpdate; the custom action is checked only after that.
        super.onReceive(context, intent);

        if(intent.getAction().equals("update_widget"))
        {
            RemoteViews mViews = new RemoteViews(context.getPackageName(), R.layout.activity_widget_layout);

            VisibilityManager(mViews);

            AppWidgetManager mManager = AppWidgetManager.getInstance(context);
            // Pushes the same views to every instance of this provider, not to a single widget id.
            // A partial update changes only the visibilities, so the buttons keep their intents.
            mManager.partiallyUpdateAppWidget(mManager.getAppWidgetIds(new ComponentName(context, WidgetActivity.class)), mViews);
        }

    }

    /**
     * The enable, disable and delete callbacks only defer to the base class and keep no state of
     * their own.
     */
    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Sets each of the seven action buttons explicitly to GONE or VISIBLE. The else branches
     * matter because a partial update would otherwise leave a button hidden after its preference
     * is cleared. A missing key reads as false, so that button shows. For example, "reboot" true
     * and "safe_mode" absent hides reboot_widget and shows safe_mode_widget. The launch-app button
     * is never touched.
     */
    public static void VisibilityManager(RemoteViews mViews)
    {
        // A true preference hides the matching widget button
        if(Utils.SP.getBoolean("power_off", false))
            mViews.setViewVisibility(R.id.power_off_widget, View.GONE);
        else
            mViews.setViewVisibility(R.id.power_off_widget, View.VISIBLE);

        if(Utils.SP.getBoolean("reboot", false))
            mViews.setViewVisibility(R.id.reboot_widget, View.GONE);
        else
            mViews.setViewVisibility(R.id.reboot_widget, View.VISIBLE);

        if(Utils.SP.getBoolean("hot_reboot", false))
            mViews.setViewVisibility(R.id.fast_reboot_widget, View.GONE);
        else
            mViews.setViewVisibility(R.id.fast_reboot_widget, View.VISIBLE);

        if(Utils.SP.getBoolean("recovery_mode", false))
            mViews.setViewVisibility(R.id.recovery_mode_widget, View.GONE);
        else
            mViews.setViewVisibility(R.id.recovery_mode_widget, View.VISIBLE);

        if(Utils.SP.getBoolean("download_mode", false))
            mViews.setViewVisibility(R.id.download_mode_widget, View.GONE);
        else
            mViews.setViewVisibility(R.id.download_mode_widget, View.VISIBLE);

        if(Utils.SP.getBoolean("safe_mode", false))
            mViews.setViewVisibility(R.id.safe_mode_widget, View.GONE);
        else
            mViews.setViewVisibility(R.id.safe_mode_widget, View.VISIBLE);

        if(Utils.SP.getBoolean("systemui", false))
            mViews.setViewVisibility(R.id.restart_system_ui_widget, View.GONE);
        else
            mViews.setViewVisibility(R.id.restart_system_ui_widget, View.VISIBLE);
    }
}
