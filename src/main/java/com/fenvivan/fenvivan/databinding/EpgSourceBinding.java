/*
 * Binds the fragment_epg layout, whose ConstraintLayout root holds an empty-state text, a
 * RecyclerView list and a loading spinner. inflate builds the tree and passes it to bind. bind
 * looks up the three children by ID in that order and either returns a binding with final
 * references to them or throws naming the first one that is absent.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.R;

public final class EpgSourceBinding implements androidx.viewbinding.ViewBinding {
  private final ConstraintLayout rootView;

  public final TextView epgSourceEmptyView;

  public final RecyclerView epgSourceList;

  public final ProgressBar epgSourceLoadingSpinner;

  private EpgSourceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView epgSourceEmptyView, @NonNull RecyclerView epgSourceList,
      @NonNull ProgressBar epgSourceLoadingSpinner) {
    this.rootView = rootView;
    this.epgSourceEmptyView = epgSourceEmptyView;
    this.epgSourceList = epgSourceList;
    this.epgSourceLoadingSpinner = epgSourceLoadingSpinner;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpgSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so parent only lends layout parameters. With
    // attachToParent true, parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_epg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpgSourceBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    // id tracks the lookup in progress, so after a break it is the missing view's ID. The root is
    // cast to ConstraintLayout only once all three are found.
    missingId: {
      id = R.id.epg_source_empty_view;
      TextView epgSourceEmptyView = rootView.findViewById(id);
      if (epgSourceEmptyView == null) {
        break missingId;
      }

      id = R.id.epg_source_list;
      RecyclerView epgSourceList = rootView.findViewById(id);
      if (epgSourceList == null) {
        break missingId;
      }

      id = R.id.epg_source_loading_spinner;
      ProgressBar epgSourceLoadingSpinner = rootView.findViewById(id);
      if (epgSourceLoadingSpinner == null) {
        break missingId;
      }

      return new EpgSourceBinding((ConstraintLayout) rootView, epgSourceEmptyView, epgSourceList,
          epgSourceLoadingSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If epg_source_list is absent, the message ends in com.fenvivan.fenvivan:id/epg_source_list,
    // which also means the empty view, checked first, was found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
