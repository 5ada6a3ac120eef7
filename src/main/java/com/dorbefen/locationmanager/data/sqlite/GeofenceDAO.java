/*
 * Maps TSGeofence objects to rows of the geofences table and back, keyed by identifier. persist
 * writes every field and replaces any row with the same identifier. find rebuilds a geofence
 * through TSGeofence.Builder, so a stored row passes its checks again. destroy and destroyAll
 * delete rows, and each call asks DatabaseHelper for the shared database.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored geofences, keyed by identifier.
 */
public class GeofenceDAO {
    private static GeofenceDAO instance;
    private final Context context;

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GeofenceDAO(app);
        }
        return instance;
    }

    /**
     * Not kept in a field, because DatabaseHelper already holds the open database.
     */
    private SQLiteDatabase db() {
        return DatabaseHelper.open(context);
    }

    public void persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // ContentValues stores the booleans as 1 and 0 in INTEGER columns, and find turns any
        // non-zero value back into true.
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        // Extras are kept as JSON text, or SQL NULL when absent, so find can tell no extras from
        // an empty object.
        values.put("extras", geofence.getExtras() == null ? null : geofence.getExtras().toString());
        // CONFLICT_REPLACE deletes the old row with this identifier and inserts the new one, so a
        // second persist under "home" overwrites rather than duplicates.
        db().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored geofence with this identifier, or null.
     */
    public TSGeofence find(String identifier) {
        // A null column list selects every column, and try-with-resources closes the cursor on
        // every return and exception.
        try (Cursor c = db().query(DatabaseHelper.GEOFENCES, null, "identifier = ?", new String[]{identifier}, null, null, null)) {
            // The primary key allows at most one match, so moveToFirst alone decides whether the
            // geofence exists.
            if (!c.moveToFirst()) {
                return null;
            }
            String extras = c.getString(c.getColumnIndexOrThrow("extras"));
            // Going through the builder reapplies its checks, so a stored row with radius 0 throws
            // TSGeofence.Exception and find answers null.
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")))
                    .setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")))
                    .setRadius(c.getFloat(c.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                    .setNotifyOnExit(c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) != 0)
                    .setNotifyOnDwell(c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                    .setLoiteringDelay(c.getInt(c.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras(extras == null ? null : new JSONObject(extras))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // An unreadable row is logged and treated as absent, but it stays in the table.
            TSLog.logger.error(TSLog.error("Stored geofence " + identifier + " is unreadable: " + e.getMessage()));
            return null;
        }
    }

    /**
     * Deletes the geofence with this identifier; false when there is none.
     */
    public boolean destroy(String identifier) {
        // delete returns the number of rows removed: 1 for a stored identifier and 0 otherwise.
        return db().delete(DatabaseHelper.GEOFENCES, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        // A null where clause deletes every row.
        db().delete(DatabaseHelper.GEOFENCES, null, null);
    }
}
