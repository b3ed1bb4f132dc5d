/*
 * Inflates the player screen on its own and gathers the player container, the player view and a
 * binding for each overlay included over them. All lookups run once, in the private constructor,
 * so every field is fixed by the time inflate returns. Each overlay root is found by its include
 * id and passed to that overlay's own bind.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.fenvivan.fenvivan.R;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Binding of the player screen (activity_channel_details): the player and the overlays included
 * over it. Swipes on the player use it to skip gestures that start at the bottom edge.
 */
public final class GestureTarget implements ViewBinding {
  private final FrameLayout rootView;

  public final FrameLayout playerContainer;

  public final PlayerView playerView;

  public final VolumeBrightnessBinding volumeBrightnessView;

  public final SeekMinutesBinding seekMinutesView;

  public final PlayButtonBinding playButtonView;

  public final SourceErrorBinding sourceErrorView;

  public final ReloadViewBinding reloadView;

  public final ParentalControlOverlayBinding parentalControlView;

  private GestureTarget(FrameLayout rootView) {
    this.rootView = rootView;
    // Unlike the other bindings, these two lookups are not checked, so an id absent from the
    // layout leaves its field null rather than throwing.
    this.playerContainer = rootView.findViewById(R.id.player_container);
    this.playerView = rootView.findViewById(R.id.player_view);
    this.volumeBrightnessView = VolumeBrightnessBinding.bind(rootView.findViewById(R.id.volume_brightness_view));
    this.seekMinutesView = SeekMinutesBinding.bind(rootView.findViewById(R.id.seek_minutes_view));
    this.playButtonView = PlayButtonBinding.bind(rootView.findViewById(R.id.play_button_view));
    this.sourceErrorView = SourceErrorBinding.bind(rootView.findViewById(R.id.source_error_view));
    this.reloadView = ReloadViewBinding.bind(rootView.findViewById(R.id.reload_view));
    this.parentalControlView = ParentalControlOverlayBinding.bind(rootView.findViewById(R.id.parental_control_view));
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GestureTarget inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_channel_details, null, false);
    // The root is cast without a check, so a layout whose root is not a FrameLayout throws
    // ClassCastException; with no parent at inflation, the root's own layout params are not
    // applied.
    return new GestureTarget((FrameLayout) root);
  }
}
