package com.dorbefen.locationmanager.service;

/**
 * Motion activity detection is the device's; with nothing reported the activity is "unknown".
 */
public class ActivityRecognitionService {
    /**
     * Always "unknown"; every TSLocation from TrackingService carries it.
     */
    public static String getLastActivity() {
        return "unknown";
    }
}
