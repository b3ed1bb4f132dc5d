/*
 * Gives the playlist list screen typed access to its list, progress bar and empty-state text.
 * inflate always inflates with attachToParent false, so the parent only supplies layout params,
 * and then adds the root itself when asked. bind checks the three children in order and throws,
 * naming the first one that is missing.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenvivan.fenvivan.R;

/**
 * Typed holder for the playlist list (fragment_playlist), whose root must be a FrameLayout.
 */
public final class FragmentPlaylistBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final TextView emptyView;

  public final ProgressBar progressBar;

  public final RecyclerView recyclerView;

  private FragmentPlaylistBinding(@NonNull FrameLayout rootView, @NonNull TextView emptyView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates fragment_playlist. With attachToParent true, parent must be non-null because addView
   * is called on it.
   */
  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the parent build the root's layout params without adding
    // it; addView then runs once, below, and only when requested.
    View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaylistBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast to FrameLayout comes after the child checks, so a root of a different type fails
      // with ClassCastException rather than the missing-view error.
      return new FragmentPlaylistBinding((FrameLayout) rootView, emptyView, progressBar,
          recyclerView);
    }
    // The message uses the id from the lookup that failed, so only the first absent view is
    // reported, for example id/progress_bar when the progress bar is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
