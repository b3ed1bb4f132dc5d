/*
 * Shows the title and description of a program and, when that program is the one currently playing
 * in a player, a line summarizing video and audio quality with audio and subtitle track counts.
 * The static factories store every value through initFields; onCreateDialog then styles the
 * window, and onActivityCreated binds the views, fills them in refreshContent and wires the close
 * button. Enter or D-pad center closes the dialog, as does the close button outside TV devices,
 * and each dismissal is forwarded to the listener given at creation. The window stays
 * non-focusable until shown and keeps the screen on, and the dialog dismisses itself when the
 * fragment pauses.
 */
package com.fenvivan.fenvivan.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.tracks.TrackCounter;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.DialogPositioner;
import com.fenvivan.fenvivan.utils.DisplayScaler;

public class TranslationDetailsDialog extends DialogFragment {

    /**
     * Filled by bindViews from the dialog's content view and read by refreshContent and
     * setCloseListener.
     */
    private TextView nameView;
    private TextView descriptionView;
    private TextView qualityTitleView;
    private TextView qualityDescriptionView;
    private ScrollView descriptionScrollView;
    private View separatorView;
    private Button closeButton;

    /**
     * The program shown in the dialog; name and description are never null after initFields and
     * may be swapped for placeholder text in refreshContent.
     */
    private String name;
    private String description;
    private boolean isLive;
    private long epgStart;

    /**
     * The program currently playing, compared with the fields above to decide whether track
     * details apply; fullScreen instead picks the positioning mode.
     */
    private String originalName;
    private String originalDescription;
    private boolean originalIsLive;
    private long globalEpgStart;
    private boolean fullScreen;

    /**
     * Source of the current video and audio formats; null when built by newInstanceWithoutPlayer,
     * which hides the quality section.
     */
    private SimpleExoPlayer player;

    private Dialog dialog;
    /**
     * Supplied by the factory and called from onDismiss; may be null, which onDismiss checks.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Needs the content view set in onCreateDialog; called from onActivityCreated before
     * refreshContent reads these views.
     */
    private void bindViews() {
        nameView = dialog.findViewById(R.id.popup_translation_name);
        descriptionView = dialog.findViewById(R.id.popup_translation_description);
        qualityTitleView = dialog.findViewById(R.id.popup_translation_quality_title);
        qualityDescriptionView = dialog.findViewById(R.id.popup_translation_quality_description);
        descriptionScrollView = dialog.findViewById(R.id.popup_translation_description_scrollview);
        separatorView = dialog.findViewById(R.id.popup_separator);
        closeButton = dialog.findViewById(R.id.popup_close);
    }

    /**
     * Track details are shown only when the shown program matches the global one. Both share the
     * same title and description, both have the same live flag, and epgStart equals
     * currentGlobalEpgStart.
     */
    public static TranslationDetailsDialog newInstance(SimpleExoPlayer player,
                                                       boolean isFullscreen,
                                                       String streamTitle,
                                                       String streamDescription,
                                                       long epgStart,
                                                       String currentGlobalTitle,
                                                       String currentGlobalDescription,
                                                       long currentGlobalEpgStart,
                                                       boolean isLive,
                                                       boolean isGlobalLive,
                                                       DialogInterface.OnDismissListener dialogDismissListener) {
        TranslationDetailsDialog fragment = new TranslationDetailsDialog();
        fragment.initFields(player, isFullscreen, streamTitle, streamDescription, epgStart,
                currentGlobalTitle, currentGlobalDescription, currentGlobalEpgStart, isLive, isGlobalLive, dialogDismissListener
        );
        return fragment;
    }

    /**
     * Passes a null player, so refreshContent always hides the quality section whatever the blank
     * global values passed alongside.
     */
    public static TranslationDetailsDialog newInstanceWithoutPlayer(boolean isFullscreen,
                                                                    String streamTitle,
                                                                    String streamDescription,
                                                                    DialogInterface.OnDismissListener dialogDismissListener) {
        TranslationDetailsDialog fragment = new TranslationDetailsDialog();
        fragment.initFields(null, isFullscreen, streamTitle, streamDescription, 0,
                null, null, 0, false, false, dialogDismissListener
        );
        return fragment;
    }

    private void initFields(SimpleExoPlayer player,
                            boolean isFullscreen,
                            String streamTitle,
                            String streamDescription,
                            long epgStart,
                            String currentGlobalTitle,
                            String currentGlobalDescription,
                            long currentGlobalEpgStart,
                            boolean isLive,
                            boolean isGlobalLive,
                            DialogInterface.OnDismissListener dialogDismissListener) {
        // A null title or description becomes empty text, so the comparisons and emptiness checks
        // in refreshContent always have a string to work with.
        name = streamTitle == null ? "" : streamTitle;
        description = streamDescription == null ? "" : streamDescription;
        this.isLive = isLive;
        this.epgStart = epgStart;
        originalName = currentGlobalTitle == null ? "" : currentGlobalTitle;
        originalDescription = currentGlobalDescription == null ? "" : currentGlobalDescription;
        originalIsLive = isGlobalLive;
        globalEpgStart = currentGlobalEpgStart;
        fullScreen = isFullscreen;
        this.player = player;
        dismissListener = dialogDismissListener;
    }

    private void setCloseListener() {
        if (closeButton != null)
            closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        // Dismissing the Dialog itself still reaches this fragment's onDismiss, since
        // DialogFragment listens to its own dialog, so dismissListener is called.
        dialog.dismiss();
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        // Undoes the FLAG_NOT_FOCUSABLE set in onCreateDialog, so the window can take key focus only after it
        // is shown.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Only the first key-down of Enter or D-pad center closes the dialog and is consumed; key-ups,
     * auto-repeats and every other key return false and keep their default handling, such as Back.
     */
    private boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (dialog != null) dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Needs bound views and an attached activity; it applies the optional quality line, the
     * program text, placement, padding and scroll position in that order.
     */
    private void refreshContent() {
        if (dialog == null || getActivity() == null) {
            AppUtils.showToast(getContext(), getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
            dismiss();
        }

        // On TV devices hide the close button and the separator above it
        if (AppUtils.isTvDevice(dialog.getContext())) {
            if (separatorView != null) separatorView.setVisibility(View.GONE);
            if (closeButton != null) closeButton.setVisibility(View.GONE);
        }

        // Display stream technical details only if the player is available and the shown program is the one currently playing
        if (player == null || isLive != originalIsLive || !AppUtils.trimOrEmpty(name).equals(AppUtils.trimOrEmpty(originalName)) || !AppUtils.trimOrEmpty(description).equals(AppUtils.trimOrEmpty(originalDescription)) || epgStart != globalEpgStart) {
            // Any mismatch hides both quality views, for example epgStart 1000 against
            // globalEpgStart 2000, or one side live and the other not. Names and descriptions
            // compare after trimming, so "News " still matches "News".
            qualityTitleView.setVisibility(View.GONE);
            qualityDescriptionView.setVisibility(View.GONE);
        } else {
            // Reached only with a player and a full match, such as both live, both titled "News",
            // equal descriptions and epgStart equal to globalEpgStart.
            TrackNameProvider trackNameProvider = new DefaultTrackNameProvider(getResources());

            // Audio and subtitle track counts
            String audioTranslations = AppUtils.decapitalize(getString(R.string.audio_track_title)) + ": " + TrackCounter.getTrackCount(C.TRACK_TYPE_AUDIO);
            int subCount = TrackCounter.getTrackCount(C.TRACK_TYPE_TEXT);
            // The subtitle count shown is one less than TrackCounter reports, so 3 appears as 2.
            subCount--;
            String subtitles = AppUtils.decapitalize(getString(R.string.subtitles_title)) + ": " + subCount;

            // Extract current video and audio quality
            String videoQuality = "";
            String audioQuality = "";
            // Each quality label is built only when the player reports a format of that kind;
            // otherwise it stays empty.
            if (player.getVideoFormat() != null) {
                videoQuality = getString(R.string.translation_details_quality_video) + ": " + trackNameProvider.getTrackName(player.getVideoFormat());
            }
            if (player.getAudioFormat() != null) {
                audioQuality = getString(R.string.translation_details_quality_audio) + ": " + AppUtils.capitalize(trackNameProvider.getTrackName(player.getAudioFormat()));
            }

            // Form the final text we want to display
            String result;
            // With both formats known the text reads: video label, comma, the audio label starting
            // lower-case, semicolon, audio track count, comma, subtitle count, full stop. Track
            // counts appear only in this case; with one format known, only that label is shown.
            if (!videoQuality.isEmpty() && !audioQuality.isEmpty()) {
                result = String.format("%s%s%s%s%s%s%s%s", videoQuality, ", ",
                        AppUtils.decapitalize(audioQuality), "; ", audioTranslations, ", ", subtitles, ".");
                result = result.trim();
            } else if (videoQuality.isEmpty()) {
                // Also taken when both labels are empty, giving an empty result that the
                // visibility check below hides.
                result = audioQuality.trim();
            } else {
                result = videoQuality.trim();
            }

            qualityDescriptionView.setText(result);

            // Display or hide the translation details
            if (videoQuality.isEmpty() && audioQuality.isEmpty()) {
                qualityTitleView.setVisibility(View.GONE);
                qualityDescriptionView.setVisibility(View.GONE);
            } else {
                qualityTitleView.setVisibility(View.VISIBLE);
                qualityDescriptionView.setVisibility(View.VISIBLE);
            }
        }

        // Placeholders replace blank text only after the comparison above, so they never affect
        // whether the quality section is shown.
        if (AppUtils.trimOrEmpty(description).isEmpty()) {
            description = getString(R.string.epg_no_description);
        }

        if (AppUtils.trimOrEmpty(name).isEmpty()) {
            name = getString(R.string.no_data);
        }

        nameView.setText(AppUtils.trimOrEmpty(name));
        descriptionView.setText(AppUtils.trimOrEmpty(description));

        // Fullscreen and windowed placement use different positioning. The windowed form needs getActivity()
        // as well as the dialog.
        if (fullScreen) {
            DialogPositioner.positionFullscreen(dialog);
        } else {
            DialogPositioner.positionWindowed(getActivity(), dialog);
        }

        // Padding follows the current orientation; onConfigurationChanged reapplies it when the
        // orientation changes.
        AppUtils.applyDialogPadding(dialog, getResources().getConfiguration().orientation);
        // Starts the description at its top each time the content is filled.
        descriptionScrollView.scrollTo(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause also notifies dismissListener through onDismiss.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // requestFeature has to run before the setContentView call below.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // Not focusable until shown
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible, alongside
            // the system-bar flag the other dialogs use.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.setContentView(R.layout.popup_translation_details);

            AppSettings appSettings = AppSettings.getInstance(dialog.getContext());
            // Same rule as CustomDialog: layout mode 1 with display mode 1 sizes the height to the
            // content, anything else fills the screen.
            if (appSettings.getLayoutMode() == 1 && appSettings.getDisplayMode() == 1) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }

            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(this::onDialogShown);
            dialog.setOnKeyListener(this::onDialogKey);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: refreshContent reads the views bindViews finds, and the close listener is
        // attached last.
        bindViews();
        refreshContent();
        setCloseListener();
    }

    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Scaling and padding are reapplied because onActivityCreated used the orientation at creation time.
        DisplayScaler.applyScaling(dialog.getContext());
        AppUtils.applyDialogPadding(dialog, newConfig.orientation);
    }

    /**
     * The parameter shadows the dialog field; the listener receives the interface the framework
     * passes here, after the base class has handled the dismissal.
     */
    @Override
    public void onDismiss(@androidx.annotation.NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
