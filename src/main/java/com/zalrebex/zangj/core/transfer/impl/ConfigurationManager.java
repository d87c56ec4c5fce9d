/*
 * Reads and writes the app's settings as key-value pairs in one private SharedPreferences file,
 * reached through a single shared instance. Every getter passes its default straight to
 * SharedPreferences, which returns it when the key is absent. Every put and set overload builds
 * one editor per call and hands it to write. The overloads without a commit flag always write in
 * the background, and clear always writes at once. The connection state comes from the
 * application, not from stored settings.
 */
package com.zalrebex.zangj.core.transfer.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.transfer.ConfigurationService;

/**
 * The app's settings, kept in SharedPreferences. A write with commit true is written at once,
 * any other in the background.
 */
public class ConfigurationManager implements ConfigurationService {
    /**
     * The file name passed to getSharedPreferences; changing it makes the app start on an empty
     * settings file and leaves the old values unread.
     */
    private static final String PREFERENCES_NAME = "zangi_configuration";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up on each call instead of being held, so the application context must already be set
     * before any setting is read or written; Android caches the store by name, so each lookup
     * returns the same object.
     */
    private SharedPreferences preferences() {
        return ZangiApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * commit blocks until the file is written, and its success result is dropped here; apply
     * changes the in-memory values at once and writes the file later, so a read right after either
     * call sees the new value.
     */
    private void write(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRetained() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return ZangiApplication.isNetworkConnected();
    }

    @Override
    public void clear() {
        // The removal is committed synchronously, so the file is empty before clear returns.
        write(preferences().edit().clear(), true);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        // A key stored with another type, such as an int under the same name, makes
        // SharedPreferences throw ClassCastException instead of returning the default.
        return preferences().getLong(key, defaultValue);
    }

    @Override
    public long getLongValue(String key, long defaultValue) {
        return getLong(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return preferences().getFloat(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    @Override
    public String getValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }

    @Override
    public void putBoolean(String key, boolean value, boolean commit) {
        write(preferences().edit().putBoolean(key, value), commit);
    }

    @Override
    public void putInt(String key, int value) {
        putInt(key, value, false);
    }

    @Override
    public void putInt(String key, int value, boolean commit) {
        write(preferences().edit().putInt(key, value), commit);
    }

    @Override
    public void putLong(String key, long value) {
        // Unlike putInt or putString, putLong has no commit overload, so a long is always written
        // in the background.
        write(preferences().edit().putLong(key, value), false);
    }

    @Override
    public void putString(String key, String value) {
        putString(key, value, false);
    }

    @Override
    public void putString(String key, String value, boolean commit) {
        write(preferences().edit().putString(key, value), commit);
    }

    @Override
    public void setBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }

    @Override
    public void setBoolean(String key, boolean value, boolean commit) {
        putBoolean(key, value, commit);
    }

    @Override
    public void setInt(String key, int value) {
        putInt(key, value, false);
    }

    @Override
    public void setFloat(String key, float value, boolean commit) {
        // Only the overload with a commit flag exists for floats; the caller chooses commit or
        // apply each time.
        write(preferences().edit().putFloat(key, value), commit);
    }

    @Override
    public void setString(String key, String value) {
        putString(key, value, false);
    }

    @Override
    public void setString(String key, String value, boolean commit) {
        putString(key, value, commit);
    }

    @Override
    public void setValue(String key, String value) {
        putString(key, value, false);
    }
}
