/*
 * Maps TSGeofence to and from rows of the geofences table. Each getInstance wraps the shared
 * DatabaseHelper in a new, stateless DAO. create flattens a geofence into columns, storing
 * booleans as integers and extras as a JSON string. find rebuilds the geofence through
 * TSGeofence.Builder, which repeats its range checks.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/** The stored geofences, by identifier. */
public class GeofenceDAO {
    private static final String TABLE = DatabaseHelper.TABLE_GEOFENCES;
    private final DatabaseHelper database;

    private GeofenceDAO(DatabaseHelper database) {
        this.database = database;
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    /** Stores the geofence; one with the same identifier is replaced. */
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // The boolean flags are stored as 1 or 0, and find reads them back as nonzero means true.
        values.put("notify_on_entry", geofence.getNotifyOnEntry());
        values.put("notify_on_exit", geofence.getNotifyOnExit());
        values.put("notify_on_dwell", geofence.getNotifyOnDwell());
        values.put("loitering_delay", geofence.getLoiteringDelay());
        values.put("extras", geofence.getExtras() != null ? geofence.getExtras().toString() : null);
        // CONFLICT_REPLACE swaps out the whole row for an identifier that is already stored, so no
        // duplicate can exist.
        database.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored geofence, or null when the identifier is unknown. */
    public TSGeofence find(String identifier) {
        // try-with-resources closes the cursor on every path, including the early null return and
        // the catch.
        try (Cursor cursor = database.getReadableDatabase().query(TABLE, null, "identifier = ?",
                new String[] {identifier}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // A null column means no extras, which stays null instead of becoming an empty object.
            String extras = cursor.getString(cursor.getColumnIndexOrThrow("extras"));
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")))
                    .setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")))
                    .setRadius(cursor.getFloat(cursor.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(cursor.getInt(cursor.getColumnIndexOrThrow("notify_on_entry")) != 0)
                    .setNotifyOnExit(cursor.getInt(cursor.getColumnIndexOrThrow("notify_on_exit")) != 0)
                    .setNotifyOnDwell(cursor.getInt(cursor.getColumnIndexOrThrow("notify_on_dwell")) != 0)
                    .setLoiteringDelay(cursor.getInt(cursor.getColumnIndexOrThrow("loitering_delay")))
                    .setExtras(extras != null ? new JSONObject(extras) : null)
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // A row with bad extras JSON, or one that fails the builder's checks, is logged and
            // treated as missing.
            TSLog.logger.error(TSLog.error("Stored geofence unreadable: " + identifier), e);
            return null;
        }
    }

    /** True when a geofence was deleted. */
    public boolean delete(String identifier) {
        return database.getWritableDatabase().delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    /** Deletes every geofence; answers how many. */
    public int deleteAll() {
        // The where clause "1" matches every row and makes SQLite report the count.
        // RemoveGeofences uses that count to decide between success and failure.
        return database.getWritableDatabase().delete(TABLE, "1", null);
    }
}
