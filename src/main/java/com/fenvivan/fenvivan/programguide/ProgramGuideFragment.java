/*
 * Shows the program guide for one channel as a list, hosted by either the channel details screen
 * or the channel list screen. loadGuide first fetches extended EPG data for the channel on an IO
 * thread with RxJava. Back on the main thread it builds a ProgramAdapter and starts loader 5. That
 * loader's ProgramLoader result fills the list and scrolls it to the active program, and the
 * loader is then destroyed. Clicks and long clicks branch on the host activity's type: play the
 * program, open the details screen, ask live or archive through MultipleButtonsDialog, or show the
 * program's details. newInstance must set the fields before the view is created, because the
 * lifecycle methods read them directly.
 */
package com.fenvivan.fenvivan.programguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.SwipeGestureListener;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.channelList.ChannelListActivity;
import com.fenvivan.fenvivan.databinding.FragmentProgramGuideBinding;
import com.fenvivan.fenvivan.dialogs.MultipleButtonsDialog;
import com.fenvivan.fenvivan.dialogs.TranslationDetailsDialog;
import com.fenvivan.fenvivan.epg.EpgProgram;
import com.fenvivan.fenvivan.groups.ChannelGroup;
import com.fenvivan.fenvivan.m3u.PlaylistImporter;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PlayerFactory;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class ProgramGuideFragment extends Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<List<EpgProgram>>,
        MultipleButtonsDialog.MultipleButtonsListener {

    /**
     * Set in onCreateView and nulled in onDestroyView, so every method that touches views assumes
     * it is run between those two calls.
     */
    private FragmentProgramGuideBinding binding;

    /**
     * Host passed to newInstance; whether it is a ChannelDetailsActivity or a ChannelListActivity
     * decides what gestures, clicks and dialogs do.
     */
    private Activity activity;
    private ChannelGroup group;
    /**
     * Replaced by initAdapterAndLoader and filled with the clicked program's title, times and
     * duration before playback or hand-off.
     */
    private Channel channel;

    /**
     * Holds the pending EPG fetch of loadGuide; cleared at each reload and disposed in
     * onDestroyView.
     */
    private io.reactivex.rxjava3.disposables.CompositeDisposable compositeDisposable;

    private ProgramAdapter adapter;
    /**
     * Compared with the channel's own playlist URL and name in matchesSource, and also passed to
     * ProgramAdapter.
     */
    private String playlistUrl;
    private String playlistName;

    /**
     * True when the channel has at least one archive day; set in initAdapterAndLoader and used to
     * offer archive playback.
     */
    private boolean archiveEnabled;

    /**
     * Player container size from newInstance, used to measure a row and center the active program
     * vertically.
     */
    private int height;
    private int width;

    /**
     * loadGuide posts showProgressRunnable with a delay. It is removed on results, on reload
     * and in onDestroyView.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the progress overlay and moves focus onto it while the guide is still loading.
     */
    private final Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            binding.progressContainer.setVisibility(View.VISIBLE);
            binding.progressContainer.requestFocus();
        }
    };

    /**
     * Arguments are kept in fields through storeArguments, not in a Bundle.
     */
    public static ProgramGuideFragment newInstance(Activity activity, int playerContainerHeight, int playerContainerWidth,
                                                   Channel channel, ChannelGroup group, String playlistUrl,
                                                   String playlistName) {
        ProgramGuideFragment fragment = new ProgramGuideFragment();
        fragment.storeArguments(activity, playerContainerHeight, playerContainerWidth, channel, group, playlistUrl,
                playlistName);
        return fragment;
    }

    private EpgProgram getEpgItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Picks the active program, then centers it in the list. Example: height 600 and a measured
     * row height of 80 give offset 300 - 40 = 260, so that row is placed 260 px from the top. When
     * the offset is zero or less, the list is not moved at all.
     */
    private void scrollToCurrentProgram(List<EpgProgram> programs) {
        Channel activeChannel = PrefsHelper.getCurrentChannel();

        EpgProgram activeProgram = null;

        binding.programList.requestFocus();

        // On the details screen with a channel from the same playlist, the active program is the
        // one whose start time equals the stored playing channel's program start.
        if (matchesSource() && (activity instanceof ChannelDetailsActivity)) { // Select a program that matches the active (playing) program on the media screen
            for (EpgProgram program : programs) {
                if (program.getStartTime() == activeChannel.getProgramStart()) {
                    activeProgram = program;
                    break;
                }
            }
            // The title fallback runs only when no start time matched and the playing title is a
            // real one, not the no-data text.
            if ((activeProgram == null) && !activeChannel.getProgramTitle().contains(getString(R.string.no_data))) {
                for (EpgProgram program : programs) {
                    if (AppUtils.trimOrEmpty(program.getTitle()).equals(activeChannel.getProgramTitle())) {
                        activeProgram = program;
                        break;
                    }
                }
            }
        } else { // Other cases: select the program that is running now
            for (EpgProgram program : programs) {
                // Both bounds are inclusive, so a program ending exactly now still counts as
                // running; the first match in list order wins.
                if ((program.getStartTime() <= AppUtils.nowSeconds()) && (program.getEndTime() >= AppUtils.nowSeconds())) {
                    activeProgram = program;
                    break;
                }
            }
        }

        // A negative position means the active program is not in the adapter, so the list jumps to
        // its last row instead.
        int position = adapter.getPosition(activeProgram);
        if (position > -1) { // activeProgram is available in adapter
            // Builds a throwaway row at the exact container width and unbounded height, only to
            // learn its height.
            View item = adapter.getView(position, null, binding.programList);
            item.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int itemHeight = item.getMeasuredHeight();

            int offset = (height / 2) - (itemHeight / 2);
            if (offset > 0) {
                binding.programList.setSelectionFromTop(position, offset);
            }
        } else { // Scroll to bottom if activeProgram is not available in adapter
            binding.programList.setSelection(programs.size() - 1);
        }
    }

    private void storeArguments(Activity activity, int playerContainerHeight, int playerContainerWidth, Channel channel,
                                ChannelGroup group, String playlistUrl, String playlistName) {
        this.activity = activity;

        this.playlistUrl = playlistUrl;
        this.playlistName = playlistName;

        this.channel = channel;
        this.group = group;

        this.height = playerContainerHeight;
        this.width = playerContainerWidth;
    }

    private void setListeners() {
        // The lambdas only forward to the private handlers so they can be read and changed in one
        // place.
        binding.programList.setOnItemClickListener((parent, view, position, id) -> onProgramClick(parent, view, position, id));
        binding.programList.setOnItemLongClickListener((parent, view, position, id) -> onProgramLongClick(parent, view, position, id));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {
        // Swipe gestures exist only on the details screen: a left fling calls switchTab(true), a
        // right fling calls switchTab(false).
        if (activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity detailsActivity = (ChannelDetailsActivity) activity;
            binding.programList.setOnTouchListener(new View.OnTouchListener() {
                private final GestureDetector gestureDetector = new GestureDetector(ProgramGuideFragment.this.activity, new SwipeGestureListener() {
                    @Override
                    public boolean onFlingDirection(Direction direction) {
                        if (direction == Direction.left) { // Swipe left
                            detailsActivity.tabsDialog.switchTab(true);
                        }
                        if (direction == Direction.right) { // Swipe right
                            detailsActivity.tabsDialog.switchTab(false);
                        }
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Returning false leaves the event to the list, so scrolling and item clicks
                    // still work alongside swipe detection.
                    return false;
                }
            });
            // The empty text gets the same detector, so tabs can still be switched by swiping when
            // no guide is shown.
            binding.emptyText.setOnTouchListener(new View.OnTouchListener() {
                private final GestureDetector gestureDetector = new GestureDetector(ProgramGuideFragment.this.activity, new SwipeGestureListener() {
                    @Override
                    public boolean onFlingDirection(Direction direction) {
                        if (direction == Direction.left) { // Swipe left
                            detailsActivity.tabsDialog.switchTab(true);
                        }
                        if (direction == Direction.right) { // Swipe right
                            detailsActivity.tabsDialog.switchTab(false);
                        }
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }
    }

    /**
     * Handles a short tap: past and current programs are played or handed to the details screen,
     * while upcoming programs only show their details.
     */
    private void onProgramClick(AdapterView<?> parent, View view, int position, long id) {
        EpgProgram program = adapter.getItem(position);

        if ((program != null) && (activity != null)) {
            boolean programIsNow = false;
            // Same inclusive running-now test as in scrollToCurrentProgram.
            if ((program.getStartTime() <= AppUtils.nowSeconds()) && (program.getEndTime() >= AppUtils.nowSeconds())) {
                programIsNow = true;
            }

            if (activity instanceof ChannelDetailsActivity) {
                ChannelDetailsActivity detailsActivity = (ChannelDetailsActivity) activity;

                // The tap is ignored until the details screen has its player and player view.
                if (detailsActivity.player == null || detailsActivity.playerView == null) {
                    return;
                }

                // Copies the program into the channel so playback targets it; duration is end
                // minus start in seconds, narrowed to int.
                if (AppUtils.nowSeconds() > program.getEndTime() || programIsNow) {
                    channel.setProgramTitle(AppUtils.trimOrEmpty(program.getTitle()));
                    channel.setProgramDescription(AppUtils.trimOrEmpty(program.getDescription()));
                    channel.setProgramStart(program.getStartTime());
                    channel.setProgramEnd(program.getEndTime());

                    int programDuration = (int) (program.getEndTime() - program.getStartTime());
                    channel.setProgramDuration(programDuration);

                    // For a running program with archive, the user chooses live or start-over; the
                    // answer comes back through onFirstButtonClicked or onSecondButtonClicked via
                    // the target fragment.
                    if (programIsNow && archiveEnabled) { // current program
                        MultipleButtonsDialog dialog = new MultipleButtonsDialog(false);
                        dialog.setTargetFragment(this, 0);
                        dialog.show(getFragmentManager(), null);
                    } else { // past program, or archive not available
                        detailsActivity.playChannel(channel, group, archiveEnabled);
                        detailsActivity.tabsDialog.dismiss();
                    }
                } else { // upcoming program
                    // dialogShowing stops a second details dialog from stacking; the dismissal
                    // callback resets it.
                    if (detailsActivity.dialogShowing) {
                        return;
                    }
                    detailsActivity.dialogShowing = true;

                    // Hides the player controls while the details dialog is up.
                    detailsActivity.setControlsVisibility(false, 0.0f, 5000);

                    DialogFragment dialog = TranslationDetailsDialog.newInstanceWithoutPlayer(
                            detailsActivity.archiveMode, program.getTitle(), program.getDescription(),
                            dismissedDialog -> detailsActivity.dialogShowing = false);

                    dialog.show(getChildFragmentManager(), null);
                }
            }

            // On the channel list, playback happens on the details screen, so the channel is
            // stored before that screen opens.
            if (activity instanceof ChannelListActivity) {
                ChannelListActivity listActivity = (ChannelListActivity) activity;

                if (AppUtils.nowSeconds() > program.getEndTime() || programIsNow) {
                    channel.setProgramTitle(AppUtils.trimOrEmpty(program.getTitle()));
                    channel.setProgramDescription(AppUtils.trimOrEmpty(program.getDescription()));
                    channel.setProgramStart(program.getStartTime());
                    channel.setProgramEnd(program.getEndTime());

                    int programDuration = (int) (program.getEndTime() - program.getStartTime());
                    channel.setProgramDuration(programDuration);

                    if (programIsNow && archiveEnabled) { // current program
                        MultipleButtonsDialog dialog = new MultipleButtonsDialog(false);
                        dialog.setTargetFragment(this, 0);
                        dialog.show(getFragmentManager(), null);
                    } else { // past program, or archive not available
                        // Stores the archive flag on the channel so the details screen can read it
                        // back from PrefsHelper.
                        channel.setArchiveRequested(archiveEnabled);
                        // Save channel information to use it on the details screen
                        PrefsHelper.setCurrentChannel(channel);

                        Intent intent = new Intent(listActivity, ChannelDetailsActivity.class);
                        listActivity.startActivity(intent);
                    }
                } else { // upcoming program
                    if (listActivity.dialogShowing) {
                        return;
                    }
                    listActivity.dialogShowing = true;

                    DialogFragment dialog = TranslationDetailsDialog.newInstanceWithoutPlayer(
                            false, program.getTitle(), program.getDescription(),
                            dismissedDialog -> listActivity.dialogShowing = false);
                    dialog.show(getChildFragmentManager(), null);
                }
            }
        } else {
            // Reached when the tapped row has no program or the fragment has no host activity.
            AppUtils.showToast(activity, getString(R.string.source_unexpected_error), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns true when it showed a details dialog, and false when another dialog is already open
     * or the host is neither supported activity.
     */
    private boolean onProgramLongClick(AdapterView<?> parent, View view, int position, long id) {
        EpgProgram activeProgram;
        EpgProgram program = getEpgItem(position);
        // A row without a program gives an empty title and description and a date of 0.
        String title = (program != null) ? program.getTitle() : "";
        String description = (program != null) ? program.getDescription() : "";
        long date = (program != null) ? program.getStartTime() : 0;

        if (activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity detailsActivity = (ChannelDetailsActivity) activity;

            if (detailsActivity.dialogShowing) {
                return false;
            }
            detailsActivity.dialogShowing = true;

            String activeTitle = "";
            String activeDescription = "";
            long activeDate = 0;

            // The active program is found only when the channel is from the same playlist, by
            // start time equal to the stored playing channel's start; otherwise the active fields
            // stay empty and 0.
            if (matchesSource()) {
                List<EpgProgram> programs = adapter.getAllPrograms();

                for (EpgProgram item : programs) {
                    if (item.getStartTime() == PrefsHelper.getCurrentChannel().getProgramStart()) {
                        activeProgram = item;

                        activeTitle = activeProgram.getTitle();
                        activeDescription = activeProgram.getDescription();
                        activeDate = activeProgram.getStartTime();
                        break;
                    }
                }
            }

            detailsActivity.setControlsVisibility(false, 0.0f, 5000);

            // On the details screen the dialog gets the player and shows the long-pressed program
            // next to the active one.
            DialogFragment dialog = TranslationDetailsDialog.newInstance(
                    PlayerFactory.getPlayer(), detailsActivity.archiveMode,
                    title, description, date,
                    activeTitle, activeDescription, activeDate,
                    detailsActivity.timeshiftEnabled, detailsActivity.timeshiftEnabled,
                    dismissedDialog -> detailsActivity.dialogShowing = false);
            dialog.show(detailsActivity.getSupportFragmentManager(), null);

            return true;
        }

        if (activity instanceof ChannelListActivity) {
            ChannelListActivity listActivity = (ChannelListActivity) activity;

            if (listActivity.dialogShowing) {
                return false;
            }
            listActivity.dialogShowing = true;

            DialogFragment dialog = TranslationDetailsDialog.newInstanceWithoutPlayer(
                    false, title, description,
                    dismissedDialog -> listActivity.dialogShowing = false);
            dialog.show(listActivity.getSupportFragmentManager(), null);

            return true;
        }

        return false;
    }

    /**
     * Runs on the IO scheduler and skips the load when the subscription is already disposed;
     * anything loadEpgForChannel throws goes to the observer's onError.
     */
    private void fetchChannelInfo(Channel channel, io.reactivex.rxjava3.core.SingleEmitter<Channel> emitter) throws Throwable {
        if (!emitter.isDisposed()) {
            Channel extendedChannel = PlaylistImporter.loadEpgForChannel(activity, channel);
            emitter.onSuccess(extendedChannel);
        }
    }

    /**
     * A null channel keeps the previous channel and archive flag. A fresh empty adapter is set,
     * then loader 5 is created, or restarted when it still exists, so it reads the current
     * channel.
     */
    private void initAdapterAndLoader(Channel channel) {
        if (channel != null) {
            this.channel = channel;
            this.archiveEnabled = this.channel.getArchiveDays() > 0;
        }

        if (activity != null) {
            adapter = new ProgramAdapter(activity, new ArrayList<>(), archiveEnabled,
                    this.channel.getPlaylistUrl(), this.channel.getPlaylistName(),
                    playlistUrl, playlistName);
            binding.programList.setAdapter(adapter);

            // Every loader call in this class uses id 5, including the one in onLoadFinished after results
            // arrive.
            if (androidx.loader.app.LoaderManager.getInstance(this).getLoader(5) == null) {
                androidx.loader.app.LoaderManager.getInstance(this).initLoader(5, null, this);
            } else {
                androidx.loader.app.LoaderManager.getInstance(this).restartLoader(5, null, this);
            }
        }
    }

    /**
     * Both the playlist URL and the name must equal the values from newInstance.
     */
    private boolean matchesSource() {
        return this.channel.getPlaylistUrl().equals(this.playlistUrl) &&
                this.channel.getPlaylistName().equals(this.playlistName);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<List<EpgProgram>> loader, List<EpgProgram> data) {
        binding.emptyText.setText("");
        if (adapter != null) {
            adapter.clear();
        }
        handler.removeCallbacks(showProgressRunnable);
        binding.progressContainer.setVisibility(View.GONE);

        if (data != null && !data.isEmpty()) {
            adapter.addAll(data);
            // Scrolling needs the rows already in the adapter, because it asks the adapter for the
            // active program's position.
            scrollToCurrentProgram(data);
        } else {
            binding.emptyText.setText(R.string.epg_not_available);

            // On the channel list, focus is not pulled to the empty text; on the details screen it
            // is.
            if (activity instanceof ChannelListActivity) {
                binding.emptyText.clearFocus();
            } else {
                binding.emptyText.requestFocus();
            }
        }
        androidx.loader.app.LoaderManager.getInstance(this).destroyLoader(5);
    }

    @Override
    public androidx.loader.content.Loader<List<EpgProgram>> onCreateLoader(int id, Bundle args) {
        // Reads channel at creation time, so the loader uses the EPG id set by loadGuide's fetch.
        return new ProgramLoader(activity, channel.getArchiveDays(), channel.getEpgChannelId());
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<List<EpgProgram>> loader) {
        // Drops the rows of a loader whose data is no longer valid.
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must exist before loadGuide runs, because its subscriber passes the subscription to
        // compositeDisposable as soon as it subscribes.
        compositeDisposable = new io.reactivex.rxjava3.disposables.CompositeDisposable();

        // Makes the list show emptyText whenever the adapter has no rows.
        binding.programList.setEmptyView(binding.emptyText);
        loadGuide(channel);
        setListeners();
        setupTouchListeners();
    }

    /**
     * Restarts the whole guide for a channel. It resets the progress timer, empties the list and
     * drops the previous fetch, then fetches EPG data and starts the loader.
     */
    public void loadGuide(Channel channel) {
        // Reset state
        handler.removeCallbacks(showProgressRunnable);
        if (binding.progressContainer != null) {
            binding.progressContainer.setVisibility(View.GONE);
        }

        // Show the progress bar after a 0.5s delay
        handler.postDelayed(showProgressRunnable, 500);

        binding.emptyText.setText("");
        if (adapter != null) {
            adapter.clear();
        }
        // Detaching the adapter keeps old rows hidden until initAdapterAndLoader sets a new one.
        binding.programList.setAdapter(null);

        binding.emptyText.requestFocus();

        // Clearing cancels an earlier pending fetch so its late result can't start the loader for
        // an older channel; clear, unlike dispose, leaves the container usable.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.clear();
        }

        // The fetch runs on an IO thread and delivers its result on the main thread, where views
        // and loaders can be touched.
        io.reactivex.rxjava3.core.Single.<Channel>create(emitter -> fetchChannelInfo(channel, emitter))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.rxjava3.core.SingleObserver<Channel>() {
                    @Override
                    public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable disposable) {
                        compositeDisposable.add(disposable);
                    }

                    @Override
                    public void onSuccess(Channel extendedChannel) {
                        // Put epgId to initialize the program loader
                        channel.setEpgChannelId(extendedChannel.getEpgChannelId());
                        // Only EPG fields are copied from the fetched channel; the rest of the
                        // passed channel is kept.
                        channel.setEpgName(extendedChannel.getEpgName());

                        // The fetched title is used only when the channel has none.
                        if (channel.getTitle().isEmpty()) {
                            channel.setTitle(extendedChannel.getTitle());
                        }

                        initAdapterAndLoader(channel);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed fetch still loads the guide with whatever EPG id the channel
                        // already has.
                        initAdapterAndLoader(channel);
                    }
                });
    }

    // The following two methods handle user actions triggered from the archive selection dialog
    @Override
    public void onFirstButtonClicked(DialogFragment dialog) {
        // Archive-from-start choice: the list screen stores the channel with archive requested and
        // opens the details screen, while the details screen plays the channel with archive.
        if (activity instanceof ChannelListActivity) {
            channel.setArchiveRequested(true);
            // Save channel information to use it on the details screen
            PrefsHelper.setCurrentChannel(channel);

            Intent intent = new Intent(activity, ChannelDetailsActivity.class);
            startActivity(intent);
        }
        if (activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity detailsActivity = (ChannelDetailsActivity) activity;

            detailsActivity.playChannel(channel, group, true);
            detailsActivity.tabsDialog.dismiss();
        }
        dialog.dismiss();
    }

    @Override
    public void onSecondButtonClicked(DialogFragment dialog) {
        // Live choice: same routing as the first button but without archive.
        if (activity instanceof ChannelListActivity) {
            channel.setArchiveRequested(false);
            // Save channel information to use it on the details screen
            PrefsHelper.setCurrentChannel(channel);

            Intent intent = new Intent(activity, ChannelDetailsActivity.class);
            startActivity(intent);
        }
        if (activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity detailsActivity = (ChannelDetailsActivity) activity;

            detailsActivity.playChannel(channel, group, false);
            detailsActivity.tabsDialog.dismiss();
        }
        dialog.dismiss();
    }

    @Override
    public void onButtonsReady(Button firstButton, Button secondButton) {
        // The first button starts the archive from the beginning and the second plays live,
        // matching the two handlers above.
        firstButton.setText(R.string.archive_from_beginning);
        secondButton.setText(R.string.media_tab_item_live);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the binding so later lifecycle steps can reach the list, empty text and progress
        // views.
        binding = FragmentProgramGuideBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Dispose, unlike clear, refuses later additions, so onActivityCreated makes a new
        // container.
        super.onDestroyView();
        if (adapter != null) {
            adapter.clear();
        }
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
        handler.removeCallbacks(showProgressRunnable);
        // Dropping the binding releases the view tree after the pending runnable and fetch are
        // stopped.
        binding = null;
    }
}
