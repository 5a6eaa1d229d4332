/*
 * Builds a geofence transition from a Play services event. The constructor writes the stored
 * geofence's identifier and an action name into the given TSLocation, so that location carries
 * both when it is later serialized.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transition of one stored geofence; its location carries the geofence and the action.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", geofence.getIdentifier());
            json.put("action", action(event.getGeofenceTransition()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Changes the caller's location object; from then on TSConfig.shouldPersist treats it as a
        // geofence location.
        location.setGeofence(json);
    }

    private static String action(int transition) {
        // Maps the transition constant to its name; any other value becomes UNKNOWN.
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "DWELL";
            default:
                return "UNKNOWN";
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
