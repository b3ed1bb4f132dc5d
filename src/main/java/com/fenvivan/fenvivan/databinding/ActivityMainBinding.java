/*
 * Gives the main screen typed access to its toolbar, playlist selector, playlist popup and content
 * views. bind looks up every required child by id and builds the holder only when all of them are
 * present, so the public fields are never null. Otherwise it throws, naming the first id it could
 * not find. inflate builds the layout without a parent and hands the root to bind.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.playlists.CustomDropDownButtonView;

/**
 * Typed holder for the main screen (activity_main), whose root must be a LinearLayout. The group
 * fragment is a <fragment> tag and is found through the fragment manager, not here.
 */
public final class ActivityMainBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final FrameLayout contentContainer;

  public final View groupContent;

  public final RecyclerView playlistList;

  public final LinearLayout playlistPopup;

  public final Button playlistPopupClose;

  public final CustomDropDownButtonView playlistSelector;

  public final Toolbar toolbar;

  public final TextView toolbarTitle;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout contentContainer, @NonNull View groupContent,
      @NonNull RecyclerView playlistList, @NonNull LinearLayout playlistPopup,
      @NonNull Button playlistPopupClose, @NonNull CustomDropDownButtonView playlistSelector,
      @NonNull Toolbar toolbar, @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.groupContent = groupContent;
    this.playlistList = playlistList;
    this.playlistPopup = playlistPopup;
    this.playlistPopupClose = playlistPopupClose;
    this.playlistSelector = playlistSelector;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout attributes, such as its width and height, are not
    // turned into layout params here.
    View root = inflater.inflate(R.layout.activity_main, null, false);
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below.
    int id;
    missingId: {
      id = R.id.content_container;
      FrameLayout contentContainer = rootView.findViewById(id);
      if (contentContainer == null) {
        break missingId;
      }

      // Kept as a plain View, so a view of any type carrying this id satisfies the lookup.
      id = R.id.group_content;
      View groupContent = rootView.findViewById(id);
      if (groupContent == null) {
        break missingId;
      }

      id = R.id.playlist_list;
      RecyclerView playlistList = rootView.findViewById(id);
      if (playlistList == null) {
        break missingId;
      }

      id = R.id.playlist_popup;
      LinearLayout playlistPopup = rootView.findViewById(id);
      if (playlistPopup == null) {
        break missingId;
      }

      id = R.id.playlist_popup_close;
      Button playlistPopupClose = rootView.findViewById(id);
      if (playlistPopupClose == null) {
        break missingId;
      }

      id = R.id.playlist_selector;
      CustomDropDownButtonView playlistSelector = rootView.findViewById(id);
      if (playlistSelector == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = rootView.findViewById(id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // The root is cast only after every child has been found, so a root that is not a
      // LinearLayout throws ClassCastException instead of the missing-view error.
      return new ActivityMainBinding((LinearLayout) rootView, contentContainer, groupContent,
          playlistList, playlistPopup, playlistPopupClose, playlistSelector, toolbar, toolbarTitle);
    }
    // id still holds the lookup that failed, so only the first absent view is named even when
    // several are missing. The name comes back in package:type/entry form, for example ending in
    // id/toolbar when the toolbar is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
