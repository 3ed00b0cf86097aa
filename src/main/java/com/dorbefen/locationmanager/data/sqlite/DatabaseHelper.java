/*
 * Opens one SQLite database with three tables and caches the helper per application context.
 * getOpened lets TSLog write to the log table only after some other code has called getInstance,
 * so logging never creates the database itself.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The library's database: its locations, geofences and log. One per app. */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_LOCATIONS = "locations";
    public static final String TABLE_GEOFENCES = "geofences";
    public static final String TABLE_LOG = "log";
    /**
     * Also read by getOpened, which returns it without creating one.
     */
    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "tslocationmanager.db", null, 1);
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    /** The helper once the app has opened it, else null. */
    public static synchronized DatabaseHelper getOpened() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column comes first, then json. LocationStore.all reads the columns by index 0 and
        // 1 and depends on this order.
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        // The identifier is the primary key, which lets GeofenceDAO.create replace a geofence that
        // has the same identifier.
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL,"
                + " radius REAL, notify_on_entry INTEGER, notify_on_exit INTEGER, notify_on_dwell INTEGER,"
                + " loitering_delay INTEGER, extras TEXT)");
        // The timestamp is in epoch milliseconds, which TSLog.setMaxHistory compares against.
        db.execSQL("CREATE TABLE " + TABLE_LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL,"
                + " level INTEGER NOT NULL, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
