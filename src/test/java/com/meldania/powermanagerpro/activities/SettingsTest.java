/*
 * Walks through the settings screen. openSettings launches the main screen, selects the settings
 * menu item, follows the started SettingsActivity and takes its SettingsFragment from
 * frame_layout. change and click call a preference's listeners directly, so a test can read the
 * boolean a change listener returns. A false return means the switch is not flipped yet and a
 * bottom sheet asks first. sheet casts the latest dialog, so it must come after the call that
 * shows one. nextStarted removes each started intent as it reads it, so every assertion consumes
 * the intent it checks.
 */
package com.meldania.powermanagerpro.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.TypedValue;
import android.widget.CheckBox;

import com.meldania.powermanagerpro.AppTest;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    private SettingsActivity settings;
    private SettingsActivity.SettingsFragment fragment;

    /** Opens settings from the main screen's menu, as the user does. */
    private void openSettings() {
        MainActivity main = (MainActivity) launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        settings = (SettingsActivity) follow(main);
        // Advancing 100 ms attaches the fragment before findFragmentById looks it up.
        idle(100);
        fragment = (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private boolean change(String key, boolean value) {
        Preference preference = pref(key);
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private void click(String key) {
        Preference preference = pref(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static BottomSheetDialog sheet() {
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    private Intent nextStarted() {
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void settingsShowEveryEntryTheVersionAndTheSwitches() {
        openSettings();
        for (String key : new String[]{"general_category", "theme_chooser", "manage_buttons", "manage_shortcuts",
                "developer", "themer", "report", "review", "apps"})
            assertNotNull(key, pref(key));
        assertEquals("4.8", pref("app_build_number").getSummary());
        for (String key : new String[]{"confirm", "back_to_close", "popup_mode", "floating_mode", "screen_orientation"})
            assertTrue(key, pref(key) instanceof SwitchPreferenceCompat);
        // confirm starts checked, which matches the main screen asking before actions by default.
        assertTrue(((SwitchPreferenceCompat) pref("confirm")).isChecked());
    }

    @Test
    public void recreatedSettingsShowOneScreen() {
        launch();
        // Recreating must not add a second settings fragment beside the restored one, so exactly
        // one is expected.
        SettingsActivity recreated = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        idle(100);
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void popupSaveTurnsFloatingOffAndRelaunchesThroughTheChooser() {
        openSettings();
        // Floating mode is on and launchCount is 3 before switching to popup mode.
        prefs().edit().putBoolean("floating_mode", true).putInt("launchCount", 3).commit();
        // The listener returns false and shows a sheet instead of flipping the switch. Save then
        // turns popup_mode on and floating_mode off, and stores back_to_close_popup as true. It
        // also lowers launchCount from 3 to 2, finishes settings and starts ActivityChooser.
        assertFalse(change("popup_mode", true));
        BottomSheetDialog sheet = sheet();
        sheet.findViewById(R.id.firstLayout).performClick();
        sheet.findViewById(R.id.save_button).performClick();
        idle(10);
        assertTrue(prefs().getBoolean("popup_mode", false));
        assertFalse(prefs().getBoolean("floating_mode", true));
        assertTrue(prefs().getBoolean("back_to_close_popup", false));
        assertEquals(2, prefs().getInt("launchCount", 0));
        assertTrue(settings.isFinishing());
        assertEquals(ActivityChooser.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void popupDismissedWithoutSaveKeepsTheModeAndStoresTheCheckbox() {
        openSettings();
        // Dismissing without Save leaves popup_mode off and starts nothing. The checkbox tick is
        // still stored as back_to_close_popup.
        change("popup_mode", true);
        BottomSheetDialog sheet = sheet();
        ((CheckBox) sheet.findViewById(R.id.firstLayoutCheckbox)).setChecked(true);
        sheet.dismiss();
        idle(10);
        assertFalse(prefs().getBoolean("popup_mode", true));
        assertTrue(prefs().getBoolean("back_to_close_popup", false));
        assertNull(nextStarted());
    }

    @Test
    public void floatingSaveStartsTheChosenServiceAndLeavesAndTurningItOffStopsIt() {
        openSettings();
        prefs().edit().putBoolean("popup_mode", true).commit();
        // After both layouts are clicked and Save is pressed, floating_mode_layout and
        // start_service_on_boot are true and popup_mode is false. ServiceFloatModeLayout is
        // started as a service and Utils is started as an activity.
        assertFalse(change("floating_mode", true));
        BottomSheetDialog sheet = sheet();
        sheet.findViewById(R.id.firstLayout).performClick();
        sheet.findViewById(R.id.secondLayout).performClick();
        sheet.findViewById(R.id.save_button).performClick();
        idle(10);
        assertTrue(prefs().getBoolean("floating_mode", false));
        assertFalse(prefs().getBoolean("popup_mode", true));
        assertTrue(prefs().getBoolean("floating_mode_layout", false));
        assertTrue(prefs().getBoolean("start_service_on_boot", false));
        Application app = (Application) context;
        assertEquals(ServiceFloatModeLayout.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Utils.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        while (shadowOf(app).getNextStoppedService() != null) ;
        // The empty loop above drains earlier stop records, so the one read next belongs to
        // turning floating mode off. That change is accepted at once (true) and stops
        // ServiceFloatModeLayout.
        assertTrue(change("floating_mode", false));
        assertEquals(ServiceFloatModeLayout.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void themeChooserStoresTheThemeAndTheRestartedMainScreenUsesIt() {
        openSettings();
        click("theme_chooser");
        // secondLayout stores theme 1, finishes settings and starts a main screen whose theme
        // resolves isLightTheme to 0.
        sheet().findViewById(R.id.secondLayout).performClick();
        assertEquals(1, prefs().getInt("theme", 0));
        assertTrue(settings.isFinishing());
        Activity main = follow(settings);
        TypedValue light = new TypedValue();
        main.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    @Test
    public void linksScreensOrientationReviewAndOtherAppsDoWhatTheirListenersCode() {
        openSettings();
        // The developer sheet's secondLayout opens twitter_profile_link. The themer sheet's
        // firstLayout opens googleplus_themer_profile_link.
        click("developer");
        sheet().findViewById(R.id.secondLayout).performClick();
        assertEquals(settings.getString(R.string.twitter_profile_link), nextStarted().getDataString());
        click("themer");
        sheet().findViewById(R.id.firstLayout).performClick();
        assertEquals(settings.getString(R.string.googleplus_themer_profile_link), nextStarted().getDataString());
        click("manage_buttons");
        assertEquals(ManageButtonsActivity.class.getName(), nextStarted().getComponent().getClassName());
        click("manage_shortcuts");
        assertEquals(ManageShortcutsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // review opens the market details page for the app's package id. apps opens a market
        // publisher search, and only its prefix is checked.
        click("review");
        assertEquals("market://details?id=com.meldania.powermanagerpro", nextStarted().getDataString());
        click("apps");
        assertTrue(nextStarted().getDataString().startsWith("market://search?q=pub:"));

        // With screen_orientation stored as false, clicking it requests SCREEN_ORIENTATION_SENSOR.
        prefs().edit().putBoolean("screen_orientation", false).commit();
        click("screen_orientation");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, settings.getRequestedOrientation());
    }

    @Test
    public void reportOpensAnEmailChooserOrSaysThereIsNoEmailClient() {
        openSettings();
        click("report");
        // firstLayout wraps an ACTION_SENDTO email, with subject Report a bug: Power Menu, in a
        // chooser titled Send the bug report with.
        sheet().findViewById(R.id.firstLayout).performClick();
        idle(10);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send the bug report with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Report a bug: Power Menu", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves. The
        // secondLayout path therefore finds no email client and shows a toast instead.
        shadowOf((Application) context).checkActivities(true);
        click("report");
        sheet().findViewById(R.id.secondLayout).performClick();
        idle(10);
        assertEquals("No email client found", ShadowToast.getTextOfLatestToast());
    }
}
