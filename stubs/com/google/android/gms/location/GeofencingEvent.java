// Stand-in for Google Play services' GeofencingEvent (not served here): the device's geofencing service is
// a host, so this reads the event from intent extras that the example or a test puts there in its place.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "gms.geofence.transition";
    public static final String EXTRA_GEOFENCE_IDS = "gms.geofence.ids";
    public static final String EXTRA_LOCATION = "gms.geofence.location";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        for (final String id : intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS)) {
            geofences.add(() -> id);
        }
        location = intent.getParcelableExtra(EXTRA_LOCATION);
    }

    /**
     * A null intent throws here, unlike Play services, whose fromIntent returns null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
