/*
 * Keeps locations as JSON text in the locations table until sync deletes them. persist writes one
 * row per TSLocation together with its uuid. all reads every row in id order into LocationModel
 * objects. destroyAll deletes rows by those ids in one transaction, so sync deletes only the rows
 * it read.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations stored until they are synced to the server.
 */
public class LocationDAO {
    private final DatabaseHelper db;

    private LocationDAO(DatabaseHelper db) {
        this.db = db;
    }

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(DatabaseHelper.getInstance(context));
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("uuid", location.getUUID());
        values.put("json", location.toJson().toString());
        // insert answers -1 on failure, which becomes false here instead of an exception.
        return db.getWritableDatabase().insert("locations", null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().query("locations", new String[]{"id", "json"},
                null, null, null, null, "id")) {
            while (c.moveToNext()) {
                try {
                    locations.add(new LocationModel(c.getLong(0), new JSONObject(c.getString(1))));
                } catch (JSONException e) {
                    // An unparseable row is logged and skipped; it stays in the table, because
                    // destroyAll only sees the ids returned here.
                    TSLog.logger.error(TSLog.error("Unreadable location " + c.getLong(0)), e);
                }
            }
        }
        return locations;
    }

    public void destroyAll(List<LocationModel> locations) {
        SQLiteDatabase database = db.getWritableDatabase();
        // One transaction, so either every listed row is deleted or, if a delete throws, none are;
        // an empty list commits with no change.
        database.beginTransaction();
        try {
            for (LocationModel location : locations) {
                database.delete("locations", "id = ?", new String[]{String.valueOf(location.getId())});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
