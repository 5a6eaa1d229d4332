/*
 * Stores geofences in the geofences table, keyed by identifier, and reads them back as TSGeofence.
 * create overwrites, so there is one row per identifier; find answers null when no row has the
 * identifier.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * The geofences that the library watches, by identifier.
 */
public class GeofenceDAO {
    private final DatabaseHelper db;

    private GeofenceDAO(DatabaseHelper db) {
        this.db = db;
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // CONFLICT_REPLACE replaces the whole row when the identifier already exists, so creating
        // a geofence again updates its centre and radius.
        db.getWritableDatabase().insertWithOnConflict("geofences", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        try (Cursor c = db.getReadableDatabase().query("geofences",
                new String[]{"identifier", "latitude", "longitude", "radius"},
                "identifier = ?", new String[]{identifier}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Column indexes follow the projection above: identifier, latitude, longitude, radius.
            // The cursor is closed by the try block on both returns.
            return new TSGeofence(c.getString(0), c.getDouble(1), c.getDouble(2), c.getFloat(3));
        }
    }
}
