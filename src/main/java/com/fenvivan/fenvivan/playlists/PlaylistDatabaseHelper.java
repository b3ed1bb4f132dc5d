package com.fenvivan.fenvivan.playlists;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The old playlist database ("playlist.db"), read once to copy its rows into PlaylistDatabase.
 */
public class PlaylistDatabaseHelper extends SQLiteOpenHelper {
    private PlaylistDatabaseHelper(Context context) {
        super(context, "playlist.db", null, 1);
    }

    // Not kept: the old file is read once, on the first start after the update
    public static PlaylistDatabaseHelper getInstance(Context context) {
        return new PlaylistDatabaseHelper(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_name TEXT,"
                + " playlist_src TEXT, playlist_user_agent TEXT, playlist_archive_type INTEGER,"
                + " playlist_archive_days INTEGER, playlist_archive_days_max INTEGER, isDefault INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
