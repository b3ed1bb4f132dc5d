/*
 * Gives typed access to the views of the fragment_billing layout: three buy buttons, three
 * description texts, a title, an error text, a loading spinner and a LinearLayout. inflate builds
 * the view tree and hands it to bind. bind finds each child by ID under the root and either
 * returns a binding holding all eleven references or throws naming the first child it could not
 * find. The root must be a ConstraintLayout, and it is cast only after every child lookup has
 * passed. A binding keeps no state beyond these final references.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.fenvivan.R;

public final class BillingBinding implements androidx.viewbinding.ViewBinding {
  /**
   * The view given to bind, kept as is; getRoot returns this same object, and every public field
   * was found somewhere in the tree under it.
   */
  private final ConstraintLayout rootView;

  public final Button billingBuyButton1;

  public final Button billingBuyButton2;

  public final Button billingBuyButton3;

  public final TextView billingDescriptionPart1;

  public final TextView billingDescriptionPart2;

  public final TextView billingDescriptionPart3;

  public final TextView billingErrorView;

  public final ProgressBar billingLoadingSpinner;

  public final TextView billingTitle;

  public final LinearLayout billingView;

  /**
   * Parameters follow the lookup order in bind. Eight of them are Buttons or TextViews, so a swap
   * would still compile; keep the two in step.
   */
  private BillingBinding(@NonNull ConstraintLayout rootView, @NonNull Button billingBuyButton1,
      @NonNull Button billingBuyButton2, @NonNull Button billingBuyButton3,
      @NonNull TextView billingDescriptionPart1, @NonNull TextView billingDescriptionPart2,
      @NonNull TextView billingDescriptionPart3, @NonNull TextView billingErrorView,
      @NonNull ProgressBar billingLoadingSpinner, @NonNull TextView billingTitle,
      @NonNull LinearLayout billingView) {
    this.rootView = rootView;
    this.billingBuyButton1 = billingBuyButton1;
    this.billingBuyButton2 = billingBuyButton2;
    this.billingBuyButton3 = billingBuyButton3;
    this.billingDescriptionPart1 = billingDescriptionPart1;
    this.billingDescriptionPart2 = billingDescriptionPart2;
    this.billingDescriptionPart3 = billingDescriptionPart3;
    this.billingErrorView = billingErrorView;
    this.billingLoadingSpinner = billingLoadingSpinner;
    this.billingTitle = billingTitle;
    this.billingView = billingView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so parent, if given, only supplies layout parameters and
    // attaching is done by hand below. When attachToParent is true, parent must not be null,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_billing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing child view throws only after root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static BillingBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    // id always holds the ID being tried, so after a break it is the ID of the missing view. A
    // view that has the ID but another class fails with ClassCastException at its assignment
    // instead, because findViewById is generic and the cast lands on the typed local.
    missingId: {
      id = R.id.billing_buy_button_1;
      Button billingBuyButton1 = rootView.findViewById(id);
      if (billingBuyButton1 == null) {
        break missingId;
      }

      id = R.id.billing_buy_button_2;
      Button billingBuyButton2 = rootView.findViewById(id);
      if (billingBuyButton2 == null) {
        break missingId;
      }

      id = R.id.billing_buy_button_3;
      Button billingBuyButton3 = rootView.findViewById(id);
      if (billingBuyButton3 == null) {
        break missingId;
      }

      id = R.id.billing_description_part_1;
      TextView billingDescriptionPart1 = rootView.findViewById(id);
      if (billingDescriptionPart1 == null) {
        break missingId;
      }

      id = R.id.billing_description_part_2;
      TextView billingDescriptionPart2 = rootView.findViewById(id);
      if (billingDescriptionPart2 == null) {
        break missingId;
      }

      id = R.id.billing_description_part_3;
      TextView billingDescriptionPart3 = rootView.findViewById(id);
      if (billingDescriptionPart3 == null) {
        break missingId;
      }

      id = R.id.billing_error_view;
      TextView billingErrorView = rootView.findViewById(id);
      if (billingErrorView == null) {
        break missingId;
      }

      id = R.id.billing_loading_spinner;
      ProgressBar billingLoadingSpinner = rootView.findViewById(id);
      if (billingLoadingSpinner == null) {
        break missingId;
      }

      id = R.id.billing_title;
      TextView billingTitle = rootView.findViewById(id);
      if (billingTitle == null) {
        break missingId;
      }

      id = R.id.billing_view;
      LinearLayout billingView = rootView.findViewById(id);
      if (billingView == null) {
        break missingId;
      }

      // The ConstraintLayout cast comes only after all ten lookups succeed, so a root of another
      // type throws ClassCastException rather than the missing-view error.
      return new BillingBinding((ConstraintLayout) rootView, billingBuyButton1, billingBuyButton2,
          billingBuyButton3, billingDescriptionPart1, billingDescriptionPart2,
          billingDescriptionPart3, billingErrorView, billingLoadingSpinner, billingTitle,
          billingView);
    }
    // Names the first absent view, for example com.fenvivan.fenvivan:id/billing_buy_button_1.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookup order decides the report: with billing_title absent and every view before it present,
    // the text reads Missing required view with ID: com.fenvivan.fenvivan:id/billing_title.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
