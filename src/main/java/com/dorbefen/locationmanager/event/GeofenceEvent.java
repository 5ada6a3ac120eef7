/*
 * Pairs a geofence and the location of a transition with that transition as text, fixed when the
 * event is built from a Play services GeofencingEvent.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceEvent {
    private final TSGeofence geofence;
    private final TSLocation location;
    private final String action;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.location = location;
        // Only the transition type is read from the event; the geofence and location are taken as
        // given.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = "DWELL";
                break;
            // Any other transition code becomes "UNKNOWN" instead of failing the constructor.
            default:
                action = "UNKNOWN";
        }
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public String getAction() {
        return action;
    }

    public TSLocation getLocation() {
        return location;
    }
}
