/*
 * Checks the WidgetActivity home-screen widget through Robolectric's ShadowAppWidgetManager: which
 * buttons preferences hide, the download button's label, the activity each button starts, and that
 * an "update_widget" broadcast refreshes every widget without losing its click intents.
 */
package com.meldania.powermanagerpro.activities.widget_activities;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meldania.powermanagerpro.AppTest;
import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.ShadowWidgetProviderUpdate;
import com.meldania.powermanagerpro.activities.ActivityChooser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowWidgetProviderUpdate.class)
public class WidgetTest extends AppTest {

    /**
     * Parallel to opens: clicking buttons[i] must start opens[i], the first button opening
     * ActivityChooser.
     */
    private final int[] buttons = {R.id.launch_app_widget, R.id.power_off_widget, R.id.reboot_widget,
            R.id.fast_reboot_widget, R.id.recovery_mode_widget, R.id.download_mode_widget, R.id.safe_mode_widget,
            R.id.restart_system_ui_widget};
    private final Class<?>[] opens = {ActivityChooser.class, PowerOff.class, Reboot.class, HotReboot.class,
            RecoveryMode.class, DownloadMode.class, SafeMode.class, SystemUI.class};

    @Test
    public void updateGivesEachWidgetItsButtonsAndHidesTheHiddenOnes() {
        // A true "reboot" preference is expected to hide the reboot button.
        prefs().edit().putBoolean("reboot", true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        View widget = widgets.getViewFor(widgets.createWidget(WidgetActivity.class, R.layout.activity_widget_layout));
        assertEquals(View.GONE, widget.findViewById(R.id.reboot_widget).getVisibility());
        // No brand is set in this test, and the label reads "Bootloader mode".
        assertEquals("Bootloader mode", ((TextView) widget.findViewById(R.id.download_mode_widget)).getText().toString());
        for (int i = 0; i < buttons.length; i++) {
            // performClick ignores visibility, so the hidden reboot button's intent is still
            // checked.
            widget.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf((Application) context).getNextStartedActivity();
            assertEquals(opens[i].getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void updateWidgetBroadcastPushesTheViewsToEveryWidgetAndKeepsTheirButtons() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int[] ids = widgets.createWidgets(WidgetActivity.class, R.layout.activity_widget_layout, 2);
        // Makes the shadow rebuild views on update rather than reapply them, so the clicks below
        // hit views made by the broadcast's update.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        prefs().edit().putBoolean("safe_mode", true).commit();
        // setPackage limits the broadcast to this app's package.
        context.sendBroadcast(new Intent("update_widget").setPackage(context.getPackageName()));
        idle(10);
        for (int id : ids) {
            View widget = widgets.getViewFor(id);
            // Each of the two widgets must hide safe mode and keep a working reboot button.
            assertEquals(View.GONE, widget.findViewById(R.id.safe_mode_widget).getVisibility());
            widget.findViewById(R.id.reboot_widget).performClick();
            assertEquals(Reboot.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
