package com.dorbefen.locationmanager.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

/** A query of the log that TSLog keeps. */
public class SQLQuery {
    private SQLQuery() {
    }

    /** The whole log, oldest first. */
    public static SQLQuery create() {
        return new SQLQuery();
    }

    public Cursor run(SQLiteDatabase database) {
        // A null projection selects every column. Ids only grow, so ascending id is insertion
        // order.
        return database.query(DatabaseHelper.TABLE_LOG, null, null, null, null, null, "id ASC");
    }
}
