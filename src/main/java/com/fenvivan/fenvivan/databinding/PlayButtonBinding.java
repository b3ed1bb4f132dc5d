/*
 * Binds a FrameLayout-rooted view holding one required LinearLayout, play_button, from an existing
 * view tree. There is no inflate, so bind is the only way to build the binding.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.fenvivan.fenvivan.R;

public final class PlayButtonBinding implements androidx.viewbinding.ViewBinding {
  private final FrameLayout rootView;

  public final LinearLayout playButton;

  /**
   * Same object as the root; bind casts rootView and passes the result for both this field and
   * rootView.
   */
  @NonNull
  public final FrameLayout container;

  private PlayButtonBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout playButton,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.playButton = playButton;
    this.container = container;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayButtonBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.play_button;
      LinearLayout playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after the play_button
      // lookup has passed.
      FrameLayout container = (FrameLayout) rootView;

      return new PlayButtonBinding((FrameLayout) rootView, playButton, container);
    }
    // getResourceName gives "package:type/entry", so the message ends in
    // com.fenvivan.fenvivan:id/play_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
