/*
 * Keeps the tracking settings as typed SharedPreferences entries. DEFAULTS serves both as the
 * fallback for every read and as the table of known keys and their types. updateWithJSONObject
 * converts incoming JSON values to each key's default type, and the typed getters read back with
 * that same default, so a key never written reads as its default. One instance per application
 * context is shared by BackgroundGeolocation, LocationDAO and TSLocation. Writes use apply, so
 * readers in this process see them at once while the disk write happens later.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's tracking settings, kept in SharedPreferences. Each key has a default whose type is the key's type.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PLUGIN_PREFIX = "plugin:";
    /**
     * The class of each default decides which prefs call stores and reads that key. Changing a
     * default's type, for example 1 to 1.0F, makes values already stored under the old type fail
     * with ClassCastException when read.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("enabled", false);
        DEFAULTS.put("trackingMode", SettingsStore.MODE_STANDARD);
        DEFAULTS.put("isMoving", false);
        DEFAULTS.put("odometer", 0.0F);
        // -1 means no record limit, since LocationDAO trims only when this is above 0.
        DEFAULTS.put("maxRecordsToPersist", -1);
        // shouldPersist treats a negative value as any age.
        DEFAULTS.put("maxDaysToPersist", 1);
        DEFAULTS.put("persist", true);
        DEFAULTS.put("autoSync", SettingsStore.DEFAULT_AUTO_SYNC);
        DEFAULTS.put("url", "");
        // Kept as JSON text and parsed by getParams on each read.
        DEFAULTS.put("params", "{}");
        DEFAULTS.put("debug", SettingsStore.DEFAULT_DEBUG);
    }

    private static TSConfig instance;
    private final Context context;
    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    /**
     * Stores each known key of the given object, converted to that key's type.
     */
    public void updateWithJSONObject(JSONObject config) {
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // An unknown key gets null here, which fails every instanceof test and reaches the
            // warning branch.
            Object type = DEFAULTS.get(key);
            // A value of the wrong kind, such as "enabled": "yes", throws JSONException; only that
            // key is skipped and the rest are still saved.
            try {
                if (type instanceof Boolean) {
                    editor.putBoolean(key, config.getBoolean(key));
                } else if (type instanceof Integer) {
                    editor.putInt(key, config.getInt(key));
                } else if (type instanceof Float) {
                    // JSON numbers are read as doubles and narrowed, so 12 is stored as 12.0F.
                    editor.putFloat(key, (float) config.getDouble(key));
                } else if (type instanceof String) {
                    // Any value is kept as its text form, so an object sent for "params" is stored
                    // as JSON and parsed back by getParams.
                    editor.putString(key, config.get(key).toString());
                } else {
                    TSLog.logger.warn(TSLog.warn("Unknown config key: " + key));
                }
            } catch (JSONException e) {
                TSLog.logger.warn(TSLog.warn("Invalid value for " + key + ": " + e.getMessage()));
            }
        }
        // One apply for all keys, so they are committed together.
        editor.apply();
    }

    private boolean getBoolean(String key) {
        // The cast assumes the key's default is a Boolean; each caller passes only such a key.
        return prefs.getBoolean(key, (Boolean) DEFAULTS.get(key));
    }

    private int getInt(String key) {
        return prefs.getInt(key, (Integer) DEFAULTS.get(key));
    }

    private String getString(String key) {
        return prefs.getString(key, (String) DEFAULTS.get(key));
    }

    public boolean getEnabled() {
        return getBoolean("enabled");
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    public int getTrackingMode() {
        return getInt("trackingMode");
    }

    public void setTrackingMode(int mode) {
        prefs.edit().putInt("trackingMode", mode).apply();
    }

    public boolean getIsMoving() {
        return getBoolean("isMoving");
    }

    public void setIsMoving(boolean isMoving) {
        prefs.edit().putBoolean("isMoving", isMoving).apply();
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", (Float) DEFAULTS.get("odometer"));
    }

    public int getMaxRecordsToPersist() {
        return getInt("maxRecordsToPersist");
    }

    public int getMaxDaysToPersist() {
        return getInt("maxDaysToPersist");
    }

    public boolean getPersist() {
        return getBoolean("persist");
    }

    public boolean getAutoSync() {
        return getBoolean("autoSync");
    }

    public boolean getDebug() {
        return getBoolean("debug");
    }

    public String getUrl() {
        return getString("url");
    }

    public JSONObject getParams() {
        try {
            // Stored text that is not a JSON object yields an empty object instead of an
            // exception.
            return new JSONObject(getString("params"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * A location is persisted while persisting is on and it is younger than maxDaysToPersist days (-1: any age).
     */
    public boolean shouldPersist(TSLocation location) {
        int days = getMaxDaysToPersist();
        // Example: with maxDaysToPersist 1, a location 30 hours old gives 108,000,000 ms, which is
        // not below 86,400,000, so it is not persisted. With 0 the window is 0 ms, and only a time
        // in the future passes.
        return getPersist() && (days < 0 || System.currentTimeMillis() - location.getTime() < TimeUnit.DAYS.toMillis(days));
    }

    public void setPluginForEvent(int event, String plugin) {
        // Keyed by plugin name with the event as the value, so each plugin holds one event and a
        // later call replaces it. Example: plugin "foo" is stored under "plugin:foo".
        prefs.edit().putInt(PLUGIN_PREFIX + plugin, event).apply();
    }

    /**
     * The event id that a plugin is recorded for, 0 when unknown.
     */
    public int getPluginForEvent(String plugin) {
        return prefs.getInt(PLUGIN_PREFIX + plugin, 0);
    }
}
