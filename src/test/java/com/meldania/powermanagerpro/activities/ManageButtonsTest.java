/*
 * Checks the screen for hiding main screen buttons. Ticking a box removes that index from
 * items_order, unticking appends it at the end, and the home widget is redrawn to match. open()
 * launches the app once, builds ManageButtonsActivity, then advances 10 ms so its
 * PreferenceFragment in frame_layout is attached before box looks up checkboxes by key.
 * ShadowWidgetProviderUpdate is installed for every test in the class through @Config.
 */
package com.meldania.powermanagerpro.activities;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.meldania.powermanagerpro.AppTest;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.ShadowWidgetProviderUpdate;
import com.meldania.powermanagerpro.activities.widget_activities.PowerOff;
import com.meldania.powermanagerpro.activities.widget_activities.WidgetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowWidgetProviderUpdate.class)
public class ManageButtonsTest extends AppTest {

    private ActivityController<ManageButtonsActivity> open() {
        launch();
        ActivityController<ManageButtonsActivity> controller = Robolectric.buildActivity(ManageButtonsActivity.class).setup();
        idle(10);
        return controller;
    }

    private static CheckBoxPreference box(ManageButtonsActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.frame_layout);
        return (CheckBoxPreference) fragment.findPreference(key);
    }

    @Test
    public void tickedButtonIsRemovedOnBackTheWidgetHidesItAndTheAppRelaunches() {
        // Creates a widget from activity_widget_layout and rebuilds its views on each update, so
        // getViewFor returns the state left by the widget provider's latest update.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widget = widgets.createWidget(WidgetActivity.class, R.layout.activity_widget_layout);
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        ManageButtonsActivity activity = open().get();
        // Ticking reboot (index 1) and pressing back drops 1 from the order, hides reboot_widget
        // and starts ActivityChooser.
        box(activity, "reboot").setChecked(true);
        activity.onBackPressed();
        assertEquals("[0,2,3,4,5,6]", prefs().getString("items_order", null));
        assertEquals(View.GONE, widgets.getViewFor(widget).findViewById(R.id.reboot_widget).getVisibility());
        assertEquals(View.VISIBLE, widgets.getViewFor(widget).findViewById(R.id.power_off_widget).getVisibility());
        assertEquals(ActivityChooser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Clicking a visible widget button starts that button's widget activity, here PowerOff,
        // from the application context.
        widgets.getViewFor(widget).findViewById(R.id.power_off_widget).performClick();
        assertEquals(PowerOff.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void untickedButtonComesBackAtTheEndOnPauseWithoutRelaunch() {
        launch();
        // Preset as if reboot had been ticked earlier, with index 1 missing from the order.
        prefs().edit().putBoolean("reboot", true).putString("items_order", "[0,2,3,4,5,6]").commit();
        ActivityController<ManageButtonsActivity> controller = open();
        box(controller.get(), "reboot").setChecked(false);
        // Pausing alone saves the change: index 1 goes after the others, giving [0,2,3,4,5,6,1].
        // Unlike back, pausing starts no activity.
        controller.pause();
        assertEquals("[0,2,3,4,5,6,1]", prefs().getString("items_order", null));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void restoreDefaultConfigurationResetsOrderAndKeys() {
        launch();
        // Restore puts items_order back to 0 to 6, clears keys such as safe_mode, shows a toast
        // and finishes.
        prefs().edit().putBoolean("safe_mode", true).putString("items_order", "[6,0]").commit();
        ManageButtonsActivity activity = open().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.restore_reassign_values));
        assertEquals("[0,1,2,3,4,5,6]", prefs().getString("items_order", null));
        assertFalse(prefs().getBoolean("safe_mode", true));
        assertEquals("Default configuration restored", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
