/*
 * Holds a geofence's values in final fields copied from a Builder, so a TSGeofence never changes
 * once built. Callers fill the Builder with setters in any order and then call build. build checks
 * the identifier, radius and coordinates in that order and throws TSGeofence.Exception at the
 * first check that fails. GeofenceDAO uses the same path when it reads rows back.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular region to monitor; built only through its Builder, which refuses invalid values.
 */
public class TSGeofence {
    /**
     * Inside this class the name Exception means this nested type, so build's throws clause
     * declares it and not java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Private, so build is the only way to create an instance and every instance has passed its
     * checks.
     */
    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    /**
     * Unset fields keep Java defaults: identifier null, numbers 0, flags false and extras null, so
     * an untouched builder fails on the identifier.
     */
    public static class Builder {
        private String identifier;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(boolean notify) { this.notifyOnDwell = notify; return this; }
        public Builder setLoiteringDelay(int delay) { this.loiteringDelay = delay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            // Written as a negated comparison so that NaN, which fails every comparison, is
            // refused along with 0 and negatives. Example: radius 0 throws with "radius must be
            // above 0, not 0.0".
            if (!(radius > 0)) {
                throw new Exception("Geofence " + identifier + ": radius must be above 0, not " + radius);
            }
            // The bounds are inclusive: latitude 90 and longitude -180 pass, while latitude 90.5
            // throws.
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                throw new Exception("Geofence " + identifier + ": coordinates out of range: " + latitude + "," + longitude);
            }
            return new TSGeofence(this);
        }
    }
}
