/*
 * Runs the app's main screen: a toolbar with a group search field and a list/grid toggle, a
 * drop-down popup for choosing among playlists, and an embedded group fragment that shows the
 * selected playlist's groups. On creation it closes old database helpers and starts one-off
 * background jobs. These copy rows from the legacy SQLite databases into the newer databases and
 * clear EPG data once. It then resets ad and playback flags, builds the views, checks premium
 * status and starts the billing client. Each resume re-syncs the selected playlist with the
 * database, then loads the readable playlists and asks the group fragment to reload. Premium state
 * lives in PreferenceStore as the Prfp flag plus a security code compared with
 * Keys.premiumSecurityCode(), and the billing callback sets or clears both from the owned
 * purchases.
 */
package com.fenvivan.fenvivan;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvivan.fenvivan.billing.BillingManager;
import com.fenvivan.fenvivan.billing.SupportBottomSheet;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.database.dao.PlaylistDao;
import com.fenvivan.fenvivan.databinding.ActivityMainBinding;
import com.fenvivan.fenvivan.dialogs.CustomDialog;
import com.fenvivan.fenvivan.dialogs.MultipleButtonsDialog;
import com.fenvivan.fenvivan.dialogs.WhatsNewDialog;
import com.fenvivan.fenvivan.epg.EpgDatabaseHelper;
import com.fenvivan.fenvivan.epg.EpgSource;
import com.fenvivan.fenvivan.groups.GroupFragment;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.playlists.PlaylistAdapter;
import com.fenvivan.fenvivan.playlists.PlaylistDatabaseHelper;
import com.fenvivan.fenvivan.playlists.SrcPlaylistActivity;
import com.fenvivan.fenvivan.playlists.XCPlaylistActivity;
import com.fenvivan.fenvivan.settings.SettingsActivity;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.DensityUtils;
import com.fenvivan.fenvivan.utils.EpgSourceManager;
import com.fenvivan.fenvivan.utils.Keys;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.fenvivan.fenvivan.utils.decoration.DividerDecoration;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the listener for its own dialogs and for the search view. Dialog callbacks tell
 * dialogs apart only by the fragment tag passed to show, so any tag used when showing a dialog
 * must match the strings checked in the callbacks below.
 */
public class MainActivity extends ConfigAwareActivity
        implements SearchView.OnQueryTextListener,
        CustomDialog.OneButtonListener,
        CustomDialog.TwoButtonListener,
        MultipleButtonsDialog.MultipleButtonsListener
{
    // Disposables
    public CompositeDisposable disposables = new CompositeDisposable();

    // View Binding
    public ActivityMainBinding binding;

    /**
     * Name and source labels inside the playlist selector. They are assigned in
     * createPlaylistPopup and stay null until setupPlaylistPopup runs in onCreate, so
     * updateSelectedPlaylistLabels must not run before that.
     */
    private TextView playlistNameView;
    private TextView playlistSrcView;

    /**
     * Text field inside the SearchView. It is only assigned in onCreateOptionsMenu, so it is null
     * until the options menu has been built.
     */
    private TextView searchTextView;

    /**
     * The checked view mode shows ic_24_accept and the other item shows ic_24_accept_off. Both
     * updateMenuIcons and onOptionsItemSelected keep this pairing.
     */
    private MenuItem changeViewListItem;
    private MenuItem changeViewGridItem;

    /**
     * Shared settings holder, fetched in onCreate and read again in onResume for the premium
     * dialog request.
     */
    private AppSettings appSettings;
    /**
     * Replaced only through createBillingManager, which ends the previous connection first. onStop
     * ends the connection only for premium users whose code isn't locked, and onDestroy always
     * ends it.
     */
    private BillingManager billingManager;
    /**
     * Drop-down that holds the playlist list. Its content view is the playlistPopup view, which is
     * detached from the activity layout when the window is created.
     */
    public PopupWindow popupWindow;
    private PlaylistAdapter playlistAdapter;

    public SearchView searchView;
    /**
     * Looked up by id in onCreate and may be null. Most callers check for null before use.
     */
    public GroupFragment groupFragment;
    /**
     * Created only after MobileAds initialization finishes, which checkPremiumStatus starts only
     * for non-premium, non-TV devices. In every other case it stays null.
     */
    private RewardedAdManager rewardedAdHelper;

    // Application state
    private boolean exitPending;

    /**
     * Click handler for the settings menu item. Returning true marks the click as handled, so
     * onOptionsItemSelected is not called for it.
     */
    private boolean openSettings(MenuItem item) {
        // Open Settings menu
        Intent settingsActivityIntent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(settingsActivityIntent);

        return true;
    }

    /**
     * Reacts only to the key-down of Enter or D-pad center, toggling the soft keyboard and
     * consuming the event. Key-up events and all other keys return false, so the field handles
     * them as usual.
     */
    private boolean onSearchKeyPressed(View view, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            AppUtils.toggleKeyboard(MainActivity.this);
            return true;
        }
        return false;
    }

    /**
     * Close-button handler for the popup. Dismissing fires onPopupDismissed, which restores the
     * selector background, fades the groups back out and flips the arrow.
     */
    private void dismissPopupWindow(View v) {
        popupWindow.dismiss();
    }

    /**
     * Reapplies the rules that depend on the configuration. Only a tablet in landscape gets a
     * start-aligned title; every other case centers it. The popup is closed, because its height
     * was computed from the previous layout when it was shown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Update the toolbar height
        int height = AppUtils.getActionBarHeight(this);
        // Only the height field of the existing params object is changed. The toolbar's minimum
        // height is set to the same value so both agree.
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) binding.toolbar.getLayoutParams();
        params.height = height;
        binding.toolbar.setMinimumHeight(height);

        // Check if the toolbar title needs to be centered
        Toolbar.LayoutParams lp = (Toolbar.LayoutParams) binding.toolbarTitle.getLayoutParams();
        if (AppUtils.isLandscape(MainActivity.this)
                && AppUtils.isTablet(MainActivity.this)) {
            lp.gravity = Gravity.START;
        } else {
            lp.gravity = Gravity.CENTER;
        }
        binding.toolbarTitle.setLayoutParams(lp);

        // Dismiss playlist popup window
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        clearContentContainer();
    }

    /**
     * Step order matters. The database helpers are closed before the migrations reopen the legacy
     * helpers. setupPlaylistPopup assigns the label views that updateSelectedPlaylistLabels later
     * reads. The billing manager is created after the premium check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init view binding
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Get reference to the group fragment
        groupFragment = (GroupFragment) getSupportFragmentManager().findFragmentById(R.id.group_fragment);

        // Shown with the support fragment manager; whether it appears is decided by WhatsNewDialog
        // itself.
        WhatsNewDialog.showIfNeeded(getSupportFragmentManager());

        // Check if the option "don't keep activities" is enabled
        // in device's developer options
        if (AppUtils.isAlwaysFinishActivities(this)) {
            // Dialog type 1 has a single button. Its tag makes onViewsBound fill in the
            // developer-options text and makes onConfirmClicked open the developer settings.
            CustomDialog dialog = new CustomDialog(1);
            dialog.show(getSupportFragmentManager(), "always_finish_activities_tag");
        }

        // Close old database connections
        closeDatabases();

        // Copy playlists rows from the old database to new one and remove old database
        migratePlaylists();

        // Copy epg source rows from the old database to new one and remove old database
        migrateEpgSources();

        // Clear EPG data once
        clearEpgDataOnce();

        // Reset "should start playback" flag
        PreferenceStore.setShouldStartPlayback(false);

        // Init default values
        appSettings = AppSettings.getInstance(this);
        // Clears any leftover premium dialog request and ad state from an earlier run of the
        // activity, and resets the ad position to -1.
        appSettings.setShowPremiumDialog(false);
        appSettings.setAdLoaded(false);
        appSettings.setAdShowing(false);
        appSettings.setAdPosition(-1);

        // Reset flag to exit activity
        exitPending = false;

        // Hide views that are empty by default
        binding.playlistSelector.setVisibility(View.GONE);

        // Setup views
        setupToolbar();
        // The adapter starts with an empty list. loadPlaylists fills it once
        // refreshPlaylistSelection has run from onResume.
        setupPlaylistList();
        // Must run before onResume, because onResume reads the label views and the popup that this
        // assigns.
        setupPlaylistPopup();

        // Check premium status
        checkPremiumStatus();

        clearContentContainer();

        // Init in-app billing client
        billingManager = createBillingManager();

        // Start the foreground service if launch on boot is enabled
        if (PreferenceStore.isLaunchOnSystemStartup()) {
            // Only done when launch on system startup is enabled. The foreground action is started
            // with the application context, not the activity.
            AppUtils.startForegroundAction(getApplicationContext(), ForegroundService.ForegroundServiceActions.ACTION_START_LAUNCH_ON_BOOT);
        }
    }

    /**
     * Menu items are looked up by id and kept in fields or captured by the listeners.
     * updateMenuIcons has no effect until changeViewListItem and changeViewGridItem are set here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.groups_item, menu);

        final MenuItem changeViewGroupItem = menu.findItem(R.id.change_view_group);
        changeViewListItem = menu.findItem(R.id.change_view_list);
        changeViewGridItem = menu.findItem(R.id.change_view_grid);
        MenuItem searchItem = menu.findItem(R.id.search_group);
        final MenuItem settingsItem = menu.findItem(R.id.settings_button);

        settingsItem.setOnMenuItemClickListener(this::openSettings);
        updateMenuIcons();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();

        if (searchManager != null) {
            // Searchable info is attached only when the system search service is available.
            // Without it the view still filters groups through onQueryTextChange.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // The field is always shown expanded inside its action item, without suggestions or a
        // submit button. Every text change reaches onQueryTextChange because the activity is the
        // listener.
        searchView.setIconifiedByDefault(false);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.app_search));

        ImageView closeIcon = searchView.findViewById(R.id.search_close_btn);
        // Takes the clear button out of focus traversal, so key navigation can't land on it.
        closeIcon.setFocusable(false);

        searchTextView =
                searchView.findViewById(R.id.search_src_text);
        searchTextView.setOnKeyListener((v, keyCode, event) -> onSearchKeyPressed(v, keyCode, event));
        // Losing focus always hides the keyboard. onQueryTextSubmit relies on this when it clears
        // focus after a submit.
        searchTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                AppUtils.hideKeyboard(v.getContext(), v);
            }
        });

        // While search is expanded, the view-mode and settings items are hidden, and they are
        // shown again on collapse. Both callbacks return true so the expand or collapse goes
        // ahead.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                AppUtils.hideKeyboard(MainActivity.this, searchTextView);

                changeViewGroupItem.setVisible(true);
                settingsItem.setVisible(true);

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                changeViewGroupItem.setVisible(false);
                settingsItem.setVisible(false);

                return true;
            }
        });

        return true;
    }

    /**
     * On each resume the search query is cleared and the playlist selection is re-synced. The
     * premium request flag is reset before the dialog is shown, so one request shows the dialog
     * only once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Clear search query
        clearSearchQuery();

        // Refresh selected playlist
        refreshPlaylistSelection();

        // Show the premium dialog if it was requested
        if (appSettings.shouldShowPremiumDialog()) {
            appSettings.setShowPremiumDialog(false);
            showPremiumDialog();
        }
    }

    /**
     * Pending Rx work is cleared unless a playlist update is running, so that update can finish
     * while the activity is stopped. clear disposes the current tasks but keeps the composite
     * usable for the subscriptions added on the next resume.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Pause pending tasks
        if (!PrefsHelper.isPlaylistUpdating()) {
            if (disposables != null && !disposables.isDisposed()) {
                disposables.clear();
            }
        }

        // Release billing client for premium users
        boolean premium = false;
        // A user counts as premium only when the Prfp flag is set and the stored security code
        // equals Keys.premiumSecurityCode(). For non-premium users, or when the code is locked,
        // the billing connection stays open while stopped.
        if (PreferenceStore.isPrfpEnabled()) {
            premium = PreferenceStore.getSecurityCode().equals(Keys.premiumSecurityCode());
        }

        if (billingManager != null && premium && !PreferenceStore.isSecurityCodeLocked()) {
            billingManager.endConnection();
        }
    }

    /**
     * The billing connection is always ended here. Unlike clear in onStop, dispose leaves the
     * composite disposed, so any subscription added to it afterwards is disposed at once.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release billing client
        if (billingManager != null) {
            billingManager.endConnection();
        }

        // Dispose pending tasks
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }

        // Stop EPG update
        if (!PreferenceStore.isBackgroundEpgUpdateEnabled()) {
            EpgSourceManager.setEpgUpdating(false);
            EpgSourceManager.setEpgNotUpdated(false);
            EpgUpdater.release();
            AppUtils.stopForegroundAction(getApplicationContext(), ForegroundService.ForegroundServiceActions.ACTION_STOP_EPG_UPDATE);
            AppUtils.deleteOldEpgFiles(this, 0L);
        }
    }

    /**
     * Mode 0 is list and mode 1 is grid, matching the cases in updateMenuIcons. The icons are
     * swapped here directly and the mode is then stored and applied through setViewMode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.change_view_list) {
            changeViewListItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
            changeViewGridItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));

            setViewMode(0);
            return true;
        } else if (id == R.id.change_view_grid) {
            changeViewListItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
            changeViewGridItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));

            setViewMode(1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exit needs a double press. The first press sets exitPending and posts resetBackPressFlag
     * 2000 ms later; a second press inside that window runs the default back handling. Example:
     * presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms only show the toast
     * twice.
     */
    @Override
    public void onBackPressed() {
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            AppUtils.showToast(this, getString(R.string.app_double_press_to_exit), Toast.LENGTH_SHORT);
            new Handler().postDelayed(this::resetBackPressFlag, 2000);
        }
    }

    /**
     * The width check skips filtering while the search view has no width, such as for the empty
     * query that clearSearchQuery sets. Returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        // Filter groups list as the user types the query
        // (only if the search view is laid out)
        if (groupFragment != null && groupFragment.groupAdapter != null
                && searchView != null && searchView.getWidth() > 0) {
            groupFragment.groupAdapter.getFilter().filter(query);
        }

        return true;
    }

    /**
     * On non-TV devices the field loses focus, which hides the keyboard through its focus
     * listener. Returning false leaves the submit to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!AppUtils.isTvDevice(this)) {
            searchTextView.clearFocus();
        }

        return false;
    }

    /**
     * The negative button only closes the dialog, whatever its tag.
     */
    @Override
    public void onNegativeClicked(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * "always_finish_activities_tag" opens the developer settings and shows a toast if no activity
     * can handle that intent. "is_only_a_player" opens the add-playlist chooser. Any other tag,
     * and every path above, ends by dismissing the dialog.
     */
    @Override
    public void onConfirmClicked(DialogFragment dialog) {
        if (dialog.getTag() != null && dialog.getTag().equals("always_finish_activities_tag")) {
            // Open "Developer options" menu in the device's settings
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                AppUtils.showToast(this, getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
            }
        } else if (dialog.getTag() != null && dialog.getTag().equals("is_only_a_player")) {
            // The chooser is shown without a tag. Its button labels and clicks come back through
            // onButtonsReady and the first and second button callbacks below.
            MultipleButtonsDialog addPlaylistDialog = new MultipleButtonsDialog(true);
            addPlaylistDialog.show(getSupportFragmentManager(), null);
        }
        dialog.dismiss();
    }

    /**
     * The rewarded-ad tag plays the ad and logs an analytics event. Every other two-button dialog
     * is treated as the exit confirmation and calls super.onBackPressed directly, bypassing the
     * double-press check in onBackPressed.
     */
    @Override
    public void onPositiveClicked(DialogFragment dialog) {
        if (dialog.getTag() != null && dialog.getTag().equals("show_rewarded_ad_message_tag")) {
            // Watch video button
            rewardedAdHelper.showRewardedAd();
            FirebaseAnalytics.getInstance(MainActivity.this).logEvent("watch_rewarded_premium_video", null);
        } else {
            // Close app button
            super.onBackPressed();
        }

        dialog.dismiss();
    }

    /**
     * Fills the one-button dialog's text by tag. The tags must match those in onConfirmClicked,
     * and an unknown tag leaves the dialog's default text in place.
     */
    @Override
    public void onViewsBound(DialogFragment dialog, TextView message, Button primaryButton) {
        if (dialog.getTag() != null && dialog.getTag().equals("always_finish_activities_tag")) {
            message.setText(getString(R.string.error_finish_activities));
            primaryButton.setText(getString(R.string.open_developer_options));
        } else if (dialog.getTag() != null && dialog.getTag().equals("is_only_a_player")) {
            message.setText(getString(R.string.it_is_only_a_player));
            primaryButton.setText(getString(R.string.app_continue));
        }
    }

    /**
     * A null tag leaves the texts unchanged. The rewarded-ad dialog focuses "Watch". Any other tag
     * becomes the exit question, with focus on "No" so a default confirm does not close the app.
     */
    @Override
    public void onViewsBound(DialogFragment dialog, TextView message, Button primaryButton, Button secondaryButton) {
        if (dialog.getTag() == null) {
            return;
        }

        if (dialog.getTag().equals("show_rewarded_ad_message_tag")) {
            message.setText(getString(R.string.support_us_video_please_watch));
            primaryButton.setText(R.string.app_watch);
            secondaryButton.setText(R.string.app_close_button);
            primaryButton.requestFocus();
        } else {
            message.setText(getString(R.string.epg_downloader_close_title,
                    getString(R.string.app_name)));
            primaryButton.setText(R.string.title_yes);
            secondaryButton.setText(R.string.title_no);
            secondaryButton.requestFocus();
        }
    }

    /**
     * Labels the chooser's second and third buttons; the first button keeps the label the dialog
     * gives it.
     */
    @Override
    public void onButtonsReady(Button secondaryButton, Button tertiaryButton) {
        secondaryButton.setText(R.string.playlist_create_m3u8);
        tertiaryButton.setText(R.string.playlist_create_xc);
    }

    /**
     * Each choice starts a separate activity. The dialog is not dismissed here.
     */
    @Override
    public void onFirstButtonClicked(DialogFragment dialog) {
        // Start adding SRC playlist activity
        Intent playlistTasksActivity = new Intent(MainActivity.this, SrcPlaylistActivity.class);
        startActivity(playlistTasksActivity);
    }

    @Override
    public void onSecondButtonClicked(DialogFragment dialog) {
        // Start adding XC playlist activity
        Intent playlistTasksActivity = new Intent(MainActivity.this, XCPlaylistActivity.class);
        startActivity(playlistTasksActivity);
    }

    /**
     * The labels are first shown from preferences and the fragment is told a refresh has begun.
     * The sync runs on Schedulers.single(), one thread that runs tasks in order, so it follows the
     * legacy playlist copy queued on the same scheduler in onCreate. Only after the sync does
     * loadPlaylists read the list. On error the list is still loaded, but the labels and groups
     * are not refreshed again.
     */
    public void refreshPlaylistSelection() {
        updateSelectedPlaylistLabels();

        if (groupFragment != null) {
            groupFragment.onPlaylistRefreshStarted();
        }

        // Try to refresh playlist
        Completable.create(this::syncPlaylistsWithDatabase)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        loadPlaylists();
                        updateSelectedPlaylistLabels();

                        if (groupFragment != null) {
                            groupFragment.reloadGroups();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // The subscription goes into the shared composite, so onStop can clear it
                        // and onDestroy can dispose it.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadPlaylists();
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Dialog type 2 has two buttons. Its tag is what onViewsBound and onPositiveClicked use to
     * pick the watch-ad text and action.
     */
    public void showRewardedAdDialog() {
        CustomDialog dialog = new CustomDialog(2);
        dialog.show(getSupportFragmentManager(), "show_rewarded_ad_message_tag");
    }

    /**
     * Views are removed only when the container has children. The container is hidden in every
     * case.
     */
    private void clearContentContainer() {
        // Hide and clear the container
        binding.contentContainer.setVisibility(View.GONE);

        if (binding.contentContainer.getChildCount() > 0) {
            binding.contentContainer.removeAllViews();
        }
    }

    /**
     * Returns early until onCreateOptionsMenu has stored both items. A stored mode other than 0 or
     * 1 leaves both icons unchanged.
     */
    private void updateMenuIcons() {
        if (changeViewListItem == null || changeViewGridItem == null) {
            return;
        }

        int viewMode = PrefsHelper.getGroupViewMode(MainActivity.this);
        switch (viewMode) {
            case 0:
                changeViewListItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                changeViewGridItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                break;
            case 1:
                changeViewListItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                changeViewGridItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                break;
        }
    }

    /**
     * The selector is shown only when more than one playlist survives the readability filter, and
     * the fragment is told whether there are several. Example: three readable playlists make it
     * visible, while one or zero hide it.
     */
    private void loadPlaylists() {
        // Load playlists to the playlists list in a background thread
        Single.create(this::fetchValidPlaylists)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<Playlist>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onSuccess(List<Playlist> playlists) {
                        playlistAdapter.setPlaylists(playlists);

                        if (playlistAdapter.getItemCount() > 1) {
                            binding.playlistSelector.setVisibility(View.VISIBLE);
                            groupFragment.setMultiplePlaylists(true);
                        } else {
                            binding.playlistSelector.setVisibility(View.GONE);
                            groupFragment.setMultiplePlaylists(false);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Returns when the legacy "playlist.db" file is absent. If checking the path throws
     * SecurityException, the copy is still attempted. The subscription lives in its own local
     * composite that is disposed on completion or error, so onStop clearing the shared composite
     * does not cancel it.
     */
    private void migratePlaylists() {
        try {
            // Check if old playlist database exists
            if (!getDatabasePath("playlist.db").exists()) {
                return;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Copy playlist rows from the old database to new one, on the thread that refreshes the selection after it
        CompositeDisposable migrationDisposables = new CompositeDisposable();
        Completable.create(this::copyPlaylistRows)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        migrationDisposables.add(disposable);
                    }

                    @Override
                    public void onComplete() {
                        migrationDisposables.dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        migrationDisposables.dispose();
                    }
                });
    }

    /**
     * Same pattern as migratePlaylists but on the io scheduler, so this copy is not ordered with
     * the playlist sync on the single-thread scheduler.
     */
    private void migrateEpgSources() {
        try {
            // Check if old EPG source database exists
            if (!getDatabasePath("epg_source.db").exists()) {
                return;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Copy EPG source rows from the old database to new one
        CompositeDisposable migrationDisposables = new CompositeDisposable();
        Completable.create(this::copyEpgSourceRows)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        migrationDisposables.add(disposable);
                    }

                    @Override
                    public void onComplete() {
                        migrationDisposables.dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        migrationDisposables.dispose();
                    }
                });
    }

    /**
     * The cleared flag is stored only on success, so a failed or interrupted clear is attempted
     * again on the next creation.
     */
    private void clearEpgDataOnce() {
        // Skip if the EPG data was already cleared
        if (PreferenceStore.isEpgCacheCleared()) {
            return;
        }

        CompositeDisposable clearDisposables = new CompositeDisposable();
        Completable.create(this::clearEpgData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        PreferenceStore.setEpgCacheCleared();
                        clearDisposables.dispose();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        clearDisposables.add(disposable);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        clearDisposables.dispose();
                    }
                });
    }

    /**
     * Runs on an io thread. The dispose check only covers disposal before the work starts; once
     * clearAll begins, it runs to the end.
     */
    private void clearEpgData(CompletableEmitter emitter) throws Throwable {
        if (emitter.isDisposed()) {
            return;
        }

        EpgDatabase.getInstance(this).epgSourceDao().clearAll();
        emitter.onComplete();
    }

    /**
     * The window is focusable with a transparent background drawable, so it takes key input and
     * can be closed by touching outside it. The playlistPopup view is removed from its layout
     * parent before becoming the content view, because a view can have only one parent; this means
     * the method can run only once.
     */
    private PopupWindow createPlaylistPopup() {
        // Get access to playlist name and source
        playlistNameView = binding.playlistSelector.findViewById(R.id.playlist_list_name);
        playlistSrcView = binding.playlistSelector.findViewById(R.id.playlist_list_src);

        // Init popup view
        PopupWindow window = new PopupWindow(this);
        window.setElevation(0);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setAnimationStyle(R.style.PopupWindowAnimation);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // Set onClick listener for the close button inside popup layout
        binding.playlistPopupClose.setOnClickListener(this::dismissPopupWindow);

        // Set popup window contentView
        ((ViewGroup) binding.playlistPopup.getParent()).removeView(binding.playlistPopup);
        window.setContentView(binding.playlistPopup);

        return window;
    }

    /**
     * Passes the current billing manager to the bottom sheet and shows it without a tag.
     */
    private void showPremiumDialog() {
        SupportBottomSheet.newInstance(billingManager, true)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * When URLs are hidden, the source label is hidden and the name gets an 8 dp bottom margin in
     * its place; otherwise the margin is 0. The margin is edited in place on the existing layout
     * params.
     */
    private void updateSelectedPlaylistLabels() {
        // Hide source label and adjust the name's bottom margin if needed
        if (AppUtils.isPlaylistUrlHidden(this)) {
            playlistSrcView.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams lp =
                    (ConstraintLayout.LayoutParams) playlistNameView.getLayoutParams();
            lp.bottomMargin = DensityUtils.dpToPx(this, 8);
        } else {
            playlistSrcView.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams lp =
                    (ConstraintLayout.LayoutParams) playlistNameView.getLayoutParams();
            lp.bottomMargin = 0;
        }

        // Get currently selected playlist data from shared preferences
        Playlist selectedPlaylist = PrefsHelper.getDefaultPlaylist();

        playlistNameView.setText(selectedPlaylist.getName());
        playlistSrcView.setText(selectedPlaylist.getUrl());
    }

    /**
     * Posted by onBackPressed to run 2000 ms after the first press, ending the exit window.
     */
    private void resetBackPressFlag() {
        exitPending = false;
    }

    /**
     * The mode is stored first; the fragment then re-applies its layout and reloads its groups.
     * When the fragment is null, only the stored mode changes.
     */
    private void setViewMode(int mode) {
        // Set view mode to shared preferences
        PrefsHelper.setGroupViewMode(mode);

        // Refresh groups layout depending on the view mode flag
        if (groupFragment != null) {
            groupFragment.applyViewMode();
            groupFragment.reloadGroups();
        }
    }

    /**
     * An IllegalStateException from closing the helper is logged and ignored, so onCreate goes on
     * to the migrations.
     */
    private void closeDatabases() {
        // Close database connections
        PlaylistDatabase.closeInstance();
        try {
            PlaylistDatabaseHelper.getInstance(this).close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the empty query without submitting and collapses the toolbar action view. The collapse
     * runs onMenuItemActionCollapse, which shows the hidden menu items again.
     */
    private void clearSearchQuery() {
        // Clear search query text
        AppUtils.hideKeyboard(this, searchTextView);

        if (searchView != null) {
            searchView.setQuery("", false);
            binding.toolbar.collapseActionView();
        }
    }

    /**
     * Ends any previous connection before creating the new one, so only one client stays
     * connected. The new manager reports through BillingCallback.
     */
    private BillingManager createBillingManager() {
        // Release previously created billing manager if it exists
        if (billingManager != null) {
            billingManager.endConnection();
        }

        // Create new billing manager instance
        return new BillingManager(this, new BillingCallback());
    }

    /**
     * Already-premium users get no ads. Premium devices are granted premium by writing the flag
     * and security code. Other non-TV devices initialize MobileAds, whose callback loads a
     * rewarded ad. TV devices that aren't premium do neither.
     */
    private void checkPremiumStatus() {
        // Check user's premium status
        boolean premium = false;
        if (PreferenceStore.isPrfpEnabled()) {
            premium = PreferenceStore.getSecurityCode().equals(Keys.premiumSecurityCode());
        }
        if (premium) {
            return;
        }

        // Check for premium device status
        if (AppUtils.isPremiumDevice(MainActivity.this)) {
            PreferenceStore.setPrfpEnabled(true);
            PreferenceStore.setSecurityCode(Keys.premiumSecurityCode());
        } else if (!AppUtils.isTvDevice(MainActivity.this)) {
            MobileAds.initialize(this, this::onAdsInitialized);
        }
    }

    /**
     * A vertical linear list with divider decoration. The adapter is created with an empty list
     * and the constant 1.
     */
    private void setupPlaylistList() {
        // Init RecyclerView instance and set layout manager to it
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        binding.playlistList.setLayoutManager(layoutManager);
        binding.playlistList.addItemDecoration(
                new DividerDecoration(this,
                        LinearLayoutManager.VERTICAL,
                        false));

        // Set adapter with an empty arraylist (data will be updated when
        // loaded in background thread in onResume method)
        playlistAdapter = new PlaylistAdapter(this, new ArrayList<>(), 1);
        binding.playlistList.setAdapter(playlistAdapter);
    }

    /**
     * The group content starts fully transparent. onPlaylistSelectorClick fades it to 0.8 when the
     * popup opens, and onPopupDismissed fades it back to 0.
     */
    private void setupPlaylistPopup() {
        // Assign popup window to the variable
        popupWindow = createPlaylistPopup();

        // Set alpha to the group content
        binding.groupContent.setAlpha(0f);

        popupWindow.setOnDismissListener(this::onPopupDismissed);
        binding.playlistSelector.setOnClickListener(this::onPlaylistSelectorClick);
    }

    /**
     * The default title is hidden because the layout's own toolbarTitle view is used instead, and
     * onConfigurationChanged aligns it. The popup theme follows the layout direction.
     */
    private void setupToolbar() {
        // Set the toolbar as support action bar
        setSupportActionBar(binding.toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Set the popup theme depending on the layout direction
        if (AppUtils.isRtl(MainActivity.this)) {
            binding.toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_RTL);
        } else {
            binding.toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_LTR);
        }
    }

    /**
     * Runs when MobileAds initialization finishes. The status is not inspected, so the ad manager
     * is created and loading starts in every case.
     */
    private void onAdsInitialized(InitializationStatus status) {
        // Load rewarded ad
        rewardedAdHelper = new RewardedAdManager(MainActivity.this);
        rewardedAdHelper.loadRewardedAd();
    }

    /**
     * Reverses what onPlaylistSelectorClick did. toggleArrow is called both on show and on
     * dismiss, so the arrow returns to its first state.
     */
    private void onPopupDismissed() {
        // Reset background of playlist selector and hide
        // animated content view
        binding.playlistSelector.setBackgroundResource(R.drawable.cell_background_blue);
        binding.groupContent.animate().alpha(0f).start();
        binding.playlistSelector.toggleArrow();
    }

    /**
     * Acts only while the popup is closed. The height is recomputed from the space available below
     * the selector each time before it is shown as a drop-down.
     */
    private void onPlaylistSelectorClick(View view) {
        if (!popupWindow.isShowing()) {
            // Clear search query
            clearSearchQuery();

            // Change playlist selector background resource
            view.setBackgroundColor(getResources().getColor(R.color.colorCharcoalGrey));

            // Set alpha to the group content and show popup window
            // as drop down view
            binding.groupContent.animate().alpha(0.8f).start();
            binding.playlistSelector.toggleArrow();
            popupWindow.setHeight(popupWindow.getMaxAvailableHeight(view));
            popupWindow.showAsDropDown(view);
        }
    }

    /**
     * The stored selection is kept only if its URL is non-empty, its status is enabled and its
     * source is readable; otherwise the DAO's default is selected. The result is written back to
     * preferences. Example: if the stored playlist's source can't be read, selectDefault runs, the
     * URL changes, and the current group and channel are cleared.
     */
    private void syncPlaylistsWithDatabase(CompletableEmitter emitter) throws Throwable {
        if (emitter.isDisposed()) {
            return;
        }

        // Get playlist that is selected at the moment from shared preferences
        Playlist selectedPlaylist = PrefsHelper.getDefaultPlaylist();

        // Reload the selected playlist from the database
        PlaylistDao dao =
                PlaylistDatabase.getInstance(this).playlistDao();
        // Clears the previous selection before picking one, so the old playlist is no longer
        // marked selected.
        dao.clearSelection();
        if (!selectedPlaylist.getUrl().isEmpty()
                && selectedPlaylist.isStatusEnabled()
                && PrefsHelper.canReadSource(this, selectedPlaylist.getUrl())) {
            dao.selectById(selectedPlaylist.getPlaylistId());
        } else {
            dao.selectDefault();
        }

        // Store the selected playlist in shared preferences
        PrefsHelper.setDefaultPlaylist(dao.getSelected());

        // Check if the selected playlist changed
        Playlist newSelectedPlaylist = PrefsHelper.getDefaultPlaylist();

        // A change is detected by comparing URLs, not playlist ids. Login data is cleared only
        // when AppUtils says so, while group and channel are always reset on a change.
        if (!selectedPlaylist.getUrl().equals(newSelectedPlaylist.getUrl())) {
            // Clear login data if needed
            if (AppUtils.shouldClearLoginData(this)) {
                PreferenceStore.clearLoginData();
            }

            PrefsHelper.clearCurrentGroup();
            PrefsHelper.clearCurrentChannel();
        }

        emitter.onComplete();
    }

    /**
     * A null DAO result becomes an empty list, so the adapter always receives a list. Removal
     * loops over a copy, so the original list can shrink during the loop. Example: three playlists
     * with one unreadable source yield two.
     */
    private void fetchValidPlaylists(SingleEmitter<List<Playlist>> emitter) throws Throwable {
        if (emitter.isDisposed()) {
            return;
        }

        // Get all playlists from the playlist database
        List<Playlist> playlists = PlaylistDatabase.getInstance(this).playlistDao().getAllPlaylists();

        // If there are no playlists - create an empty list to populate
        // playlist adapter
        if (playlists == null) {
            playlists = new ArrayList<>();
        } else {
            List<Playlist> playlistsCopy = new ArrayList<>(playlists);

            // Skip playlists whose source is not available
            for (Playlist p : playlistsCopy) {
                if (!PrefsHelper.canReadSource(this, p.getUrl())) {
                    playlists.remove(p);
                }
            }
        }

        emitter.onSuccess(playlists);
    }

    /**
     * Copies every row of the legacy epg_source table, trimming name and URL, and passes 0 as the
     * third constructor argument. The old database is deleted after the loop even when it had no
     * rows.
     */
    private void copyEpgSourceRows(CompletableEmitter emitter) throws Throwable {
        if (emitter.isDisposed()) {
            return;
        }

        // Copy epg source rows from the old database
        EpgDatabaseHelper helper = EpgDatabaseHelper.getInstance(this);
        Cursor cursor = helper.getWritableDatabase()
                .rawQuery("SELECT * FROM epg_source", null);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                // Read EPG source data
                String sourceName = AppUtils.trimOrEmpty(cursor.getString(
                        cursor.getColumnIndex("epg_name")));
                String sourceUrl = AppUtils.trimOrEmpty(cursor.getString(
                        cursor.getColumnIndex("epg_source")));
                int updateDays = cursor.getInt(
                        cursor.getColumnIndex("epg_update_days"));
                // Only a stored status of exactly 1 counts as enabled; any other value gives a
                // disabled source.
                boolean isEnabled = (cursor.getInt(cursor.getColumnIndex("epg_status"))) == 1;

                // Add EPG source to the new database
                EpgSource epgSource =
                        new EpgSource(sourceName, sourceUrl, 0, updateDays, isEnabled);
                EpgDatabase.getInstance(this).epgSourceDao().insert(epgSource);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        // Remove old EPG source database
        this.deleteDatabase("epg_source.db");

        emitter.onComplete();
    }

    /**
     * Each legacy row is inserted as an enabled playlist of type 3. An isDefault value of 1 marks
     * the default, and any other value does not. After copying, both "playlist.db" and
     * "cache-data" are deleted.
     */
    private void copyPlaylistRows(CompletableEmitter emitter) throws Throwable {
        if (emitter.isDisposed()) {
            return;
        }

        // Copy playlist rows from the old database
        PlaylistDatabaseHelper helper = PlaylistDatabaseHelper.getInstance(this);
        Cursor cursor =
                helper.getWritableDatabase().rawQuery("SELECT * FROM playlists", null);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                // Read playlist data
                String pName = AppUtils.trimOrEmpty(cursor.getString(
                        cursor.getColumnIndex("playlist_name")));
                String pSrc = AppUtils.trimOrEmpty(cursor.getString(
                        cursor.getColumnIndex("playlist_src")));
                String pUserAgent = AppUtils.trimOrEmpty(cursor.getString(
                        cursor.getColumnIndex("playlist_user_agent")));
                int pArchiveType = cursor.getInt(
                        cursor.getColumnIndex("playlist_archive_type"));
                int pArchiveDays = cursor.getInt(
                        cursor.getColumnIndex("playlist_archive_days"));
                int pArchiveDaysMax = cursor.getInt(
                        cursor.getColumnIndex("playlist_archive_days_max"));
                boolean isDefault =
                        (cursor.getInt(cursor.getColumnIndex("isDefault"))) == 1;

                // Add playlist to the new database
                Playlist playlist = Playlist.builder()
                        .setName(pName)
                        .setUrl(pSrc)
                        .setUserAgent(pUserAgent)
                        .setArchiveType(pArchiveType)
                        .setArchiveDays(pArchiveDays)
                        .setArchiveDaysMax(pArchiveDaysMax)
                        .setDefault(isDefault)
                        .setStatusEnabled(true)
                        .setType(3)
                        .build();
                PlaylistDatabase.getInstance(this).playlistDao().insert(playlist);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        // Remove old playlists database
        this.deleteDatabase("playlist.db");

        // Remove old cache database
        this.deleteDatabase("cache-data");

        emitter.onComplete();
    }

    /**
     * onBillingReady asks the manager to restore purchases, and the result comes back through
     * onPurchasesUpdated.
     */
    class BillingCallback implements BillingManager.BillingListener {
        @Override
        public void onBillingReady() {
            if (billingManager != null) {
                billingManager.restorePurchases();
            }
        }

        /**
         * Only a purchase with SKU "fullscreen" counts, and the first match ends the loop. A user
         * not yet premium gets the flag, the code, a thank-you toast and a new billing manager.
         * With no match, premium is revoked, and the code is emptied only if it isn't locked.
         * Example: [other, fullscreen] grants premium, while [] revokes it.
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            boolean premium = false;
            for (Purchase purchase : purchases) {
                // Check the purchase
                if (!purchase.getSku().equals("fullscreen")) {
                    continue;
                }

                premium = true;

                boolean isPremium = false;
                if (PreferenceStore.isPrfpEnabled()) {
                    isPremium = PreferenceStore.getSecurityCode().equals(Keys.premiumSecurityCode());
                }
                if (!isPremium) {
                    PreferenceStore.setPrfpEnabled(true);
                    PreferenceStore.setSecurityCode(Keys.premiumSecurityCode());
                    AppUtils.showToast(MainActivity.this,
                            getString(R.string.billing_thank_you), Toast.LENGTH_LONG);

                    billingManager = createBillingManager();
                }

                break;
            }

            if (!premium) {
                PreferenceStore.setPrfpEnabled(false);
                if (!PreferenceStore.isSecurityCodeLocked()) {
                    PreferenceStore.setSecurityCode("");
                }
            }

            clearContentContainer();
        }
    }
}
