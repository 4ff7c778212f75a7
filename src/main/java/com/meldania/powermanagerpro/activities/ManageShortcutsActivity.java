/*
 * Lets the user pick which power actions (power off, reboot, recovery and so on) appear as the
 * launcher's dynamic app shortcuts, each with a rank from 1 to 5. The preference fragment builds
 * the seven check boxes, fills the static CHECKBOX_LIST and routes every box change to the
 * activity's onPreferenceChange. That method keeps two shared structures in step: the key-to-rank
 * map and the list of ranks still free. On pause or back, ShortcutsUtils rebuilds the shortcuts
 * from the checked boxes and stores the rank map as JSON. The fragment must have run its onCreate
 * before any save, because the save reads CHECKBOX_LIST.
 */
package com.meldania.powermanagerpro.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;
import com.meldania.powermanagerpro.activities.widget_activities.DownloadMode;
import com.meldania.powermanagerpro.activities.widget_activities.HotReboot;
import com.meldania.powermanagerpro.activities.widget_activities.PowerOff;
import com.meldania.powermanagerpro.activities.widget_activities.Reboot;
import com.meldania.powermanagerpro.activities.widget_activities.RecoveryMode;
import com.meldania.powermanagerpro.activities.widget_activities.SafeMode;
import com.meldania.powermanagerpro.activities.widget_activities.SystemUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Activity hosting the shortcut screen; its static fields are shared with the static save helper
 * and the nested fragment, so they outlive a single instance.
 */
@SuppressLint("NewApi")
public class ManageShortcutsActivity extends AppCompatActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Filled by the fragment in a fixed order; read by both ShortcutsUtils actions, which fail if
     * it is still unset.
     */
    private static CheckBoxPreference[] CHECKBOX_LIST;
    /**
     * Maps a preference key to its chosen rank; the key is also the shortcut id, which lets the
     * save step look up a rank by mDetails[0].
     */
    private static HashMap<String, Integer> mShortcutRankHashMap;
    /**
     * Ranks not yet taken. A rank leaves this list when a box takes it in the dialog and returns
     * when that box is unchecked, so each rank is used by at most one shortcut.
     */
    private static ArrayList<Integer> mShortcutRankList =
            new ArrayList<>(Arrays.asList(1,
                                          2,
                                          3,
                                          4,
                                          5));
    Boolean mOrientation;
    /**
     * Set in onCreate; the static save and reset code both depend on it.
     */
    private static ShortcutManager mShortcutManager;
    private static Gson mGson = new Gson();
    /**
     * The TypeToken keeps the generic HashMap<String, Integer> type, so Gson can rebuild the map
     * from JSON.
     */
    private static TypeToken<HashMap<String, Integer>> mTypeToken = new TypeToken<HashMap<String, Integer>>() {
    };
    /**
     * Chooses between the "download mode" and "bootloader mode" labels, both in the list and in
     * the shortcut label.
     */
    private static Boolean mIsSamsung = Build.BRAND.toUpperCase().equals("SAMSUNG");

    /**
     * Selects what the shared helper ShortcutsUtils does: count checked boxes or rebuild and save
     * the shortcuts.
     */
    private enum Action {
        GET_COUNT,
        SAVE_SHORTCUTS
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static helpers use Utils.ACTIVITY as their Context, so it must point at this
        // instance before any save.
        Utils.ACTIVITY = this;
        Utils.SetupSharedPreferences(this);
        // Must come before setContentView so the layout inflates with the chosen theme; theme 0
        // means light.
        setTheme((Utils.SP.getInt("theme", 0) == 0) ? R.style.AppTheme_Light : R.style.AppTheme_Dark);
        setContentView(R.layout.activity_fragment_shortcut_layout);
        // When nothing is stored yet, the default is the JSON of an empty map, so the result is an
        // empty map rather than null.
        mShortcutRankHashMap = mGson.fromJson(Utils.SP.getString("rankHashMap", mGson.toJson(new HashMap<String, Integer>())), mTypeToken.getType());
        if (mShortcutRankHashMap.size() != 0) {
            // Removes ranks already taken. Example: stored
            // {"reboot_shortcut":2,"safe_mode_shortcut":4} leaves the free list as [1, 3, 5].
            for (String mKey : mShortcutRankHashMap.keySet()) {
                mShortcutRankList.remove(mShortcutRankHashMap.get(mKey));
            }
        }
        mShortcutManager = getSystemService(ShortcutManager.class);

        //CONTROLLA ORIENTAMENTO ---------------------------------------------------------------------------------------------------------------------------
        mOrientation = Utils.SP.getBoolean("screen_orientation", true);
        // True (the default) locks the screen to portrait; false lets the sensor decide.
        if (mOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

            // The fragment fills CHECKBOX_LIST in its own onCreate, which runs after this commit
            // is carried out. Allowing state loss avoids an exception if the state was already
            // saved.
            getFragmentManager().beginTransaction()
                    .replace(R.id.frame_layout, new ManageShortcutsFragment())
                    .commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.ACTIVITY = this;
        Utils.SetupSharedPreferences(this);
        // The floating service is stopped while this screen is in front and restarted in onPause.
        if (Utils.SP.getBoolean("floating_mode", false))
            Utils.StopService(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause rebuilds the shortcuts from the current boxes, so leaving the screen any way
        // saves the choices.
        ShortcutsUtils(Action.SAVE_SHORTCUTS);
        if (Utils.SP.getBoolean("floating_mode", false))
            Utils.StartService(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Saves again after the back handling; onPause will also save as the screen closes.
        ShortcutsUtils(Action.SAVE_SHORTCUTS);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // The count is taken before this change, so checking is allowed while at most 4 boxes are
        // set. Example: 4 checked allows a fifth; 5 checked falls through to the limit message.
        if ((Boolean) newValue && ShortcutsUtils(Action.GET_COUNT) <= 4) {
            if (Utils.SNACKBAR != null) {
                Utils.SNACKBAR.dismiss();
                Utils.SNACKBAR = null;
            }
            // Offers only the free ranks. The dialog cannot be cancelled, so the user must pick a
            // rank before the box becomes checked.
            new MaterialDialog.Builder(ManageShortcutsActivity.this)
                    .title(getString(R.string.shortcut_rank_value_dialog_title))
                    .items(mShortcutRankList)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            ((CheckBoxPreference) preference).setChecked(true);
                            // The selected item text is the rank number as a string. It is stored
                            // for this key and taken out of the free list.
                            mShortcutRankHashMap.put(preference.getKey(), Integer.valueOf((String) text));
                            mShortcutRankList.remove(Integer.valueOf((String) text));
                        }
                    })
                    .cancelable(false)
                    .show();
            // Returns false so the framework leaves the box unchecked; the box is checked only in
            // the dialog callback above.
            return false;
        }
        else if (!(Boolean) newValue) {
            if (Utils.SNACKBAR != null) {
                Utils.SNACKBAR.dismiss();
                Utils.SNACKBAR = null;
            }
            // Only boxes that hold a rank give one back. Example: free [1, 5]; unchecking a box
            // with rank 2 gives [1, 5, 2], sorted to [1, 2, 5].
            if (mShortcutRankHashMap.containsKey(preference.getKey())) {
                mShortcutRankList.add(mShortcutRankHashMap.get(preference.getKey()));
                mShortcutRankHashMap.remove(preference.getKey());
                Collections.sort(mShortcutRankList);
            }
            return true;
        }
        // Reached only when checking with 5 boxes already set; the snackbar is shown once rather
        // than stacked.
        if (Utils.SNACKBAR == null || !Utils.SNACKBAR.isShown())
            Utils.SnackBar(this, R.id.frame_container, getString(R.string.shortcut_number_limit_reached));
        return false;
    }

    @Nullable
    private static Integer ShortcutsUtils(Action action) {
        if (action == Action.GET_COUNT) {
            Integer shortcutsCount = 0;
            for (CheckBoxPreference mCheckBox : CHECKBOX_LIST) {
                if (mCheckBox.isChecked())
                    shortcutsCount++;
            }
            return shortcutsCount;
        }
        else if (action == Action.SAVE_SHORTCUTS) {
            ShortcutInfo mShortcutInfo;
            ArrayList<ShortcutInfo> mShortcutsList = new ArrayList<>();

            // Clears all dynamic shortcuts first, so the set is rebuilt from scratch and unchecked
            // ones do not linger.
            mShortcutManager.removeAllDynamicShortcuts();
            // Checked boxes become shortcuts; unchecked box keys are disabled as shortcut ids, so
            // any pinned copy shows the disabled message.
            for (CheckBoxPreference mCheckBox : CHECKBOX_LIST) {
                if (mCheckBox.isChecked()) {
                    // Stays empty only if the lookup throws; getShortcutsDetails returns null for
                    // a key it does not list.
                    Object mDetails[] = {};
                    try {
                        mDetails = getShortcutsDetails(mCheckBox.getKey());
                    }
                    catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The id is the preference key and the label is used both short and long. The
                    // rank falls back to 1 when the key has no rank, and the intent opens the
                    // action's activity with ACTION_MAIN in a cleared task.
                    mShortcutInfo =
                            new ShortcutInfo.Builder(Utils.ACTIVITY, (String) mDetails[0])
                                    .setShortLabel((String) mDetails[1])
                                    .setLongLabel((String) mDetails[1])
                                    .setDisabledMessage(Utils.ACTIVITY.getString(R.string.shortcut_disabled_message))
                                    .setIcon(Icon.createWithResource(Utils.ACTIVITY, R.mipmap.ic_launcher))
                                    .setRank(mShortcutRankHashMap.containsKey(mDetails[0]) ? mShortcutRankHashMap.get(mDetails[0]) : 1)
                                    .setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, Utils.ACTIVITY, (Class) mDetails[2])
                                                       .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                                    .build();
                    mShortcutsList.add(mShortcutInfo);
                }
                else
                    mShortcutManager.disableShortcuts(Collections.singletonList(mCheckBox.getKey()));
            }
            // addDynamicShortcuts returns false when the system rate-limits the app. The rank map
            // is stored only when the add succeeds; otherwise a toast warns.
            if (mShortcutManager.addDynamicShortcuts(mShortcutsList))
                Utils.mEditor.putString("rankHashMap", mGson.toJson(mShortcutRankHashMap)).commit();
            else
                Utils.ToastLong(Utils.ACTIVITY, Utils.ACTIVITY.getString(R.string.shortcut_rate_limit));
        }
        return null;
    }

    @Nullable
    private static Object[] getShortcutsDetails(String preferenceKey) throws ClassNotFoundException {
        Object[] mDetails;
        switch (preferenceKey) {
            case "power_off_shortcut":
                mDetails = new Object[]{preferenceKey,
                        Utils.ACTIVITY.getString(R.string.power_off),
                        PowerOff.class
                };
                break;
            case "reboot_shortcut":
                mDetails = new Object[]{preferenceKey,
                        Utils.ACTIVITY.getString(R.string.reboot),
                        Reboot.class
                };
                break;
            case "hot_reboot_shortcut":
                mDetails = new Object[]{preferenceKey,
                        Utils.ACTIVITY.getString(R.string.hot_reboot),
                        HotReboot.class
                };
                break;
            case "recovery_mode_shortcut":
                mDetails = new Object[]{preferenceKey,
                        Utils.ACTIVITY.getString(R.string.recovery_mode),
                        RecoveryMode.class
                };
                break;
            case "download_mode_shortcut":
                // Non-Samsung devices get the bootloader label, matching the title the fragment
                // sets on this box.
                mDetails = new Object[]{preferenceKey,
                        mIsSamsung ?
                                Utils.ACTIVITY.getString(R.string.download_mode) :
                                Utils.ACTIVITY.getString(R.string.bootloader_mode),
                        DownloadMode.class
                };
                break;
            case "safe_mode_shortcut":
                mDetails = new Object[]{preferenceKey,
                        Utils.ACTIVITY.getString(R.string.safe_mode),
                        SafeMode.class
                };
                break;
            case "systemui_shortcut":
                mDetails = new Object[]{preferenceKey,
                        Utils.ACTIVITY.getString(R.string.restart_systemui),
                        SystemUI.class
                };
                break;
            default:
                mDetails = null;
        }
        return mDetails;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_buttons_shortcuts_menu, menu);
        // White 35dp material icon for the "reassign rank" menu item.
        IconicsDrawable mReassignRankIcon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_settings_backup_restore)
                .actionBar()
                .color(Color.WHITE)
                .sizeDp(35);
        MenuItem mReassignRank = menu.findItem(R.id.restore_reassign_values);
        mReassignRank.setTitle(getString(R.string.shortcut_reassign_rank));
        mReassignRank.setIcon(mReassignRankIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.restore_reassign_values:
                // Reset: drops every dynamic shortcut, empties and saves the rank map, and
                // restores all five ranks as free.
                mShortcutManager.removeAllDynamicShortcuts();
                mShortcutRankHashMap = new HashMap<>();
                Utils.mEditor.putString("rankHashMap", mGson.toJson(mShortcutRankHashMap)).commit();
                mShortcutRankList = new ArrayList<>(Arrays.asList(1,
                                                                  2,
                                                                  3,
                                                                  4,
                                                                  5));
                // Unchecks all seven keys in storage, so the restarted screen inflates every box
                // unchecked.
                Utils.mEditor.putBoolean("power_off_shortcut", false).commit();
                Utils.mEditor.putBoolean("reboot_shortcut", false).commit();
                Utils.mEditor.putBoolean("hot_reboot_shortcut", false).commit();
                Utils.mEditor.putBoolean("recovery_mode_shortcut", false).commit();
                Utils.mEditor.putBoolean("download_mode_shortcut", false).commit();
                Utils.mEditor.putBoolean("safe_mode_shortcut", false).commit();
                Utils.mEditor.putBoolean("systemui_shortcut", false).commit();
                // finish() pauses this screen, and onPause saves from the boxes.
                for (CheckBoxPreference mCheckBox : CHECKBOX_LIST)
                    mCheckBox.setChecked(false);
                // Restarts this screen with the same intent, so the fragment and check boxes are
                // built again from the reset values.
                finish();
                startActivity(new Intent(getIntent()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                Utils.ToastShort(this, getString(R.string.default_configuration_restored));
        }
        return true;
    }

    /**
     * Preference screen with the seven shortcut check boxes and a one-time warning panel.
     */
    public static class ManageShortcutsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.manage_shortcuts_preference);
            final CheckBoxPreference POWER_OFF = (CheckBoxPreference) findPreference("power_off_shortcut");
            // Every box reports to the host activity, so the fragment needs a host that implements
            // OnPreferenceChangeListener.
            POWER_OFF.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            final CheckBoxPreference REBOOT = (CheckBoxPreference) findPreference("reboot_shortcut");
            REBOOT.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            final CheckBoxPreference HOT_REBOOT = (CheckBoxPreference) findPreference("hot_reboot_shortcut");
            HOT_REBOOT.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            final CheckBoxPreference RECOVERY_MODE = (CheckBoxPreference) findPreference("recovery_mode_shortcut");
            RECOVERY_MODE.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            final CheckBoxPreference DOWNLOAD_MODE = (CheckBoxPreference) findPreference("download_mode_shortcut");
            DOWNLOAD_MODE.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            // The download-mode box is relabelled for non-Samsung brands.
            if (!mIsSamsung)
                DOWNLOAD_MODE.setTitle(getActivity().getString(R.string.bootloader_mode));
            final CheckBoxPreference SAFE_MODE = (CheckBoxPreference) findPreference("safe_mode_shortcut");
            SAFE_MODE.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            final CheckBoxPreference SYSTEM_UI = (CheckBoxPreference) findPreference("systemui_shortcut");
            SYSTEM_UI.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
            // Fixed order used by both the count and the save loops.
            CHECKBOX_LIST =
                    new CheckBoxPreference[]{POWER_OFF, REBOOT, HOT_REBOOT, RECOVERY_MODE, DOWNLOAD_MODE, SAFE_MODE, SYSTEM_UI};
            // The warning panel is shown until the user ticks its "don't show again" box. It
            // appears after 500 ms on a posted delay.
            if (Utils.SP.getBoolean("showShortcutWarning", true)) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The screen may have been left within the delay.
                                if (getActivity() == null)
                                    return;
                                final LinearLayout mContainer = getActivity().findViewById(R.id.shortcut_warning_container);
                                HtmlTextView mTextView = getActivity().findViewById(R.id.shortcut_warning_textview);
                                // Compares the default locale's language name with "italiano" to
                                // choose the Italian or English HTML text.
                                if (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("italiano"))
                                    mTextView.setHtml(R.raw.shortcut_warning_content_ita, null);
                                else
                                    mTextView.setHtml(R.raw.shortcut_warning_content_eng, null);
                                final FancyButton mButton = getActivity().findViewById(R.id.shortcut_warning_button);
                                mButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN:
                                                // Shows a theme-coloured border while pressed and
                                                // clears it on release or cancel.
                                                mButton.setBorderColor(ContextCompat.getColor(getActivity(), (Utils.SP.getInt("theme",
                                                                                                                              0) ==
                                                        0) ? R.color.colorButtonBorder_Theme_Light : R.color.colorButtonBorder_Theme_Dark));
                                                break;
                                            case MotionEvent.ACTION_CANCEL:
                                            case MotionEvent.ACTION_UP:
                                                mButton.setBorderColor(Color.TRANSPARENT);
                                                break;
                                        }
                                        // Returning false lets the touch go on to the click
                                        // listener.
                                        return false;
                                    }
                                });
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CheckBox mCheckBox = getActivity().findViewById(R.id.shortcut_warning_checkbox);
                                        // The panel is hidden on every tap, but the preference is
                                        // turned off only when the box is ticked, so it reappears
                                        // next time otherwise.
                                        if (mCheckBox.isChecked())
                                            Utils.mEditor.putBoolean("showShortcutWarning", false).commit();
                                        mContainer.setVisibility(View.GONE);
                                    }
                                });
                                // Revealed only after the text and listeners are in place.
                                mContainer.setVisibility(View.VISIBLE);
                            }
                        }, 500);
            }
        }
    }
}
