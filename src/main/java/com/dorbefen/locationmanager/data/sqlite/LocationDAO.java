/*
 * Appends each location's JSON and time to the locations table, then trims the table after every
 * insert so the TSConfig limits hold at write time. all returns rows oldest first, and destroy
 * removes exactly the listed ids, which lets sync delete only what it sent. The three methods are
 * synchronized on the single instance, so an insert and its trims never interleave with a read or
 * delete made through this class.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Recorded locations, one JSON a row: at most maxRecordsToPersist (-1: no limit), none older than
 * maxDaysToPersist days.
 */
public class LocationDAO {
    private static LocationDAO instance;
    private final Context context;

    private LocationDAO(Context context) {
        this.context = context;
    }

    public static synchronized LocationDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocationDAO(app);
        }
        return instance;
    }

    public synchronized boolean persist(TSLocation location) {
        SQLiteDatabase db = DatabaseHelper.open(context);
        ContentValues values = new ContentValues();
        values.put("timestamp", location.getTime());
        values.put("json", location.toString());
        // insert returns -1 on failure, and then no trimming runs.
        if (db.insert(DatabaseHelper.LOCATIONS, null, values) == -1) {
            return false;
        }
        TSConfig config = TSConfig.getInstance(context);
        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // Example: maxDays 1 keeps rows whose timestamp falls within the last 86,400,000 ms;
            // the cutoff uses the location's own time, not the moment it was stored.
            long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays);
            db.delete(DatabaseHelper.LOCATIONS, "timestamp < ?", new String[]{String.valueOf(oldest)});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords > 0) {
            // Keeps the newest maxRecords rows by id. Example: ids 1 to 5 with a limit of 3 keep
            // 5, 4 and 3 and delete 1 and 2.
            db.delete(DatabaseHelper.LOCATIONS, "id NOT IN (SELECT id FROM " + DatabaseHelper.LOCATIONS
                    + " ORDER BY id DESC LIMIT ?)", new String[]{String.valueOf(maxRecords)});
        }
        return true;
    }

    public synchronized List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        // Ordered by id, oldest insert first; columns are read by position, 0 for id and 1 for
        // json.
        try (Cursor c = DatabaseHelper.open(context).query(DatabaseHelper.LOCATIONS, new String[]{"id", "json"},
                null, null, null, null, "id")) {
            while (c.moveToNext()) {
                records.add(new LocationModel(c.getLong(0), c.getString(1)));
            }
        }
        return records;
    }

    public synchronized void destroy(List<LocationModel> records) {
        SQLiteDatabase db = DatabaseHelper.open(context);
        for (LocationModel record : records) {
            // One delete per id, so rows not in the list, including ones stored after it was read,
            // stay.
            db.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[]{String.valueOf(record.getId())});
        }
    }
}
