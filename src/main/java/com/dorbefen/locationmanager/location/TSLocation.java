/*
 * Wraps an Android Location with a random uuid, the activity and provider JSON given at
 * construction, a copy of the Location's extras, and an optional geofence set afterwards. toJson
 * turns all of these into one object with a UTC ISO-8601 timestamp and a coords object.
 * LocationDAO stores that text, and sync sends it.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One recorded location: an Android Location with the activity, the provider state and the
 * Location's extras as they were when it was recorded.
 */
public class TSLocation {
    /**
     * Made once per instance, so the same location keeps its uuid when it is serialized twice;
     * LocationDAO also stores it beside the JSON.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final JSONObject activity;
    private final JSONObject provider;
    private final Bundle extras;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, JSONObject activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, JSONObject activity, JSONObject provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        // Copied, so later changes to the Location's own extras do not reach the JSON; when there
        // are none, an empty Bundle gives an empty extras object.
        this.extras = location.getExtras() != null ? new Bundle(location.getExtras()) : new Bundle();
    }

    public String getUUID() {
        return uuid;
    }

    public JSONObject getGeofence() {
        return geofence;
    }

    public void setGeofence(JSONObject geofence) {
        this.geofence = geofence;
    }

    public JSONObject toJson() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern ends in a literal Z, so the zone must be UTC for that to hold; for example,
        // time 0 formats as 1970-01-01T00:00:00.000Z.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject coords = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("heading", location.getBearing())
                    .put("altitude", location.getAltitude());
            JSONObject extrasJson = new JSONObject();
            for (String key : extras.keySet()) {
                // wrap converts each Bundle value into a JSON-compatible one; a value it cannot
                // convert becomes null, and put then leaves that key out.
                extrasJson.put(key, JSONObject.wrap(extras.get(key)));
            }
            // On Android, put with a null value removes the key, so provider and geofence are
            // absent when unset rather than JSON null.
            return new JSONObject()
                    .put("uuid", uuid)
                    .put("timestamp", iso.format(new Date(location.getTime())))
                    .put("coords", coords)
                    .put("activity", activity)
                    .put("provider", provider)
                    .put("extras", extrasJson)
                    .put("geofence", geofence);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
