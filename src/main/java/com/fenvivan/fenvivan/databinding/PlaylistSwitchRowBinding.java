package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.fenvivan.fenvivan.R;

/**
 * Typed holder for a playlist editor row with a switch (playlist_switch_row), whose root must be a
 * LinearLayout. The row is the click target; the switch only shows the state.
 */
public final class PlaylistSwitchRowBinding {
  private final LinearLayout rootView;

  public final LinearLayout row;

  public final SwitchCompat switchView;

  public final TextView title;

  private PlaylistSwitchRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout row,
      @NonNull SwitchCompat switchView, @NonNull TextView title) {
    this.rootView = rootView;
    this.row = row;
    this.switchView = switchView;
    this.title = title;
  }

  @NonNull
  public LinearLayout root() {
    return rootView;
  }

  @NonNull
  public static PlaylistSwitchRowBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.row;
      LinearLayout row = rootView.findViewById(id);
      if (row == null) {
        break missingId;
      }

      id = R.id.switch_view;
      SwitchCompat switchView = rootView.findViewById(id);
      if (switchView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new PlaylistSwitchRowBinding((LinearLayout) rootView, row, switchView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
