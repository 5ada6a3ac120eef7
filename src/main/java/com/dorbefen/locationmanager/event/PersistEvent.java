package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Hands a location and the config's params to the app's own persistence instead of the local database.
 */
public class PersistEvent {
    private final TSLocation location;
    private final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.location = location;
        this.params = params;
    }

    /**
     * Built anew on each call, so changing the result does not affect the location.
     */
    public JSONObject getJson() {
        return location.toJson();
    }

    /**
     * The object passed to the constructor, not a copy.
     */
    public JSONObject getParams() {
        return params;
    }
}
