/*
 * Wraps an Android Location with an activity, a provider JSON, and the odometer and moving flag
 * read from TSConfig at construction, so later config changes don't alter an existing object.
 * toJson builds the JSON that LocationDAO stores through toString and that sync later sends.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded location, with the odometer and motion state of the moment; as JSON for storing and syncing.
 */
public class TSLocation {
    private final Location location;
    private final String activity;
    private final JSONObject provider;
    private final float odometer;
    private final boolean isMoving;

    public TSLocation(Context context, Location location, String activity, JSONObject provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        // Read once here, so a changePace after construction is not reflected in this location.
        this.odometer = config.getOdometer();
        this.isMoving = config.getIsMoving();
    }

    public TSLocation(Context context, Location location, String activity) {
        this(context, location, activity, null);
    }

    public long getTime() {
        return location.getTime();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            json.put("coords", coords);
            json.put("timestamp", location.getTime());
            json.put("odometer", odometer);
            json.put("is_moving", isMoving);
            json.put("activity", activity);
            // org.json drops a key put with null, so a location built without a provider, or with
            // a null activity, has no such key.
            json.put("provider", provider);
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                JSONObject extras = new JSONObject();
                for (String key : bundle.keySet()) {
                    // wrap converts Bundle values such as arrays or collections into JSON types;
                    // when it returns null for a value, that key is left out.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
                json.put("extras", extras);
            }
        } catch (JSONException e) {
            // A JSON error here escapes as an unchecked exception, so callers need no try block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
