/*
 * Edits an existing playlist or creates a new one, from either a remote address typed into the URL
 * field or a local file that is copied into app storage. onCreate decodes the "playlist_data" JSON
 * extra; a null result means a new playlist. It then wires the option rows, fills the fields,
 * records their starting values for the unsaved-changes check, and finally handles a file or URL
 * passed as the intent data. The public static fields hold the values shown by the option rows,
 * and onResume redraws those labels from them. Saving, updating and deleting all go through
 * runSaveTask, which runs performSave on an IO thread and finishes the activity when it completes.
 */
package com.fenvivan.fenvivan.playlists;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.fenvivan.fenvivan.ConfigAwareActivity;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.database.dao.ArchiveDao;
import com.fenvivan.fenvivan.database.dao.EpgDao;
import com.fenvivan.fenvivan.database.dao.PlaylistDao;
import com.fenvivan.fenvivan.dialogs.CustomDialog;
import com.fenvivan.fenvivan.databinding.PlaylistBinding;
import com.fenvivan.fenvivan.settings.OptionsActivity;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.fenvivan.fenvivan.utils.AppUtils.getAppFile;
import static com.fenvivan.fenvivan.utils.AppUtils.hasStoragePermission;
import static com.fenvivan.fenvivan.utils.AppUtils.hideKeyboard;
import static com.fenvivan.fenvivan.utils.AppUtils.isAmazonFireTv;
import static com.fenvivan.fenvivan.utils.AppUtils.isTvDevice;
import static com.fenvivan.fenvivan.utils.AppUtils.requestStoragePermission;
import static com.fenvivan.fenvivan.utils.AppUtils.showToast;
import static com.fenvivan.fenvivan.utils.AppUtils.trimOrEmpty;

/**
 * Receives the two-button dialog callbacks for both dialogs this screen opens; the fragment tag
 * tells them apart: "playlist_insert_update" for unsaved changes, and any other non-null tag is
 * treated as the delete confirmation.
 */
public class SrcPlaylistActivity extends ConfigAwareActivity implements CustomDialog.TwoButtonListener {

    // Current playlist settings
    public static List<Long> selectedEpgIds;
    /**
     * Static, so they are shared by every instance and readable from outside the class. The setup
     * methods reset them to defaults (frequency 3, archive type 0, archive days 0), and
     * populateFields then overwrites them for an existing playlist.
     */
    public static int updateFrequency, archiveType, archiveDays;

    /**
     * Null while a new playlist is being created; savePlaylist assigns the built playlist here
     * before inserting it, so a later save takes the update branch.
     */
    private Playlist playlist;
    /**
     * Cleared in onStop and disposed in onDestroy; clearing also disposes any running save, so its
     * onComplete or onError never reaches this screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Created on the main thread, so tasks posted to it, such as showProgressTask, run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private PlaylistBinding binding;
    private Intent launchIntent;
    /**
     * Stays open from the moment a file is picked until performSave copies it, or until a later
     * pick closes it.
     */
    private InputStream pickedStream;
    /**
     * Destination inside app storage, named after the picked file; nothing is written there before
     * the save.
     */
    private File pickedFile;
    /**
     * Maps archive type codes 0 to 4 to display labels; a code outside that range gives a null
     * label.
     */
    private Map<Integer, String> archiveTypeLabels;
    // Initial values for detecting unsaved changes
    private String originalName, originalSource, originalFilter;
    /**
     * Snapshot taken at the end of populateFields; onBackPressed compares the current fields with
     * it to decide whether to ask about unsaved changes.
     */
    private boolean originalStatusEnabled, originalUseAllEpgs;
    private int originalUpdateFrequency, originalArchiveType, originalArchiveDays;
    /**
     * A separate list filled with addAll, so changes made through selectedEpgIds do not alter this
     * snapshot.
     */
    private List<Long> originalEpgIds;

    // Creating a new Task for delayed message display while saving the playlist in a background thread
    private final Runnable showProgressTask = new Runnable() {
        @Override
        public void run() {
            binding.progress.message.setText(R.string.please_wait);
            binding.progress.root().setVisibility(View.VISIBLE);
            binding.progress.root().requestFocus();
        }
    };

    /**
     * For the unsaved-changes dialog, "No" discards the edits by closing the screen; for the
     * delete dialog it only closes the dialog.
     */
    @Override
    public void onNegativeClicked(DialogFragment dialog) {
        dialog.dismiss();
        if (dialog.getTag() == null) {
            return;
        }
        if (dialog.getTag().equals("playlist_insert_update")) {
            finish();
        }
    }

    /**
     * "Yes" on the unsaved-changes dialog runs the normal validated save; on any other tagged
     * dialog it deletes the current playlist with mode 2.
     */
    @Override
    public void onPositiveClicked(DialogFragment dialog) {
        dialog.dismiss();
        if (dialog.getTag() == null) {
            return;
        }
        if (dialog.getTag().equals("playlist_insert_update")) {
            savePlaylist();
        } else {
            runSaveTask(2, playlist);
        }
    }

    /**
     * Sets the text and the initial focus: "Yes" is focused for the unsaved-changes question,
     * while the delete confirmation starts on "No", so pressing select at once does not delete.
     */
    @Override
    public void onViewsBound(DialogFragment dialog, TextView message, Button positive, Button negative) {
        positive.setText(R.string.title_yes);
        negative.setText(R.string.title_no);
        if (dialog.getTag() == null) {
            return;
        }
        if (dialog.getTag().equals("playlist_insert_update")) {
            message.setText(R.string.data_has_been_changed);
            positive.requestFocus();
        } else {
            message.setText(R.string.app_are_you_sure);
            negative.requestFocus();
        }
    }

    /**
     * Every result is forwarded; onFilePicked ignores any request code other than 777 and any
     * result that is not OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onFilePicked(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened with a data URI (a shared file or link), back leaves at once
        // without the unsaved-changes check.
        if (launchIntent.getScheme() != null) {
            super.onBackPressed();
        } else {
            // Compares every editable value with the snapshot; one difference is enough to show
            // the dialog. The EPG id lists are compared element by element in order, so the same
            // ids in a different order count as a change.
            if (
                    !originalSource.equals(binding.urlInput.getText().toString()) ||
                            !originalName.equals(binding.nameInput.getText().toString()) ||
                            !originalFilter.equals(binding.filterInput.getText().toString()) ||
                            originalArchiveType != archiveType || originalArchiveDays != archiveDays ||
                            originalUpdateFrequency != updateFrequency || !originalEpgIds.equals(selectedEpgIds) ||
                            originalUseAllEpgs != binding.epgAllRow.switchView.isChecked() ||
                            originalStatusEnabled != binding.statusRow.switchView.isChecked()
            ) {
                new CustomDialog(2).show(getSupportFragmentManager(), "playlist_insert_update");
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the setup calls below matters: setupEpgOptions must create both id lists
        // before populateFields clears and copies them, and the setup defaults must come before
        // populateFields so that a loaded playlist overwrites them.
        super.onCreate(savedInstanceState);
        binding = PlaylistBinding.inflate(getLayoutInflater());
        setContentView(binding.root());

        launchIntent = getIntent();
        // Gson returns null for a missing extra, and that null is what marks this as creation mode
        // everywhere else.
        playlist = new Gson().fromJson(launchIntent.getStringExtra("playlist_data"), Playlist.class);

        binding.urlInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Keeps the action key as Done while the raw input type marks the text as multi-line
        // without suggestions, so long URLs wrap instead of scrolling on one line.
        binding.urlInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        binding.filterInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        binding.filterInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        binding.urlInput.setOnEditorActionListener(this::onUrlEditorAction);
        binding.filterInput.setOnEditorActionListener(this::onFilterEditorAction);

        setupToolbar();
        setupDeleteButton();
        setupAttachButton();
        setupStatusSwitch();
        setupAutoUpdateSwitch();
        setupUpdateFrequency();
        setupArchiveType();
        setupArchiveDays();
        setupEpgOptions();

        populateFields();
        // Runs after populateFields, so a URL or file taken from the intent is not part of the
        // snapshot; back is not checked in that case anyway.
        handleIncomingIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_item, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Final cleanup; after dispose the container rejects any further disposables.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            savePlaylist();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Request code 1 comes from the attach button and reopens the picker; code 2 comes from
     * handleIncomingIntent and replays the launch intent as a picker result with code 777. A
     * denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) openFilePicker();
            if (requestCode == 2) onFilePicked(777, RESULT_OK, launchIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The option rows start OptionsActivity without waiting for a result, so the labels are
        // redrawn here from the static fields each time this screen returns to the foreground.
        refreshSummaryLabels();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (disposables != null && !disposables.isDisposed()) {
            // clear (not dispose) leaves the container usable if the activity starts again.
            disposables.clear();
        }
    }

    // Generic code to fire up a file picker intent
    public void openFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/octet-stream", "application/vnd.apple.mpegurl.audio", "application/vnd.apple.mpegurl", "audio/mpegurl",
                    "application/mpegurl", "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl"
            });
            // isAmazonFireTv decides whether the picker intent is wrapped in a system chooser.
            Intent finalIntent = isAmazonFireTv(this) ? Intent.createChooser(intent, null) : intent;
            startActivityForResult(finalIntent, 777);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_manager_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    // The attach button
    private void setupAttachButton() {

        // Open file manager
        binding.attachButton.setOnClickListener(this::onAttachFileClicked);
    }

    // Toggle for the "enabled" status value of the playlist
    private void setupStatusSwitch() {
        binding.statusRow.title.setText(getString(R.string.playlist_status));
        binding.statusRow.row.setFocusable(true);
        binding.statusRow.row.setClickable(true);

        binding.statusRow.row.setOnClickListener(this::toggleStatusSwitch);

    }

    // Toolbar with an arrow button for manually created playlist or "x" button otherwise
    private void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        // Only launches without a data URI (manual creation or editing) get the back arrow; a
        // shared file or link gets the close icon.
        binding.toolbar.setNavigationIcon(ContextCompat.getDrawable(this, launchIntent.getScheme() == null ?
                R.drawable.ic_24_arrow_back : R.drawable.ic_24_close));
        binding.toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    // Delete button; hidden when the activity is used for new playlist creation
    private void setupDeleteButton() {
        // The delete button shows only when an existing playlist was passed in.
        binding.deleteButton.setVisibility(playlist == null ? View.GONE : View.VISIBLE);
        binding.deleteButton.setOnClickListener(this::confirmDelete);

    }

    // Creating textual labels for the archive type - used for both playlist creation and editing
    private void setupArchiveType() {
        // Type 0 is the "auto" label; populateFields replaces it for an existing playlist.
        archiveType = 0;
        archiveTypeLabels = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
            put(0, getString(R.string.app_auto));
            put(1, getString(R.string.playlist_archive_type_xc));
            put(2, getString(R.string.playlist_archive_type_flussonic));
            put(3, getString(R.string.playlist_archive_type_append));
            put(4, getString(R.string.playlist_archive_type_default));
        }});

        binding.archiveTypeRow.title.setText(getString(R.string.playlist_archive_type));
        binding.archiveTypeRow.row.setFocusable(true);
        binding.archiveTypeRow.row.setClickable(true);
        binding.archiveTypeRow.row.setOnClickListener(this::openArchiveTypeOptions);
    }

    // Setting up the archive retention period row
    private void setupArchiveDays() {
        // A value of 0 shows the "auto" label in refreshSummaryLabels instead of a day count.
        archiveDays = 0;

        binding.archiveDaysRow.title.setText(getString(R.string.playlist_archive_days));
        binding.archiveDaysRow.row.setFocusable(true);
        binding.archiveDaysRow.row.setClickable(true);

        binding.archiveDaysRow.row.setOnClickListener(this::openArchiveDaysOptions);
    }

    // Creating textual labels for the EPG options
    private void setupEpgOptions() {
        // Both lists must exist before populateFields runs, which clears one and copies into the
        // other.
        selectedEpgIds = new ArrayList<>();
        originalEpgIds = new ArrayList<>();

        binding.epgAllRow.title.setText(getString(R.string.playlist_use_all_epgs));
        binding.epgSelectedRow.title.setText(getString(R.string.playlist_use_selected_epgs));

        binding.epgAllRow.row.setFocusable(true);
        binding.epgAllRow.row.setClickable(true);
        binding.epgSelectedRow.row.setFocusable(true);
        binding.epgSelectedRow.row.setClickable(true);

        binding.epgAllRow.row.setOnClickListener(this::onEpgAllToggled);
        binding.epgSelectedRow.row.setOnClickListener(this::openEpgSelection);
    }

    // The switch that hides the filter input when checked
    private void setupAutoUpdateSwitch() {

        // When checked, the filter input is hidden and emptied, so an empty filter is what gets
        // saved.
        binding.autoUpdateSwitch.setOnCheckedChangeListener(this::onAutoUpdateToggled);

        // Sets the focus links for the switch's state at this point; if populateFields changes the
        // state later, the listener runs updateFocusChain again.
        updateFocusChain();
    }

    // Setting default value and storing it as playlist update frequency
    private void setupUpdateFrequency() {

        // An index into the suffix_playlist_update_frequency array that refreshSummaryLabels uses
        // for the label.
        updateFrequency = 3;

        binding.frequencyRow.title.setText(getString(R.string.settings_app_update_frequency));
        binding.frequencyRow.row.setFocusable(true);
        binding.frequencyRow.row.setClickable(true);

        binding.frequencyRow.row.setOnClickListener(this::openUpdateFrequencyOptions);

    }

    // Handling a playlist file or URL passed in the launch intent
    private void handleIncomingIntent() {
        // Only intents carrying a data URI get this handling; schemes other than file, content,
        // http, https and ftp are ignored.
        if (launchIntent.getScheme() != null) {

            // Local files are opened once the storage permission is given
            if (launchIntent.getScheme().equals("file") || launchIntent.getScheme().equals("content")) {
                // A local file is treated exactly like a picker result with code 777; without
                // permission the same step is replayed from onRequestPermissionsResult with
                // request code 2.
                if (hasStoragePermission(this)) {
                    onFilePicked(777, RESULT_OK, launchIntent);
                } else {
                    requestStoragePermission(this, 2);
                }
            }

            // Assigning non-local URLs to the UrlInput field
            if ((launchIntent.getScheme().equals("http") || launchIntent.getScheme().equals("https") || launchIntent.getScheme().equals("ftp")) && launchIntent.getDataString() != null) {
                // A remote address only fills the URL field; the user still has to name and save
                // the playlist.
                binding.urlInput.setText(launchIntent.getDataString().trim());
            }

        }
    }

    // Filling up playlist data, if this is an existing one
    private void populateFields() {
        // Hidden by default; it is shown again only when a stored local file cannot be read.
        binding.fileWarning.setVisibility(View.GONE);

        if (playlist != null) {
            setTitle(getString(R.string.edit_playlist));
            binding.nameInput.setText(playlist.getName());
            binding.urlInput.setText(playlist.getUrl());
            updateFrequency = playlist.getUpdateFrequency();
            archiveType = playlist.getArchiveType();
            archiveDays = playlist.getArchiveDays();

            // An empty stored filter checks the switch, and a non-empty one unchecks it and
            // restores the text. A checked switch hides the filter, so the state survives a save
            // and reload.
            if (playlist.getFilter().isEmpty()) {
                binding.autoUpdateSwitch.setChecked(true);
            } else {
                binding.autoUpdateSwitch.setChecked(false);
                binding.filterInput.setText(playlist.getFilter());
            }

            binding.statusRow.switchView.setChecked(playlist.isStatusEnabled());

            // With all EPGs in use the selection list is emptied and its row hidden. Otherwise the
            // stored ids are used and the selection row is shown.
            if (playlist.isUseAllEpgs()) {
                binding.epgAllRow.switchView.setChecked(true);
                binding.epgSelectedRow.root().setVisibility(View.GONE);
                selectedEpgIds.clear();
            } else {
                binding.epgAllRow.switchView.setChecked(false);
                binding.epgSelectedRow.root().setVisibility(View.VISIBLE);
                selectedEpgIds = playlist.getSelectedEpgIds();
            }

            // When editing one of the local sources
            if (!binding.urlInput.getText().toString().contains("http://") && !binding.urlInput.getText().toString().contains("https://") && !binding.urlInput.getText().toString().contains("ftp://")) {
                binding.urlInput.setEnabled(false);
                binding.urlInput.setTextColor(getResources().getColor(R.color.colorAccentHalf));
                binding.nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                binding.attachButton.setText(R.string.playlist_attach_another_file);
                // Showing a warning when existing local source is not reachable
                if (!getAppFile(binding.urlInput.getText().toString(), this).canRead()) {
                    binding.fileWarning.setVisibility(View.VISIBLE);
                }
            }

            // When editing, the keyboard stays hidden; when creating, focus goes to the name field
            // and the keyboard is shown.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            setTitle(getString(R.string.playlist_create_m3u8));
            binding.autoUpdateSwitch.setChecked(true);
            binding.statusRow.switchView.setChecked(true);
            binding.epgAllRow.switchView.setChecked(true);
            binding.epgSelectedRow.root().setVisibility(View.GONE);
            selectedEpgIds.clear();
            binding.nameInput.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Taken only after every field and static value has been filled, so onBackPressed sees no
        // change until the user edits something.
        originalName = binding.nameInput.getText().toString();
        originalSource = binding.urlInput.getText().toString();
        originalFilter = binding.filterInput.getText().toString();
        originalStatusEnabled = binding.statusRow.switchView.isChecked();
        originalUpdateFrequency = updateFrequency;
        originalArchiveType = archiveType;
        originalArchiveDays = archiveDays;
        originalEpgIds.addAll(selectedEpgIds);
        originalUseAllEpgs = binding.epgAllRow.switchView.isChecked();
    }

    // Validating input fields before saving into database
    private void savePlaylist() {
        // All three fields are trimmed before checking, so input made only of spaces counts as
        // blank.
        String name = binding.nameInput.getText().toString().trim();
        String url = binding.urlInput.getText().toString().trim();
        String filter = binding.filterInput.getText().toString().trim();

        // Both error marks can show at once; nothing is saved unless both name and URL are
        // non-empty.
        if (name.isEmpty()) {
            binding.nameInput.setError(getString(R.string.error_field_blank));
        }
        if (url.isEmpty()) {
            binding.urlInput.setError(getString(R.string.error_field_blank));
        }

        if (!name.isEmpty() && !url.isEmpty()) {
            // An existing playlist is changed in place and saved as mode 1. Every save resets its
            // last-updated time to 0, even when only the name changed.
            if (playlist != null) {
                playlist.setName(name);
                playlist.setUrl(url);
                playlist.setFilter(filter);
                playlist.setUpdateFrequency(updateFrequency);
                playlist.setArchiveType(archiveType);
                playlist.setArchiveDays(archiveDays);
                playlist.setSelectedEpgIds(selectedEpgIds);
                playlist.setUseAllEpgs(binding.epgAllRow.switchView.isChecked());
                playlist.setLastUpdated(0L);
                playlist.setStatusEnabled(binding.statusRow.switchView.isChecked());
                runSaveTask(1, playlist);
            } else {
                // A new playlist is built and kept in the playlist field before mode 0 runs. If
                // the insert fails as a duplicate, runSaveTask sets that field back to null so the
                // next save tries an insert again.
                Playlist.Builder builder = Playlist.builder();
                builder.setName(name);
                builder.setUrl(url);
                builder.setFilter(filter);
                builder.setUpdateFrequency(updateFrequency);
                builder.setArchiveType(archiveType);
                builder.setArchiveDays(archiveDays);
                builder.setSelectedEpgIds(selectedEpgIds);
                builder.setUseAllEpgs(binding.epgAllRow.switchView.isChecked());
                builder.setStatusEnabled(binding.statusRow.switchView.isChecked());
                playlist = builder.build();
                runSaveTask(0, playlist);
            }
        }
    }

    // Text labels for the selected option values
    private void refreshSummaryLabels() {

        // updateFrequency is used as an array index; an index out of range is caught and shows an
        // empty label.
        String updateLabel = "";
        try {
            updateLabel = getResources().getStringArray(R.array.suffix_playlist_update_frequency)[updateFrequency];
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        binding.frequencyRow.value.setText(updateLabel);
        binding.archiveTypeRow.value.setText(archiveTypeLabels.get(archiveType));

        // Any non-zero value is used as an index into suffix_days, so that array needs an entry at
        // every possible day count. For example, 3 shows "3 " followed by suffix_days[3].
        if (archiveDays == 0) {
            binding.archiveDaysRow.value.setText(getString(R.string.app_auto));
        } else {
            String daysValue = archiveDays + " " + getResources().getStringArray(R.array.suffix_days)[archiveDays];
            binding.archiveDaysRow.value.setText(daysValue);
        }
    }

    // Runs the insert (0), update (1) or delete (2) in the background
    private void runSaveTask(int saveMode, Playlist playlist) {
        // The overlay is scheduled before the work starts, and the DAOs are obtained on the main
        // thread. performSave runs on an IO thread and the callbacks come back on the main thread.
        handler.postDelayed(showProgressTask, 500L);
        PlaylistDatabase database = PlaylistDatabase.getInstance(this);
        PlaylistDao playlistDao = database.playlistDao();
        EpgDao epgDao = database.epgDao();
        ArchiveDao archiveDao = database.archiveDao();
        Completable.create(emitter -> performSave(saveMode, playlistDao, playlist, epgDao, archiveDao, emitter))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onComplete() {
                        // Cancelling the delayed task matters as much as hiding the overlay: a
                        // save that finishes within 500 ms would otherwise still show the overlay
                        // after it ended.
                        handler.removeCallbacks(showProgressTask);
                        binding.progress.root().setVisibility(View.GONE);
                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        handler.removeCallbacks(showProgressTask);
                        binding.progress.root().setVisibility(View.GONE);
                        throwable.printStackTrace();
                        // trimOrEmpty guards against a null message. Only a message equal to the
                        // duplicate text produced by performSave gets the specific toast.
                        String errorMsg = trimOrEmpty(throwable.getLocalizedMessage());
                        if (errorMsg.equals(getString(R.string.playlist_already_exists))) {
                            // Resetting the field keeps the unsaved playlist object from sending
                            // the next save down the update branch.
                            SrcPlaylistActivity.this.playlist = null;
                            showToast(SrcPlaylistActivity.this, getString(R.string.playlist_already_exists), Toast.LENGTH_LONG);
                        } else {
                            showToast(SrcPlaylistActivity.this, getString(R.string.error_something_went_wrong), Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    // Toolbar navigation click
    private void onBackClicked(View view) {
        onBackPressed();
    }

    // Opening the update frequency option selector
    private void openUpdateFrequencyOptions(View view) {
        Intent intent = new Intent(SrcPlaylistActivity.this, OptionsActivity.class);
        // Option type 6 selects the update frequency list; the row label changes only when
        // onResume runs on return.
        intent.putExtra("OptionsType", 6);
        SrcPlaylistActivity.this.startActivity(intent);
    }

    // Enabling/disabling the user-defined filter input
    private void onAutoUpdateToggled(CompoundButton compoundButton, boolean isChecked) {
        // Unchecking shows the filter and focuses it for typing. Checking empties it, so no hidden
        // filter can be saved.
        if (isChecked) {
            binding.filterInput.setText("");
            binding.filterInput.setVisibility(View.GONE);
        } else {
            binding.filterInput.setVisibility(View.VISIBLE);
            binding.filterInput.requestFocus();
        }
        updateFocusChain();
    }

    // Linking the switch and the status row, skipping the filter input while it is hidden
    private void updateFocusChain() {
        // Keeps D-pad navigation from landing on the hidden filter input: while the switch is
        // checked, the switch and the status row point straight at each other.
        if (binding.autoUpdateSwitch.isChecked()) {
            binding.autoUpdateSwitch.setNextFocusDownId(binding.statusRow.row.getId());
            binding.statusRow.row.setNextFocusUpId(binding.autoUpdateSwitch.getId());
        } else {
            binding.autoUpdateSwitch.setNextFocusDownId(binding.filterInput.getId());
            binding.statusRow.row.setNextFocusUpId(binding.filterInput.getId());
        }
    }

    // On TV devices the "done" action moves the focus to the attach button
    private boolean onUrlEditorAction(TextView view, int actionId, KeyEvent event) {
        // On other devices, returning false lets the keyboard handle Done in its default way.
        if (actionId == EditorInfo.IME_ACTION_DONE && isTvDevice(view.getContext())) {
            binding.attachButton.requestFocus();
            hideKeyboard(view.getContext(), view);
            return true;
        }
        return false;
    }

    // On TV devices the "done" action moves the focus to the status row
    private boolean onFilterEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && isTvDevice(view.getContext())) {
            binding.statusRow.root().requestFocus();
            hideKeyboard(view.getContext(), view);
            return true;
        }
        return false;
    }

    // Scrolls to the bottom and focuses the selected EPGs row
    private void scrollToSelectedEpgs() {
        // Runs through scrollView.post, so the scroll happens after the row that just became
        // visible has been laid out.
        binding.scrollView.fullScroll(View.FOCUS_DOWN);
        binding.epgSelectedRow.root().requestFocus();
    }

    // Scrolls to the bottom and focuses the "use all EPGs" row
    private void scrollToAllEpgs() {
        binding.scrollView.fullScroll(View.FOCUS_DOWN);
        binding.epgAllRow.root().requestFocus();
    }

    // Starting archive options selection activity
    private void openArchiveDaysOptions(View view) {
        Intent intent = new Intent(SrcPlaylistActivity.this, OptionsActivity.class);
        // Option type 4 selects archive days and type 3 selects archive type; neither returns a
        // result.
        intent.putExtra("OptionsType", 4);
        SrcPlaylistActivity.this.startActivity(intent);
    }

    // Starting archive options selection activity
    private void openArchiveTypeOptions(View view) {
        Intent intent = new Intent(SrcPlaylistActivity.this, OptionsActivity.class);
        intent.putExtra("OptionsType", 3);
        SrcPlaylistActivity.this.startActivity(intent);
    }

    // A confirmation dialog for when the "delete" button is pressed
    private void confirmDelete(View view) {
        // The tag "playlist_delete" sends a positive answer to the else branch of
        // onPositiveClicked, which runs mode 2.
        new CustomDialog(2).show(getSupportFragmentManager(), "playlist_delete");
    }

    // Enabling / disabling EPG options panel when the "use all EPGs" option is toggled
    private void onEpgAllToggled(View view) {
        // The whole row acts as the toggle, so the switch is flipped by hand here. Both directions
        // empty the selected ids; for example, turning off "all EPGs" shows the selection row with
        // nothing selected.
        if (binding.epgAllRow.switchView.isChecked()) {
            binding.epgAllRow.switchView.setChecked(false);
            binding.epgSelectedRow.root().setVisibility(View.VISIBLE);
            binding.scrollView.post(this::scrollToSelectedEpgs);
        } else {
            binding.epgAllRow.switchView.setChecked(true);
            binding.epgSelectedRow.root().setVisibility(View.GONE);
            binding.scrollView.post(this::scrollToAllEpgs);
        }
        selectedEpgIds.clear();
    }

    // Starting activity for the EPG selection
    private void openEpgSelection(View view) {
        Intent intent = new Intent(SrcPlaylistActivity.this, OptionsActivity.class);
        // Option type 17 opens the EPG selection screen.
        intent.putExtra("OptionsType", 17);
        SrcPlaylistActivity.this.startActivity(intent);
    }

    // Attach button click; opens the file picker or asks for the storage permission
    private void onAttachFileClicked(View view) {
        // Request code 1 makes onRequestPermissionsResult open the picker once permission is
        // granted.
        if (hasStoragePermission(this)) {
            openFilePicker();
        } else {
            requestStoragePermission(this, 1);
        }
    }

    // Swapping the user-defined "enabled" status
    private void toggleStatusSwitch(View view) {
        // The row click flips the switch, so the row and the switch act as one control.
        binding.statusRow.switchView.setChecked(!binding.statusRow.switchView.isChecked());
    }

    // Resolving file name depending on its scheme, once the file was opened by the file picker
    private String resolveFileName(Uri uri) {
        // Tries three sources in order: the content provider's display name, then the last path
        // segment of a file URI, then the raw path. The result is then cut after its last '/'. For
        // example, "/storage/lists/tv.m3u" becomes "tv.m3u", and "." or ".." become null.
        String result = null;
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // If the DISPLAY_NAME column is missing, getColumnIndex returns -1 and the
                    // resulting exception is caught, so the code falls back to the path.
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) cursor.close();
        }
        if (result == null && uri.getScheme() != null && uri.getScheme().equals("file")) {
            result = uri.getLastPathSegment();
        }
        if (result == null) {
            result = uri.getPath();
        }
        if (result != null) {
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
            if (result.equals(".") || result.equals("..")) {
                result = null;
            }
        }
        return result;
    }

    // Opens the picked file; its contents are copied into the target file when the playlist is saved
    private void onFilePicked(int requestCode, int resultCode, Intent resultData) {

        // Obtaining the URI of the file picked by the user
        Uri returnFileUri;
        // Also reached from handleIncomingIntent and the permission callback with code 777 and the
        // launch intent as data. A missing intent or URI stops here with no change.
        if (requestCode == 777 && resultCode == RESULT_OK) {
            if (resultData != null) {
                returnFileUri = resultData.getData();
            } else {
                return;
            }
            if (returnFileUri == null) {
                return;
            }
        } else {
            return;
        }

        // Hiding the keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            // Target file named after the picked file
            pickedFile = getAppFile(resolveFileName(returnFileUri), this);

            // Opening an InputStream for the picked file, closing the one of an earlier pick
            ContentResolver contentResolver = this.getContentResolver();
            // Closes the stream of an earlier pick before replacing it; closeQuietly accepts null.
            IOUtils.closeQuietly(pickedStream);
            pickedStream = contentResolver.openInputStream(returnFileUri);

            // Updating the input fields
            binding.urlInput.setText(pickedFile.getName());
            binding.urlInput.setEnabled(false);
            binding.urlInput.setTextColor(getResources().getColor(R.color.colorAccentHalf));
            binding.urlInput.setError(null);
            binding.urlInput.clearFocus();
            binding.nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            binding.attachButton.setText(R.string.playlist_attach_another_file);
            binding.fileWarning.setVisibility(View.GONE);

        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.playlist_file_error, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any other failure puts the URL field back into editable remote mode and restores the
            // default attach label.
            binding.urlInput.setText("");
            binding.urlInput.setEnabled(true);
            binding.urlInput.setTextColor(getResources().getColor(R.color.colorAccent));
            binding.urlInput.setError(null);
            binding.nameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            binding.attachButton.setText(R.string.playlist_attach_file);
            e.printStackTrace();
            Toast.makeText(this, R.string.playlist_file_not_found, Toast.LENGTH_LONG).show();
        }
    }

    // Final DB transaction
    private void performSave(int saveMode, PlaylistDao playlistDao, Playlist playlist, EpgDao epgDao, ArchiveDao archiveDao, CompletableEmitter emitter) throws Throwable {
        if (emitter.isDisposed()) {
            return;
        }
        switch (saveMode) {
            case 0:
                if (playlistDao.countByUrl(playlist.getUrl()) == 0L) {
                    playlistDao.insert(playlist);
                    // The picked file is copied only after the database insert returns, so a
                    // duplicate URL never writes into app storage.
                    if (pickedStream != null && pickedFile != null) {
                        FileUtils.copyInputStreamToFile(pickedStream, pickedFile);
                    }
                } else {
                    emitter.onError(new Throwable(getString(R.string.playlist_already_exists)));
                }
                break;
            case 1:
                playlistDao.update(playlist);
                // Disabling the default playlist removes it as the default in preferences.
                if (PrefsHelper.getDefaultPlaylist().getPlaylistId() == playlist.getPlaylistId() && !playlist.isStatusEnabled()) {
                    PrefsHelper.clearDefaultPlaylist();
                }
                if (pickedStream != null && pickedFile != null) {
                    FileUtils.copyInputStreamToFile(pickedStream, pickedFile);
                }
                // If the source changed, the old local file is removed. For example, replacing
                // "a.m3u" with "b.m3u" deletes "a.m3u" once "b.m3u" has been copied.
                if (!originalSource.equals(binding.urlInput.getText().toString()) && getAppFile(originalSource, this).exists()) {
                    File file = new File(getAppFile(originalSource, this).getPath());
                    file.delete();
                }
                break;
            case 2:
                // Checks the activity field rather than the parameter; onPositiveClicked passes
                // that same object.
                if (this.playlist != null) {
                    // Rows tied to the playlist (EPG, then archive) are deleted before the
                    // playlist itself, followed by the default preference and the local file.
                    epgDao.deleteByPlaylistId(playlist.getPlaylistId());
                    archiveDao.deleteByPlaylistId(playlist.getPlaylistId());
                    playlistDao.delete(playlist);
                    if (PrefsHelper.getDefaultPlaylist().getPlaylistId() == playlist.getPlaylistId()) {
                        PrefsHelper.clearDefaultPlaylist();
                    }
                    if (getAppFile(originalSource, this).exists()) {
                        File file = new File(getAppFile(originalSource, this).getPath());
                        file.delete();
                    }
                }
                break;
        }
        emitter.onComplete();
    }
}
