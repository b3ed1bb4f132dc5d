package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.fenvivan.R;

/**
 * Typed holder for the saving overlay of the playlist editor (playlist_progress), whose root must
 * be a FrameLayout. Instances come only from bind on the included root.
 */
public final class PlaylistProgressBinding {
  private final FrameLayout rootView;

  public final TextView message;

  private PlaylistProgressBinding(@NonNull FrameLayout rootView, @NonNull TextView message) {
    this.rootView = rootView;
    this.message = message;
  }

  @NonNull
  public FrameLayout root() {
    return rootView;
  }

  @NonNull
  public static PlaylistProgressBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.message;
      TextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      return new PlaylistProgressBinding((FrameLayout) rootView, message);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
