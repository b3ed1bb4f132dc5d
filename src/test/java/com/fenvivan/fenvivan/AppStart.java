package com.fenvivan.fenvivan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.EpgSourceManager;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Starts the app under Robolectric as Android's launcher would: the host's part that Robolectric leaves out (the
 * manifest's content providers), then the manifest's launcher activity with the application class, and the screen
 * it hands over to; and the steps the tests of every area take on the way (background work, a saved playlist, the
 * EPG update, coming back to a screen, its dialogs).
 */
public final class AppStart {
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    /** Starts the LAUNCHER (or, for a TV, the LEANBACK_LAUNCHER) activity and returns the screen after the splash. */
    public static Activity launch(boolean tv) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ProviderInfo[] providers = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = pm.resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name);
        System.out.println("Launcher: " + launcher.activityInfo.name);
        Activity splash = start(intent);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return start(shadowOf(splash).getNextStartedActivity());
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets background work (Rx io threads) finish and its results reach the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the work on a background thread and waits for its result: Room refuses the main thread. */
    public static <T> T io(Callable<T> work) throws Exception {
        return IO.submit(work).get();
    }

    /** Saves the playlist as its form does and selects it as the playlist selector does; returns the saved row. */
    public static Playlist savePlaylist(Playlist playlist) throws Exception {
        Playlist saved = io(() -> {
            PlaylistDatabase.getInstance(RuntimeEnvironment.getApplication()).playlistDao().insert(playlist);
            List<Playlist> all = PlaylistDatabase.getInstance(RuntimeEnvironment.getApplication()).playlistDao().getAllPlaylists();
            return all.get(all.size() - 1);
        });
        PrefsHelper.setDefaultPlaylist(saved);
        return saved;
    }

    /** Lets the EPG update that the import started run to its end (its first due check waits 3 s). */
    public static void awaitEpgUpdate() throws InterruptedException {
        for (int i = 0; i < 40 && EpgSourceManager.isEpgUpdating(); i++) settle();
        settle();
    }

    /** The user leaves the activity for another screen and comes back to it. */
    public static void returnTo(Activity activity) throws InterruptedException {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        settle();
    }

    /** The showing dialog of a dialog fragment of the type, also among fragments' own fragments; null if none shows. */
    public static Dialog dialog(Activity activity, Class<?> type) {
        return dialog(((FragmentActivity) activity).getSupportFragmentManager(), type::isInstance);
    }

    /** The showing dialog of the dialog fragment shown with this tag. */
    public static Dialog dialog(Activity activity, String tag) {
        return dialog(((FragmentActivity) activity).getSupportFragmentManager(), fragment -> tag.equals(fragment.getTag()));
    }

    private static Dialog dialog(FragmentManager manager, Predicate<Fragment> which) {
        for (Fragment fragment : manager.getFragments()) {
            Dialog own = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (own != null && own.isShowing() && which.test(fragment)) return own;
            Dialog inner = dialog(fragment.getChildFragmentManager(), which);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The texts a user sees on the activity and its open dialogs, a line each. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    out.append("Dialog:\n");
                    texts(dialog.getWindow().getDecorView(), out);
                }
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
