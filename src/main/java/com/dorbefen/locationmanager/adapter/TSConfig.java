/*
 * Reads the library's settings from one private SharedPreferences file, and each getter falls back
 * to a fixed default when its key was never written. Every getInstance call opens the same named
 * file, so all instances see each other's writes. shouldPersist decides whether a location is
 * stored, from the persist mode and whether the location carries a geofence. The plugin methods
 * keep one int per event under a prefixed key.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept in its own SharedPreferences and read with their defaults.
 */
public class TSConfig {
    /**
     * These values are compared with the stored persistMode in shouldPersist, which uses
     * PERSIST_MODE_ALL as its default.
     */
    public static final int PERSIST_MODE_ALL = 2;
    public static final int PERSIST_MODE_LOCATION = 1;
    public static final int PERSIST_MODE_GEOFENCE = -1;

    private static final String PREFS_NAME = "com.dorbefen.locationmanager";
    private static final String PLUGIN_PREFIX = "plugin:";

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context);
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", 0);
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public int getMaxRecordsToPersist() {
        return prefs.getInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        return prefs.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", true);
    }

    public String getUrl() {
        return prefs.getString("url", "");
    }

    public boolean getDebug() {
        return prefs.getBoolean("debug", false);
    }

    public JSONObject getParams() {
        try {
            // A stored value that is not a JSON object yields an empty object, so sync then sends
            // only the locations.
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * A geofence's location is kept under PERSIST_MODE_ALL and PERSIST_MODE_GEOFENCE, any other
     * location under PERSIST_MODE_ALL and PERSIST_MODE_LOCATION; any other mode keeps none.
     */
    public boolean shouldPersist(TSLocation location) {
        int mode = prefs.getInt("persistMode", PERSIST_MODE_ALL);
        if (mode == PERSIST_MODE_ALL) {
            return true;
        }
        // With mode PERSIST_MODE_LOCATION, a location whose getGeofence is null gives 1 == 1,
        // true, while a geofence location gives 1 == -1, false.
        return mode == (location.getGeofence() != null ? PERSIST_MODE_GEOFENCE : PERSIST_MODE_LOCATION);
    }

    public void setPluginForEvent(int plugin, String event) {
        // apply writes to disk in the background; the new value can be read at once through
        // getPluginForEvent.
        prefs.edit().putInt(PLUGIN_PREFIX + event, plugin).apply();
    }

    public int getPluginForEvent(String event) {
        // 0 when no plugin was ever set for the event.
        return prefs.getInt(PLUGIN_PREFIX + event, 0);
    }
}
