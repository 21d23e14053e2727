/*
 * Starts the service on a received broadcast only when both the ServiceOn and the RunOnStartup
 * preferences are true; each counts as true when it was never set.
 */
package com.teltevan.songie.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean serviceOn = context.getSharedPreferences("SongiePreferences", 0).getBoolean("ServiceOn", true);
        boolean runOnStartup = context.getSharedPreferences("SongiePreferences", 0).getBoolean("RunOnStartup", true);

        Log.d("Songie", "Songie received boot event, serviceOn: " + serviceOn + " runOnStartup: " + runOnStartup);

        if (serviceOn && runOnStartup)
            SongieService.RunService(context);
    }
}
