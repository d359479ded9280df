package com.fenvidex.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings on the device, all in one SharedPreferences file.
 */
public class Preferences {

    private static final String PREFERENCES_NAME = "app_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a key never set (or set to null): callers call equals on the result and
     * wrap it in request bodies.
     */
    public static String getStringPreference(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void setStringPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** Removes every setting, sign-in state included. */
    public static void clear(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}
