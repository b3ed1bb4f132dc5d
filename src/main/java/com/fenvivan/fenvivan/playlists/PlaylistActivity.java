/*
 * Hosts the playlist screen's toolbar and add flow: the toolbar's add item opens a two-button
 * dialog, and the dialog's callbacks, received here as its MultipleButtonsListener, open either
 * SrcPlaylistActivity or XCPlaylistActivity.
 */
package com.fenvivan.fenvivan.playlists;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.fenvivan.fenvivan.ConfigAwareActivity;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.dialogs.MultipleButtonsDialog;

public class PlaylistActivity extends ConfigAwareActivity implements MultipleButtonsDialog.MultipleButtonsListener {
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.playlist_toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon acts exactly like the system back action.
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_item, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_button) {
            MultipleButtonsDialog dialog = new MultipleButtonsDialog(true);
            // Shown with no tag; the choice arrives later through onFirstButtonClicked or
            // onSecondButtonClicked, not as a return value.
            dialog.show(getSupportFragmentManager(), null);
        }
        // Super is called for every item, the add button included, so its result is what the
        // framework receives.
        return super.onOptionsItemSelected(item);
    }

    // When the first button is pressed, we move to the page with creating a new playlist.
    @Override
    public void onFirstButtonClicked(DialogFragment dialog) {
        startActivity(new Intent(this, SrcPlaylistActivity.class));
    }

    // When the second button is pressed, we move to the page with creating a new playlist.
    @Override
    public void onSecondButtonClicked(DialogFragment dialog) {
        startActivity(new Intent(this, XCPlaylistActivity.class));
    }

    @Override
    public void onButtonsReady(Button positiveButton, Button negativeButton) {
        positiveButton.setText(R.string.playlist_create_m3u8); // Button text
        negativeButton.setText(R.string.playlist_create_xc);
    }
}
