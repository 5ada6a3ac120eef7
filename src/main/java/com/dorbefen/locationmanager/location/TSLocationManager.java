/*
 * Reports, on each call, whether Android's GPS and network providers are enabled, using the
 * application context held by a per-application singleton.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocationManager {
    private static TSLocationManager instance;
    private final Context context;

    private TSLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSLocationManager(app);
        }
        return instance;
    }

    /**
     * Which of Android's location providers are enabled now.
     */
    public JSONObject getCurrentLocationProvider() {
        // The system service is asked on each call, so the answer reflects the current state, for
        // example {"gps":true,"network":false}.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        JSONObject provider = new JSONObject();
        try {
            provider.put("gps", manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            provider.put("network", manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (JSONException e) {
            // Boolean values never make put fail, so the catch only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
        return provider;
    }
}
