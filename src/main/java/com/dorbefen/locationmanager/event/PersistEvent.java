package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Hands a location, with the configured params, to the subscriber that persists it in place of
 * the library's own store.
 */
public class PersistEvent {
    private final TSLocation location;
    private final JSONObject params;

    /**
     * The params object passed in is held as is; nothing here copies it.
     */
    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.location = location;
        this.params = params;
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject getParams() {
        return params;
    }
}
