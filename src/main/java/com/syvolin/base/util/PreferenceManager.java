/*
 * Holds a single SharedPreferences-backed store in a static field and exposes typed put and get
 * calls over it. Every put finishes with apply(), so the next get sees the value at once while the
 * disk write happens in the background. Many methods are second names for the same call (put,
 * setBoolean, getStringWithDefault, getIntValue and the preset image url trio), so any of them
 * reads or writes the same keys.
 */
package com.syvolin.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings, kept in one SharedPreferences file. init() runs once at start
 * (AntsApplication, after the legacy "profile" file is read); getInstance() then serves everyone.
 * Reads of a missing key give the default: "" for strings, false, 0.
 */
public class PreferenceManager {

    /**
     * The file name is this prefix followed by the version, e.g. version 3 gives
     * yi_preferences_v3; a new version starts from an empty file and leaves the old one unread.
     */
    private static final String FILE_NAME = "yi_preferences_v";

    private static PreferenceManager instance;

    private final SharedPreferences preferences;

    private PreferenceManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** version: the format of the stored file; each version has a file of its own. */
    public static synchronized void init(Context context, int version) {
        // Calling init again replaces the instance; objects fetched earlier keep using the old
        // file.
        instance = new PreferenceManager(
                context.getSharedPreferences(FILE_NAME + version, Context.MODE_PRIVATE));
    }

    public static PreferenceManager getInstance() {
        // Null until init has run, so calls on it before then fail.
        return instance;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public String getStringWithDefault(String key, String defValue) {
        return getString(key, defValue);
    }

    public String getStringOrDefault(String key, String defValue) {
        return getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public boolean getBooleanWithDefault(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        // A key stored with a different type makes SharedPreferences throw ClassCastException here
        // rather than return the default.
        return preferences.getInt(key, defValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getIntValue(String key) {
        return getInt(key, 0);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public String getPresetImageUrl(String key) {
        return getString(key);
    }

    public void setPresetImageUrl(String key, String path) {
        putString(key, path);
    }

    public void removePresetImageUrl(String key) {
        remove(key);
    }
}
