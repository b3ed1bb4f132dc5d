/*
 * Binds an existing FrameLayout-rooted view holding two ThumbCentricSeekBars, brightness_control
 * and volume_control, each with its own FrameLayout, plus an image, a text, a LinearLayout and a
 * ConstraintLayout. bind looks up eight children by ID and returns the binding, or throws naming
 * the first one absent. The root also fills the container field. Its cast sits in the middle of
 * the lookups, which changes which error a bad root produces.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.utils.ThumbCentricSeekBar;

public final class VolumeBrightnessBinding implements androidx.viewbinding.ViewBinding {
  /**
   * Root as passed to bind; container holds this same object.
   */
  private final FrameLayout rootView;

  /**
   * The lookup's implicit cast needs the view under brightness_control to be a ThumbCentricSeekBar
   * or a subclass of it, or bind throws ClassCastException.
   */
  public final ThumbCentricSeekBar brightnessControl;

  public final FrameLayout brightnessControlLayout;

  public final ImageView imageViewVolumeBrightness;

  public final TextView textViewVolumeBrightness;

  @NonNull
  public final FrameLayout container;

  public final LinearLayout volumeBrightnessItems;

  public final ConstraintLayout volumeBrightnessLayout;

  public final ThumbCentricSeekBar volumeControl;

  public final FrameLayout volumeControlLayout;

  /**
   * Parameters follow bind's lookup order, with container fifth, between the text view and the
   * LinearLayout. Three parameters are FrameLayouts, so swapping any two of them still compiles;
   * keep this list and the call in bind in step.
   */
  private VolumeBrightnessBinding(@NonNull FrameLayout rootView,
                                  @NonNull ThumbCentricSeekBar brightnessControl,
                                  @NonNull FrameLayout brightnessControlLayout,
                                  @NonNull ImageView imageViewVolumeBrightness,
                                  @NonNull TextView textViewVolumeBrightness, @NonNull FrameLayout container,
                                  @NonNull LinearLayout volumeBrightnessItems,
                                  @NonNull ConstraintLayout volumeBrightnessLayout,
                                  @NonNull ThumbCentricSeekBar volumeControl,
                                  @NonNull FrameLayout volumeControlLayout) {
    this.rootView = rootView;
    this.brightnessControl = brightnessControl;
    this.brightnessControlLayout = brightnessControlLayout;
    this.imageViewVolumeBrightness = imageViewVolumeBrightness;
    this.textViewVolumeBrightness = textViewVolumeBrightness;
    this.container = container;
    this.volumeBrightnessItems = volumeBrightnessItems;
    this.volumeBrightnessLayout = volumeBrightnessLayout;
    this.volumeControl = volumeControl;
    this.volumeControlLayout = volumeControlLayout;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VolumeBrightnessBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.brightness_control;
      ThumbCentricSeekBar brightnessControl = rootView.findViewById(id);
      if (brightnessControl == null) {
        break missingId;
      }

      id = R.id.brightness_control_layout;
      FrameLayout brightnessControlLayout = rootView.findViewById(id);
      if (brightnessControlLayout == null) {
        break missingId;
      }

      id = R.id.image_view_volume_brightness;
      ImageView imageViewVolumeBrightness = rootView.findViewById(id);
      if (imageViewVolumeBrightness == null) {
        break missingId;
      }

      id = R.id.text_view_volume_brightness;
      TextView textViewVolumeBrightness = rootView.findViewById(id);
      if (textViewVolumeBrightness == null) {
        break missingId;
      }

      // The cast is taken after four lookups and before the last four. Trace: with a LinearLayout
      // root and brightness_control, its layout, the image and the text all present, this line
      // throws ClassCastException even if volume_brightness_items is missing, so the missing-view
      // message is never reached.
      FrameLayout container = (FrameLayout) rootView;

      // The cast above leaves id at R.id.text_view_volume_brightness; setting it here before the
      // check keeps the error pointing at the right view.
      id = R.id.volume_brightness_items;
      LinearLayout volumeBrightnessItems = rootView.findViewById(id);
      if (volumeBrightnessItems == null) {
        break missingId;
      }

      id = R.id.volume_brightness_layout;
      ConstraintLayout volumeBrightnessLayout = rootView.findViewById(id);
      if (volumeBrightnessLayout == null) {
        break missingId;
      }

      id = R.id.volume_control;
      ThumbCentricSeekBar volumeControl = rootView.findViewById(id);
      if (volumeControl == null) {
        break missingId;
      }

      id = R.id.volume_control_layout;
      FrameLayout volumeControlLayout = rootView.findViewById(id);
      if (volumeControlLayout == null) {
        break missingId;
      }

      return new VolumeBrightnessBinding((FrameLayout) rootView, brightnessControl,
              brightnessControlLayout, imageViewVolumeBrightness, textViewVolumeBrightness,
              container, volumeBrightnessItems, volumeBrightnessLayout, volumeControl,
              volumeControlLayout);
    }
    // Only the first absent view in lookup order is named, for example
    // com.fenvivan.fenvivan:id/brightness_control.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
