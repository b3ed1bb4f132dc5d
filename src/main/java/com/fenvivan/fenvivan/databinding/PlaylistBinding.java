/*
 * Gives the playlist editor screen typed access to its views. inflate builds the
 * activity_src_playlist tree without a parent and hands it to bind. bind looks up each required
 * child by id and binds each included row and the overlay through that type's own bind method. It
 * then either returns a holder with every reference set or throws, naming the first id it could
 * not find. All fields are final and are set once in the private constructor, which only bind
 * calls after its null checks, so a holder holds no null view.
 */
package com.fenvivan.fenvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.fenvivan.fenvivan.R;

/**
 * Typed holder for the m3u playlist editor (activity_src_playlist), whose root must be a
 * FrameLayout. The rows and the saving overlay are included layouts with bindings of their own.
 * Like those, it hands out its root through root().
 */
public final class PlaylistBinding {
  /**
   * The tree's top view, exposed through root(). bind casts the view it is given to FrameLayout,
   * so a layout with another root type fails there with a ClassCastException rather than with the
   * missing-id error.
   */
  private final FrameLayout rootView;

  /**
   * Value rows are bound from the include's root, so their row, title and value children are
   * looked up inside that row only, not across the whole screen.
   */
  public final PlaylistValueRowBinding archiveDaysRow;

  public final PlaylistValueRowBinding archiveTypeRow;

  public final Button attachButton;

  /**
   * A SwitchCompat placed directly in this layout, unlike the switch rows, which wrap theirs in a
   * PlaylistSwitchRowBinding.
   */
  public final SwitchCompat autoUpdateSwitch;

  public final Button deleteButton;

  /**
   * Switch rows, bound the same way as the value rows; their children are row, switchView and
   * title.
   */
  public final PlaylistSwitchRowBinding epgAllRow;

  public final PlaylistValueRowBinding epgSelectedRow;

  public final TextView fileWarning;

  public final EditText filterInput;

  public final PlaylistValueRowBinding frequencyRow;

  public final EditText nameInput;

  /**
   * The saving overlay, bound from the view with id progress; its text view is reached as
   * progress.message.
   */
  public final PlaylistProgressBinding progress;

  public final ScrollView scrollView;

  public final PlaylistSwitchRowBinding statusRow;

  public final Toolbar toolbar;

  public final EditText urlInput;

  /**
   * Private, so instances come only from bind, once every argument has been found non-null.
   */
  private PlaylistBinding(@NonNull FrameLayout rootView,
      @NonNull PlaylistValueRowBinding archiveDaysRow,
      @NonNull PlaylistValueRowBinding archiveTypeRow,
      @NonNull Button attachButton,
      @NonNull SwitchCompat autoUpdateSwitch,
      @NonNull Button deleteButton,
      @NonNull PlaylistSwitchRowBinding epgAllRow,
      @NonNull PlaylistValueRowBinding epgSelectedRow,
      @NonNull TextView fileWarning,
      @NonNull EditText filterInput,
      @NonNull PlaylistValueRowBinding frequencyRow,
      @NonNull EditText nameInput,
      @NonNull PlaylistProgressBinding progress,
      @NonNull ScrollView scrollView,
      @NonNull PlaylistSwitchRowBinding statusRow,
      @NonNull Toolbar toolbar,
      @NonNull EditText urlInput) {
    this.rootView = rootView;
    this.archiveDaysRow = archiveDaysRow;
    this.archiveTypeRow = archiveTypeRow;
    this.attachButton = attachButton;
    this.autoUpdateSwitch = autoUpdateSwitch;
    this.deleteButton = deleteButton;
    this.epgAllRow = epgAllRow;
    this.epgSelectedRow = epgSelectedRow;
    this.fileWarning = fileWarning;
    this.filterInput = filterInput;
    this.frequencyRow = frequencyRow;
    this.nameInput = nameInput;
    this.progress = progress;
    this.scrollView = scrollView;
    this.statusRow = statusRow;
    this.toolbar = toolbar;
    this.urlInput = urlInput;
  }

  /**
   * Returns the same view bind was given, typed as FrameLayout.
   */
  @NonNull
  public FrameLayout root() {
    return rootView;
  }

  /**
   * Inflates with a null parent and attachToRoot false, so the root gets no layout params from a
   * container; the caller must attach root() itself.
   */
  @NonNull
  public static PlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_src_playlist, null, false);
    return bind(root);
  }

  @NonNull
  public static PlaylistBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; a missing one jumps to the error below. An
    // included layout is found by its include id and bound on its own root.
    int id;
    // The labelled block ends in a return, so control reaches the code after it only through a
    // break, and id then holds the id that was not found.
    missingId: {
      // id is set before each lookup so the error path reports the view that failed; e.g. a layout
      // lacking url_input passes every earlier check and breaks out with id = R.id.url_input.
      id = R.id.archive_days_row;
      // For an include, findViewById with the include id returns the included layout's root, which
      // is then bound on its own.
      View archiveDaysRowRoot = rootView.findViewById(id);
      if (archiveDaysRowRoot == null) {
        break missingId;
      }
      // Bound right after its check, so a row whose root exists but lacks its own row, title or
      // value child throws from PlaylistValueRowBinding.bind before any later view here is
      // checked.
      PlaylistValueRowBinding archiveDaysRow = PlaylistValueRowBinding.bind(archiveDaysRowRoot);

      id = R.id.archive_type_row;
      View archiveTypeRowRoot = rootView.findViewById(id);
      if (archiveTypeRowRoot == null) {
        break missingId;
      }
      PlaylistValueRowBinding archiveTypeRow = PlaylistValueRowBinding.bind(archiveTypeRowRoot);

      id = R.id.attach_button;
      Button attachButton = rootView.findViewById(id);
      if (attachButton == null) {
        break missingId;
      }

      id = R.id.auto_update_switch;
      SwitchCompat autoUpdateSwitch = rootView.findViewById(id);
      if (autoUpdateSwitch == null) {
        break missingId;
      }

      id = R.id.delete_button;
      Button deleteButton = rootView.findViewById(id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.epg_all_row;
      View epgAllRowRoot = rootView.findViewById(id);
      if (epgAllRowRoot == null) {
        break missingId;
      }
      PlaylistSwitchRowBinding epgAllRow = PlaylistSwitchRowBinding.bind(epgAllRowRoot);

      id = R.id.epg_selected_row;
      View epgSelectedRowRoot = rootView.findViewById(id);
      if (epgSelectedRowRoot == null) {
        break missingId;
      }
      PlaylistValueRowBinding epgSelectedRow = PlaylistValueRowBinding.bind(epgSelectedRowRoot);

      id = R.id.file_warning;
      TextView fileWarning = rootView.findViewById(id);
      if (fileWarning == null) {
        break missingId;
      }

      id = R.id.filter_input;
      EditText filterInput = rootView.findViewById(id);
      if (filterInput == null) {
        break missingId;
      }

      id = R.id.frequency_row;
      View frequencyRowRoot = rootView.findViewById(id);
      if (frequencyRowRoot == null) {
        break missingId;
      }
      PlaylistValueRowBinding frequencyRow = PlaylistValueRowBinding.bind(frequencyRowRoot);

      id = R.id.name_input;
      EditText nameInput = rootView.findViewById(id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.progress;
      View progressRoot = rootView.findViewById(id);
      if (progressRoot == null) {
        break missingId;
      }
      PlaylistProgressBinding progress = PlaylistProgressBinding.bind(progressRoot);

      id = R.id.scroll_view;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.status_row;
      View statusRowRoot = rootView.findViewById(id);
      if (statusRowRoot == null) {
        break missingId;
      }
      PlaylistSwitchRowBinding statusRow = PlaylistSwitchRowBinding.bind(statusRowRoot);

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.url_input;
      EditText urlInput = rootView.findViewById(id);
      if (urlInput == null) {
        break missingId;
      }

      // Only reached when all sixteen lookups succeeded.
      return new PlaylistBinding((FrameLayout) rootView, archiveDaysRow, archiveTypeRow,
          attachButton, autoUpdateSwitch, deleteButton, epgAllRow, epgSelectedRow, fileWarning,
          filterInput, frequencyRow, nameInput, progress, scrollView, statusRow, toolbar, urlInput);
    }
    // getResourceName gives the full package:type/entry name, e.g.
    // com.fenvivan.fenvivan:id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers receive either a complete binding or an
    // exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
