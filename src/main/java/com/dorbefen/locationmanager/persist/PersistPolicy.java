package com.dorbefen.locationmanager.persist;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Whether a location may be handed on for persisting, by the persist settings.
 */
public class PersistPolicy {
    private static final PersistPolicy instance = new PersistPolicy();

    public static PersistPolicy getInstance() {
        return instance;
    }

    public boolean isPersistAllowed(Context context) {
        TSConfig config = TSConfig.getInstance(context);
        // A maxDaysToPersist of 0 turns persisting off even while persist is true.
        return config.getPersist() && config.getMaxDaysToPersist() != 0;
    }
}
