/*
 * Collects typed references to the player control overlay: channel image, name, text and times, a
 * progress SeekBar, the controls_* ImageButtons, play and pause buttons, button groups, fullscreen
 * FrameLayouts, and the translation_name, translation_name_next and translation_prefix_next texts.
 * bind walks the tree under the given root, looking up each child by ID in a fixed order. It
 * either builds the binding or throws a NullPointerException naming the first required view it did
 * not find. Two lookups may come back null and are passed through as they are, so those two fields
 * need a null check before use. There is no inflate; callers bind a tree they already have.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.fenvivan.R;

/**
 * Typed holder for the player control overlay, whose root must be a ConstraintLayout. This binding
 * keeps its root for getRoot. Of its 36 lookups, 34 must succeed and 2 may be null.
 */
public final class PlayerControlsBinding implements androidx.viewbinding.ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind casts it to ConstraintLayout only after
   * every required lookup has passed.
   */
  private final ConstraintLayout rootView;

  public final ImageView channelImage;

  public final TextView channelName;

  /**
   * Found by its own ID anywhere under the root, so the RelativeLayout channel_progress checked
   * just before it need not be its parent for bind to succeed.
   */
  public final SeekBar channelProgressCurrent;

  public final TextView channelText;

  public final TextView channelTimeEnd;

  public final TextView channelTimeLeft;

  public final TextView channelTimeStart;

  public final ImageButton controlsAspectRatio;

  public final ImageButton controlsAudioStream;

  public final ImageButton controlsBackToChannels;

  public final ImageButton controlsChannelList;

  public final ImageButton controlsEpg;

  public final ImageButton controlsExternalPlayer;

  public final ImageButton controlsFavourite;

  public final ImageButton controlsFullscreen;

  public final ImageButton controlsInfo;

  public final ImageButton controlsMore;

  public final ImageButton controlsOpenFirstGroup;

  public final ImageButton controlsParentalControl;

  /**
   * May be null: bind stores whatever findViewById returned for
   * controls_parental_control_fullscreen without checking it, so check this field before use.
   */
  public final ImageButton controlsParentalControlFullscreen;

  public final ImageButton controlsSubtitles;

  public final ImageButton controlsVideoStream;

  /**
   * Typed as plain View, so a view of any class with the controls_view_background ID passes the
   * lookup without a ClassCastException.
   */
  public final View controlsViewBackground;

  /**
   * May be null, like controlsParentalControlFullscreen, because controls_view_rotate is looked up
   * without a check.
   */
  public final ImageButton controlsViewRotate;

  /**
   * Found by ID under the root, so it may be a ConstraintLayout other than rootView. It may also
   * be the root itself if the root carries the custom_playback_layout ID, since findViewById also
   * matches the view it is called on.
   */
  @NonNull
  public final ConstraintLayout customPlaybackLayout;

  @NonNull
  public final FrameLayout frameFirstGroupControlsFullscreen;

  @NonNull
  public final FrameLayout frameSecondGroupControlsFullscreen;

  @NonNull
  public final LinearLayout leftButtonsGroup;

  @NonNull
  public final LinearLayout rightButtonsGroupFirst;

  @NonNull
  public final LinearLayout rightButtonsGroupSecond;

  public final TextView translationName;

  public final TextView translationNameNext;

  public final TextView translationPrefixNext;

  /**
   * Takes the root and then the 36 looked-up views in bind's lookup order. Fifteen ImageButton
   * parameters run in a row from controlsAspectRatio to controlsVideoStream, so a swapped argument
   * still compiles; keep this parameter list, the call in bind and the lookup order in step.
   */
  private PlayerControlsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView channelImage,
      @NonNull TextView channelName, @NonNull RelativeLayout channelProgress,
      @NonNull SeekBar channelProgressCurrent, @NonNull TextView channelText,
      @NonNull TextView channelTimeEnd, @NonNull TextView channelTimeLeft,
      @NonNull TextView channelTimeStart, @NonNull ImageButton controlsAspectRatio,
      @NonNull ImageButton controlsAudioStream, @NonNull ImageButton controlsBackToChannels,
      @NonNull ImageButton controlsChannelList, @NonNull ImageButton controlsEpg,
      @NonNull ImageButton controlsExternalPlayer, @NonNull ImageButton controlsFavourite,
      @NonNull ImageButton controlsFullscreen, @NonNull ImageButton controlsInfo,
      @NonNull ImageButton controlsMore, @NonNull ImageButton controlsOpenFirstGroup,
      @NonNull ImageButton controlsParentalControl,
      @Nullable ImageButton controlsParentalControlFullscreen, @NonNull ImageButton controlsSubtitles,
      @NonNull ImageButton controlsVideoStream, @NonNull View controlsViewBackground,
      @Nullable ImageButton controlsViewRotate, @NonNull ConstraintLayout customPlaybackLayout,
      @NonNull ImageButton pauseButton, @NonNull ImageButton playButton,
      @NonNull FrameLayout frameFirstGroupControlsFullscreen,
      @NonNull FrameLayout frameSecondGroupControlsFullscreen,
      @NonNull LinearLayout leftButtonsGroup, @NonNull LinearLayout rightButtonsGroupFirst,
      @NonNull LinearLayout rightButtonsGroupSecond, @NonNull TextView translationName,
      @NonNull TextView translationNameNext, @NonNull TextView translationPrefixNext) {
    this.rootView = rootView;
    this.channelImage = channelImage;
    this.channelName = channelName;
    this.channelProgressCurrent = channelProgressCurrent;
    this.channelText = channelText;
    this.channelTimeEnd = channelTimeEnd;
    this.channelTimeLeft = channelTimeLeft;
    this.channelTimeStart = channelTimeStart;
    this.controlsAspectRatio = controlsAspectRatio;
    this.controlsAudioStream = controlsAudioStream;
    this.controlsBackToChannels = controlsBackToChannels;
    this.controlsChannelList = controlsChannelList;
    this.controlsEpg = controlsEpg;
    this.controlsExternalPlayer = controlsExternalPlayer;
    this.controlsFavourite = controlsFavourite;
    this.controlsFullscreen = controlsFullscreen;
    this.controlsInfo = controlsInfo;
    this.controlsMore = controlsMore;
    this.controlsOpenFirstGroup = controlsOpenFirstGroup;
    this.controlsParentalControl = controlsParentalControl;
    this.controlsParentalControlFullscreen = controlsParentalControlFullscreen;
    this.controlsSubtitles = controlsSubtitles;
    this.controlsVideoStream = controlsVideoStream;
    this.controlsViewBackground = controlsViewBackground;
    this.controlsViewRotate = controlsViewRotate;
    this.customPlaybackLayout = customPlaybackLayout;
    this.frameFirstGroupControlsFullscreen = frameFirstGroupControlsFullscreen;
    this.frameSecondGroupControlsFullscreen = frameSecondGroupControlsFullscreen;
    this.leftButtonsGroup = leftButtonsGroup;
    this.rightButtonsGroupFirst = rightButtonsGroupFirst;
    this.rightButtonsGroupSecond = rightButtonsGroupSecond;
    this.translationName = translationName;
    this.translationNameNext = translationNameNext;
    this.translationPrefixNext = translationPrefixNext;
  }

  /**
   * Returns the very ConstraintLayout given to bind, not the customPlaybackLayout child.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Fails in three ways: a required ID is absent, a found view has the wrong class, or the root is
   * not a ConstraintLayout. The last two throw ClassCastException rather than the
   * NullPointerException at the end.
   */
  @NonNull
  public static PlayerControlsBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    // id is assigned before each required lookup but not before the two optional ones. A break
    // therefore always follows an assignment of the ID that was just tried.
    missingId: {
      id = R.id.channel_image;
      ImageView channelImage = rootView.findViewById(id);
      if (channelImage == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = rootView.findViewById(id);
      if (channelName == null) {
        break missingId;
      }

      // channel_progress must exist as a RelativeLayout for bind to succeed; a view with that ID
      // but another class throws ClassCastException at this assignment.
      id = R.id.channel_progress;
      RelativeLayout channelProgress = rootView.findViewById(id);
      if (channelProgress == null) {
        break missingId;
      }

      id = R.id.channel_progress_current;
      SeekBar channelProgressCurrent = rootView.findViewById(id);
      if (channelProgressCurrent == null) {
        break missingId;
      }

      id = R.id.channel_text;
      TextView channelText = rootView.findViewById(id);
      if (channelText == null) {
        break missingId;
      }

      id = R.id.channel_time_end;
      TextView channelTimeEnd = rootView.findViewById(id);
      if (channelTimeEnd == null) {
        break missingId;
      }

      id = R.id.channel_time_left;
      TextView channelTimeLeft = rootView.findViewById(id);
      if (channelTimeLeft == null) {
        break missingId;
      }

      id = R.id.channel_time_start;
      TextView channelTimeStart = rootView.findViewById(id);
      if (channelTimeStart == null) {
        break missingId;
      }

      id = R.id.controls_aspect_ratio;
      ImageButton controlsAspectRatio = rootView.findViewById(id);
      if (controlsAspectRatio == null) {
        break missingId;
      }

      id = R.id.controls_audio_stream;
      ImageButton controlsAudioStream = rootView.findViewById(id);
      if (controlsAudioStream == null) {
        break missingId;
      }

      id = R.id.controls_back_to_channels;
      ImageButton controlsBackToChannels = rootView.findViewById(id);
      if (controlsBackToChannels == null) {
        break missingId;
      }

      id = R.id.controls_channel_list;
      ImageButton controlsChannelList = rootView.findViewById(id);
      if (controlsChannelList == null) {
        break missingId;
      }

      id = R.id.controls_epg;
      ImageButton controlsEpg = rootView.findViewById(id);
      if (controlsEpg == null) {
        break missingId;
      }

      id = R.id.controls_external_player;
      ImageButton controlsExternalPlayer = rootView.findViewById(id);
      if (controlsExternalPlayer == null) {
        break missingId;
      }

      id = R.id.controls_favourite;
      ImageButton controlsFavourite = rootView.findViewById(id);
      if (controlsFavourite == null) {
        break missingId;
      }

      id = R.id.controls_fullscreen;
      ImageButton controlsFullscreen = rootView.findViewById(id);
      if (controlsFullscreen == null) {
        break missingId;
      }

      id = R.id.controls_info;
      ImageButton controlsInfo = rootView.findViewById(id);
      if (controlsInfo == null) {
        break missingId;
      }

      id = R.id.controls_more;
      ImageButton controlsMore = rootView.findViewById(id);
      if (controlsMore == null) {
        break missingId;
      }

      id = R.id.controls_open_first_group;
      ImageButton controlsOpenFirstGroup = rootView.findViewById(id);
      if (controlsOpenFirstGroup == null) {
        break missingId;
      }

      id = R.id.controls_parental_control;
      ImageButton controlsParentalControl = rootView.findViewById(id);
      if (controlsParentalControl == null) {
        break missingId;
      }

      // Optional view: not checked, may be null.
      ImageButton controlsParentalControlFullscreen =
          rootView.findViewById(R.id.controls_parental_control_fullscreen);

      // The optional lookup just above leaves id at R.id.controls_parental_control. That stale
      // value is never reported, because this line replaces it before the next check; if
      // controls_subtitles is missing, the message names controls_subtitles.
      id = R.id.controls_subtitles;
      ImageButton controlsSubtitles = rootView.findViewById(id);
      if (controlsSubtitles == null) {
        break missingId;
      }

      id = R.id.controls_video_stream;
      ImageButton controlsVideoStream = rootView.findViewById(id);
      if (controlsVideoStream == null) {
        break missingId;
      }

      id = R.id.controls_view_background;
      View controlsViewBackground = rootView.findViewById(id);
      if (controlsViewBackground == null) {
        break missingId;
      }

      // Optional view: not checked, may be null.
      ImageButton controlsViewRotate = rootView.findViewById(R.id.controls_view_rotate);

      // As after the first optional lookup, id still holds R.id.controls_view_background until
      // this assignment, and it is overwritten before any break can read it.
      id = R.id.custom_playback_layout;
      ConstraintLayout customPlaybackLayout = rootView.findViewById(id);
      if (customPlaybackLayout == null) {
        break missingId;
      }

      // exo_pause and exo_play are required ImageButtons, so a layout without either of them makes
      // bind throw.
      id = R.id.exo_pause;
      ImageButton pauseButton = rootView.findViewById(id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.exo_play;
      ImageButton playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.frame_first_group_controls_fullscreen;
      FrameLayout frameFirstGroupControlsFullscreen = rootView.findViewById(id);
      if (frameFirstGroupControlsFullscreen == null) {
        break missingId;
      }

      id = R.id.frame_second_group_controls_fullscreen;
      FrameLayout frameSecondGroupControlsFullscreen = rootView.findViewById(id);
      if (frameSecondGroupControlsFullscreen == null) {
        break missingId;
      }

      id = R.id.left_buttons_group;
      LinearLayout leftButtonsGroup = rootView.findViewById(id);
      if (leftButtonsGroup == null) {
        break missingId;
      }

      id = R.id.right_buttons_group_first;
      LinearLayout rightButtonsGroupFirst = rootView.findViewById(id);
      if (rightButtonsGroupFirst == null) {
        break missingId;
      }

      id = R.id.right_buttons_group_second;
      LinearLayout rightButtonsGroupSecond = rootView.findViewById(id);
      if (rightButtonsGroupSecond == null) {
        break missingId;
      }

      id = R.id.translation_name;
      TextView translationName = rootView.findViewById(id);
      if (translationName == null) {
        break missingId;
      }

      id = R.id.translation_name_next;
      TextView translationNameNext = rootView.findViewById(id);
      if (translationNameNext == null) {
        break missingId;
      }

      id = R.id.translation_prefix_next;
      TextView translationPrefixNext = rootView.findViewById(id);
      if (translationPrefixNext == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which matches the lookup order above;
      // the ConstraintLayout cast here is the last step that can fail.
      return new PlayerControlsBinding((ConstraintLayout) rootView, channelImage, channelName,
          channelProgress, channelProgressCurrent, channelText, channelTimeEnd, channelTimeLeft,
          channelTimeStart, controlsAspectRatio, controlsAudioStream, controlsBackToChannels,
          controlsChannelList, controlsEpg, controlsExternalPlayer, controlsFavourite,
          controlsFullscreen, controlsInfo, controlsMore, controlsOpenFirstGroup,
          controlsParentalControl, controlsParentalControlFullscreen, controlsSubtitles,
          controlsVideoStream, controlsViewBackground, controlsViewRotate, customPlaybackLayout,
          pauseButton, playButton, frameFirstGroupControlsFullscreen,
          frameSecondGroupControlsFullscreen, leftButtonsGroup, rightButtonsGroupFirst,
          rightButtonsGroupSecond, translationName, translationNameNext, translationPrefixNext);
    }
    // The message names the first absent view in lookup order, as com.fenvivan.fenvivan:id/<entry>.
    String missingId = rootView.getResources().getResourceName(id);
    // With every view present except translation_prefix_next, the final lookup, the text is
    // Missing required view with ID: com.fenvivan.fenvivan:id/translation_prefix_next.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
