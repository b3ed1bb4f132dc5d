package com.fenvivan.fenvivan.epg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The old EPG source database ("epg_source.db"), read once to copy its rows into EpgDatabase.
 */
public class EpgDatabaseHelper extends SQLiteOpenHelper {
    private static EpgDatabaseHelper instance;

    private EpgDatabaseHelper(Context context) {
        super(context, "epg_source.db", null, 1);
    }

    public static synchronized EpgDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EpgDatabaseHelper(context.getApplicationContext());
        }
        return instance;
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
