/*
 * Binds an overlay view that is already inflated and whose root is a FrameLayout. Unlike the
 * fragment bindings there is no inflate, so callers pass an existing view to bind. bind requires
 * two children, parental_control_items and parental_control_text, and throws naming the first one
 * absent.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.fenvivan.R;

public final class ParentalControlOverlayBinding implements androidx.viewbinding.ViewBinding {
  private final FrameLayout rootView;

  public final LinearLayout parentalControlItems;

  /**
   * The root again under another name: bind casts the one view and passes it for both, so
   * container is the object getRoot returns.
   */
  @NonNull
  public final FrameLayout container;

  private ParentalControlOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout parentalControlItems, @NonNull TextView parentalControlText,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.parentalControlItems = parentalControlItems;
    this.container = container;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParentalControlOverlayBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.parental_control_items;
      LinearLayout parentalControlItems = rootView.findViewById(id);
      if (parentalControlItems == null) {
        break missingId;
      }

      id = R.id.parental_control_text;
      TextView parentalControlText = rootView.findViewById(id);
      if (parentalControlText == null) {
        break missingId;
      }

      // Casting here, after both lookups, means a non-FrameLayout root throws ClassCastException
      // only when every child was found.
      FrameLayout container = (FrameLayout) rootView;

      return new ParentalControlOverlayBinding((FrameLayout) rootView, parentalControlItems,
          parentalControlText, container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
