/*
 * Keeps the tracker's settings as public static fields, backed by SharedPreferences and driven by
 * a list of SettingEntry descriptors. Each entry's type code (0 string, 1 int, 2 float, 3 boolean,
 * 4 long, 5 JSON object, 6 JSON array) decides how its value is read from preferences, read from a
 * JSON config, written back and passed to an optional converter method found by reflection.
 * applyConfig and applyDefaults copy values both into preferences and into the static field named
 * by the entry key, so entry keys must match field names declared here. A startup check compares a
 * digest of the package name with a key from manifest meta-data and, on mismatch, logs and posts a
 * SettingsFailureEvent. The flags that check sets decide in initialize whether defaults are
 * reapplied.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {

    public static final long heartbeatSeconds = 5L;
    public static final float accuracyThreshold = 100.0F;
    public static final long staleMillis = 10000L;
    public static final int batteryThreshold = 75;
    public static final boolean DEFAULT_DEBUG = false;
    public static final int STATUS_IDLE = 0;
    public static final boolean DEFAULT_STATIONARY = false;
    public static final int MODE_STANDARD = 1;
    public static final int UNKNOWN_VALUE = -1;
    public static final boolean DEFAULT_FALLBACK_ENABLED = true;
    public static final boolean DEFAULT_HEADLESS = false;
    public static final int DEFAULT_MIN_ACCURACY = -1;
    public static final boolean DEFAULT_AUTO_SYNC = false;
    public static final boolean DEFAULT_ALLOW_BACKGROUND = true;
    public static final boolean useFused = false;
    public static final boolean keepAlive = false;
    public static final int DEFAULT_MAX_AGE = -1;
    public static final boolean DEFAULT_LOCKED = false;
    /**
     * DEFAULT_LOG_LEVEL and DEFAULT_MAX_HISTORY seed logLevel and maxHistory in the static block,
     * so getLogLevel and getMaxHistory can unbox even before any config has been applied.
     */
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static final int DEFAULT_MAX_HISTORY = 3;
    public static final int DEFAULT_RETRY_COUNT = 0;
    public static final long DEFAULT_INTERVAL_MILLIS = 1000L;
    public static final long DEFAULT_TIMEOUT_MILLIS = 10000L;
    public static final long DEFAULT_FASTEST_INTERVAL = 1000L;
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_POWER_SAVE = false;
    public static final long DEFAULT_START_TIME = 0L;
    public static final int DEFAULT_POLL_LIMIT = 25;

    public static final String LOG_TAG = Application.decode("");
    public static final String DEFAULT_TAG = Application.decode("");
    public static final String DEFAULT_ID = Application.decode("");
    public static final String KEY_DEFAULT = Application.decode("");
    public static final String EMPTY_STRING;
    public static final String TOKEN_EMPTY;
    public static final String KEY_PREFIX;
    public static final String TOKEN_DEFAULT;
    public static final String DEFAULT_HOST;
    public static final String KEY_SECONDARY;
    private static final String PREF_NAME;
    public static final String PATH_SECONDARY;
    public static final String DEFAULT_PATH;
    public static final String DEFAULT_VERSION;
    public static final String PATH_ROOT;
    /**
     * Boxed defaults: readPreference casts an entry's defaultValue to Integer, Float, Boolean or
     * Long, so a default must have exactly the boxed type of its entry. A mismatch raises
     * ClassCastException there, which is caught and answered with the raw default.
     */
    public static final Float DEFAULT_SCALE;
    public static final Float DEFAULT_THRESHOLD_VALUE;
    public static final Integer DEFAULT_TIMEOUT;
    public static final Float DEFAULT_RATIO;
    public static final Integer DEFAULT_BATCH_SIZE;
    public static final Boolean DEFAULT_DEBUG_VALUE;
    public static final Integer DEFAULT_COUNT;
    public static final Integer DEFAULT_INTERVAL;
    public static final Integer DEFAULT_PRIORITY;
    /**
     * Null on purpose: readPreference passes it as the getString fallback when a string entry has
     * no default, so an unset string key reads back as null.
     */
    public static final String NO_VALUE;

    /**
     * Registry of every known setting. readPreference, applyConfig, applyDefaults and toJson all
     * walk it in list order.
     */
    public static ArrayList<SettingEntry> settingEntries;
    /**
     * Keys present and writable in the last config passed to applyConfig. The list is cleared at
     * the start of each applyConfig call and queried by isInSyncList.
     */
    public static ArrayList<String> syncedKeys;

    /**
     * Every read and write in this class goes through this instance, so it must be set before any
     * of them runs.
     */
    private static SharedPreferences prefs;

    /**
     * When true, isEnabled reports false whatever the stored enabled value is.
     */
    private static boolean failed;
    /**
     * Set by markInitialized during checkPackageSignature once a message digest is available.
     * initialize reapplies defaults while it is false.
     */
    private static boolean initialized;
    private static boolean configured;
    private static boolean forceCheck;
    /**
     * Set by readMetaDataKey only when the manifest meta-data holds the key. initialize also
     * checks it.
     */
    private static boolean licensed;
    /**
     * Refreshed at the start of checkPackageSignature. When true, logFailure swaps in fixed
     * heading and message text.
     */
    private static boolean debuggable;
    /**
     * Becomes true after the first applyConfig, and isLoaded exposes it.
     */
    private static boolean loaded;

    /**
     * Stays null until isApi26 runs on API 26 or later. Nothing here ever sets it to false.
     */
    public static Boolean apiOreoOrLater;
    /**
     * Settings fields below start null unless the static block assigns them. setFieldValue fills
     * them by name, and getters that return a primitive unbox them, so reading one while it is
     * still null throws NullPointerException.
     */
    public static Boolean autoStart;
    public static Long startTime;
    public static String endpointPath;
    public static JSONObject payloadTemplate;
    public static String authToken;
    public static Integer minAccuracy;
    public static String localeCode;
    public static String sessionId;
    public static Integer retryCount;
    public static Boolean silentMode;
    public static String hostName;
    public static Integer pollCount;
    public static Long cacheMaxAge;
    public static String locationSource;
    public static Integer logLevel;
    public static Integer maxHistory;
    public static Integer locationCount;
    public static Integer distanceFilter;
    public static Integer customBatchSize;
    public static Integer motionState;
    public static String version;
    public static String providerName;
    public static String region;
    public static Integer maxAge;
    public static String preferredName;
    public static Long bootTime;
    public static Boolean stopOnTerminate;
    public static String profileName;
    public static Boolean notificationEnabled;
    public static Float cachedScale;
    public static Float baseScale;
    public static Integer retryLimit;
    public static Float distanceFactor;
    public static Long lastUpdateTime;
    public static Integer batchSize;
    public static Boolean fallbackEnabled;
    public static String captureName;
    public static Boolean enabled;
    public static Integer priority;
    public static ArrayList<Integer> activityTypes;
    public static JSONObject configJson;
    public static Boolean active;
    public static Boolean customBatch;
    public static Integer maxRetries;
    public static JSONArray geofences;
    public static String accountName;
    public static Boolean started;
    public static Boolean headless;
    public static Long requestTimeout;
    public static Boolean stationary;
    public static Integer timeoutMillis;
    public static Boolean online;
    public static Boolean syncEnabled;
    public static Boolean trackingEnabled;
    public static Long sessionTimeout;
    public static Float scaleFactor;
    public static Boolean backgroundAllowed;
    public static JSONObject extrasJson;
    public static String deviceId;
    public static String userAgent;
    public static Boolean batchSync;
    public static Boolean debugMode;
    public static Boolean locked;
    public static Boolean batteryLow;
    public static Boolean powerSave;
    public static Boolean autoSyncEnabled;

    static {
        // Runs once at class load. Fields assigned here stay fixed for the life of the process,
        // unless they are also non-final settings.
        EMPTY_STRING = "";
        TOKEN_EMPTY = "";
        KEY_PREFIX = Application.decode("");
        TOKEN_DEFAULT = "";
        DEFAULT_HOST = "";
        KEY_SECONDARY = Application.decode("");
        PREF_NAME = Application.decode("");
        PATH_SECONDARY = Application.decode("");
        DEFAULT_PATH = "";
        DEFAULT_VERSION = "";
        PATH_ROOT = Application.decode("");
        DEFAULT_SCALE = 100.0F;
        settingEntries = new ArrayList<>();
        syncedKeys = new ArrayList<>();
        failed = false;
        initialized = false;
        configured = false;
        forceCheck = false;
        licensed = false;
        debuggable = false;
        loaded = false;
        DEFAULT_THRESHOLD_VALUE = 10.0F;
        DEFAULT_TIMEOUT = 60;
        DEFAULT_RATIO = 1.0F;
        DEFAULT_BATCH_SIZE = 25;
        DEFAULT_DEBUG_VALUE = false;
        DEFAULT_COUNT = 0;
        DEFAULT_INTERVAL = 60000;
        // Must come after DEFAULT_COUNT is assigned above, since it copies that value (0).
        DEFAULT_PRIORITY = DEFAULT_COUNT;
        NO_VALUE = null;
        // The tracker starts out not started (false), independent of any stored preference.
        started = DEFAULT_DEBUG_VALUE;
        logLevel = DEFAULT_LOG_LEVEL;
        maxHistory = DEFAULT_MAX_HISTORY;
    }

    /**
     * Boolean.TRUE.equals handles the null left behind on older API levels, so the method returns
     * false there instead of throwing.
     */
    private static boolean isApi26() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apiOreoOrLater = true;
        }
        return Boolean.TRUE.equals(apiOreoOrLater);
    }

    private static boolean isAutoStart() {
        return autoStart;
    }

    private static long getStartTime() {
        return startTime;
    }

    /**
     * An empty stored path becomes null for callers. The field itself must be non-null, or isEmpty
     * throws.
     */
    private static String getEndpointPath() {
        return !endpointPath.isEmpty() ? endpointPath : null;
    }

    private static JSONObject getPayloadTemplate() {
        return payloadTemplate;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static Integer getMinAccuracy() {
        return minAccuracy;
    }

    private static String getLocaleCode() {
        // A null locale is answered with a fixed fallback, but the field itself is left null.
        if (localeCode == null) {
            return Application.decode("");
        }
        return localeCode;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static boolean isSilentMode() {
        return silentMode;
    }

    private static String getHostName() {
        if (!hostName.isEmpty()) {
            return hostName;
        }
        return null;
    }

    private static Integer getPollCount() {
        return pollCount;
    }

    private static long getCacheMaxAge() {
        return cacheMaxAge;
    }

    /**
     * The replacement value is stored back into the field only, not into preferences. A later load
     * from preferences can bring the rejected value back.
     */
    private static String getLocationSource() {
        // Falls back to a fixed value when the stored one is not one of the two accepted values
        if (!locationSource.equalsIgnoreCase(Application.decode(""))
                && !locationSource.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + locationSource));
            locationSource = Application.decode("");
        }
        return locationSource;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getLocationCount() {
        return locationCount;
    }

    private static int getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getCustomBatchSize() {
        return customBatchSize;
    }

    private static Integer getMotionState() {
        return motionState;
    }

    private static String getVersion() {
        return version;
    }

    private static String getProviderName() {
        return providerName;
    }

    private static String getRegion() {
        return region;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    private static String getPreferredName() {
        // An empty preferred name falls back to providerName, which may itself be null.
        return !preferredName.isEmpty() ? preferredName : providerName;
    }

    /**
     * Applies only when value is positive and the device is not online; otherwise it returns
     * baseScale unchanged. steps is value/5 rounded half up. Example: value 12 gives floor(2.4 +
     * 0.5) = 2 steps, and with baseScale 1 and scaleFactor 0.5 the result is 1 + 1 × 0.5 × 2 = 2.
     * The clamp at 0 cannot trigger here, because value is already positive.
     */
    private static float getBackoffMultiplier(float value) {
        if (!(value <= 0.0F) && !isOnline()) {
            float remainder = (float) (Math.floor(value / 5.0 + 0.5) * 5.0 / 5.0);
            float steps = !(remainder < 0.0F) ? remainder : 0.0F;
            return baseScale + baseScale * scaleFactor * steps;
        }
        return baseScale;
    }

    private static long getBootTime() {
        return bootTime;
    }

    /**
     * True when the key was present and writable in the last applyConfig call, even if reading its
     * value then failed.
     */
    private static Boolean isInSyncList(String key) {
        return syncedKeys.contains(key);
    }

    /**
     * Reads an entry using the SharedPreferences getter that matches its type code, with the entry
     * default as the fallback.
     */
    private static Object readPreference(SettingEntry entry) {
        Object result = null;
        try {
            switch (entry.type) {
                case 0:
                    // String entries accept any default by calling toString on it. A null default
                    // falls back to NO_VALUE, which is null.
                    return prefs.getString(entry.key, (entry.defaultValue != null) ? entry.defaultValue.toString() : NO_VALUE);
                case 1:
                    return prefs.getInt(entry.key, (Integer) entry.defaultValue);
                case 2:
                    return prefs.getFloat(entry.key, (Float) entry.defaultValue);
                case 3:
                    return prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                case 4:
                    return prefs.getLong(entry.key, (Long) entry.defaultValue);
                case 5:
                    try {
                        // JSON entries are stored as text and parsed on every read. Stored text
                        // that fails to parse is logged and replaced by an empty object or array,
                        // not by the default.
                        return new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e2) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e2.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e3) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e3.printStackTrace();
                        return new JSONArray();
                    }
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("")));
            // Raised when the stored value has a different primitive type than the entry, or the
            // default has the wrong boxed type. The default is returned without conversion.
            result = entry.defaultValue;
        }
        // Reached only for a type code outside 0 to 6, and then it is null.
        return result;
    }

    // Passes the value through the entry's named static converter method, if it has one
    private static Object resolveByMethod(Object value, SettingEntry entry) {
        // A null value is replaced by the entry default before any conversion. Entries without a
        // converter return that value as is.
        if (value == null) {
            value = entry.defaultValue;
        }
        if (entry.converter == null) {
            return value;
        }

        Method method = null;

        try {
            // The converter is looked up as a public method of this class whose single parameter
            // type matches the entry's boxed type, for example Integer for type 1.
            switch (entry.type) {
                case 0:
                    method = SettingsStore.class.getMethod(entry.converter, String.class);
                    break;
                case 1:
                    method = SettingsStore.class.getMethod(entry.converter, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getMethod(entry.converter, Float.class);
                    break;
                // Boolean and JSON entries never look up a converter, so method stays null.
                case 3:
                default:
                    break;
                case 4:
                    method = SettingsStore.class.getMethod(entry.converter, Long.class);
                    break;
            }
            // The receiver argument is ignored for a static method. When no method was looked up,
            // the entry default is returned instead of the value passed in.
            return method != null ? method.invoke(SettingsStore.class, value) : entry.defaultValue;

        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Any reflection failure is logged and gives null. setFieldValue then stores that null
        // into the field.
        return null;
    }

    // Reads the entry's value from the config and raises it to the entry's minimum if it is below
    private static Object readJsonValue(JSONObject config, SettingEntry entry) throws JSONException {
        // JSONObject.get throws JSONException when the key is absent. applyConfig checks has first
        // to avoid this.
        Object value = config.get(entry.key);
        Object minimum = null;
        // In org.json, JSONObject.NULL equals null, so an explicit JSON null yields the entry
        // default.
        if (value.equals(null)) {
            return entry.defaultValue;
        }
        try {
            // The typed getters coerce where they can, for example a string "12" becomes 12 for an
            // int entry. Values that cannot be coerced are logged and replaced by the default.
            switch (entry.type) {
                case 1:
                    value = config.getInt(entry.key);
                    break;
                case 2:
                    value = (float) config.getDouble(entry.key);
                    break;
                case 3:
                    value = config.getBoolean(entry.key);
                    break;
                case 4:
                    value = config.getLong(entry.key);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + entry.key + Application.decode("") + value
                    + Application.decode("")
                    + entry.defaultValue + Application.decode("")));
            return entry.defaultValue;
        }
        // Numeric entries with a minimum are raised to it. Example: minValue 10 and config value 3
        // store 10 and log a warning. A value of 10 or more passes unchanged. There is no upper
        // bound.
        if (entry.minValue == null) {
            return value;
        }
        boolean belowMinimum;
        switch (entry.type) {
            case 1:
                belowMinimum = ((Integer) value).intValue() < ((Integer) entry.minValue).intValue();
                break;
            case 2:
                belowMinimum = ((Float) value).floatValue() < ((Float) entry.minValue).floatValue();
                break;
            case 4:
                belowMinimum = ((Long) value).longValue() < ((Long) entry.minValue).longValue();
                break;
            // String, boolean and JSON entries are never clamped.
            default:
                belowMinimum = false;
                break;
        }
        if (belowMinimum) {
            minimum = entry.minValue;
        }
        if (minimum != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + entry.key + Application.decode("") + value + Application.decode("")
                    + minimum));
            value = minimum;
        }
        return value;
    }

    /**
     * Updates memory right away. apply writes to disk asynchronously, so the field is current
     * before the preference file is.
     */
    private static void setStartTime(long time) {
        startTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), startTime);
        editor.apply();
    }

    private static void setSilentMode(Boolean v) {
        SharedPreferences.Editor editor = prefs.edit();
        silentMode = v;
        editor.putBoolean(Application.decode(""), v);
        editor.apply();
    }

    private static void setCachedScale(Float scale) {
        cachedScale = scale;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), cachedScale);
        editor.apply();
    }

    /**
     * Changes memory only. Nothing is persisted, so the value is lost on restart.
     */
    private static void setBatchSize(Integer size) {
        batchSize = size;
    }

    /**
     * The value must have the boxed type of the entry; otherwise the cast throws
     * ClassCastException to the caller. Nothing is saved until the caller applies the editor.
     */
    private static void writePreference(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                editor.putString(entry.key, value != null ? value.toString() : null);
                break;
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;
            case 5:
            case 6:
                // JSON entries are stored as their text form, which readPreference parses back.
                editor.putString(entry.key, value.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Writes a boxed banner to the Android log at info level and posts the same heading and
     * message as a SettingsFailureEvent. Both therefore carry the replaced text when the app is
     * debuggable.
     */
    private static void logFailure(String heading, String msg) {
        if (debuggable) {
            heading = Application.decode("");
            msg = Application.decode("");
        }
        String text = new StringBuffer()
                .append(TSLog.header(heading))
                .append(TSLog.boxRow(msg))
                .toString();

        Log.i(Application.decode(""), text);
        EventBus.getDefault().post(new SettingsFailureEvent(heading, msg));
    }

    /**
     * Copies every writable entry present in the config into its field and preferences. Entries
     * that are absent or read-only keep their current values.
     */
    private static void applyConfig(JSONObject config) {
        syncedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            if (!entry.readOnly && config.has(entry.key)) {
                try {
                    // Added before the value is read, so a key whose read throws JSONException
                    // still counts as synced.
                    syncedKeys.add(entry.key);
                    Object value = readJsonValue(config, entry);
                    // The field receives the converter's output, while preferences receive the
                    // value before conversion, so the two can differ for entries with a converter.
                    setFieldValue(resolveByMethod(value, entry), entry);
                    writePreference(value, entry, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop, so the logger picks up any new log level and history size from this
        // config.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        // A single asynchronous commit for all entries written in the loop.
        editor.apply();
        loaded = true;
    }

    private static void setFailed(boolean value) {
        failed = value;
    }

    private static boolean verify(Context context) {
        return checkPackageSignature(context);
    }

    private static String getUserAgent() {
        return userAgent;
    }

    /**
     * Example mappings: -2, -1 and 0 give 100; 100 gives 104; 1000 and 3000 give 105; 10 and every
     * other code give 102. errorCode must be non-null because the switch unboxes it.
     */
    private static Integer mapErrorCode(Integer errorCode) {
        int result;
        switch (errorCode) {
            case -2:
            case -1:
            case 0:
                result = 100;
                break;
            case 100:
                result = 104;
                break;
            case 1000:
            case 3000:
                result = 105;
                break;
            case 10:
            default:
                result = 102;
                break;
        }

        return result;
    }

    private static void setBaseScale(float value) {
        baseScale = value;
    }

    /**
     * With forceCheck set, only the signature check runs. Otherwise a non-debuggable app with any
     * of initialized, configured or licensed still false has its non-persistent or unstored
     * settings reset to defaults.
     */
    private static void initialize(Context context) {
        if (forceCheck) {
            checkPackageSignature(context);
        } else if (!isDebuggable(context) && (!initialized || !configured || !licensed)) {
            applyDefaults();
        }
    }

    // Sets the static field whose name matches the entry key
    private static void setFieldValue(Object value, SettingEntry entry) {
        try {
            // Looks up the static field named exactly like the entry key. A key without a matching
            // field is logged and skipped, not thrown.
            Field field = SettingsStore.class.getDeclaredField(entry.key);
            // For a static field, the object argument to Field.set is ignored.
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        }
    }

    private static void setProfileName(String name) {
        profileName = name;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), profileName);
        editor.apply();
    }

    private static void setStopOnTerminate(boolean enabled) {
        stopOnTerminate = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    // Values from -2 to 2 are kept, anything else is returned unchanged as well
    private static Integer normalizePriority(Integer value) {
        int intValue = value;
        if (intValue >= -2 && intValue <= 2) {
            return intValue;
        }
        return value;
    }

    /**
     * Returns null when the package has no meta-data bundle, the bundle lacks the key, or the
     * package cannot be found.
     */
    private static String readMetaDataKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                return null;
            }
            String key = metaData.getString(Application.decode(""));
            if (key == null) {
                return null;
            }
            // Marks the app licensed as soon as a key string exists, before that key is checked
            // against anything.
            licensed = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setCaptureName(String name) {
        captureName = name;
    }

    private static void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static boolean isEnabled() {
        // failed overrides the stored flag. Both fields must be non-null.
        return enabled && !failed;
    }

    private static Float getScaleFactorStored() {
        return cachedScale;
    }

    private static Integer getPriority() {
        return priority;
    }

    /**
     * Strips characters matching one pattern, splits on another, and maps each token
     * case-insensitively to the codes 0, 1, 2, 8 or 7, keeping input order and any duplicates.
     */
    private static ArrayList<Integer> parseActivityTypes(String types) {
        ArrayList<Integer> activityTypes = new ArrayList<>();

        String t = types.replaceAll(Application.decode(""), "");

        int value;
        for (String type : Arrays.asList(t.split(Application.decode("")))) {
            if (type.equalsIgnoreCase(Application.decode(""))) {
                value = 0;
            } else if (type.equalsIgnoreCase(Application.decode(""))) {
                value = 1;
            } else if (type.equalsIgnoreCase(Application.decode(""))) {
                value = 2;
            } else if (type.equalsIgnoreCase(Application.decode(""))) {
                value = 8;
            } else if (type.equalsIgnoreCase(Application.decode(""))) {
                value = 7;
            } else {
                // Unknown tokens are logged and left out, so the result can be shorter than the
                // input or empty.
                TSLog.logger.warn(TSLog.error(Application.decode("") + type));
                continue;
            }
            activityTypes.add(value);
        }
        return activityTypes;
    }

    // Tests the application flags against a flag constant looked up on ApplicationInfo
    private static boolean isDebuggable(Context context) {
        // Any lookup failure, including an unknown package, is treated as not debuggable.
        String packageName = context.getPackageName();
        try {
            int flags;
            int flagMask;
            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                // getInt on a static field ignores its receiver argument.
                flagMask = flagField.getInt(flagField);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            return (flags & flagMask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static boolean isActive() {
        return active;
    }

    public static boolean isLocationAvailable(Context context) {
        // Delegates entirely to LicenseChecker; no settings are consulted.
        return LicenseChecker.isLicensed(context);
    }

    private static boolean isCustomBatch() {
        // Requires both the flag and a non-zero size. Either field being null throws on unboxing.
        return customBatch && customBatchSize.intValue() != 0;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    public static void refreshState(Context context) {
        // Delegates to LicenseChecker and does not change any field here.
        LicenseChecker.checkLicense(context);
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static String getAccountName() {
        return accountName;
    }

    // Compares a digest of the package name with the key from the manifest meta-data
    private static boolean checkPackageSignature(Context context) {
        // debuggable is refreshed first, so logFailure below already knows whether to replace its
        // text.
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        String licenseKey = readMetaDataKey(context);
        String heading;
        // With no key in the meta-data, the failure is logged with fixed heading and message text,
        // and the real package name is not passed on.
        if (licenseKey == null) {
            heading = Application.decode("");
            packageName = Application.decode("");
        } else {
            digest: {
                MessageDigest md;
                try {
                    md = MessageDigest.getInstance(Application.decode(""));
                } catch (Exception e) {
                    // An unavailable digest algorithm skips the comparison and falls through to
                    // the failure heading below.
                    break digest;
                }
                // Set before comparing, so initialized becomes true whenever a digest is
                // available, whether or not the key matches.
                markInitialized();
                try {
                    // The digest covers the package name followed by two fixed suffixes, encoded
                    // with a named charset.
                    byte[] hash = md.digest((packageName + Application.decode("")
                            + Application.decode(""))
                            .getBytes(Application.decode("")));
                    // BigInteger(1, hash) treats the digest as a non-negative number. The format
                    // pattern embeds twice the digest length, for example 64 for a 32-byte digest.
                    // The formatted text is compared with the key, ignoring case.
                    if (String.format(Application.decode("") + hash.length * 2
                            + Application.decode(""), new BigInteger(1, hash)).equalsIgnoreCase(licenseKey)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            // Reached when the digest is unavailable, the key does not match, or hashing throws.
            // The real package name is passed on as the message.
            heading = Application.decode("");
        }
        logFailure(heading, packageName);
        return false;
    }

    private static boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    private static boolean isStarted() {
        return started;
    }

    private static boolean isHeadless() {
        return headless;
    }

    private static long getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Includes only entries that are actually stored in preferences; unset entries are left out
     * rather than shown with their defaults.
     */
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            if (prefs.contains(entry.key)) {
                Object value = readPreference(entry);
                if (entry.type == 2) {
                    // Goes through the float's text form so JSON shows the short value. For
                    // example, 0.1f becomes 0.1 rather than 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("")
                            + entry.key + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    private static Integer getRetryLimit() {
        return retryLimit;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static float getDistanceFactor() {
        return distanceFactor;
    }

    private static Integer getTimeoutMillis() {
        return timeoutMillis;
    }

    private static boolean isFailed() {
        return failed;
    }

    private static boolean isStationary() {
        return stationary;
    }

    private static boolean isOnline() {
        return online;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private static long getSessionTimeout() {
        return sessionTimeout;
    }

    private static float getBaseScale() {
        return baseScale;
    }

    private static String getProfileName() {
        return profileName;
    }

    private static float getScaleFactor() {
        return scaleFactor;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isBackgroundAllowed() {
        return backgroundAllowed;
    }

    private static String getCaptureName() {
        return captureName;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static void resetDefaults() {
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * profileName must be non-null here.
     */
    private static boolean isProfileDefault() {
        return profileName.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isBatchSync() {
        return batchSync;
    }

    private static void logSettings() {
        // Logs every stored setting as JSON indented by two spaces between a header and a trailer.
        // If serialization throws, the stack trace is printed and the header and trailer are still
        // logged.
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.decode("")));
        try {
            buffer.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buffer.append(Application.decode(""));
        TSLog.logger.info(buffer.toString());
    }

    private static boolean isDebugMode() {
        return debugMode;
    }

    // Restores the default of every entry that is not stored or not kept across launches
    private static void applyDefaults() {
        // Only the defaults are written to preferences. The converter's output goes to the field
        // alone, matching how applyConfig splits the two.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            if (!prefs.contains(entry.key) || !entry.persistent) {
                setFieldValue(resolveByMethod(entry.defaultValue, entry), entry);
                writePreference(entry.defaultValue, entry, editor);
            }
        }
        editor.apply();
    }

    private static boolean isLocked() {
        return locked;
    }

    /**
     * Only called from checkPackageSignature, and once set, nothing here clears it.
     */
    private static void markInitialized() {
        initialized = true;
    }

    private static boolean isBatteryLow() {
        return batteryLow;
    }

    private static boolean isPowerSave() {
        return powerSave;
    }

    /**
     * Unboxes autoSyncEnabled, so it must be set before this getter is called.
     */
    private static boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }
}
