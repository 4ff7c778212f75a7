/*
 * Shows live battery readings (health, level, plug source, charging status, technology,
 * temperature and voltage) as preference summaries loaded from an XML resource. The activity
 * applies the stored theme and orientation, then hosts the fragment. The fragment listens for
 * battery-changed broadcasts between its onCreate and onDestroy, and rewrites every summary on
 * each broadcast. Three helpers map BatteryManager codes to text. In floating mode the service is
 * stopped while the screen is in front and started again on pause.
 */
package com.meldania.powermanagerpro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BatteryInfoActivity extends AppCompatActivity {

    Boolean mFloatingMode;
    Boolean mOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utils.ACTIVITY = this;
        Utils.SetupSharedPreferences();
        // The theme is set before setContentView so the inflated views use it. A value of 0 means
        // light and any other value means dark.
        setTheme(Utils.SP.getInt("theme", 0) == 0 ? R.style.AppTheme_Light : R.style.AppTheme_Dark);
        setContentView(R.layout.activity_fragment_layout);
        mOrientation = Utils.SP.getBoolean("screen_orientation", true);

        // True locks the screen to portrait; false follows the sensor.
        if (mOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // The service is stopped at creation whether or not floating mode is on.
        Utils.StopService(BatteryInfoActivity.this);
        getFragmentManager().beginTransaction().replace(R.id.frame_layout, new BatteryInfoFragment()).commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.ACTIVITY = this;
        // This is re-read on each resume, and onPause acts on the value from the latest resume.
        mFloatingMode = Utils.SP.getBoolean("floating_mode", false);

        if (mFloatingMode) {
            Utils.StopService(BatteryInfoActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mFloatingMode) {
            Utils.StartService(BatteryInfoActivity.this);
        }
    }

    public static class BatteryInfoFragment extends PreferenceFragment {

        /**
         * Registered for ACTION_BATTERY_CHANGED, a sticky broadcast, so registering also delivers
         * the current battery state at once.
         */
        private BroadcastReceiver mBatteryDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The -1 defaults for health and plugged match no case, so they show the unknown
                // and not-plugged texts. The 0 status default likewise shows unknown.
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                String technology = intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
                // The extra is in tenths of a degree Celsius, and integer division truncates it;
                // for example, 287 becomes 28.
                int CelsiusTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
                BigDecimal mVoltage = new BigDecimal(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
                BigDecimal mMillivolts = new BigDecimal(1000);
                // Computed from the truncated Celsius in integers: 28 * 18 = 504, 504 / 10 = 50,
                // 50 + 32 = 82.
                int FahrenheitTemperature = CelsiusTemperature * 18 / 10 + 32;

                // These keys must match preferences in R.xml.battery_info_preference.
                Preference HEALTH = findPreference("health");
                Preference LEVEL = findPreference("level");
                Preference PLUGGED = findPreference("plugged");
                Preference STATUS = findPreference("status");
                Preference TECHNOLOGY = findPreference("technology");
                Preference TEMPERATURE = findPreference("temperature");
                Preference VOLTAGE = findPreference("voltage");

                HEALTH.setSummary(getHealthStatus(health));
                LEVEL.setSummary((Integer.toString(level)) + "%");
                PLUGGED.setSummary(getPlugType(plugged));
                STATUS.setSummary(getChargingStatus(status));
                TECHNOLOGY.setSummary(technology);
                TEMPERATURE.setSummary(Integer.toString(CelsiusTemperature) + "°C / " + Integer.toString(FahrenheitTemperature) + "°F");
                // The extra is in millivolts and is divided by 1000 to three decimals with
                // HALF_UP; for example, 4012 shows as 4.012V.
                VOLTAGE.setSummary((mVoltage.divide(mMillivolts, 3, RoundingMode.HALF_UP)).toString() + "V");
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.battery_info_preference);
            // Registered on the host activity, so onDestroy unregisters the same receiver object
            // there.
            getActivity().registerReceiver(mBatteryDataReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            getActivity().unregisterReceiver(mBatteryDataReceiver);
        }

        /**
         * Any value other than the three single sources keeps the not-plugged text, including -1
         * or combined bits. The source names are fixed English strings, not resources.
         */
        private String getPlugType(int plugged) {
            String plugType = getString(R.string.cable_not_plugged);

            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    plugType = "AC";
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    plugType = "USB";
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    plugType = "Wireless";
                    break;
            }

            return plugType;
        }

        /**
         * Codes not listed here, such as BATTERY_HEALTH_COLD, keep the unknown text.
         */
        private String getHealthStatus(int health) {
            String batteryHealthStatus = getString(R.string.unknown);

            switch (health) {
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    batteryHealthStatus = getString(R.string.dead);
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    batteryHealthStatus = getString(R.string.good);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    batteryHealthStatus = getString(R.string.over_heat);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    batteryHealthStatus = getString(R.string.over_voltage);
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    batteryHealthStatus = getString(R.string.failure);
                    break;
            }

            return batteryHealthStatus;
        }

        /**
         * Any status outside these four, including BATTERY_STATUS_UNKNOWN, shows unknown.
         */
        private String getChargingStatus(int status) {
            String batteryChargingStatus = getString(R.string.unknown);

            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    batteryChargingStatus = getString(R.string.charging);
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    batteryChargingStatus = getString(R.string.discharging);
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    batteryChargingStatus = getString(R.string.not_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    batteryChargingStatus = getString(R.string.full);
                    break;
            }

            return batteryChargingStatus;
        }
    }
}
