package com.dorbefen.locationmanager.data;

/**
 * One stored location: its row id and its JSON.
 */
public class LocationModel {
    /**
     * The locations table's row id; LocationDAO.destroy deletes by it.
     */
    private final long id;
    private final String json;

    public LocationModel(long id, String json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public String getJson() {
        return json;
    }
}
