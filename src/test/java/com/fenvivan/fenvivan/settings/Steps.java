package com.fenvivan.fenvivan.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.ParentalControlDialog;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.LifecycleObserverHelper;
import com.fenvivan.fenvivan.utils.PreferenceStore;

import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.List;

/** Steps of the settings, parental control, premium and launch on boot tests. */
public final class Steps {

    /** Started with a purchase in the store: MainActivity's billing callback grants premium. */
    public static Activity launchWithPurchase() throws Exception {
        BillingClient.addPurchaseForTest(new Purchase("fullscreen"));
        return AppStart.launch(false);
    }

    public static Activity openSettings(Activity main) throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings_button, 0);
        return AppStart.start(shadowOf(main).getNextStartedActivity());
    }

    /** The user leaves the activity and comes back. */
    public static void resume(Activity activity) throws Exception {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        AppStart.settle();
    }

    public static <T extends DialogFragment> T shown(Activity activity, Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog().isShowing()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Fills the open parental control dialog's fields (id, text …) and taps its button. */
    public static Dialog submit(Activity activity, Object... fields) throws Exception {
        Dialog dialog = shown(activity, ParentalControlDialog.class).getDialog();
        for (int i = 0; i < fields.length; i += 2) {
            EditText field = dialog.findViewById((Integer) fields[i]);
            field.setError(null);
            field.setText((String) fields[i + 1]);
        }
        dialog.findViewById(R.id.activate_button).performClick();
        AppStart.settle();
        return dialog;
    }

    public static String error(Dialog dialog, int field) {
        return String.valueOf(((EditText) dialog.findViewById(field)).getError());
    }

    public static String action(Activity activity) {
        return text(shown(activity, ParentalControlDialog.class).getDialog().findViewById(R.id.activate_button));
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** An M3U playlist (groups Kids, News; guide /epg.xml) saved as the playlist form saves it. */
    public static void savePlaylist(LocalServer server) throws Exception {
        server.put("/epg.xml", "<?xml version=\"1.0\"?><tv></tv>");
        server.put("/list.m3u", "#EXTM3U url-tvg=\"" + server.url() + "/epg.xml\"\n"
                + "#EXTINF:-1 group-title=\"Kids\",Cartoons\n" + server.url() + "/a.ts\n"
                + "#EXTINF:-1 group-title=\"News\",News One\n" + server.url() + "/b.ts\n");
        Playlist playlist = Playlist.builder().setName("Home").setUrl(server.url() + "/list.m3u")
                .setStatusEnabled(true).setUpdateFrequency(3).build();
        Thread save = new Thread(() -> PlaylistDatabase.getInstance(RuntimeEnvironment.getApplication())
                .playlistDao().insert(playlist)); // not on the main thread
        save.start();
        save.join();
    }

    /** Empties the store's purchases, which are static. */
    public static void clearStore() throws Exception {
        Field purchases = BillingClient.class.getDeclaredField("purchases");
        purchases.setAccessible(true);
        ((List<?>) purchases.get(null)).clear();
    }

    /** Statics outlive a test: databases reopen in its files; the process counts as started. */
    public static void fresh() {
        PlaylistDatabase.closeInstance();
        EpgDatabase.resetInstance();
        new LifecycleObserverHelper().onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START);
    }

    /** fresh() around each test; after it premium and launch on boot off (PreferenceStore keeps one store per run). */
    public static class Fresh extends TestWatcher {
        @Override
        protected void starting(Description description) {
            fresh();
        }

        @Override
        protected void finished(Description description) {
            fresh();
            try {
                clearStore();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            PreferenceStore.setPrfpEnabled(false);
            PreferenceStore.setSecurityCode("");
            PreferenceStore.setLaunchOnSystemStartup(false);
            PreferenceStore.clearLoginData();
        }
    }
}
