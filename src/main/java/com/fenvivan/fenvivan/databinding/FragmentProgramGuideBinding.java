/*
 * Gives a channel's programme guide typed access to its programme list, empty text and progress
 * container. inflate lets the optional parent supply layout params, attaches the root only when
 * asked, and passes it to bind. bind requires all three children and throws, naming the first one
 * it cannot find.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenvivan.fenvivan.R;

/**
 * Typed holder for a channel's programme guide (fragment_program_guide), whose root must be a
 * FrameLayout.
 */
public final class FragmentProgramGuideBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final TextView emptyText;

  public final ListView programList;

  public final FrameLayout progressContainer;

  private FragmentProgramGuideBinding(@NonNull FrameLayout rootView, @NonNull TextView emptyText,
      @NonNull ListView programList, @NonNull FrameLayout progressContainer) {
    this.rootView = rootView;
    this.emptyText = emptyText;
    this.programList = programList;
    this.progressContainer = progressContainer;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates fragment_program_guide. With attachToParent true, parent must be non-null because
   * addView is called on it.
   */
  @NonNull
  public static FragmentProgramGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false, so inflation only borrows the parent's layout params; the
    // explicit addView below is the one place the root gets attached.
    View root = inflater.inflate(R.layout.fragment_program_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProgramGuideBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.empty_text;
      TextView emptyText = rootView.findViewById(id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.program_list;
      ListView programList = rootView.findViewById(id);
      if (programList == null) {
        break missingId;
      }

      id = R.id.progress_container;
      FrameLayout progressContainer = rootView.findViewById(id);
      if (progressContainer == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded, so none of the public fields can be null; a
      // root that is not a FrameLayout throws ClassCastException here.
      return new FragmentProgramGuideBinding((FrameLayout) rootView, emptyText, programList,
          progressContainer);
    }
    // id was last set by the lookup that failed, so the message names that view, such as
    // id/program_list when the list is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
