/*
 * Opens the battery and device info screens from the main screen's buttons and checks the
 * summaries their preference fragments show. Battery values arrive as sent ACTION_BATTERY_CHANGED
 * broadcasts, which reach the screen's receiver once the main looper idles.
 */
package com.meldania.powermanagerpro.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceFragment;

import com.meldania.powermanagerpro.AppTest;
import com.meldania.powermanagerpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoScreensTest extends AppTest {

    private PreferenceFragment open(int button) {
        Activity main = launch();
        main.findViewById(button).performClick();
        Activity screen = follow(main);
        idle(100);
        // The main screen's click only records the start, so follow builds the info screen, whose
        // PreferenceFragment sits in frame_layout.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private static String summary(PreferenceFragment fragment, String key) {
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    private void sendBattery(int level, int voltage, int temperature, int plugged, int status, int health) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        // Broadcasts are queued on the main looper, so a short idle delivers them before the
        // summaries are read.
        idle(10);
    }

    @Test
    public void batteryBroadcastFillsTheBatteryScreen() {
        PreferenceFragment battery = open(R.id.battery_info);
        sendBattery(57, 4123, 287, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("57%", summary(battery, "level"));
        // Voltage 4123 in millivolts gives 4.123 V. Temperature 287 in tenths gives 28 °C, and 28
        // × 9/5 + 32 = 82.4 is shown as 82 °F, so the expected Fahrenheit value comes from the
        // whole Celsius number and not from 28.7.
        assertEquals("4.123V", summary(battery, "voltage"));
        assertEquals("28°C / 82°F", summary(battery, "temperature"));
        assertEquals("USB", summary(battery, "plugged"));
        assertEquals("Charging", summary(battery, "status"));
        assertEquals("Good", summary(battery, "health"));
        assertEquals("Li-ion", summary(battery, "technology"));

        // Unplugged (0) and out-of-range status and health codes (99) must fall back to fixed
        // labels. 450 tenths gives 45 °C, and 45 × 9/5 + 32 = 113 °F.
        sendBattery(5, 3500, 450, 0, 99, 99);
        assertEquals("Not plugged", summary(battery, "plugged"));
        assertEquals("Unknown", summary(battery, "status"));
        assertEquals("Unknown", summary(battery, "health"));
        assertEquals("45°C / 113°F", summary(battery, "temperature"));
    }

    @Test
    public void batteryScreenStopsListeningWhenItIsDestroyed() {
        launch();
        // launch() seeds the preferences first. Taking the battery screen through its whole
        // lifecycle to destroy must leave no receiver for battery broadcasts.
        Robolectric.buildActivity(BatteryInfoActivity.class).setup().pause().stop().destroy();
        assertTrue(shadowOf((Application) context).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }

    @Test
    public void deviceScreenShowsBuildAndSystemProperties() {
        PreferenceFragment device = open(R.id.device_info);
        // The expected strings are built from Build, so the checks hold whatever values
        // Robolectric's emulated device reports.
        assertEquals(Build.MODEL + " (" + Build.PRODUCT + " / " + Build.DEVICE + ")", summary(device, "model"));
        assertEquals(Build.MANUFACTURER.toUpperCase(), summary(device, "device_manufacturer"));
        assertEquals(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")", summary(device, "firmware_version"));
        assertEquals(Build.ID, summary(device, "firmware_build"));
        assertEquals(Build.BOOTLOADER, summary(device, "bootloader_version"));
    }
}
