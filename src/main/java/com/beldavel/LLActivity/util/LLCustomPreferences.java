/*
 * Static wrappers over SharedPreferences that pick the preferences file from the runtime class
 * name of the activity passed in. Reads go straight to the file, while put, remove and clear open
 * an editor and commit with apply. Those writes are therefore visible to later reads at once but
 * reach disk asynchronously. The open SharedPreferences and its class name are cached in static
 * fields and replaced whenever a call passes an activity of a different class.
 */
package com.beldavel.LLActivity.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public final class LLCustomPreferences {

    //<editor-fold>🌌Fields🌌">
    private static SharedPreferences sharedPreferences;
    /**
     * Compared against each caller's class name to decide whether the cached SharedPreferences
     * still belongs to it.
     */
    private static String activityClassName = "";
    //</editor-fold>🌌Fields🌌">

    //<editor-fold>🖲Public🖲">
    public static void putInt(Activity activity, String key, int value) {
        getEditorSharedPreferences(activity).putInt(key, value).apply();
    }

    public static void putBoolean(Activity activity, String key, boolean value) {
        getEditorSharedPreferences(activity).putBoolean(key, value).apply();
    }

    public static void putString(Activity activity, String key, String value) {
        getEditorSharedPreferences(activity).putString(key, value).apply();
    }

    public static void putStringSet(Activity activity, String key, Set<String> values) {
        getEditorSharedPreferences(activity).putStringSet(key, values).apply();
    }

    public static int getInt(Activity activity, String key, int defValue) {
        return getSharedPreferences(activity).getInt(key, defValue);
    }

    public static boolean getBoolean(Activity activity, String key, boolean defValue) {
        return getSharedPreferences(activity).getBoolean(key, defValue);
    }

    public static String getString(Activity activity, String key, String defValue) {
        return getSharedPreferences(activity).getString(key, defValue);
    }

    public static Set<String> getStringSet(Activity activity, String key, Set<String> defValues) {
        return getSharedPreferences(activity).getStringSet(key, defValues);
    }

    public static void remove(Activity activity, String key) {
        getEditorSharedPreferences(activity).remove(key).apply();
    }

    public static void clear(Activity activity) {
        // Empties only the file belonging to this activity's class.
        getEditorSharedPreferences(activity).clear().apply();
    }
    //</editor-fold>🖲Public🖲">

    //<editor-fold>🛠Private🛠">
    private static SharedPreferences getSharedPreferences(Activity context) {
        // Example: calls alternating between two activity classes reopen the file on each switch,
        // and the two classes do not see each other's values.
        if (sharedPreferences == null || !activityClassName.equals(context.getClass().getName())) {
            activityClassName = context.getClass().getName();
            // The file name is the fully qualified class name, and MODE_PRIVATE limits the file to
            // this app.
            sharedPreferences = context.getSharedPreferences(activityClassName, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    private static SharedPreferences.Editor getEditorSharedPreferences(Activity context) {
        return getSharedPreferences(context).edit();
    }
    //</editor-fold>🛠Private🛠">
}
