/*
 * Exercises choosing up to five launcher shortcuts, each with a rank from 1 to 5.
 * ManageShortcutsActivity keeps the free ranks in the static list mShortcutRankList, which
 * outlives any one activity, so freeAllRanks resets it to 1..5 before each test and then builds
 * the activity. A tick sent through onPreferenceChange returns false and opens a rank dialog; pick
 * then clicks a rank by its label. The picked rank stays out of the free list until the box is
 * unticked. Pausing publishes the ticked keys as dynamic shortcuts and stores each key's rank in
 * rankHashMap.
 */
package com.meldania.powermanagerpro.activities;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.meldania.powermanagerpro.AppTest;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;
import com.meldania.powermanagerpro.activities.widget_activities.DownloadMode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ManageShortcutsTest extends AppTest {

    /**
     * Preference keys in row order 0 to 6, so KEYS[5] is the sixth action.
     */
    private static final String[] KEYS = {"power_off_shortcut", "reboot_shortcut", "hot_reboot_shortcut",
            "recovery_mode_shortcut", "download_mode_shortcut", "safe_mode_shortcut", "systemui_shortcut"};

    private ActivityController<ManageShortcutsActivity> controller;

    @Before
    public void freeAllRanks() {
        // The static list survives between tests, so it is reset before the activity is built and
        // reads it.
        ReflectionHelpers.setStaticField(ManageShortcutsActivity.class, "mShortcutRankList", new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5)));
        launch();
        controller = Robolectric.buildActivity(ManageShortcutsActivity.class).setup();
        idle(10);
    }

    private CheckBoxPreference box(String key) {
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.frame_layout);
        return (CheckBoxPreference) fragment.findPreference(key);
    }

    /**
     * Calls the listener directly so its return value shows whether the change was taken at once
     * (true) or deferred to a dialog (false).
     */
    private boolean tick(String key, boolean value) {
        return controller.get().onPreferenceChange(box(key), value);
    }

    private static List<Integer> freeRanks() {
        return ReflectionHelpers.getStaticField(ManageShortcutsActivity.class, "mShortcutRankList");
    }

    /** Picks a rank in the rank dialog by its label. */
    private static void pick(String rank) {
        MaterialDialog dialog = latestDialog();
        // Advancing 10 ms lets the dialog's list lay out its rows. getChildAt only sees rows that
        // are attached.
        idle(10);
        RecyclerView list = dialog.getRecyclerView();
        // Clicks every row whose title equals the label, so the label must match exactly one shown
        // rank.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.md_title)).getText().toString().equals(rank))
                list.getChildAt(i).performClick();
    }

    @Test
    public void tickAsksForAFreeRankAndUntickReturnsIt() {
        // The tick returns false and leaves the box unchecked until a rank is picked. Picking 3
        // checks the box and removes 3, leaving [1,2,4,5].
        assertFalse(tick("reboot_shortcut", true));
        assertFalse(box("reboot_shortcut").isChecked());
        pick("3");
        assertTrue(box("reboot_shortcut").isChecked());
        assertEquals(Arrays.asList(1, 2, 4, 5), freeRanks());
        // Unticking is accepted at once and returns rank 3, giving [1,2,3,4,5] again.
        assertTrue(tick("reboot_shortcut", false));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), freeRanks());
    }

    @Test
    public void sixthTickShowsTheLimitSnackbar() {
        // setChecked on a CheckBoxPreference does not call the change listener, so five boxes are
        // checked without taking ranks. The sixth tick is still refused, with a snackbar.
        for (int i = 0; i < 5; i++)
            box(KEYS[i]).setChecked(true);
        assertFalse(tick(KEYS[5], true));
        assertTrue(Utils.SNACKBAR.isShownOrQueued());
        assertEquals("At most five shortcuts",
                ((TextView) Utils.SNACKBAR.getView().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void pauseSavesTheTickedOnesAsDynamicShortcutsWithTheirRanks() {
        // The download_mode_shortcut row takes rank 2. After pause exactly one dynamic shortcut
        // exists, labelled Bootloader mode and opening DownloadMode, and rankHashMap holds
        // {"download_mode_shortcut":2}.
        tick("download_mode_shortcut", true);
        pick("2");
        controller.pause();
        List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        ShortcutInfo shortcut = shortcuts.get(0);
        assertEquals("download_mode_shortcut", shortcut.getId());
        assertEquals("Bootloader mode", shortcut.getShortLabel().toString());
        assertEquals(2, shortcut.getRank());
        assertEquals(DownloadMode.class.getName(), shortcut.getIntent().getComponent().getClassName());
        assertEquals("{\"download_mode_shortcut\":2}", prefs().getString("rankHashMap", null));
    }

    @Test
    public void reassignClearsShortcutsRanksAndBoxes() {
        // Pausing first publishes the shortcut, so the reassign has something to clear.
        tick("power_off_shortcut", true);
        pick("1");
        controller.pause();
        // Reassign removes every dynamic shortcut, unticks the box, leaves rankHashMap as {} and
        // frees all five ranks.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.restore_reassign_values));
        assertTrue(context.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
        assertFalse(prefs().getBoolean("power_off_shortcut", true));
        assertEquals("{}", prefs().getString("rankHashMap", null));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), freeRanks());
    }

    @Test
    public void leavingBeforeTheWarningShowsDoesNotCrash() {
        // Destroys the activity and then advances 500 ms, so any delayed warning display runs
        // after destroy. The test passes as long as nothing throws.
        controller.pause().stop().destroy();
        idle(500);
    }

    @Test
    public void warningShowsTheHtmlTextAndHidesForGoodWhenTicked() {
        // The warning appears after a delay, so the clock is advanced 500 ms before its views are
        // checked.
        idle(500);
        ManageShortcutsActivity activity = controller.get();
        View container = activity.findViewById(R.id.shortcut_warning_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        String text = ((TextView) activity.findViewById(R.id.shortcut_warning_textview)).getText().toString();
        assertTrue(text, text.contains("Tick up to five actions"));
        ((CheckBox) activity.findViewById(R.id.shortcut_warning_checkbox)).setChecked(true);
        // The checkbox is ticked before the button is pressed, which stores showShortcutWarning as
        // false so the warning does not return.
        activity.findViewById(R.id.shortcut_warning_button).performClick();
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(prefs().getBoolean("showShortcutWarning", true));
    }
}
