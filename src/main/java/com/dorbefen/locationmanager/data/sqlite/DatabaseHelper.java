/*
 * Opens the single SQLite file that GeofenceDAO and LocationDAO share, creating both tables when
 * the file is first made.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: stored geofences and recorded locations.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    static final String GEOFENCES = "geofences";
    static final String LOCATIONS = "locations";

    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        // Version 1; SQLiteOpenHelper calls onCreate only when the file does not yet exist.
        super(context, "delivery.db", null, 1);
        this.context = context;
    }

    /**
     * Returns the writable database, which SQLiteOpenHelper keeps open and hands back on repeated
     * calls.
     */
    static synchronized SQLiteDatabase open(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DatabaseHelper(app);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // identifier is the primary key, so GeofenceDAO's replace-on-conflict insert overwrites a
        // geofence stored under the same identifier.
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL,"
                + " radius REAL, notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER,"
                + " loiteringDelay INTEGER, extras TEXT)");
        // AUTOINCREMENT ids only grow and are never reused, which lets LocationDAO treat the
        // highest ids as the newest rows.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
