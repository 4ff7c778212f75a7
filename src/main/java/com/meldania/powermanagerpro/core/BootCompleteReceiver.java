/*
 * Starts the app's service when a broadcast arrives, but only if both the floating-mode and
 * start-on-boot preferences are true.
 */
package com.meldania.powermanagerpro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldania.powermanagerpro.Utils;

public class BootCompleteReceiver extends BroadcastReceiver
{
    Boolean mFloatingMode;
    Boolean mStartServiceOnBoot;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Utils.SetupSharedPreferences(context);

        mFloatingMode = Utils.SP.getBoolean("floating_mode", false);
        mStartServiceOnBoot = Utils.SP.getBoolean("start_service_on_boot", false);
        // Either key missing reads as false, so nothing starts.
        if(mFloatingMode && mStartServiceOnBoot)
            Utils.StartService(context);
    }
}
