/*
 * Stand-in for Google Play services' GeofencingEvent (Play services are not reachable here and
 * need a phone): which geofences a transition triggered, and where.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class GeofencingEvent {

    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    /**
     * Public constructor here; Play services make the event only through fromIntent.
     */
    public GeofencingEvent(int geofenceTransition, List<Geofence> triggeringGeofences,
                           Location triggeringLocation) {
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
