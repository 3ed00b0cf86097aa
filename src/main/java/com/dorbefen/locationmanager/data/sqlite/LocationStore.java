/*
 * Saves each TSLocation as one JSON string under an autoincrement id, so reading in id order gives
 * the oldest first. all and delete work as a pair: sync reads a snapshot with all and, after a
 * successful upload, passes that same list back to delete, which removes rows by id.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/** The stored locations, oldest first, until sync deletes them. */
public class LocationStore {
    private static final String TABLE = DatabaseHelper.TABLE_LOCATIONS;
    private final DatabaseHelper database;

    private LocationStore(DatabaseHelper database) {
        this.database = database;
    }

    public static LocationStore getInstance(Context context) {
        return new LocationStore(DatabaseHelper.getInstance(context));
    }

    /** True when the location was stored. */
    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        try {
            values.put("json", location.toJson().toString());
        } catch (JSONException e) {
            // A location that cannot be serialised is not stored and is reported as false.
            return false;
        }
        // insert returns -1 on failure, which is turned into false.
        return database.getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor cursor = database.getReadableDatabase().query(TABLE, null, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                // Column 0 is id and column 1 is json, in the order of the table's creation.
                locations.add(new LocationModel(cursor.getLong(0), cursor.getString(1)));
            }
        }
        return locations;
    }

    public void delete(List<LocationModel> locations) {
        for (LocationModel location : locations) {
            // Issues one delete per id. Ids that are already gone are skipped silently, and an
            // empty list deletes nothing.
            database.getWritableDatabase().delete(TABLE, "id = ?", new String[] {String.valueOf(location.id)});
        }
    }
}
