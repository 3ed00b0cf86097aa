/*
 * Writes each record to Android's Log and, once DatabaseHelper has been opened, also to the log
 * table. The level filter applies before both sinks. The static helpers only prefix or frame
 * message text, while uploadLog reads records through a SQLQuery and posts them as a JSON array on
 * the shared thread pool.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's log: to Android's Log, and kept in the database's log table once the app has opened it.
 * Levels: 1 error, 2 warn, 3 info, 4 debug; records above the log level are dropped.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final String LINE = "════════════════════════════════════════════════";
    /**
     * Starts at 5, above every level that is used, so all records pass until setLogLevel lowers
     * it. For example, a level of 2 keeps error and warn but drops info (3) and debug (4).
     */
    private static volatile int logLevel = 5;

    public static final Logger logger = new Logger();

    public static class Logger {
        public void debug(String message) {
            log(4, Log.DEBUG, message);
        }

        public void info(String message) {
            log(3, Log.INFO, message);
        }

        public void warn(String message) {
            log(2, Log.WARN, message);
        }

        public void error(String message) {
            log(1, Log.ERROR, message);
        }

        public void error(String message, Throwable error) {
            // The stack trace is joined to the message, so the stored row holds both.
            log(1, Log.ERROR, message + "\n" + Log.getStackTraceString(error));
        }
    }

    private static void log(int level, int priority, String message) {
        if (level > logLevel) {
            return;
        }
        Log.println(priority, TAG, message);
        // Logging never opens the database on its own. Before any getInstance call, records reach
        // only Android's Log.
        DatabaseHelper database = DatabaseHelper.getOpened();
        if (database == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("level", level);
        values.put("message", message);
        try {
            database.getWritableDatabase().insert(DatabaseHelper.TABLE_LOG, null, values);
        } catch (SQLException e) {
            // A failed insert is reported only to Android's Log, which avoids calling log again
            // and recursing.
            Log.e(TAG, "Log record not kept", e);
        }
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /** The top of a box of text, with its title. */
    public static String header(String title) {
        return "\n╔" + LINE + "\n" + boxRow(title) + "╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Deletes the kept records older than that many days. */
    public static void setMaxHistory(int days) {
        DatabaseHelper database = DatabaseHelper.getOpened();
        if (database != null) {
            // The L suffix makes the product a long, so a large number of days does not overflow
            // an int. For example, 1 day gives now − 86,400,000 ms.
            long oldest = System.currentTimeMillis() - days * 86400000L;
            database.getWritableDatabase().delete(DatabaseHelper.TABLE_LOG, "timestamp < ?",
                    new String[] {String.valueOf(oldest)});
        }
    }

    /** POSTs the records the query selects, as a JSON array, to the url: success on a 2xx answer. */
    public static void uploadLog(final Context context, final String url, final SQLQuery query, final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(() -> {
            JSONArray records = new JSONArray();
            // The cursor closes before the upload starts, so the database is not held during the
            // request.
            try (Cursor cursor = query.run(DatabaseHelper.getInstance(context).getReadableDatabase())) {
                while (cursor.moveToNext()) {
                    records.put(new JSONObject(Map.of(
                            "timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                            "level", cursor.getInt(cursor.getColumnIndexOrThrow("level")),
                            "message", cursor.getString(cursor.getColumnIndexOrThrow("message")))));
                }
            }
            // The callback runs on the pool thread.
            BackgroundGeolocation.post(url, records.toString(), callback);
        });
    }
}
