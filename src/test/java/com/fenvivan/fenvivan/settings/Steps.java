/*
 * Static helpers for the settings tests, each built on AppStart's launch, start, settle and dialog
 * lookup. openSettings turns the main activity into a running settings activity that the other
 * helpers act on. submit, error and action work on whichever ParentalControlDialog AppStart finds
 * on an activity. savePlaylist stocks a LocalServer and stores a playlist that points at it, for
 * tests that need an import.
 */
package com.fenvivan.fenvivan.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.ParentalControlDialog;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.playlists.Playlist;

/** Steps of the settings, parental control, premium and launch on boot tests. */
public final class Steps {

    /** Started with a purchase in the store: MainActivity's billing callback grants premium. */
    public static Activity launchWithPurchase() throws Exception {
        // The purchase goes into the billing stub's static list before launch, so the startup
        // purchase query already reports it. The list stays filled until clearPurchasesForTest is
        // called.
        BillingClient.addPurchaseForTest(new Purchase("fullscreen"));
        return AppStart.launch(false);
    }

    public static Activity openSettings(Activity main) throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings_button, 0);
        // The intent the menu action recorded is started as a real activity and returned.
        return AppStart.start(shadowOf(main).getNextStartedActivity());
    }

    /** Fills the open parental control dialog's fields (id, text …) and taps its button. */
    public static Dialog submit(Activity activity, Object... fields) throws Exception {
        Dialog dialog = AppStart.dialog(activity, ParentalControlDialog.class);
        // fields are read in pairs: submit(a, R.id.x, "1234") puts "1234" into field R.id.x.
        for (int i = 0; i < fields.length; i += 2) {
            EditText field = dialog.findViewById((Integer) fields[i]);
            // Clears any error left by an earlier submit, so error() reports only what this submit
            // produced.
            field.setError(null);
            field.setText((String) fields[i + 1]);
        }
        dialog.findViewById(R.id.activate_button).performClick();
        // Lets the work queued by the button run before the dialog is returned for checks.
        AppStart.settle();
        return dialog;
    }

    public static String error(Dialog dialog, int field) {
        // String.valueOf turns a missing error into the text "null", so callers can compare
        // strings either way.
        return String.valueOf(((EditText) dialog.findViewById(field)).getError());
    }

    public static String action(Activity activity) {
        return text(AppStart.dialog(activity, ParentalControlDialog.class).findViewById(R.id.activate_button));
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** An M3U playlist (groups Kids, News; guide /epg.xml) saved as the playlist form saves it. */
    public static void savePlaylist(LocalServer server) throws Exception {
        // The guide is stored before the list that names it, so both are present when the import
        // fetches them.
        server.put("/epg.xml", "<?xml version=\"1.0\"?><tv></tv>");
        server.put("/list.m3u", "#EXTM3U url-tvg=\"" + server.url() + "/epg.xml\"\n"
                + "#EXTINF:-1 group-title=\"Kids\",Cartoons\n" + server.url() + "/a.ts\n"
                + "#EXTINF:-1 group-title=\"News\",News One\n" + server.url() + "/b.ts\n");
        AppStart.savePlaylist(Playlist.builder().setName("Home").setUrl(server.url() + "/list.m3u")
                .setStatusEnabled(true).setUpdateFrequency(3).build());
    }
}
