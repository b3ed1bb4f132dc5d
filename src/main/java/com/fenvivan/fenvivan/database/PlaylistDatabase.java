/*
 * Keeps the playlists, their channels and groups, the archive matching entries and each playlist's
 * EPG URL in playlist_data.db, a file separate from the EPG database. Access goes through a lazily
 * built singleton; closeInstance closes it and clears the field, and the next getInstance builds a
 * new one against the same file.
 */
package com.fenvivan.fenvivan.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.fenvivan.fenvivan.database.cache.LongListConverter;
import com.fenvivan.fenvivan.database.cache.StringListConverter;
import com.fenvivan.fenvivan.database.dao.ArchiveDao;
import com.fenvivan.fenvivan.database.dao.EpgDao;
import com.fenvivan.fenvivan.database.dao.PlaylistChannelDao;
import com.fenvivan.fenvivan.database.dao.PlaylistDao;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.groups.ChannelGroup;
import com.fenvivan.fenvivan.playlists.Playlist;

@Database(entities = {Playlist.class, Channel.class, ChannelGroup.class, ArchiveEntry.class, PlaylistEpg.class},
        version = 1, exportSchema = false)
@TypeConverters({LongListConverter.class, StringListConverter.class})
public abstract class PlaylistDatabase extends RoomDatabase {
    private static PlaylistDatabase instance;

    public static synchronized PlaylistDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton holds no
            // activity. No main-thread allowance is set, so Room rejects queries made on the main
            // thread.
            instance = Room.databaseBuilder(context.getApplicationContext(), PlaylistDatabase.class,
                    "playlist_data.db").build();
        }
        return instance;
    }

    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public abstract PlaylistDao playlistDao();

    public abstract PlaylistChannelDao channelDao();

    public abstract ArchiveDao archiveDao();

    public abstract EpgDao epgDao();
}
