/*
 * Binds an existing FrameLayout-rooted view with three required children: the LinearLayout
 * reload_view_items, the ImageButton source_reload_button and the TextView source_reload_text.
 * bind looks them up in that order and either builds the binding or throws naming the first one
 * that is absent.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.fenvivan.R;

public final class ReloadViewBinding implements androidx.viewbinding.ViewBinding {
  private final FrameLayout rootView;

  public final LinearLayout reloadViewItems;

  public final ImageButton sourceReloadButton;

  public final TextView sourceReloadText;

  /**
   * Refers to the root again; bind passes the one cast view as both rootView and container.
   */
  @NonNull
  public final FrameLayout container;

  private ReloadViewBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout reloadViewItems,
      @NonNull ImageButton sourceReloadButton, @NonNull TextView sourceReloadText,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.reloadViewItems = reloadViewItems;
    this.sourceReloadButton = sourceReloadButton;
    this.sourceReloadText = sourceReloadText;
    this.container = container;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReloadViewBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    // id trails the lookups, so a break leaves it at the absent view's ID.
    missingId: {
      id = R.id.reload_view_items;
      LinearLayout reloadViewItems = rootView.findViewById(id);
      if (reloadViewItems == null) {
        break missingId;
      }

      id = R.id.source_reload_button;
      ImageButton sourceReloadButton = rootView.findViewById(id);
      if (sourceReloadButton == null) {
        break missingId;
      }

      id = R.id.source_reload_text;
      TextView sourceReloadText = rootView.findViewById(id);
      if (sourceReloadText == null) {
        break missingId;
      }

      // This cast runs only after all three lookups succeed, so a root of another type shows up as
      // ClassCastException, not as a missing-view error.
      FrameLayout container = (FrameLayout) rootView;

      return new ReloadViewBinding((FrameLayout) rootView, reloadViewItems, sourceReloadButton,
          sourceReloadText, container);
    }
    // The message carries the full resource name, for example
    // com.fenvivan.fenvivan:id/source_reload_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
