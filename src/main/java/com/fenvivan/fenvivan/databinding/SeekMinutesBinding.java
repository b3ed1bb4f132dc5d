/*
 * Binds an existing FrameLayout-rooted view with one required TextView, seek_minutes; bind returns
 * the binding, or throws if that ID is absent under the root.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.fenvivan.R;

public final class SeekMinutesBinding implements androidx.viewbinding.ViewBinding {
  private final FrameLayout rootView;

  public final TextView seekMinutes;

  /**
   * Same object as the root, cast once in bind and stored in both fields.
   */
  @NonNull
  public final FrameLayout container;

  private SeekMinutesBinding(@NonNull FrameLayout rootView, @NonNull TextView seekMinutes,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.seekMinutes = seekMinutes;
    this.container = container;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SeekMinutesBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.seek_minutes;
      TextView seekMinutes = rootView.findViewById(id);
      if (seekMinutes == null) {
        break missingId;
      }

      FrameLayout container = (FrameLayout) rootView;

      return new SeekMinutesBinding((FrameLayout) rootView, seekMinutes, container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // With seek_minutes missing, the message ends in com.fenvivan.fenvivan:id/seek_minutes, the
    // only ID this bind can report.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
