/*
 * Wraps one private SharedPreferences file named "data" in a lazily built singleton. init must
 * store a Context before the first getInstance call, because the constructor opens the file from
 * that stored context.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    static private AppPreferences instance;
    private final SharedPreferences preferences;
    static private Context appContext;

    /**
     * Builds the instance on the first call only, so a later init call does not change which
     * context it uses.
     */
    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences(appContext);
        }
        return instance;
    }

    public static void init(Context context) {
        appContext = context;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {

        // apply updates the in-memory values at once and writes to disk in the background, without
        // reporting a write failure.
        preferences.edit().putBoolean(key, value).apply();

    }

    public void putString(String key, String value) {

        preferences.edit().putString(key, value).apply();

    }

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }
}
