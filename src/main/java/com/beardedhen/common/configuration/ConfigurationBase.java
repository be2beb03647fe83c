/*
 * Typed static wrappers over the app's default SharedPreferences, letting subclasses read and
 * write settings by key. Each read fetches the preferences again, and each write opens a fresh
 * editor and commits one value synchronously. Getters without a default fall back to null, 0 or
 * false. Dates are stored as epoch milliseconds, with -1 meaning no date.
 */
package com.beardedhen.common.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Base class which exposes basic Shared Preference access methods
 */
public class ConfigurationBase {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        SharedPreferences sp = getPreferences(context);
        // Each call returns a new editor, so a change made through it is kept only if it is
        // committed on that same editor.
        return sp.edit();
    }

    protected static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getString(key, defaultValue);
    }

    protected static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    protected static void setString(Context context, String key, String value) {
        // commit writes to disk on the calling thread. Its boolean success result is not checked
        // here.
        getPreferencesEditor(context).putString(key, value).commit();
    }

    protected static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getInt(key, defaultValue);
    }

    protected static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    protected static void setInt(Context context, String key, int value) {
        getPreferencesEditor(context).putInt(key, value).commit();
    }

    protected static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getLong(key, defaultValue);
    }

    protected static long getLong(Context context, String key) {
        return getLong(context, key, 0);
    }

    protected static void setLong(Context context, String key, long value) {
        getPreferencesEditor(context).putLong(key, value).commit();
    }

    protected static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getBoolean(key, defaultValue);
    }

    protected static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    protected static void setBoolean(Context context, String key, boolean value) {
        getPreferencesEditor(context).putBoolean(key, value).commit();
    }

    protected static Date getDate(Context context, String key, Date defaultValue) {
        SharedPreferences sp = getPreferences(context);
        // A missing key yields -1, the same sentinel setDate writes for null. A key holding a
        // value that is not a long makes getLong throw ClassCastException.
        long epoch = sp.getLong(key, -1);
        if (epoch == -1) {
            return defaultValue;
        }
        // For example, a stored 0 reads back as the Date at the start of the epoch, not as the
        // default.
        return new Date(epoch);
    }

    protected static Date getDate(Context context, String key) {
        return getDate(context, key, null);
    }

    protected static void setDate(Context context, String key, Date value) {
        // Null is stored as -1 rather than removing the key, so getDate then returns its default.
        // A Date whose getTime is exactly -1 reads back the same way.
        long epoch = -1;
        if (value != null) {
            epoch = value.getTime();
        }
        getPreferencesEditor(context).putLong(key, epoch).commit();
    }

}
