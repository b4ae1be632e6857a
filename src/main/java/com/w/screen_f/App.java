/*
 * Sets up the process: stores itself in a static field, turns debug logging off, then initialises
 * preferences, crash reporting and settings in that order. Finally it sets a flag from a fixed
 * calendar date.
 */
package com.w.screen_f;

import android.app.Application;

import app.core.CrashReporter;
import app.settings.SettingsStore;
import app.util.AppPreferences;
import app.util.DebugLog;

import java.util.Calendar;

public class App extends Application {

  private static App instance;
  public static boolean isBeforeDeadline = false;

  public static synchronized App getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    DebugLog.setDebug(false);
    DebugLog.log("App onCreate");
    // Must come before install, because crash reports are written through AppPreferences.
    AppPreferences.init(this);
    CrashReporter.install(this);
    SettingsStore.init(getApplicationContext());
    // 当前时间是否早于 2023-03-23
    try {
      Calendar deadline = Calendar.getInstance();
      // set changes only the date fields, so the cutoff keeps the current time of day.
      deadline.set(2023, Calendar.MARCH, 23);
      isBeforeDeadline = Calendar.getInstance().before(deadline);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    // Each call overwrites the previous timestamp under the same key.
    AppPreferences.getInstance().putString("onLowMemory", "" + System.currentTimeMillis());
  }
}
