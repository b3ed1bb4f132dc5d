/*
 * Runs the player screen. onCreate hides unused controls, wires the buttons and touch gestures,
 * then plays the channel stored as current. playChannel records the channel, group, mode and
 * programme times, writes them back through PrefsHelper, and either shows the parental block and
 * asks for the password or calls startPlayback. startPlayback builds the player through
 * PlayerFactory and gives it a live or catchup source. The activity listens to the player for
 * errors, play/pause changes and track changes, and the tabs dialog calls playChannel to switch.
 * onStart stops PlayerService and onStop starts it while playing; onDestroy releases the player
 * only when the activity is finishing.
 */
package com.fenvivan.fenvivan.channelDetails;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.fenvivan.fenvivan.ConfigAwareActivity;
import com.fenvivan.fenvivan.MainActivity;
import com.fenvivan.fenvivan.ParentalControlDialog;
import com.fenvivan.fenvivan.PlayerService;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.SwipeGestureListener;
import com.fenvivan.fenvivan.channelDetails.tracks.TrackCounter;
import com.fenvivan.fenvivan.databinding.GestureTarget;
import com.fenvivan.fenvivan.databinding.PlayerControlsBinding;
import com.fenvivan.fenvivan.databinding.VolumeBrightnessBinding;
import com.fenvivan.fenvivan.dialogs.TranslationDetailsDialog;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.groups.ChannelGroup;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.DensityUtils;
import com.fenvivan.fenvivan.utils.PlayerFactory;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Player screen. Plays PrefsHelper.getCurrentChannel(), live or from the archive when the channel
 * asks for it. The tabs dialog (programme guide, channel list) picks what plays next.
 */
public class ChannelDetailsActivity extends ConfigAwareActivity implements Player.Listener {

    /**
     * Null until the first startPlayback; onDestroy sets it back to null after releasing it when
     * the activity finishes.
     */
    public SimpleExoPlayer player;
    public PlayerView playerView;
    /**
     * Kept so showTabs can refuse to open a second dialog while one is still added.
     */
    public ChannelTabsDialog tabsDialog;
    public boolean isFullscreen;
    /**
     * In archive mode a sideways drag seeks instead of opening the tabs, and updateControls
     * measures progress from the player position instead of the clock.
     */
    public boolean archiveMode;
    /**
     * Set in playChannel from the channel's archive days, then passed to the details dialog.
     */
    public boolean timeshiftEnabled;
    /**
     * Blocks showDetails from opening a second details dialog; the dialog's dismiss callback
     * clears it.
     */
    public boolean dialogShowing;

    private GestureTarget binding;
    private PlayerControlsBinding controls;
    private Channel channel;
    private ChannelGroup group;

    // The programme playing: the one picked in archive mode, the one on air when live.
    private String programTitle;
    private String programDescription;
    private long programStart;
    private long programEnd;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by changeLevel one second after each step, so the overlay hides a second after the
     * last step.
     */
    private final Runnable hideLevel = () -> binding.volumeBrightnessView.getRoot().setVisibility(View.GONE);
    private AudioManager audioManager;
    /**
     * X of the last touch-down; a vertical drag changes brightness when it is in the left half of
     * the video.
     */
    private float touchX;
    // Seconds the sideways drag in archive mode moves playback by when the finger is lifted.
    private int seekSeconds;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = GestureTarget.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        playerView = binding.playerView;
        // The controls sit inside the PlayerView's own controller layout, so they are bound from
        // there.
        controls = PlayerControlsBinding.bind(playerView.findViewById(R.id.custom_playback_layout));

        // View binding leaves a field null when the view is absent from the layout variant in use,
        // so each one is checked before hiding.
        for (View view : new View[]{controls.controlsAspectRatio, controls.controlsAudioStream,
                controls.controlsVideoStream, controls.controlsSubtitles, controls.controlsExternalPlayer,
                controls.controlsMore, controls.controlsOpenFirstGroup,
                controls.controlsViewRotate, controls.controlsParentalControlFullscreen,
                controls.translationNameNext, controls.translationPrefixNext}) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        controls.controlsParentalControl.setVisibility(AppUtils.isParentalPasswordSet(this) ? View.VISIBLE : View.GONE);
        controls.controlsParentalControl.setOnClickListener(v ->
                new ParentalControlDialog(true, false, channel, null).show(getSupportFragmentManager(), null));
        controls.controlsFavourite.setOnClickListener(v -> toggleFavourite());
        controls.controlsFullscreen.setOnClickListener(v -> toggleFullscreen());
        controls.controlsEpg.setOnClickListener(v -> showTabs(false));
        controls.controlsChannelList.setOnClickListener(v -> showTabs(true));
        controls.controlsInfo.setOnClickListener(v -> showDetails());
        controls.controlsBackToChannels.setOnClickListener(v -> finish());
        // Each time the controller appears, its background goes back to full opacity and the texts
        // and progress are refreshed, so the time left is current.
        playerView.setControllerVisibilityListener(visibility -> {
            if (visibility == View.VISIBLE) {
                controls.controlsViewBackground.setAlpha(1f);
                updateControls();
            }
        });
        // Reload replays the same channel and group in the same live or archive mode.
        binding.reloadView.sourceReloadButton.setOnClickListener(v -> playChannel(channel, group, archiveMode));
        binding.parentalControlView.getRoot().setOnClickListener(v -> askPassword());
        binding.playButtonView.playButton.setOnClickListener(v -> player.play());

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Volume as a percentage of the stream maximum, e.g. 5 of 15 gives 33; Math.max(1, …)
        // keeps a zero maximum from dividing by zero.
        binding.volumeBrightnessView.volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                / Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        float brightness = getWindow().getAttributes().screenBrightness;
        // A negative window brightness means the system setting applies, so the bar starts at 50.
        binding.volumeBrightnessView.brightnessControl.setProgress(brightness < 0 ? 50 : Math.round(brightness * 100));

        // Live, a sideways fling on the video opens the tabs: leftwards the channel list, rightwards
        // the guide; in archive mode a sideways drag seeks. An upward or downward drag sets the
        // brightness on the left half and the volume on the right half.
        GestureDetector gestureDetector = new GestureDetector(this,
                new SwipeGestureListener(binding, DensityUtils.dpToPx(this, 48)) {
                    @Override
                    public boolean onDown(MotionEvent event) {
                        // Returning true from onDown is what makes GestureDetector deliver the
                        // later scroll and fling events.
                        touchX = event.getX();
                        return true;
                    }

                    @Override
                    public boolean onFlingDirection(Direction direction) {
                        if (!archiveMode && (direction == Direction.left || direction == Direction.right)) {
                            showTabs(direction == Direction.left);
                        }
                        return true;
                    }

                    @Override
                    public boolean onScrollDirection(Direction direction) {
                        if (direction == Direction.up || direction == Direction.down) {
                            changeLevel(touchX < playerView.getWidth() / 2f, direction == Direction.up);
                        } else if (archiveMode && player != null) {
                            // Each sideways scroll callback adds or removes 10 seconds; the label
                            // shows whole minutes truncated toward zero, e.g. 7 steps right is 70
                            // s and shows 1, while 5 steps left is -50 s and shows 0.
                            seekSeconds += direction == Direction.right ? 10 : -10;
                            binding.seekMinutesView.seekMinutes.setText(getString(R.string.player_seek_minutes, seekSeconds / 60));
                            binding.seekMinutesView.getRoot().setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                });
        // Returning false lets PlayerView still handle the touch itself. On lift or cancel, any
        // seek built up by the drag is applied.
        playerView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                finishSeek();
            }
            return false;
        });

        setFullscreen(AppUtils.isFullScreenAtStart(this));
        Channel current = PrefsHelper.getCurrentChannel();
        // The stored channel's archive flag picks live or archive for the first playback.
        playChannel(current, PrefsHelper.getCurrentGroup(), current.isArchiveRequested());
    }

    /**
     * Plays channel live, or with archive true from the start of its picked programme. A blocked
     * channel plays only after the parental password is entered.
     */
    public void playChannel(Channel channel, ChannelGroup group, boolean archive) {
        this.channel = channel;
        this.group = group;
        archiveMode = archive;
        timeshiftEnabled = channel.getArchiveDays() > 0;
        // Archive mode uses the programme picked in the guide; live uses the guide entry on air
        // now.
        programTitle = AppUtils.trimOrEmpty(archive ? channel.getProgramTitle() : channel.getEpgTitle());
        programDescription = AppUtils.trimOrEmpty(archive ? channel.getProgramDescription() : channel.getEpgDescription());
        programStart = archive ? channel.getProgramStart() : channel.getEpgStart();
        programEnd = archive ? channel.getProgramEnd() : channel.getEpgEnd();

        // The choices are written into the channel and stored, so onNewIntent can compare against
        // them and the tabs dialog reads them back from PrefsHelper.
        channel.setArchiveRequested(archive);
        channel.setTitle(programTitle);
        // The guide selects the programme that starts here, live or from the archive
        channel.setProgramStart(programStart);
        PrefsHelper.setCurrentChannel(channel);
        PrefsHelper.setCurrentGroup(group);

        // Hides the error and reload views left by a failed earlier attempt.
        binding.sourceErrorView.getRoot().setVisibility(View.GONE);
        binding.reloadView.getRoot().setVisibility(View.GONE);
        updateControls();

        // Once the password was given without "ask every time", blocked channels play for the rest of the session
        AppSettings settings = AppSettings.getInstance(this);
        if (AppUtils.isParentalPasswordSet(this) && PreferenceStore.isBlocked(channel)
                && !(settings.isWatchAllowed() && settings.isUnlockedForSession())) {
            // Stops what was playing before, so it does not go on behind the parental block.
            if (player != null) {
                player.stop();
            }
            binding.parentalControlView.getRoot().setVisibility(View.VISIBLE);
            askPassword();
        } else {
            startPlayback();
        }
    }

    private void askPassword() {
        // Cleared first, so the dialog callback starts playback only if the dialog sets it again.
        // Until then the block overlay stays, and tapping it asks again.
        AppSettings.getInstance(this).setWatchAllowed(false);
        new ParentalControlDialog(true, true, channel, dialog -> {
            if (AppSettings.getInstance(this).isWatchAllowed()) {
                startPlayback();
            }
        }).show(getSupportFragmentManager(), null);
    }

    private void startPlayback() {
        binding.parentalControlView.getRoot().setVisibility(View.GONE);
        // Where the app starts when "start from the last channel" is on
        PrefsHelper.setLastOpenedChannel(channel);
        PrefsHelper.setLastOpenedGroup(group);
        // One player is reused across channels. A new one is made, with this listener and the view
        // attached, only on first use or when AppUtils.shouldRebootPlayer says so.
        if (player == null || AppUtils.shouldRebootPlayer(this)) {
            PlayerFactory.createPlayer(this);
            player = PlayerFactory.getPlayer();
            player.addListener(this);
            playerView.setPlayer(player);
        }
        // Archive builds the catchup URI from the channel's catchup type and source and the
        // programme's start and end; live parses the channel URL.
        Uri uri = archiveMode
                ? PrefsHelper.getStreamUri(channel.getCatchupType(), channel.getUrl(), channel.getCatchupSource(),
                programStart, programEnd)
                : PrefsHelper.parseUri(channel.getUrl());
        player.setMediaSource(new DefaultMediaSourceFactory(PlayerFactory.getDataSourceFactory(this))
                .createMediaSource(MediaItem.fromUri(uri)));
        player.prepare();
        // With playWhenReady true, playback starts as soon as the prepared source has buffered.
        player.setPlayWhenReady(true);
    }

    /**
     * Shows or hides the controls; backgroundAlpha dims their background until they are next
     * shown, showTimeoutMs is how long they stay up once shown.
     */
    public void setControlsVisibility(boolean visible, float backgroundAlpha, int showTimeoutMs) {
        // The timeout is set before showing, so it applies to this showing.
        playerView.setControllerShowTimeoutMs(showTimeoutMs);
        if (visible) {
            playerView.showController();
        } else {
            playerView.hideController();
        }
        controls.controlsViewBackground.setAlpha(backgroundAlpha);
    }

    private void updateControls() {
        controls.channelName.setText(channel.getName());
        controls.translationName.setText(programTitle.isEmpty() ? getString(R.string.epg_not_available) : programTitle);
        // The times and progress are shown only when the end is after the start, e.g. zeros from a
        // missing guide entry leave them blank.
        boolean known = programEnd > programStart;
        // In archive mode, now is the programme start plus the playback position in seconds, e.g.
        // start 72000 and position 1,800,000 ms give 73800; live uses the clock.
        long now = (archiveMode && player != null) ? programStart + player.getCurrentPosition() / 1000 : AppUtils.nowSeconds();
        controls.channelTimeStart.setText(known ? AppUtils.formatTime(this, programStart) : "");
        controls.channelTimeEnd.setText(known ? AppUtils.formatTime(this, programEnd) : "");
        // Minutes left truncate, e.g. 150 s left shows 2; nothing is shown once the end has
        // passed.
        controls.channelTimeLeft.setText(known && programEnd > now
                ? getString(R.string.player_minutes_left, (programEnd - now) / 60) : "");
        controls.channelProgressCurrent.setProgress(known ? AppUtils.percentage(now - programStart, programEnd - programStart) : 0);
        Picasso.get().load(PrefsHelper.normalizeUrl(channel.getLogo())).into(controls.channelImage);
        // The star is full when the channel is a favourite and half transparent when not.
        controls.controlsFavourite.setAlpha(PreferenceStore.isFavourite(channel) ? 1f : 0.5f);
    }

    /**
     * Moves the brightness (of this window) or the music volume one step of a hundred, and shows
     * the level for a second.
     */
    private void changeLevel(boolean brightness, boolean up) {
        VolumeBrightnessBinding view = binding.volumeBrightnessView;
        SeekBar bar = brightness ? view.brightnessControl : view.volumeControl;
        // Each step is clamped to 0–100, so at 100 an upward drag leaves the level unchanged.
        int level = Math.max(0, Math.min(100, bar.getProgress() + (up ? 1 : -1)));
        bar.setProgress(level);
        if (brightness) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Level 0 is written as 0.01, so the window brightness never reaches 0.
            attributes.screenBrightness = Math.max(level, 1) / 100f;
            getWindow().setAttributes(attributes);
        } else {
            // Maps back to stream steps with integer division, e.g. 50% of a maximum of 15 sets 7.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    level * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);
        }
        view.brightnessControlLayout.setVisibility(brightness ? View.VISIBLE : View.GONE);
        view.volumeControlLayout.setVisibility(brightness ? View.GONE : View.VISIBLE);
        view.imageViewVolumeBrightness.setImageResource(brightness ? android.R.drawable.ic_menu_day
                : android.R.drawable.ic_lock_silent_mode_off);
        view.textViewVolumeBrightness.setText(level + "%");
        view.getRoot().setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideLevel);
        handler.postDelayed(hideLevel, 1000);
    }

    private void finishSeek() {
        if (seekSeconds != 0 && player != null) {
            // The accumulated seconds move the position in milliseconds, clamped at 0, e.g. -30 s
            // at 20,000 ms seeks to 0.
            player.seekTo(Math.max(0, player.getCurrentPosition() + seekSeconds * 1000L));
        }
        // Runs on every lift, with or without a seek, so the next drag starts from zero and the
        // label is hidden.
        seekSeconds = 0;
        binding.seekMinutesView.getRoot().setVisibility(View.GONE);
    }

    private void toggleFavourite() {
        List<Channel> favourites = PreferenceStore.getFavourites();
        // When remove finds nothing, the channel was not a favourite and is added; both cases
        // depend on Channel.equals.
        if (!favourites.remove(channel)) {
            favourites.add(channel);
        }
        PreferenceStore.setFavourites(favourites);
        updateControls();
    }

    private void showTabs(boolean channelTab) {
        // While a tabs dialog is added, another show request does nothing; the controller is
        // hidden so it does not stay over the dialog.
        if (tabsDialog != null && tabsDialog.isAdded()) {
            return;
        }
        playerView.hideController();
        tabsDialog = ChannelTabsDialog.newInstance(channelTab);
        tabsDialog.show(getSupportFragmentManager(), null);
    }

    private void showDetails() {
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;
        // The controls are hidden with a transparent background while the details dialog is up.
        setControlsVisibility(false, 0.0f, 5000);
        TranslationDetailsDialog.newInstance(player, isFullscreen, programTitle, programDescription, programStart,
                programTitle, programDescription, programStart, timeshiftEnabled, timeshiftEnabled,
                dialog -> dialogShowing = false).show(getSupportFragmentManager(), null);
    }

    /**
     * Fullscreen is what premium buys: without it the main screen comes forward with the offer.
     */
    private void toggleFullscreen() {
        if (PreferenceStore.isPrfpEnabled()) {
            setFullscreen(!isFullscreen);
        } else {
            // Without premium, the flag is set and MainActivity is started with CLEAR_TOP and
            // SINGLE_TOP. If MainActivity is already in the task, it is reused and the activities
            // above it, this one included, are finished.
            AppSettings.getInstance(this).setShowPremiumDialog(true);
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    private void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
        // Immersive sticky mode hides the status and navigation bars; 0 brings them back.
        getWindow().getDecorView().setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        // Windowed, the player keeps 16:9 at the top of the screen.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // E.g. width 1080 gives height 607; in landscape 2000×1000, 1125 is capped to 1000.
        binding.playerContainer.getLayoutParams().height = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT
                : Math.min(metrics.heightPixels, metrics.widthPixels * 9 / 16);
        binding.playerContainer.requestLayout();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The reload view shown with the error calls playChannel again for the same channel.
        binding.sourceErrorView.sourceError.setText(R.string.player_source_error);
        binding.sourceErrorView.getRoot().setVisibility(View.VISIBLE);
        binding.reloadView.getRoot().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // The play button shows whenever playback is paused.
        binding.playButtonView.getRoot().setVisibility(playWhenReady ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Keeps TrackCounter's per-type counts matching the tracks of the current stream.
        TrackCounter.update(trackGroups);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the activity gets a configuration change instead of being recreated, the player
        // height is worked out again for the new screen size.
        setFullscreen(isFullscreen);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opened again from the list: play what was stored there unless it is what plays.
        Channel current = PrefsHelper.getCurrentChannel();
        // Replays when the channel, the mode or the programme start differs. playChannel stored
        // that start into the channel, so the last comparison is against the programme playing
        // now.
        if (!current.equals(channel) || current.isArchiveRequested() != archiveMode
                || current.getProgramStart() != channel.getProgramStart()) {
            playChannel(current, PrefsHelper.getCurrentGroup(), current.isArchiveRequested());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Once the screen is visible again, the background service stops, so playback is not also
        // driven from there.
        stopService(new Intent(this, PlayerService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while playing keeps playing in the background, with a notification.
        if (!isFinishing() && player != null && player.getPlayWhenReady()
                && (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING)) {
            startService(new Intent(this, PlayerService.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending hideLevel so it cannot run after the views are gone.
        handler.removeCallbacksAndMessages(null);
        // When the activity is destroyed without finishing, the player is not released here.
        if (isFinishing()) {
            stopService(new Intent(this, PlayerService.class));
            PlayerFactory.releasePlayer();
            player = null;
        }
    }
}
