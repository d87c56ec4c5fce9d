/*
 * Settings are read by key, with a default of the same type supplied by the caller. They are
 * written in boolean, int, long, float and string forms, and some writes take a commit flag. The
 * interface also holds a connection check and clear().
 */
package com.zalrebex.zangj.core.transfer;

/**
 * The app's key/value settings. The put and set forms are one operation; a third argument true
 * writes at once, otherwise in the background.
 */
public interface ConfigurationService extends ServiceModule {
    boolean isConnected();

    void clear();

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    long getLongValue(String key, long defaultValue);

    float getFloat(String key, float defaultValue);

    String getString(String key, String defaultValue);

    String getValue(String key, String defaultValue);

    void putBoolean(String key, boolean value);

    /**
     * Only the boolean, int and string put forms have a commit variant; putLong has none, so
     * callers cannot ask for an immediate long write.
     */
    void putBoolean(String key, boolean value, boolean commit);

    void putInt(String key, int value);

    void putInt(String key, int value, boolean commit);

    void putLong(String key, long value);

    void putString(String key, String value);

    void putString(String key, String value, boolean commit);

    void setBoolean(String key, boolean value);

    void setBoolean(String key, boolean value, boolean commit);

    void setInt(String key, int value);

    /**
     * setFloat exists only with the commit flag, so every float write states how it is written.
     */
    void setFloat(String key, float value, boolean commit);

    void setString(String key, String value);

    void setString(String key, String value, boolean commit);

    /**
     * setValue pairs by name with getValue and has no commit variant.
     */
    void setValue(String key, String value);
}
