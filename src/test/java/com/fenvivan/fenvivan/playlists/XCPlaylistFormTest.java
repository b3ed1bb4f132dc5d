/*
 * Covers the XC account form: creating an account from the main screen's add dialog and having the
 * import fetch it from a LocalServer, then editing and deleting a stored account. The server is
 * loaded with canned JSON keyed by path and query, and its request log shows which calls the
 * import made.
 */
package com.fenvivan.fenvivan.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XCPlaylistFormTest extends FormSteps {
    @Test
    public void createsAnAccountFromTheMainScreenThatTheImportLoadsThroughPlayerApi() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // All three responses share this base path with the credentials typed below; the
            // import adds an action parameter for categories and for streams.
            String api = "/player_api.php?username=user&password=secret";
            server.put(api, "{\"server_info\":{\"timezone\":\"UTC\"}}")
                    .put(api + "&action=get_live_categories", "[{\"category_id\":\"1\",\"category_name\":\"News\"}]")
                    .put(api + "&action=get_live_streams", "[{\"name\":\"One\",\"stream_type\":\"live\",\"stream_id\":7,\"category_id\":\"1\"}]");
            Activity main = AppStart.launch(false);
            tapInDialog(main, "is_only_a_player", R.id.custom_dialog_positive_button);
            Activity form = AppStart.start(tapInDialog(main, null, R.id.custom_dialog_button_two));
            assertTrue(form instanceof XCPlaylistActivity);

            // A lone space in the server field still counts as blank. All four fields get the
            // blank error and nothing is stored.
            type(form, R.id.xc_server_input, " ");
            menu(form, R.id.save);
            for (int field : new int[]{R.id.xc_name_input, R.id.xc_server_input, R.id.xc_username_input, R.id.xc_password_input})
                assertEquals(app.getString(R.string.error_field_blank), error(form, field));
            assertTrue(saved().isEmpty());

            type(form, R.id.xc_name_input, "Account");
            // The server field takes the LocalServer's base URL, so the import's requests reach
            // the canned responses.
            type(form, R.id.xc_server_input, server.url());
            type(form, R.id.xc_username_input, "user");
            type(form, R.id.xc_password_input, "secret");
            menu(form, R.id.save);
            assertTrue(form.isFinishing());
            assertEquals(Playlist.TYPE_XC, saved().get(0).getType());

            // Back on the main screen, the new account is selected and imported
            AppStart.returnTo(main);
            assertTrue(server.requests.toString(), server.requests.contains(api + "&action=get_live_streams"));
            assertTrue(AppStart.describe(main), AppStart.describe(main).contains("News"));
        }
    }

    @Test
    public void editsAndDeletesAnAccountOpenedFromThePlaylistsScreen() throws Exception {
        // No password is set on the stored account, so the password typed in the form is what
        // fills it.
        Playlist account = Playlist.builder().setName("Account").setUrl("http://127.0.0.1:9").setType(Playlist.TYPE_XC).build();
        account.setUsername("user");
        insert(account);
        Activity screen = playlistsScreen();
        Activity form = AppStart.start(tapRow(screen, 0));
        assertEquals("user", text(form.findViewById(R.id.xc_username_input)));
        type(form, R.id.xc_password_input, "new");
        menu(form, R.id.save);
        assertTrue(form.isFinishing());
        assertEquals("new", saved().get(0).getPassword());
        assertEquals(Playlist.TYPE_XC, saved().get(0).getType());

        // The list screen is still open, so row 0 can be tapped again for a second form on the
        // updated account.
        Activity again = AppStart.start(tapRow(screen, 0));
        // The XC form's delete button asks through the same playlist_delete dialog as the M3U
        // form.
        again.findViewById(R.id.xc_delete_button).performClick();
        AppStart.settle();
        tapInDialog(again, "playlist_delete", R.id.custom_dialog_positive_button);
        assertTrue(again.isFinishing());
        assertTrue(saved().isEmpty());
    }
}
