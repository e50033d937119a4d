/*
 * Reads and writes the persisted pedometer settings and counters as static helpers over one shared
 * preferences file: steps, goal, body measurements, units, sensitivity, theme and work state.
 * Every call opens the file through getPrefs, and this class caches nothing, so values live only
 * in the preferences store. Setters write with commit, which blocks until the value is stored.
 * Getters fall back to fixed defaults for keys that were never written. Weight, height, stride,
 * distance and calories are stored as strings, so callers must parse them.
 */
package com.module.pedometer.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class SettingsStore {
    /**
     * On Honeycomb and later the file is opened with MODE_MULTI_PROCESS, so each call can reload
     * values written by another process of the app. Earlier versions use mode 0, the private
     * default.
     */
    private static SharedPreferences getPrefs(Context context) {
        int mode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Context.MODE_MULTI_PROCESS;
        }
        return context.getSharedPreferences("SYSTEM_PREFS", mode);
    }

    /**
     * Each setter opens its own editor and commits a single key, so N setter calls cost N
     * synchronous writes on the calling thread.
     */
    public static void setSpeak(Context context, boolean flag) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("pedometer_speak", flag);
        editor.commit();
    }

    public static void setExerciseType(Context context, String type) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_exercise_type", type);
        editor.commit();
    }

    /**
     * The widget reads this value as 0, 1 or 2 and shows any other stored number as the stopped
     * state.
     */
    public static void setWork(Context context, int state) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("pedometer_work", state);
        editor.commit();
    }

    public static void setStride(Context context, String stride) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_stride", stride);
        editor.commit();
    }

    public static void setUnitDistance(Context context, String unit) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_unit_distance", unit);
        editor.commit();
    }

    public static void setUnitHeight(Context context, String unit) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_unit_height", unit);
        editor.commit();
    }

    public static void setUnitStride(Context context, String unit) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_unit_stride", unit);
        editor.commit();
    }

    public static void setUnitWeight(Context context, String unit) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_unit_weight", unit);
        editor.commit();
    }

    public static void setWeight(Context context, String weight) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_weight", weight);
        editor.commit();
    }

    /**
     * The stride default is the string 70. Its unit comes separately from getUnitStride, which
     * defaults to cm.
     */
    public static String getStride(Context context) {
        return getPrefs(context).getString("pedometer_stride", "70");
    }

    public static int getTheme(Context context) {
        // With no saved theme, the default depends on the device: 2 above Android 9 (P), and 0 on
        // Android 9 and below.
        return getPrefs(context).getInt("PREF_SET_THEME", Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? 2 : 0);
    }

    public static String getUnitDistance(Context context) {
        return getPrefs(context).getString("pedometer_unit_distance", "km");
    }

    public static String getUnitHeight(Context context) {
        return getPrefs(context).getString("pedometer_unit_height", "cm");
    }

    public static String getUnitStride(Context context) {
        return getPrefs(context).getString("pedometer_unit_stride", "cm");
    }

    public static String getUnitWeight(Context context) {
        return getPrefs(context).getString("pedometer_unit_weight", "kg");
    }

    /**
     * Weight comes back as a string, like height. With nothing stored it is 65, beside a default
     * unit of kg.
     */
    public static String getWeight(Context context) {
        return getPrefs(context).getString("pedometer_weight", "65");
    }

    /**
     * Returns zero when never written, which onUpdate treats as the stopped state.
     */
    public static int getWork(Context context) {
        return getPrefs(context).getInt("pedometer_work", 0);
    }

    public static void setSensitivity(Context context, float sensitivity) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putFloat("pedometer_sensitivity", sensitivity);
        editor.commit();
    }

    /**
     * Calories and distance are stored as strings with a default of 0, and the stored text is
     * returned unchanged, without any numeric check.
     */
    public static String getCalories(Context context) {
        return getPrefs(context).getString("pedometer_calories", "0");
    }

    public static String getDistance(Context context) {
        return getPrefs(context).getString("pedometer_distance", "0");
    }

    public static void setHeight(Context context, String height) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_height", height);
        editor.commit();
    }

    /**
     * The goal defaults to 10000 steps and goal notification defaults to true, so a fresh install
     * starts with an active goal.
     */
    public static int getGoal(Context context) {
        return getPrefs(context).getInt("pedometer_goal", 10000);
    }

    public static boolean isGoalNotification(Context context) {
        return getPrefs(context).getBoolean("pedometer_goal_notification", true);
    }

    public static String getHeight(Context context) {
        return getPrefs(context).getString("pedometer_height", "170");
    }

    public static float getSensitivity(Context context) {
        // Sensitivity falls back to 20.0 when unset.
        return getPrefs(context).getFloat("pedometer_sensitivity", 20.0F);
    }

    public static boolean isSpeak(Context context) {
        return getPrefs(context).getBoolean("pedometer_speak", false);
    }

    /**
     * This is the step count the widget displays. It stays 0 until a caller stores one with
     * setSteps.
     */
    public static int getSteps(Context context) {
        return getPrefs(context).getInt("pedometer_steps", 0);
    }

    public static void setDistance(Context context, String distance) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_distance", distance);
        editor.commit();
    }

    public static void setTheme(Context context, int theme) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("PREF_SET_THEME", theme);
        editor.commit();
    }

    public static void setCalories(Context context, String calories) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("pedometer_calories", calories);
        editor.commit();
    }

    public static String getExerciseType(Context context) {
        return getPrefs(context).getString("pedometer_exercise_type", "walk");
    }

    public static void setSteps(Context context, int steps) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("pedometer_steps", steps);
        editor.commit();
    }

    public static void setGoal(Context context, int goal) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("pedometer_goal", goal);
        editor.commit();
    }

    public static void setGoalNotification(Context context, boolean flag) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("pedometer_goal_notification", flag);
        editor.commit();
    }
}
