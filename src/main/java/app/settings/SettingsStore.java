/*
 * Wraps one private SharedPreferences file. Four values (two bar positions, the colour value and
 * the notification flag) are copied into a fresh object by getInstance and written back only by
 * save. The other settings read from or write to the file directly on each call. init must run
 * before any other method, because preferences is null until then.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    private static Context appContext;
    private static SharedPreferences preferences;

    private float alphaBarPosition;
    private float colorBarPosition;
    private int colorValue;
    private boolean openNotification;

    /**
     * Uses these defaults when a key is missing: alpha bar 127, colour bar 100, notification on,
     * colour 0.
     */
    private static SettingsStore fromPreferences(SharedPreferences preferences) {
        SettingsStore settingsStore = new SettingsStore();
        settingsStore.setAlphaBarPosition(preferences.getFloat("alpha_bar_position", 127));
        settingsStore.setColorBarPosition(preferences.getFloat("color_bar_position", 100));
        settingsStore.setOpenNotification(preferences.getBoolean("open_notification", true));
        settingsStore.setColorValue(preferences.getInt("color_value", 0));
        return settingsStore;
    }

    /**
     * Builds a new snapshot on every call. Two snapshots do not share unsaved changes, and
     * whichever saves last wins for all four keys.
     */
    public static SettingsStore getInstance() {
        return fromPreferences(preferences);
    }

    public static void init(Context context) {
        appContext = context;
        openPreferences();
    }

    private static void openPreferences() {
        preferences = appContext.getSharedPreferences("user_settings_current", Context.MODE_PRIVATE);
    }

    public float getAlphaBarPosition() {
        return alphaBarPosition;
    }

    public void setAlphaBarPosition(float alphaBarPosition) {
        this.alphaBarPosition = alphaBarPosition;
    }

    /**
     * Defaults to true when the key is missing.
     */
    public boolean isStartBoot() {
        return preferences.getBoolean("start_boot", true);
    }

    /**
     * apply writes asynchronously. Because putBoolean takes a primitive, passing null throws
     * NullPointerException on unboxing; the other Boolean setters behave the same way.
     */
    public void setStartBoot(Boolean startBoot) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("start_boot", startBoot);
        edit.apply();
    }

    public int getColorValue() {
        return colorValue;
    }

    public void setColorValue(int colorValue) {
        this.colorValue = colorValue;
    }

    public float getColorBarPosition() {
        return colorBarPosition;
    }

    public void setColorBarPosition(float colorBarPosition) {
        this.colorBarPosition = colorBarPosition;
    }

    public String getCurrentVersion() {
        return preferences.getString("current_version", "");
    }

    public void setCurrentVersion(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_version", newValue);
        editor.apply();
    }

    /**
     * Defaults to false, unlike the light-sensor setting, which defaults to true.
     */
    public boolean isHealthEye() {
        return preferences.getBoolean("health_eye", false);
    }

    public void setHealthEye(Boolean healthEye) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("health_eye", healthEye);
        edit.apply();
    }

    /**
     * Defaults to 20 when the key is missing.
     */
    public int getHealthEyeMin() {
        return preferences.getInt("health_eye_min", 20);
    }

    public void setHealthEyeMin(int healthEyeMin) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("health_eye_min", healthEyeMin);
        edit.apply();
    }

    public int getCurrentVersionInstallDate() {
        return preferences.getInt("current_version_install_date", 0);
    }

    public void setCurrentVersionInstallDate(int newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("current_version_install_date", newValue);
        editor.apply();
    }

    public boolean isLightSensor() {
        return preferences.getBoolean("light_sensor", true);
    }

    public void setLightSensor(Boolean lightSensor) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("light_sensor", lightSensor);
        edit.apply();
    }

    public boolean isRecentApp() {
        return preferences.getBoolean("recent_app", false);
    }

    public void setRecentApp(Boolean recentApp) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("recent_app", recentApp);
        edit.apply();
    }

    public int getCurrentVersionComment() {
        return preferences.getInt("current_version_comment", 0);
    }

    public void setCurrentVersionComment(int newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("current_version_comment", newValue);
        editor.apply();
    }

    /**
     * Reads the snapshot field, not the file, so it reflects setOpenNotification calls made before
     * save.
     */
    public boolean isOpenNotification() {
        return openNotification;
    }


    public void setOpenNotification(boolean openNotification) {
        this.openNotification = openNotification;
    }

    /**
     * Persists only the four snapshot fields, in a single apply. Their setters change nothing on
     * disk until this runs.
     */
    public void save() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("color_value", colorValue);
        editor.putFloat("color_bar_position", colorBarPosition);
        editor.putFloat("alpha_bar_position", alphaBarPosition);
        editor.putBoolean("open_notification", openNotification);
        editor.apply();
    }
}
