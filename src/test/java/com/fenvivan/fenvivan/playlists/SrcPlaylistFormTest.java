/*
 * Exercises the M3U playlist form: creating from a URL or a picked file, rejecting blank and
 * duplicate input, editing and deleting from the list screen, the unsaved-changes prompt on back,
 * and VIEW intents routed to the form by the manifest. File sources are copied into the app's
 * files, and the saved URL is then just the file name, which tests resolve through
 * AppUtils.getAppFile. Storage permission is granted by hand through the shadow app and the form's
 * permission callback. The request code is 1 for the attach button and 2 for a VIEW intent
 * carrying a content URI.
 */
package com.fenvivan.fenvivan.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SrcPlaylistFormTest extends FormSteps {
    /**
     * A one-channel M3U body used both as a picked file and as a content stream, so the copied
     * file can be compared byte for byte.
     */
    private static final byte[] LIST = "#EXTM3U\n#EXTINF:-1,One\nudp://1\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Started without extras, so saving inserts a new playlist.
     */
    private Activity newForm() throws Exception {
        return AppStart.start(new Intent(app, SrcPlaylistActivity.class));
    }

    private static String title(Activity form) {
        // String.valueOf turns a null title into "null" rather than throwing.
        return String.valueOf(((Toolbar) form.findViewById(R.id.toolbar)).getTitle());
    }

    /** Starts the activity that the manifest's intent filters pick for this intent. */
    private Activity startResolved(Intent intent) throws Exception {
        // resolveActivity matches the intent against the declared intent filters. Its class name
        // is then set on the intent so the start goes to that activity.
        return AppStart.start(intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name));
    }

    /** The user allows the storage permission the form asked for. */
    private void allowStorage(Activity form, int requestCode) {
        // The form must have asked with this request code, or the test fails before granting.
        assertEquals(requestCode, shadowOf(form).getLastRequestedPermission().requestCode);
        // The grant is recorded in the shadow app as well as reported through the callback, so
        // later permission checks by the form also pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        form.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void createsAPlaylistByUrlFromTheMainScreensAddDialog() throws Exception {
        // The main screen first shows the tagged is_only_a_player notice, which is dismissed
        // before the add dialog is used.
        Activity main = AppStart.launch(false);
        assertEquals(app.getString(R.string.it_is_only_a_player), text(inDialog(main, "is_only_a_player", R.id.custom_dialog_title)));
        tapInDialog(main, "is_only_a_player", R.id.custom_dialog_positive_button);
        Activity form = AppStart.start(tapInDialog(main, null, R.id.custom_dialog_button_one));
        assertEquals(app.getString(R.string.playlist_create_m3u8), title(form));

        // The spaces around the name are trimmed on save, as the stored "News" shows.
        type(form, R.id.name_input, " News ");
        type(form, R.id.url_input, "http://127.0.0.1:9/news.m3u");
        menu(form, R.id.save);

        assertTrue(form.isFinishing());
        Playlist playlist = saved().get(0);
        // Name and URL are joined so one assertion shows both on failure.
        assertEquals("News http://127.0.0.1:9/news.m3u", playlist.getName() + " " + playlist.getUrl());
        assertTrue(playlist.getType() != Playlist.TYPE_XC && playlist.isStatusEnabled());
    }

    @Test
    public void createsAPlaylistFromAPickedFileCopiedIntoTheAppFiles() throws Exception {
        // The picked file lives in the system temp directory, outside the app's files, so the form
        // has to copy it.
        File picked = File.createTempFile("picked", ".m3u");
        Files.write(picked.toPath(), LIST);
        Activity form = newForm();
        form.findViewById(R.id.attach_button).performClick();
        allowStorage(form, 1);
        // After the grant, attach starts a GET_CONTENT picker for a result. The test answers with
        // a file URI as if the user chose it.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The URL field shows only the file name and is disabled once a file is picked.
        assertEquals(picked.getName(), text(form.findViewById(R.id.url_input)));
        assertFalse(form.findViewById(R.id.url_input).isEnabled());
        type(form, R.id.name_input, "From a file");
        menu(form, R.id.save);

        assertEquals(picked.getName(), saved().get(0).getUrl());
        // The copy under the app files holds the same bytes as the picked file.
        assertEquals(new String(LIST), new String(Files.readAllBytes(AppUtils.getAppFile(picked.getName(), app).toPath())));
    }

    @Test
    public void aBlankFieldIsMarkedAndAUrlAlreadySavedIsRefusedWithItsMessage() throws Exception {
        // One stored playlist whose URL is reused below as the duplicate.
        insert(m3u("First", "http://127.0.0.1:9/same.m3u"));
        Activity form = newForm();
        String blank = app.getString(R.string.error_field_blank);
        // A name of spaces only counts as blank and is marked with error_field_blank.
        type(form, R.id.name_input, "  ");
        type(form, R.id.url_input, "http://127.0.0.1:9/other.m3u");
        menu(form, R.id.save);
        assertEquals(blank, error(form, R.id.name_input));
        type(form, R.id.name_input, "Second");
        type(form, R.id.url_input, "");
        menu(form, R.id.save);
        assertEquals(blank, error(form, R.id.url_input));

        type(form, R.id.url_input, "http://127.0.0.1:9/same.m3u");
        menu(form, R.id.save);
        // A URL already stored is refused with a toast, the form stays open, and the count stays
        // at one.
        assertEquals(app.getString(R.string.playlist_already_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(1, saved().size());

        // The refused playlist is dropped: the next save inserts, not updates
        type(form, R.id.url_input, "http://127.0.0.1:9/other.m3u");
        menu(form, R.id.save);
        // saved() now returns two rows, and index 1 is the new one.
        assertEquals("Second", saved().get(1).getName());
    }

    @Test
    public void editsAPlaylistOpenedFromThePlaylistsScreen() throws Exception {
        Playlist old = m3u("Old", "http://127.0.0.1:9/old.m3u");
        // A non-zero lastUpdated is set so the edit can show it reset to 0 after saving.
        old.setLastUpdated(1234L);
        insert(old);
        // Tapping row 0 on the list screen yields the edit intent for this playlist.
        Activity form = AppStart.start(tapRow(playlistsScreen(), 0));
        assertEquals(app.getString(R.string.edit_playlist), title(form));
        assertEquals("Old", text(form.findViewById(R.id.name_input)));
        assertEquals("http://127.0.0.1:9/old.m3u", text(form.findViewById(R.id.url_input)));

        type(form, R.id.name_input, "Renamed");
        type(form, R.id.url_input, "https://127.0.0.1:9/new.m3u");
        // Tapping the status row turns the playlist from enabled to disabled.
        form.findViewById(R.id.status_row).findViewById(R.id.row).performClick();
        menu(form, R.id.save);

        assertTrue(form.isFinishing());
        Playlist playlist = saved().get(0);
        assertEquals("Renamed", playlist.getName());
        assertEquals("https://127.0.0.1:9/new.m3u", playlist.getUrl());
        assertFalse(playlist.isStatusEnabled());
        assertEquals(0L, playlist.getLastUpdated());
    }

    @Test
    public void deletesAPlaylistAndItsFileOnlyAfterTheConfirmDialog() throws Exception {
        // The stored URL is a bare file name of a file in the app files. The form then locks the
        // URL field, as checked below.
        File copy = AppUtils.getAppFile("kept.m3u", app);
        Files.write(copy.toPath(), LIST);
        insert(m3u("Local", "kept.m3u"));
        Activity form = AppStart.start(tapRow(playlistsScreen(), 0));
        assertFalse(form.findViewById(R.id.url_input).isEnabled());

        // The delete button opens the tagged playlist_delete dialog; settle lets it show.
        form.findViewById(R.id.delete_button).performClick();
        AppStart.settle();
        tapInDialog(form, "playlist_delete", R.id.custom_dialog_negative_button);
        // The negative answer keeps the playlist.
        assertEquals(1, saved().size());

        form.findViewById(R.id.delete_button).performClick();
        AppStart.settle();
        tapInDialog(form, "playlist_delete", R.id.custom_dialog_positive_button);
        assertTrue(form.isFinishing());
        assertTrue(saved().isEmpty());
        // Confirming deletes both the row and the copied file.
        assertFalse(copy.exists());
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() throws Exception {
        Activity form = newForm();
        // A new form left untouched closes on back without asking.
        form.onBackPressed();
        assertTrue(form.isFinishing());

        form = newForm();
        type(form, R.id.name_input, "Typed");
        type(form, R.id.url_input, "http://127.0.0.1:9/typed.m3u");
        form.onBackPressed();
        AppStart.settle();
        // With typed fields, back shows the playlist_insert_update dialog and the form stays open.
        assertFalse(form.isFinishing());
        tapInDialog(form, "playlist_insert_update", R.id.custom_dialog_positive_button);
        assertTrue(form.isFinishing());
        assertEquals("Typed", saved().get(0).getName());

        form = newForm();
        type(form, R.id.name_input, "Not kept");
        form.onBackPressed();
        AppStart.settle();
        tapInDialog(form, "playlist_insert_update", R.id.custom_dialog_negative_button);
        assertTrue(form.isFinishing());
        // The negative answer closes without saving, so only the playlist saved before remains.
        assertEquals(1, saved().size());
    }

    @Test
    public void viewIntentsFillTheUrlOrPickTheFile() throws Exception {
        // An https VIEW intent resolves to the form, which fills the URL field with the address.
        Activity form = startResolved(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1:9/shared/list.m3u")));
        assertEquals("https://127.0.0.1:9/shared/list.m3u", text(form.findViewById(R.id.url_input)));

        Uri content = Uri.parse("content://com.example.files/lists/tv.m3u");
        // The shadow content resolver answers this URI with the LIST bytes.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(LIST));
        form = startResolved(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "audio/x-mpegurl"));
        allowStorage(form, 2);
        // The field shows the URI's last path segment. Saving stores that name and copies the
        // content under it in the app files.
        assertEquals("tv.m3u", text(form.findViewById(R.id.url_input)));
        type(form, R.id.name_input, "Shared");
        menu(form, R.id.save);
        assertEquals("tv.m3u", saved().get(0).getUrl());
        assertTrue(AppUtils.getAppFile("tv.m3u", app).exists());
    }
}
