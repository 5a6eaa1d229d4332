/*
 * Holds the location tracking settings as static fields, backed by SharedPreferences and described
 * by the settingEntries list. applyContext must run first: it opens the preferences, then may run
 * a signature check or restore defaults. applyConfig takes a JSON object, coerces and clamps each
 * listed key, stores it in the matching static field by reflection and persists it, while toJson
 * and logSettings read stored values back. The signature check compares a digest of the package
 * name with a manifest meta-data value and reports any failure through an EventBus event.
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

    /**
     * Preference keys, header names and labels, each resolved once at class load through
     * Application.decode and fixed for the life of the process.
     */
    public static final String authKey = Application.decode("");
    public static final String configKey = Application.decode("");
    public static final String headerName = Application.decode("");
    public static final String tokenName = Application.decode("");
    public static final String logTag = Application.decode("");
    public static final String versionKey = Application.decode("");
    public static final String signatureKey = Application.decode("");
    public static final String emptyKey = "";
    private static final String prefsName = Application.decode("");
    public static final String hostKey = Application.decode("");
    public static final String emptyHost = "";
    public static final String emptyPath = "";
    public static final String emptyName = "";
    public static final String emptyTag = "";
    public static final String emptyValue = "";
    private static void noop() {}

    public static final int noLimit = -1;
    public static final boolean disabledFlag = false;
    public static final boolean strictMode = false;
    public static final int defaultBatchSize = 25;
    public static final int defaultLevel = -1;
    public static final int noDelay = 0;
    public static final long timeoutMs = 10000L;
    public static final int unknownValue = -1;

    public static final long noDelay_ = 0L;
    public static final boolean fastMode = false;
    public static final long tickMs = 1000L;
    public static final int thresholdPercent = 75;
    public static final boolean legacyMode = false;
    public static final int versionOne = 1;
    public static final int maxAttempts = 5;
    public static final int backoffAttempts = 3;
    public static final boolean forceRetry = false;
    /**
     * Start index for toJson's walk over settingEntries; with 0 every entry is considered.
     */
    public static final int baseIndex = 0;
    public static final float fullAccuracy = 100.0F;
    public static final boolean backgroundOnly = false;
    public static final boolean allowTracking = true;
    public static final boolean verboseLogs = false;
    public static final boolean defaultEnabled = true;
    public static final boolean defaultDisabled = false;
    public static final long minIntervalMs = 1000L;
    public static final long mediumIntervalMs = 10000L;
    public static final long maxAgeSeconds = 5L;
    public static final Float fullPercent = 100.0F;
    public static final boolean autoRestart = true;

    /**
     * Must run before any method that touches prefs, since prefs stays null until here; prefs is
     * opened first so initialize can fall back to resetToDefaults.
     */
    public static void applyContext(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        initialize(context);
    }

    /**
     * Runs the full signature check, so a mismatch also logs and posts a SettingsFailureEvent
     * rather than only returning false.
     */
    public static boolean checkContext(Context context) {
        return isVerified(context);
    }

    /**
     * True only after applyConfig has finished a pass; resetToDefaults alone does not set it.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static String getPrimaryHost() {
        // Gives callers null for an empty host; the field itself must be non-null or isEmpty
        // throws.
        return !primaryHost.isEmpty() ? primaryHost : null;
    }

    private static String getSecondaryHost() {
        return !secondaryHost.isEmpty() ? secondaryHost : null;
    }

    private static boolean isChecking() {
        return checking;
    }

    private static boolean isStopOnTerminate() {
        // Reports false while a check is running, whatever the stored flag says.
        return stopOnTerminate && !checking;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static int getLocationTimeout() {
        // Unboxes the Integer field, so calling this before the field is set throws
        // NullPointerException.
        return locationTimeout;
    }

    // Falls back to a default when the stored value is not one of the two accepted ones.
    private static String getActivityType() {
        if (!activityType.equalsIgnoreCase(Application.decode(""))
                && !activityType.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + activityType));
            // Writing the fallback back into the field means later calls pass the check and skip
            // the warning.
            activityType = Application.decode("");
        }
        return activityType;
    }

    private static Integer getSampleSize() {
        return sampleSize;
    }

    private static int getHttpTimeout() {
        return httpTimeout;
    }

    private static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private static boolean isChannelCreated() {
        // On API 26 and later the flag is forced to true and kept, so the stored value only
        // matters on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelCreated = true;
        }
        return channelCreated;
    }

    private static boolean isMotionActivityEnabled() {
        return enableMotionActivity;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    private static long getMotionTimeout() {
        return motionTimeout;
    }

    private static long getActivityInterval() {
        return activityInterval;
    }

    private static long getStopTimeout() {
        return stopTimeout;
    }

    private static Integer getLimit() {
        return limit;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    private static boolean isStopDetectionEnabled() {
        return stopDetectionEnabled;
    }

    private static boolean isSilent() {
        return silent;
    }

    private static boolean isForceSync() {
        return forceSync;
    }

    private static boolean isSilentMode() {
        return silentMode;
    }

    private static boolean isAutoUpload() {
        return autoUpload;
    }

    private static boolean isAccelerometerEnabled() {
        return accelerometerEnabled;
    }

    // Scales the base distance by the speed rounded to a step of 5, unless elasticity is disabled.
    private static float calculateDistance(float speed) {
        // Zero or negative speeds and disabled elasticity both return the plain base distance.
        if (!(speed <= 0.0F) && !isElasticityDisabled()) {
            // Dividing by 5, adding 0.5 and flooring rounds to the nearest step; the trailing * 5
            // / 5 cancels out, so the multiplier is the step count: speed 12 gives floor(2.4 +
            // 0.5) = 2.
            float rounded = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
            float multiplier = !(rounded < 0.0F) ? rounded : 0.0F;
            // With baseDistance 10 and elasticityFactor 1, speed 12 yields 10 + 10 * 1 * 2 = 30;
            // both Float fields are unboxed and must be set.
            return baseDistance + baseDistance * elasticityFactor * multiplier;
        }
        return baseDistance;
    }

    private static Boolean isChanged(String key) {
        // changedKeys holds only the keys seen in the latest applyConfig call, so this answers
        // whether that call touched the key.
        return changedKeys.contains(key);
    }

    private static void setLastSyncTime(long time) {
        // The field changes at once, and apply commits the preference to disk asynchronously while
        // the in-memory preferences see it immediately.
        lastSyncTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""),
                lastSyncTime);
        editor.apply();
    }

    private static void setTrackingEnabled(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        trackingEnabled = value;
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static void setDistanceThreshold(Float value) {
        distanceThreshold = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), distanceThreshold);
        editor.apply();
    }

    private static void setNotificationPriority(Integer value) {
        // Only the field changes; nothing is persisted, unlike the setters that write through
        // prefs.
        notificationPriority = value;
    }

    private static void setEnabled(boolean value) {
        enabled = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static boolean isAutoRecover() {
        return autoRecover;
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getStopAfter() {
        return stopAfter;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static long getStationaryDelay() {
        return stationaryDelay;
    }

    private static boolean isPersistent() {
        return persistent;
    }

    private static Integer getMotionLimit() {
        return motionLimit;
    }

    private static String getLargeIcon() {
        return largeIcon;
    }

    private static String getSmallIcon() {
        return smallIcon;
    }

    private static String getUserAgent() {
        return userAgent;
    }

    private static String getNotificationText() {
        return notificationText;
    }

    private static String getNotificationTitle() {
        // An empty title falls back to the notification text; a null title throws on isEmpty.
        return !notificationTitle.isEmpty() ? notificationTitle : notificationText;
    }

    private static String getNotificationChannelId() {
        return notificationChannelId;
    }

    private static boolean isDebugMode() {
        return debugMode;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static boolean isHeartbeatActive() {
        // A null heartbeatInterval throws on intValue, and an interval of 0 counts as inactive
        // even when enableHeartbeat is true.
        return enableHeartbeat && heartbeatInterval.intValue() != 0;
    }

    private static Integer getRetryLimit() {
        return retryLimit;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static String getNotificationColor() {
        return notificationColor;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static void markInitialized() {
        initialized = true;
    }

    private static Integer toLocationPriority(Integer accuracy) {
        // Unboxing throws NullPointerException on a null accuracy.
        int value = accuracy;
        // Mapping: -2, -1 and 0 give 100; 10 gives 102; 100 gives 104; 1000 and 3000 give 105; any
        // other value, such as 50, falls through to 102.
        if (value != -2 && value != -1 && value != 0) {
            if (value != 10) {
                if (value == 100) {
                    return 104;
                }
                if (value == 1000 || value == 3000) {
                    return 105;
                }
            }
            return 102;
        }
        return 100;
    }

    private static void setBaseDistance(float value) {
        baseDistance = value;
    }

    private static void setMode(String value) {
        mode = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), mode);
        editor.apply();
    }

    private static void setStarted(boolean value) {
        started = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""),
                value);
        editor.apply();
    }

    private static Integer normalizePriority(Integer level) {
        // Unboxing means a null level throws NullPointerException.
        int value = level;
        int normalized = -2;
        // Each of -2, -1, 0, 1 and 2 maps to itself, and any other value such as 7 is returned
        // untouched, so the result always equals the input.
        if (value != -2) {
            normalized = -1;
            if (value != -1) {
                if (value == 0) {
                    level = 0;
                    return level;
                }
                normalized = 1;
                if (value != 1) {
                    normalized = 2;
                    if (value != 2) {
                        return level;
                    }
                }
            }
        }
        level = normalized;
        return level;
    }

    // Restores defaults for every entry that is not stored yet or not meant to be kept.
    private static void resetToDefaults() {
        // One editor collects every default write so they are applied together after the loop.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            // An entry is reset when prefs has no value for its key, or when keepStored is false,
            // in which case any stored value is overwritten on every reset.
            if (!prefs.contains(entry.key) || !entry.keepStored) {
                // The default goes through resolve so any setter named by the entry runs, and the
                // field is set before the default is queued for persistence.
                setFieldValue(resolve(entry.defaultValue, entry), entry);
                writeValue(entry.defaultValue, entry, editor);
            }
        }
        editor.apply();
    }

    private static void setHostName(String value) {
        hostName = value;
    }

    private static void setChecking(boolean value) {
        checking = value;
    }

    private static boolean isVerified(Context context) {
        return verifySignature(context);
    }

    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> list = new ArrayList<>();
        // Characters matching a fixed regular expression are stripped before splitting, so names
        // are compared without them.
        for (String name : Arrays.asList(value.replaceAll(Application.decode(""), "")
                .split(Application.decode("")))) {
            int type;
            // Five names are accepted and mapped to 0, 1, 2, 8 and 7; matching ignores case, the
            // list keeps input order and duplicates are kept.
            if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 0;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 1;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 2;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 8;
            } else {
                if (!name.equalsIgnoreCase(Application.decode(""))) {
                    TSLog.logger.warn(TSLog.error(Application.decode("")
                            + name));
                    // Unknown names are logged and skipped rather than failing the whole list, so
                    // a two-name input with one unknown name yields a single entry.
                    continue;
                }
                type = 7;
            }
            list.add(Integer.valueOf(type));
        }
        return list;
    }

    private static void logSettings() {
        // Output is a header, the stored settings as JSON indented by two spaces, then a closing
        // line; a JSONException drops only the middle part.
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

    private static void initialize(Context context) {
        // forceReset leads straight to a signature check and skips the reset branch entirely.
        if (forceReset) {
            verifySignature(context);
        } else if (!isDebuggable(context) && (!initialized || !retried || !metaDataFound)) {
            resetToDefaults();
        }
    }

    private static Float getDistanceThreshold() {
        return distanceThreshold;
    }

    private static Integer getPollInterval() {
        return pollInterval;
    }

    private static float getAccuracy() {
        return accuracy;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static boolean isStopDetectionDisabled() {
        return disableStopDetection;
    }

    private static boolean isAutoStart() {
        return autoStart;
    }

    private static boolean isEnabled() {
        return enabled;
    }

    private static boolean isStarted() {
        return started;
    }

    private static String getMode() {
        return mode;
    }

    private static boolean isAlternateMode() {
        return mode.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isElasticityDisabled() {
        return disableElasticity;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static float getElasticityFactor() {
        return elasticityFactor;
    }

    private static boolean isHeadless() {
        return headless;
    }

    private static String getHostName() {
        return hostName;
    }

    private static JSONObject getDefaultSettings() {
        return defaultSettings;
    }

    private static JSONObject getOverrideSettings() {
        return overrideSettings;
    }

    private static JSONObject getUserSettings() {
        return userSettings;
    }

    private static String getUrl() {
        // A null url is replaced by a fixed value, so callers never receive null.
        return url == null ? Application.decode("") : url;
    }

    private static Object resolve(Object value, SettingEntry entry) {
        // A null value means the entry's default is used, both for the setter call and for the
        // result.
        Object resolved = value == null ? entry.defaultValue : value;
        
        if (entry.setterName == null) {
            return resolved;
        }
        
        try {
            Method method = null;
            // The setter is looked up by the boxed type matching the entry type: String for 0,
            // Integer for 1, Float for 2, Long for 4; types 3, 5 and 6 have no case, so their
            // value is returned with no setter call.
            switch (entry.type) {
                case 0:
                    method = SettingsStore.class.getDeclaredMethod(entry.setterName, String.class);
                    break;
                case 1:
                    method = SettingsStore.class.getDeclaredMethod(entry.setterName, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getDeclaredMethod(entry.setterName, Float.class);
                    break;
                case 4:
                    method = SettingsStore.class.getDeclaredMethod(entry.setterName, Long.class);
                    break;
            }
            if (method != null) {
                // Setters are static, so the receiver argument is ignored; a void setter returns
                // the resolved input, otherwise the setter's return value replaces it and is what
                // ends up in the field.
                Object result = method.invoke(SettingsStore.class, resolved);
                return method.getReturnType() == void.class ? resolved : result;
            }
            return resolved;
        } catch (NoSuchMethodException e) {
            // On any reflection failure the error is logged and null is returned, and callers then
            // store that null in the field.
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        }
    }

    private static Object readValue(SettingEntry entry) {
        Object result = null;
        try {
            // Entry types: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object and 6 JSON
            // array, the last two kept as their string form.
            switch (entry.type) {
                case 0:
                    result = prefs.getString(entry.key, entry.defaultValue != null ? entry.defaultValue.toString() : null);
                    break;
                case 1:
                    // Unboxing the default means an entry of type 1 to 4 needs a non-null
                    // defaultValue, and types 5 and 6 call toString on it.
                    result = prefs.getInt(entry.key, (Integer) entry.defaultValue);
                    break;
                case 2:
                    result = prefs.getFloat(entry.key, (Float) entry.defaultValue);
                    break;
                case 3:
                    result = prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                    break;
                case 4:
                    result = prefs.getLong(entry.key, (Long) entry.defaultValue);
                    break;
                case 5:
                    try {
                        // Stored text that fails to parse yields an empty object instead of the
                        // default.
                        result = new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                        break;
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e.printStackTrace();
                        result = new JSONObject();
                        break;
                    }
                case 6:
                    try {
                        result = new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                        break;
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e.printStackTrace();
                        result = new JSONArray();
                        break;
                    }
            }
        } catch (ClassCastException e) {
            // A value stored under the key with another type makes the typed getter throw
            // ClassCastException, and the entry's default is returned instead.
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("")));
            result = entry.defaultValue;
        }
        return result;
    }

    private static void writeValue(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        // The value must be non-null for types 1 to 6: the casts are unboxed for the primitive
        // putters, and types 5 and 6 call toString. A type outside 0 to 6 writes nothing.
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
                editor.putString(entry.key, value.toString());
                break;
        }
    }

    private static void setFieldValue(Object value, SettingEntry entry) {
        try {
            // The entry key doubles as the field name, so each entry's key must match a static
            // field declared here.
            Field field = SettingsStore.class.getDeclaredField(entry.key);
            // For a static field the receiver argument is ignored; a failed lookup or access is
            // logged and the field keeps its old value.
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        }
    }

    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = baseIndex; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            // Only keys present in prefs appear, so unset entries are left out rather than shown
            // with defaults.
            if (prefs.contains(entry.key)) {
                Object value = readValue(entry);
                if (entry.type == 2) {
                    // Going through the string keeps the short decimal form: a stored 0.1F becomes
                    // 0.1, while widening the float directly would give 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("") + entry.key + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    // Reads a typed value from the config, falling back to the default and clamping to the minimum.
    private static Object readJsonValue(JSONObject json, SettingEntry entry) throws JSONException {
        // Throws JSONException when the key is absent, so callers check has first.
        Object jsonValue = json.get(entry.key);
        // org.json's NULL sentinel equals null, so an explicit JSON null selects the default.
        if (jsonValue.equals(null)) {
            return entry.defaultValue;
        }
        try {
            // The typed getters coerce compatible forms, such as a numeric string for an int;
            // types 0, 5 and 6 keep the raw value as read.
            switch (entry.type) {
                case 1:
                    jsonValue = json.getInt(entry.key);
                    break;
                case 2:
                    jsonValue = (float) json.getDouble(entry.key);
                    break;
                case 3:
                    jsonValue = json.getBoolean(entry.key);
                    break;
                case 4:
                    jsonValue = json.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + entry.key + Application.decode("") + jsonValue
                    + Application.decode("")
                    + entry.defaultValue + Application.decode("")));
            // A value that cannot be coerced is logged and replaced by the default, which also
            // skips the minimum check below.
            return entry.defaultValue;
        }
        
        // Only int, float and long entries with a minValue are clamped; minValue must have the
        // entry's boxed type or the cast below throws.
        if (entry.minValue == null) {
            return jsonValue;
        }
        boolean belowMinimum;
        switch (entry.type) {
            case 1:
                belowMinimum = (Integer) jsonValue < (Integer) entry.minValue;
                break;
            case 2:
                belowMinimum = (Float) jsonValue < (Float) entry.minValue;
                break;
            case 4:
                belowMinimum = (Long) jsonValue < (Long) entry.minValue;
                break;
            default:
                belowMinimum = false;
                break;
        }
        if (belowMinimum) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + entry.key + Application.decode("") + jsonValue + Application.decode("") + entry.minValue));
            // Values below the minimum are raised to it, for example minValue 10 and an input of 3
            // store 10; values above it are not limited.
            jsonValue = entry.minValue;
        }
        return jsonValue;
    }

    private static void applyConfig(JSONObject json) {
        // changedKeys is rebuilt on each call, so it reflects only the latest config.
        changedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            // readOnly entries and keys missing from the JSON are left untouched in both the field
            // and prefs.
            if (!entry.readOnly && json.has(entry.key)) {
                try {
                    // The key is recorded before reading, so it stays in changedKeys even if
                    // reading throws.
                    changedKeys.add(entry.key);
                    Object jsonValue = readJsonValue(json, entry);
                    setFieldValue(resolve(jsonValue, entry), entry);
                    // The clamped JSON value is persisted, not the setter's result, so prefs can
                    // differ from the field when a setter rewrites the value.
                    writeValue(jsonValue, entry, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so the logger picks up any logLevel and maxHistory this config just
        // set.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        editor.apply();
        loaded = true;
    }

    private static boolean verifySignature(Context context) {
        // debuggable is stored first because postFailure reads it to choose what to report.
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        String signature = readSignature(context);
        String failureTitle;
        
        // A missing manifest signature is reported under its own title, with the package name
        // replaced by a fixed detail.
        if (signature == null) {
            failureTitle = Application.decode("");
            packageName = Application.decode("");
        } else {
            check: {
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance(Application.decode(""));
                } catch (Exception e) {
                    // If the digest algorithm is unavailable the labelled block is left and the
                    // mismatch failure is reported.
                    break check;
                }
                // initialized becomes true as soon as a digest is available, before the
                // comparison, so it is set even when the signature does not match.
                markInitialized();
                try {
                    // The digest covers the package name joined with two fixed strings, encoded
                    // with a fixed charset.
                    byte[] hash = digest.digest((packageName + Application.decode("")
                            + Application.decode(""))
                            .getBytes(Application.decode("")));
                    // The hash is read as a non-negative BigInteger and formatted with a format
                    // string built around hash.length * 2, then compared with the manifest value
                    // ignoring case.
                    String signatureString = String.format(Application.decode("") + hash.length * 2 + Application.decode(""),
                            new BigInteger(1, hash));
                    if (signatureString.equalsIgnoreCase(signature)) {
                        // A match is the only path that returns true, and it posts nothing.
                        return true;
                    }
                } catch (Exception e) {
                    // Any hashing or formatting error is logged and treated as a mismatch.
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            failureTitle = Application.decode("");
        }
        postFailure(failureTitle, packageName);
        return false;
    }

    private static String readSignature(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Asks for the app's own manifest meta-data; without GET_META_DATA the metaData bundle
            // would be null.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData == null) return null;
            String signature = metaData.getString(Application.decode(""));
            if (signature != null) {
                // metaDataFound is set only when the key exists and is not cleared here;
                // initialize reads it.
                metaDataFound = true;
            }
            return signature;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            try {
                // The flag mask is read by reflection as a static int of ApplicationInfo, so the
                // receiver passed to getInt is ignored.
                Field debuggableField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                int flags = appInfo.flags;
                int debuggableFlag = debuggableField.getInt(debuggableField);
                // The app counts as debuggable when its flags share any bit with that mask; any
                // lookup failure counts as not debuggable.
                return (flags & debuggableFlag) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void postFailure(String message, String packageName) {
        String error = message;
        String details = packageName;
        // Debuggable apps report a fixed message and details in place of the ones passed in.
        if (debuggable) {
            error = Application.decode("");
            details = Application.decode("");
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(error));
        sb.append(TSLog.boxRow(details));
        // Written straight to Android's log rather than through TSLog.logger.
        Log.i(Application.decode(""), sb.toString());
        
        SettingsFailureEvent event = new SettingsFailureEvent(error, details);
        // Posted on the default EventBus after logging, on every failure path of the signature
        // check.
        EventBus.getDefault().post(event);
    }

    public static JSONObject defaultSettings;
    public static JSONObject overrideSettings;
    public static JSONObject userSettings;
    /**
     * Null until applyContext runs; every persisting setter and the reset, load and serialize
     * paths depend on it.
     */
    private static SharedPreferences prefs;
    /**
     * Drives resetToDefaults, applyConfig and toJson; each entry's key is used both as the
     * preference key and as the field name.
     */
    public static ArrayList<SettingEntry> settingEntries = new ArrayList<>();
    public static ArrayList<String> changedKeys = new ArrayList<>();
    private static boolean loaded = false;
    private static boolean checking = false;
    private static boolean initialized = false;
    private static boolean retried = false;
    private static boolean forceReset = false;
    private static boolean metaDataFound = false;
    private static boolean debuggable = false;

    public static final Integer defaultCount = 0;
    public static final Integer minuteMs = 60000;
    public static final String nullValue = null;
    public static final Float defaultMultiplier = 10.0F;
    public static final Integer defaultSeconds = 60;
    public static final Float unitScale = 1.0F;
    public static final Integer defaultSpeed = 25;
    public static final Boolean defaultFlag = false;
    /**
     * Refers to the same Integer instance as defaultCount.
     */
    public static final Integer zeroCount = defaultCount;

    /**
     * Setting fields are filled by setFieldValue through the entry key, so renaming one breaks its
     * entry; most start null until a reset or config load.
     */
    public static String mode;
    public static String activityType;
    public static String primaryHost;
    public static String secondaryHost;
    public static String authToken;
    public static String largeIcon;
    public static String smallIcon;
    public static String url;
    public static String userAgent;
    public static String notificationColor;
    public static String notificationText;
    public static String notificationTitle;
    public static String notificationChannelId;
    public static String hostName;
    public static String licenseKey;

    public static Boolean enabled;
    public static Boolean started;
    public static Boolean headless;
    public static Boolean startOnBoot;
    public static Boolean stopOnTerminate;
    public static Boolean disableElasticity;
    public static Boolean disableStopDetection;
    public static Boolean enableHeartbeat;
    public static Boolean enableMotionActivity;
    public static Boolean autoStart;
    public static Boolean persistent;
    public static Boolean heartbeatEnabled;
    public static Boolean stopDetectionEnabled;
    public static Boolean silent;
    public static Boolean forceSync;
    public static Boolean silentMode;
    /**
     * Starts false rather than null, so isDebugMode can unbox it before any config is applied.
     */
    public static Boolean debugMode = defaultFlag;
    public static Boolean channelCreated;
    public static Boolean trackingEnabled;
    public static Boolean autoUpload;
    public static Boolean accelerometerEnabled;
    public static Boolean autoRecover;

    public static Float distanceThreshold;
    public static Float elasticityFactor;
    public static Float accuracy;
    public static Float baseDistance;

    public static Integer priority;
    public static Integer heartbeatInterval;
    public static Integer locationTimeout;
    public static Integer sampleSize;
    public static Integer retryLimit;
    public static Integer pollInterval;
    public static Integer limit;
    public static Integer stopAfter;
    public static Integer notificationPriority;
    public static Integer httpTimeout;
    public static Integer distanceFilter;
    /**
     * logLevel and maxHistory carry starting values so applyConfig can pass them to TSLog even
     * when the config omits them.
     */
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;
    public static Integer motionLimit;
    public static Integer batchSize;

    public static Long lastHeartbeat;
    public static Long lastSyncTime;
    public static Long activityInterval;
    public static Long stopTimeout;
    public static Long motionTimeout;
    public static Long stationaryDelay;

    public static ArrayList<Integer> activityTypes;
    public static JSONArray geofences;
}
