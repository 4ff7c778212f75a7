/*
 * Shows static device and firmware details from android.os.Build and system properties as
 * preference summaries. The activity mirrors BatteryInfoActivity's handling of theme, orientation
 * and the floating service. The fragment fills every summary once in onCreate, so the values are
 * not refreshed while the screen stays open.
 */
package com.meldania.powermanagerpro.activities;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.meldania.powermanagerpro.R;
import com.meldania.powermanagerpro.Utils;
import com.meldania.powermanagerpro.core.SystemProperties;

public class DeviceInfoActivity extends AppCompatActivity {

    Boolean mFloatingMode;
    Boolean mOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utils.ACTIVITY = this;
        Utils.SetupSharedPreferences();
        // The theme is applied before setContentView; 0 selects light and anything else selects
        // dark.
        setTheme(Utils.SP.getInt("theme", 0) == 0 ? R.style.AppTheme_Light : R.style.AppTheme_Dark);
        setContentView(R.layout.activity_fragment_layout);
        mOrientation = Utils.SP.getBoolean("screen_orientation", true);

        if (mOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // The service is stopped here even when floating mode is off.
        Utils.StopService(DeviceInfoActivity.this);
        getFragmentManager().beginTransaction().replace(R.id.frame_layout, new DeviceInfoFragment()).commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.ACTIVITY = this;
        mFloatingMode = Utils.SP.getBoolean("floating_mode", false);

        // The service stays stopped while this screen is in front. onPause restarts it using the
        // flag read here.
        if (mFloatingMode) {
            Utils.StopService(DeviceInfoActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mFloatingMode) {
            Utils.StartService(DeviceInfoActivity.this);
        }
    }

    public static class DeviceInfoFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.device_info_preference);

            // The firmware fields are read by property name through SystemProperties rather than
            // from Build.
            String mFwVersion = SystemProperties.get("ro.build.version.release");
            String mFwBuild = SystemProperties.get("ro.build.id");
            String mFwPda = SystemProperties.get("ro.build.PDA");

            Preference MODEL = findPreference("model");
            Preference MANUFACTURER = findPreference("device_manufacturer");
            Preference BOARD = findPreference("board_version");
            Preference CPU = findPreference("cpu");
            Preference FW_VERSION = findPreference("firmware_version");
            Preference FW_BUILD = findPreference("firmware_build");
            Preference FW_PDA = findPreference("firmware_pda");
            Preference BASEBAND = findPreference("baseband");
            Preference BOOTLOADER = findPreference("bootloader_version");

            // Joins three identifiers in the form "MODEL (PRODUCT / DEVICE)".
            MODEL.setSummary(Build.MODEL + " (" + Build.PRODUCT + " / " + Build.DEVICE + ")");
            MANUFACTURER.setSummary(Build.MANUFACTURER.toUpperCase());
            BOARD.setSummary(Build.BOARD);
            CPU.setSummary(Build.CPU_ABI);
            // Release string plus API level, for example "8.0.0 (26)".
            FW_VERSION.setSummary(mFwVersion + " (" + Build.VERSION.SDK_INT + ")");
            FW_BUILD.setSummary(mFwBuild);
            FW_PDA.setSummary(mFwPda);
            BASEBAND.setSummary(Build.getRadioVersion());
            BOOTLOADER.setSummary(Build.BOOTLOADER);
        }
    }
}
