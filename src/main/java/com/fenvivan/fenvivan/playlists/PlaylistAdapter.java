/*
 * Shows each playlist's name and URL in a RecyclerView row and turns a row click into one of two
 * actions, chosen by the mode fixed at construction. setPlaylists replaces the whole list and
 * redraws every row. In selector mode a click writes the choice to PrefsHelper before it asks the
 * hosting MainActivity to close its popup and refresh, so the refresh reads the new default. In
 * the other mode a click passes the playlist, as JSON, to the form that matches its type.
 */
package com.fenvivan.fenvivan.playlists;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.MainActivity;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.google.gson.Gson;

import java.util.List;

/**
 * Playlist rows. Mode 1 is the main screen's selector popup, where a click selects the playlist;
 * mode 0 is the playlists screen, where a click opens the playlist's form.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    private final Context context;
    /**
     * Not final, so setPlaylists can swap it; the adapter keeps the reference it is given and
     * reads that list on every bind and count.
     */
    private List<Playlist> playlists;
    /**
     * Only 1 is tested, so any other value takes the edit-form branch.
     */
    private final int mode;

    public PlaylistAdapter(Context context, List<Playlist> playlists, int mode) {
        this.context = context;
        this.playlists = playlists;
        this.mode = mode;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
        // No diff is computed, so every visible row is rebound even when only one playlist
        // changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.content_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Playlist playlist = playlists.get(position);
        holder.nameView.setText(playlist.getName());
        holder.sourceView.setText(playlist.getUrl());
        // Each bind sets a new listener that captures this row's Playlist, so a recycled holder
        // never opens the item it showed before.
        holder.itemView.setOnClickListener(v -> onPlaylistClicked(playlist));
    }

    private void onPlaylistClicked(Playlist playlist) {
        if (mode == 1) {
            // MainActivity reselects the playlist stored as the default one when it refreshes
            PrefsHelper.setDefaultPlaylist(playlist);
            // With any other context the default is still stored, but no popup is closed and no
            // refresh runs.
            if (context instanceof MainActivity) {
                MainActivity activity = (MainActivity) context;
                activity.popupWindow.dismiss();
                activity.refreshPlaylistSelection();
            }
        } else {
            // Only the XC type opens XCPlaylistActivity; every other type opens
            // SrcPlaylistActivity.
            Intent intent = new Intent(context, playlist.getType() == Playlist.TYPE_XC
                    ? XCPlaylistActivity.class : SrcPlaylistActivity.class);
            // The form parses this JSON back into its own object, so edits there reach this list
            // only through the database and the view model's reload.
            intent.putExtra("playlist_data", new Gson().toJson(playlist));
            context.startActivity(intent);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView sourceView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.playlist_item_name);
            sourceView = itemView.findViewById(R.id.playlist_item_source);
        }
    }
}
