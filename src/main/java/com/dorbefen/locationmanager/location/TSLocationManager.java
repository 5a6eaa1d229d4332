/*
 * Reports whether the GPS and network providers are enabled as a small JSON object, in the shape
 * that TSLocation takes as its provider argument.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the state of the device's location providers.
 */
public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context);
    }

    public JSONObject getCurrentLocationProvider() {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        try {
            // enabled is true when either provider is on; for example, GPS off and network on
            // gives {"enabled":true,"gps":false,"network":true}.
            return new JSONObject().put("enabled", gps || network).put("gps", gps).put("network", network);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
