/*
 * Holds the EPG data in one Room database file, epg_data.db, with one DAO per group of tables;
 * callers reach the tables only through those DAOs on the shared instance. The instance is a
 * process-wide singleton built lazily on the first getInstance, and resetInstance closes it so the
 * next getInstance opens a fresh one on the same file.
 */
package com.fenvivan.fenvivan.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.fenvivan.fenvivan.database.cache.StringListConverter;
import com.fenvivan.fenvivan.database.dao.ChannelAliasDao;
import com.fenvivan.fenvivan.database.dao.ChannelDao;
import com.fenvivan.fenvivan.database.dao.EpgSourceDao;
import com.fenvivan.fenvivan.database.dao.ProgrammeDao;
import com.fenvivan.fenvivan.epg.ChannelEntry;
import com.fenvivan.fenvivan.epg.EpgProgram;
import com.fenvivan.fenvivan.epg.EpgSource;
import com.fenvivan.fenvivan.epg.ProgrammeChannelLink;

/**
 * Version 1 with no migrations and no exported schema; the listed entities are the tables Room
 * creates in this file.
 */
@Database(entities = {EpgSource.class, ChannelEntry.class, ProgrammeChannelLink.class, EpgProgram.class},
        version = 1, exportSchema = false)
@TypeConverters({StringListConverter.class})
public abstract class EpgDatabase extends RoomDatabase {
    private static EpgDatabase instance;

    public static synchronized EpgDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), EpgDatabase.class,
                    "epg_data.db").build();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public abstract EpgSourceDao epgSourceDao();

    public abstract ChannelDao channelDao();

    public abstract ChannelAliasDao channelAliasDao();

    public abstract ProgrammeDao programmeDao();
}
