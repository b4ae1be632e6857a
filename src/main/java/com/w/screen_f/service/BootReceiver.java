package com.w.screen_f.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.w.screen_f.MainActivity;

/**
 * Enabled or disabled as a component by the boot row in MainActivity. On boot it opens MainActivity
 * with the launcher extra, which toggles the filter on and closes the panel.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent launch = new Intent(context, MainActivity.class);
            launch.putExtra("com.w.screen_f.PRESS_LAUNCHER", true);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
