package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.fenvivan.R;

/**
 * Typed holder for a playlist editor row showing a chosen value (playlist_value_row), whose root
 * must be a LinearLayout. The row is the click target.
 */
public final class PlaylistValueRowBinding {
  private final LinearLayout rootView;

  public final LinearLayout row;

  public final TextView title;

  public final TextView value;

  private PlaylistValueRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout row,
      @NonNull TextView title, @NonNull TextView value) {
    this.rootView = rootView;
    this.row = row;
    this.title = title;
    this.value = value;
  }

  @NonNull
  public LinearLayout root() {
    return rootView;
  }

  @NonNull
  public static PlaylistValueRowBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.row;
      LinearLayout row = rootView.findViewById(id);
      if (row == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = rootView.findViewById(id);
      if (value == null) {
        break missingId;
      }

      return new PlaylistValueRowBinding((LinearLayout) rootView, row, title, value);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
