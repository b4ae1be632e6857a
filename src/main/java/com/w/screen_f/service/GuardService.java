package com.w.screen_f.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import com.w.screen_f.App;
import com.w.screen_f.R;

/**
 * Keeps the app alive in the background by asking the system to leave it out of battery
 * optimisation; MainActivity hands the result of request 9889 back to onGuardResult.
 */
public class GuardService {

    public static void openGuardSetting(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + act.getPackageName()));
                act.startActivityForResult(intent, 9889);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void onGuardResult(Activity act, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
            boolean ignoring = powerManager.isIgnoringBatteryOptimizations(act.getPackageName());
            Toast.makeText(App.getInstance(), act.getString(ignoring ? R.string.guard_on : R.string.guard_off), Toast.LENGTH_LONG).show();
        }
    }
}
