/*
 * Sends each launch to one screen or to the floating service, chosen from stored preferences, and
 * seeds default preferences on the first run. Utils.SetupSharedPreferences runs before any read of
 * Utils.SP or write through Utils.mEditor.
 */
package com.meldania.powermanagerpro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.meldania.powermanagerpro.Utils;

public class ActivityChooser extends AppCompatActivity {

    Boolean mFirstTime, mPopup, mFloat;
    String mItemsOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utils.ACTIVITY = this;
        Utils.SetupSharedPreferences();
        // The default is true, so a missing key counts as a first run.
        mFirstTime = Utils.SP.getBoolean("first_time", true);
        mItemsOrder = Utils.SP.getString("items_order", null);

        if (mFirstTime) {
            Utils.mEditor.putBoolean("first_time", false).commit();
            Utils.mEditor.putBoolean("confirm", true).commit();
            Utils.mEditor.putBoolean("popup_mode", false).commit();
            Utils.mEditor.putBoolean("back_to_close_popup", false).commit();
            Utils.mEditor.putBoolean("floating_mode", false).commit();
            Utils.mEditor.putBoolean("floating_mode_layout", false).commit();
            Utils.mEditor.putBoolean("start_service_on_boot", false).commit();
            Utils.mEditor.putBoolean("back_to_close", false).commit();
            Utils.mEditor.putBoolean("rated", false).commit();
            Utils.mEditor.putInt("launchCount", 0).commit();
            Utils.mEditor.putBoolean("screen_orientation", true).commit();
        }

        // A missing order gets the seven item indices in default order. This check is separate
        // from first_time, so a cleared order is restored on any launch.
        if (mItemsOrder == null) {
            Utils.mEditor.putString("items_order", "[0,1,2,3,4,5,6]").commit();
        }

        mPopup = Utils.SP.getBoolean("popup_mode", false);
        mFloat = Utils.SP.getBoolean("floating_mode", false);

        // Popup mode wins when both modes are set. In floating mode each launch toggles the
        // service: it is stopped if running, otherwise started.
        if (mPopup) {
            Intent mIntent = new Intent(ActivityChooser.this, RebootDialogActivity.class);
            startActivity(mIntent);
        } else if (mFloat) {
            if (Utils.isServiceRunning(ActivityChooser.this)) {
                Utils.StopService(ActivityChooser.this);
            } else {
                Utils.StartService(ActivityChooser.this);
            }
        } else {
            Intent mIntent = new Intent(ActivityChooser.this, MainActivity.class);
            startActivity(mIntent);
        }

        // Runs in every branch, so this activity never shows its own UI.
        finish();
    }
}
