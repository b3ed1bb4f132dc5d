package com.fenvivan.fenvivan.playlists;

import static com.fenvivan.fenvivan.AppStart.io;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.dialogs.MultipleButtonsDialog;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The steps a user takes on the playlist screens; the saved playlists, read off the main thread as Room asks. */
abstract class FormSteps {
    final Application app = RuntimeEnvironment.getApplication();

    List<Playlist> saved() throws Exception {
        return io(() -> PlaylistDatabase.getInstance(app).playlistDao().getAllPlaylists());
    }

    void insert(Playlist playlist) throws Exception {
        io(() -> {
            PlaylistDatabase.getInstance(app).playlistDao().insert(playlist);
            return null;
        });
    }

    static Playlist m3u(String name, String url) {
        return Playlist.builder().setName(name).setUrl(url).setUpdateFrequency(3).setStatusEnabled(true).build();
    }

    /** The playlists screen, started with the intent the settings screen builds. */
    Activity playlistsScreen() throws Exception {
        return AppStart.start(new Intent(app, PlaylistActivity.class));
    }

    static Intent tapRow(Activity screen, int position) {
        row(screen.findViewById(R.id.recycler_view), position).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** Taps a toolbar menu item and lets the work it starts finish. */
    static void menu(Activity activity, int itemId) throws InterruptedException {
        shadowOf(activity).clickMenuItem(itemId);
        AppStart.settle();
    }

    /** A view of the open dialog with this tag (null: the two-form choice, shown untagged). */
    static View inDialog(Activity activity, String tag, int viewId) {
        return (tag == null ? AppStart.dialog(activity, MultipleButtonsDialog.class) : AppStart.dialog(activity, tag)).findViewById(viewId);
    }

    /** Taps a button of the open dialog; returns the intent it starts, if any. */
    static Intent tapInDialog(Activity activity, String tag, int buttonId) throws InterruptedException {
        inDialog(activity, tag, buttonId).performClick();
        AppStart.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The row at this position of a list laid out on a screen. */
    static View row(ViewGroup list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        return list.getChildAt(position);
    }

    static void choose(Activity options, int position) throws InterruptedException {
        AbsListView list = options.findViewById(R.id.options_list);
        list.performItemClick(row(list, position), position, position);
        AppStart.settle();
    }
}
