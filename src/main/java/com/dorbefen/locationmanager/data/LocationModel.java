package com.dorbefen.locationmanager.data;

/** One stored location: its row id and its JSON. */
public class LocationModel {
    /**
     * The row id in the locations table; sync deletes by it.
     */
    public final long id;
    public final String json;

    public LocationModel(long id, String json) {
        this.id = id;
        this.json = json;
    }
}
