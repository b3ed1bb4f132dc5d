/*
 * Shows a one-time full-screen note about the app's changes. showIfNeeded checks a flag in
 * PreferenceStore, shows a new instance and sets the flag; onCreateDialog builds a window that
 * neither outside touches nor Back can close, and onActivityCreated binds the views, fills in the
 * version and change text and wires the close button. Scaling and padding are reapplied whenever
 * the configuration changes.
 */
package com.fenvivan.fenvivan.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.DisplayScaler;
import com.fenvivan.fenvivan.utils.PreferenceStore;

public class WhatsNewDialog extends DialogFragment {

    private TextView versionView;
    private TextView changesView;
    private ScrollView scrollView;

    private Button closeButton;

    private Dialog dialog;

    private void bindViews() {
        versionView = dialog.findViewById(R.id.whats_new_version);
        changesView = dialog.findViewById(R.id.whats_new_changes);
        closeButton = dialog.findViewById(R.id.whats_new_close);
        scrollView = dialog.findViewById(R.id.whats_new_scroll_view);
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        // The close button is the route the dialog's own UI offers, since outside touches and Back
        // are blocked in onCreateDialog.
        dismiss();
    }

    /**
     * Clears the FLAG_NOT_FOCUSABLE set in onCreateDialog once the dialog is on screen.
     */
    private void onDialogShown(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void populateContent() {
        // The version label is a fixed literal, not read from the app package.
        versionView.setText("1.8.9.7");
        changesView.setText(R.string.whats_new_changes_desc);
        // Padding uses the orientation at creation; onConfigurationChanged updates it later.
        AppUtils.applyDialogPadding(dialog, getResources().getConfiguration().orientation);
        scrollView.scrollTo(0, 0);
        // Focusing the scroll view lets key navigation scroll the change text.
        scrollView.requestFocus();
    }

    /**
     * Marks the dialog as shown right after show is called, whether or not the user reads it.
     */
    private void showDialog(FragmentManager fragmentManager) {
        // show commits a fragment transaction, so the dialog appears after this method returns,
        // while the flag below is already set.
        show(fragmentManager, null);
        PreferenceStore.markWhatsNewShown();
    }

    public static void showIfNeeded(FragmentManager fragmentManager) {
        // Once the flag is set, later calls return without creating a fragment.
        if (PreferenceStore.isWhatsNewShown()) return;
        WhatsNewDialog dialog = new WhatsNewDialog();
        dialog.showDialog(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // Not focusable until shown
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            dialog.setContentView(R.layout.popup_whats_new);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Unlike the other dialogs here, touches outside the window do not close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(this::onDialogShown);
            // Consuming Back's key-down keeps Back from cancelling the dialog; other keys and
            // Back's key-up return false.
            dialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindViews must run first because both later calls use the views it finds.
        bindViews();
        populateContent();
        setupCloseButton();
    }

    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies scaling to the dialog's context and padding for the new orientation, which
        // populateContent set only once.
        DisplayScaler.applyScaling(dialog.getContext());
        AppUtils.applyDialogPadding(dialog, newConfig.orientation);
    }
}
