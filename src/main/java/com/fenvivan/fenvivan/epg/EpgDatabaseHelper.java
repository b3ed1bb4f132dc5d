package com.fenvivan.fenvivan.epg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The old EPG source database ("epg_source.db"), read once to copy its rows into EpgDatabase.
 */
public class EpgDatabaseHelper extends SQLiteOpenHelper {
    private EpgDatabaseHelper(Context context) {
        super(context, "epg_source.db", null, 1);
    }

    // Not kept: the old file is read once, on the first start after the update
    public static EpgDatabaseHelper getInstance(Context context) {
        return new EpgDatabaseHelper(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE epg_source (_id INTEGER PRIMARY KEY AUTOINCREMENT, epg_name TEXT,"
                + " epg_source TEXT, epg_update_days INTEGER, epg_status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
