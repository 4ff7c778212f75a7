/*
 * Lets the user hide or show each of seven power-menu items, identified by indices 0 to 6 kept as
 * strings in an ordered list from Utils.GetItemsOrder. Each item has a checkbox preference. When
 * changes are applied, a checked box removes the item's index and an unchecked box appends it if
 * absent, so checked means hidden. Changes apply on leaving. Back press saves the list, updates
 * the widget and relaunches through ActivityChooser. Any other pause saves the list and finishes
 * the task. A menu action writes the default order, clears all boxes and relaunches.
 */
package com.meldania.powermanagerpro.activities;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RemoteViews;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;
import com.meldania.powermanagerpro.activities.widget_activities.WidgetActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class ManageButtonsActivity extends AppCompatActivity {

    /**
     * For each item, records whether the last PerformOperations changed the list. Being static,
     * they outlive each instance.
     */
    public static Boolean mPowerOff = false, mReboot = false, mHotReboot = false, mRecoveryMode = false, mDownloadMode = false,
            mSafeMode = false, mSystemUI = false;

    /**
     * These are the checkbox keys; CancelAllChanges sets every one of them to false.
     */
    public static String mPowerOffKey="power_off", mRebootKey="reboot", mHotRebootKey="hot_reboot", mRecoveryModeKey="recovery_mode",
            mDownloadModeKey="download_mode", mSafeModeKey="safe_mode", mSystemUIKey="systemui";
    Boolean mOrientation;
    private ArrayList<String> mItemsList;
    /**
     * mBackPressed stops onPause from applying changes a second time after a back press.
     * mShouldStartService keeps onPause from starting the service when the screen is relaunching.
     * mItemsOrderRestored makes the next apply only refresh the widget.
     */
    private Boolean mItemsOrderRestored = false, mShouldStartService = true, mBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utils.ACTIVITY = this;
        Utils.SetupSharedPreferences(this);
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add or
        // remove on it would throw.
        mItemsList = new ArrayList<>(Arrays.asList(Utils.GetItemsOrder()));
        setTheme(Utils.SP.getInt("theme", 0) == 0 ? R.style.AppTheme_Light : R.style.AppTheme_Dark);
        setContentView(R.layout.activity_fragment_layout);
        mOrientation = Utils.SP.getBoolean("screen_orientation", true);

        if (mOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        getFragmentManager().beginTransaction().replace(R.id.frame_layout, new ManageButtonsFragment()).commitAllowingStateLoss();
    }

    /**
     * Each of the seven toggles returns true only when the list actually changed. Its index is the
     * item's position in the default order [0,1,2,3,4,5,6].
     */
    public Boolean POWEROFF() {

        if (Utils.SP.getBoolean(mPowerOffKey, false)) {
            return RemoveItem(0);
        } else {
            return AddItem(0);
        }
    }

    public Boolean REBOOT() {

        if (Utils.SP.getBoolean(mRebootKey, false)) {
            return RemoveItem(1);
        } else {
            return AddItem(1);
        }
    }

    public Boolean HOTREBOOT() {

        if (Utils.SP.getBoolean(mHotRebootKey, false)) {
            return RemoveItem(2);
        } else {
            return AddItem(2);
        }
    }

    public Boolean RECOVERYMODE() {

        if (Utils.SP.getBoolean(mRecoveryModeKey, false)) {
            return RemoveItem(3);
        } else {
            return AddItem(3);
        }
    }

    public Boolean DOWNLOADMODE() {

        if (Utils.SP.getBoolean(mDownloadModeKey, false)) {
            return RemoveItem(4);
        } else {
            return AddItem(4);
        }
    }

    public Boolean SAFEMODE() {

        if (Utils.SP.getBoolean(mSafeModeKey, false)) {
            return RemoveItem(5);
        } else {
            return AddItem(5);
        }
    }

    public Boolean SYSTEMUI() {

        if (Utils.SP.getBoolean(mSystemUIKey, false)) {
            return RemoveItem(6);
        } else {
            return AddItem(6);
        }
    }

    /**
     * Appends to the end, so a re-shown item lands after the others; for example, [0,2] plus 1
     * gives [0,2,1]. An index already present is ignored and returns false.
     */
    public Boolean AddItem(Integer mInt) {

        Boolean ret = false;
        String mItem = Integer.toString(mInt);

        if (!mItemsList.contains(mItem)) {
            mItemsList.add(mItem);
            ret = true;
        }

        return ret;
    }

    /**
     * intValue() selects remove(int). remove(Integer) would bind to remove(Object), which never
     * matches a String element.
     */
    public Boolean RemoveItem(Integer mInt) {

        Boolean ret = false;
        Integer mPosition;
        String mItem = Integer.toString(mInt);

        if (mItemsList.contains(mItem)) {
            mPosition = mItemsList.indexOf(mItem);
            mItemsList.remove(mPosition.intValue());
            ret = true;
        }

        return ret;
    }

    /**
     * After this every item counts as shown, so the next apply adds back any missing index.
     */
    public void CancelAllChanges() {

        Utils.mEditor.putBoolean(mPowerOffKey, false).commit();
        Utils.mEditor.putBoolean(mRebootKey, false).commit();
        Utils.mEditor.putBoolean(mHotRebootKey, false).commit();
        Utils.mEditor.putBoolean(mRecoveryModeKey, false).commit();
        Utils.mEditor.putBoolean(mDownloadModeKey, false).commit();
        Utils.mEditor.putBoolean(mSafeModeKey, false).commit();
        Utils.mEditor.putBoolean(mSystemUIKey, false).commit();
    }

    /**
     * All seven toggles run before any check and refresh every static flag. A repeated call leaves
     * the list unchanged because each item is already added or removed, so every flag comes back
     * false.
     */
    private void PerformOperations(Boolean shouldRestartActivity) {

        mPowerOff = POWEROFF();
        mReboot = REBOOT();
        mHotReboot = HOTREBOOT();
        mRecoveryMode = RECOVERYMODE();
        mDownloadMode = DOWNLOADMODE();
        mSafeMode = SAFEMODE();
        mSystemUI = SYSTEMUI();

        // Back-press path: save, update the widget, end the task and relaunch through
        // ActivityChooser so the new order takes effect.
        if (shouldRestartActivity) {
            if (mPowerOff || mReboot || mHotReboot || mRecoveryMode || mDownloadMode || mSafeMode || mSystemUI) {
                Utils.SaveItemsOrder(mItemsList);
                UpdateWidget();
                finishAffinity();
                startActivity(new Intent(ManageButtonsActivity.this, ActivityChooser.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        } else if (mItemsOrderRestored) {
            mItemsOrderRestored = false;
            UpdateWidget();
        } else {
            // Ordinary pause: save and finish the task without relaunching.
            if (mPowerOff || mReboot || mHotReboot || mRecoveryMode || mDownloadMode || mSafeMode || mSystemUI) {
                Utils.SaveItemsOrder(mItemsList);
                UpdateWidget();
                finishAffinity();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Builds the visibility from WidgetActivity.VisibilityManager and applies it to every instance
     * of that widget provider.
     */
    public void UpdateWidget() {

        RemoteViews mViews = new RemoteViews(getPackageName(), R.layout.activity_widget_layout);
        WidgetActivity.VisibilityManager(mViews);
        ComponentName mStatusWidget = new ComponentName(getPackageName(), WidgetActivity.class.getName());
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(ManageButtonsActivity.this);
        // A partial update changes only the visibilities, so the buttons keep their intents.
        mAppWidgetManager.partiallyUpdateAppWidget(mAppWidgetManager.getAppWidgetIds(mStatusWidget), mViews);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.ACTIVITY = this;
        Utils.SetupSharedPreferences(this);
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        mActivityManager.killBackgroundProcesses(getPackageName());

        // Keeps the floating service stopped while this screen is in front.
        if (Utils.SP.getBoolean("floating_mode", false)) {
            Utils.StopService(ManageButtonsActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onPause also follows a back press, which has already applied the changes.
        if (!mBackPressed) {
            PerformOperations(false);
        }

        // Skipped after back press and restore, because those paths relaunch ActivityChooser,
        // which toggles the service itself in floating mode.
        if (Utils.SP.getBoolean("floating_mode", false) && mShouldStartService) {
            Utils.StartService(ManageButtonsActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        // The pause comes after this method returns, so onPause sees the flags set below.
        super.onBackPressed();
        mBackPressed = true;
        mShouldStartService = false;
        PerformOperations(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_buttons_shortcuts_menu, menu);

        IconicsDrawable mRestoreDefaultOrderIcon = new IconicsDrawable(ManageButtonsActivity.this).icon(GoogleMaterial.Icon.gmd_settings_backup_restore).actionBar().color(Color.WHITE).sizeDp(35);
        MenuItem mRestoreDefaultOrder = menu.findItem(R.id.restore_reassign_values);
        mRestoreDefaultOrder.setTitle(getString(R.string.buttons_restore_default_configuration));
        mRestoreDefaultOrder.setIcon(mRestoreDefaultOrderIcon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.restore_reassign_values:
                Integer mLaunchCount;
                // The flags are set first so the coming pause only refreshes the widget and does
                // not start the service. The boxes are cleared and the widget updated before the
                // default order is written.
                mItemsOrderRestored = true;
                mShouldStartService = false;
                CancelAllChanges();
                UpdateWidget();
                Utils.mEditor.putString("items_order", "[0,1,2,3,4,5,6]").commit();
                // With no stored count this writes -1.
                mLaunchCount = Utils.SP.getInt("launchCount", 0) - 1;
                Utils.mEditor.putInt("launchCount", mLaunchCount).commit();
                finishAffinity();
                startActivity(new Intent(ManageButtonsActivity.this, ActivityChooser.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                Utils.ToastShort(ManageButtonsActivity.this, getString(R.string.default_configuration_restored));
                break;

        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    public static class ManageButtonsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.manage_buttons_preference);

            // On brands other than Samsung, the download_mode box is relabelled as bootloader
            // mode. Its key is unchanged, so it still toggles index 4.
            if (!Build.BRAND.toUpperCase().equals("SAMSUNG")) {
                CheckBoxPreference DOWNLOAD_MODE = (CheckBoxPreference) findPreference("download_mode");
                DOWNLOAD_MODE.setTitle(getActivity().getString(R.string.bootloader_mode));
            }
        }
    }
}
