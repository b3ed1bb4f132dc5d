/*
 * Binds an existing FrameLayout-rooted view holding a required TextView, source_error, and a
 * LinearLayout, source_view_items. bind checks them in that order and either returns the binding
 * or throws naming the first one absent.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.fenvivan.R;

public final class SourceErrorBinding implements androidx.viewbinding.ViewBinding {
  private final FrameLayout rootView;

  public final TextView sourceError;

  public final LinearLayout sourceViewItems;

  /**
   * Alias of the root: bind stores the same cast view as both rootView and container.
   */
  @NonNull
  public final FrameLayout container;

  private SourceErrorBinding(@NonNull FrameLayout rootView, @NonNull TextView sourceError,
      @NonNull LinearLayout sourceViewItems, @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.sourceError = sourceError;
    this.sourceViewItems = sourceViewItems;
    this.container = container;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SourceErrorBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.source_error;
      TextView sourceError = rootView.findViewById(id);
      if (sourceError == null) {
        break missingId;
      }

      id = R.id.source_view_items;
      LinearLayout sourceViewItems = rootView.findViewById(id);
      if (sourceViewItems == null) {
        break missingId;
      }

      // Cast after both lookups, so a non-FrameLayout root throws ClassCastException here instead
      // of the missing-view error.
      FrameLayout container = (FrameLayout) rootView;

      return new SourceErrorBinding((FrameLayout) rootView, sourceError, sourceViewItems,
          container);
    }
    // id names the first absent view, as com.fenvivan.fenvivan:id/<entry>.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
