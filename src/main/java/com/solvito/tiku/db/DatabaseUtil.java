/*
 * Keeps one row per download id in the SQLite table live_vod, holding a LiveVod's status and local
 * path. queryByVodId reads a row back into a fresh LiveVod and UpdateVodId upserts one, so what
 * one writes is what the other returns.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * Stores the LiveVod records of the recording downloads, keyed by the download id.
 */
public class DatabaseUtil extends SQLiteOpenHelper {
    private static final String TABLE = "live_vod";

    public DatabaseUtil(Context context) {
        super(context, "tiku.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run without error on a file that already holds the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (id TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The record stored under the id, or a new one with empty status and path. */
    public LiveVod queryByVodId(String vodId) {
        // A missing id leaves LiveVod's empty-string defaults in place, so callers see status ""
        // rather than null.
        LiveVod vod = new LiveVod();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT status, localPath FROM " + TABLE + " WHERE id = ?",
                new String[]{vodId});
        // The finally block closes the cursor even when reading a column throws.
        try {
            if (cursor.moveToFirst()) {
                vod.status = cursor.getString(0);
                vod.localPath = cursor.getString(1);
            }
        } finally {
            cursor.close();
        }
        return vod;
    }

    /** Stores the record's status and localPath under the id, inserting it when new. */
    public void UpdateVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("id", vodId);
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        // The id column is the primary key, so CONFLICT_REPLACE swaps out an existing row with the
        // same id. A second call for "a" therefore overwrites both columns instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
