/*
 * Builds or edits an Xtream Codes playlist from four text fields, writes it to PlaylistDatabase on
 * a background thread and closes the screen once the write completes. The playlist parsed from the
 * intent decides the mode. With it, the fields are prefilled, the delete button is shown and
 * saving updates that same object. Without it, saving inserts a new playlist. Deleting first asks
 * for confirmation through a CustomDialog, then removes the playlist's EPG and archive rows before
 * the playlist row. All database work shares one CompositeDisposable, which is disposed in
 * onDestroy.
 */
package com.fenvivan.fenvivan.playlists;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.fenvivan.fenvivan.ConfigAwareActivity;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.dialogs.CustomDialog;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The Xtream Codes form: server, username, password and name. Saves a playlist of the XC type, so
 * the import goes through XtreamPlaylistLoader. With the "playlist_data" extra it edits and can
 * delete that playlist.
 */
public class XCPlaylistActivity extends ConfigAwareActivity implements CustomDialog.TwoButtonListener {

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Saving mutates this object and updates it in place, and deleting passes it as it is, so its
     * playlistId identifies the stored row.
     */
    private Playlist playlist;
    private EditText nameInput;
    private EditText serverInput;
    private EditText usernameInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xc_playlist);

        // A null playlist means a new one is created
        playlist = new Gson().fromJson(getIntent().getStringExtra("playlist_data"), Playlist.class);

        Toolbar toolbar = findViewById(R.id.xc_toolbar);
        // The title shows which mode the form is in: create when no playlist came in, edit
        // otherwise.
        toolbar.setTitle(playlist == null ? R.string.playlist_create_xc : R.string.edit_playlist);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        nameInput = findViewById(R.id.xc_name_input);
        serverInput = findViewById(R.id.xc_server_input);
        usernameInput = findViewById(R.id.xc_username_input);
        passwordInput = findViewById(R.id.xc_password_input);
        View deleteButton = findViewById(R.id.xc_delete_button);

        if (playlist != null) {
            nameInput.setText(playlist.getName());
            serverInput.setText(playlist.getUrl());
            usernameInput.setText(playlist.getUsername());
            passwordInput.setText(playlist.getPassword());
            deleteButton.setVisibility(View.VISIBLE);
            // The delete runs only after confirmation, through onPositiveClicked below.
            deleteButton.setOnClickListener(v -> new CustomDialog(2).show(getSupportFragmentManager(), "playlist_delete"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            savePlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    // Every blank field is marked; nothing is saved while one is blank
    private String readField(EditText input) {
        // Trimming makes a field of only spaces count as blank, and the trimmed text is what gets
        // saved.
        String value = input.getText().toString().trim();
        if (value.isEmpty()) {
            input.setError(getString(R.string.error_field_blank));
        }
        return value;
    }

    private void savePlaylist() {
        String name = readField(nameInput);
        String server = readField(serverInput);
        String username = readField(usernameInput);
        String password = readField(passwordInput);
        if (name.isEmpty() || server.isEmpty() || username.isEmpty() || password.isEmpty()) {
            return;
        }

        if (playlist != null) {
            playlist.setName(name);
            playlist.setUrl(server);
            playlist.setUsername(username);
            playlist.setPassword(password);
            // Edited credentials are loaded again on the next import
            playlist.setLastUpdated(0L);
            // Mode 1 updates the row with this object's existing playlistId.
            runTask(1, playlist);
        } else {
            // A new playlist starts with update frequency 3 and enabled status; the username and
            // password are set on the built object because the builder is not given them.
            Playlist newPlaylist = Playlist.builder()
                    .setName(name)
                    .setUrl(server)
                    .setType(Playlist.TYPE_XC)
                    .setUpdateFrequency(3)
                    .setStatusEnabled(true)
                    .build();
            newPlaylist.setUsername(username);
            newPlaylist.setPassword(password);
            runTask(0, newPlaylist);
        }
    }

    // 0 inserts, 1 updates, 2 deletes
    private void runTask(int mode, Playlist target) {
        // The instance is fetched on the calling thread and captured by the action that runs on
        // the io scheduler.
        PlaylistDatabase database = PlaylistDatabase.getInstance(this);
        disposables.add(Completable.fromAction(() -> {
                    if (mode == 0) {
                        database.playlistDao().insert(target);
                    } else if (mode == 1) {
                        database.playlistDao().update(target);
                    } else {
                        // For mode 2 the EPG rows, then the archive rows, then the playlist row
                        // itself are deleted, all inside the same background action.
                        database.epgDao().deleteByPlaylistId(target.getPlaylistId());
                        database.archiveDao().deleteByPlaylistId(target.getPlaylistId());
                        database.playlistDao().delete(target);
                        // The default is cleared only when it is the deleted playlist, so a
                        // refresh cannot reselect a playlist that no longer exists.
                        if (PrefsHelper.getDefaultPlaylist().getPlaylistId() == target.getPlaylistId()) {
                            PrefsHelper.clearDefaultPlaylist();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finish, throwable -> {
                    throwable.printStackTrace();
                    AppUtils.showToast(this, getString(R.string.error_something_went_wrong), Toast.LENGTH_LONG);
                }));
    }

    @Override
    public void onViewsBound(DialogFragment dialog, TextView message, Button positive, Button negative) {
        message.setText(R.string.app_are_you_sure);
        positive.setText(R.string.title_yes);
        negative.setText(R.string.title_no);
        // Focus starts on the no button, so confirming without moving focus cancels.
        negative.requestFocus();
    }

    @Override
    public void onPositiveClicked(DialogFragment dialog) {
        dialog.dismiss();
        // playlist is non-null here because the delete button, and so this dialog, is only offered
        // when editing.
        runTask(2, playlist);
    }

    @Override
    public void onNegativeClicked(DialogFragment dialog) {
        dialog.dismiss();
    }
}
