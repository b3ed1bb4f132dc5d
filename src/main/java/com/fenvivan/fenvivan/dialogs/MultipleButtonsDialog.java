/*
 * Shows a two-button popup whose clicks go to a listener taken from either the host activity or
 * the target fragment. onAttach resolves that listener, onCreateDialog styles a full-width window
 * sized to its content, and onActivityCreated binds both buttons, wires their clicks, passes them
 * to the listener through onButtonsReady and, for a ChannelDetailsActivity host, positions the
 * window. The window stays non-focusable until shown, and the dialog dismisses itself when the
 * fragment pauses.
 */
package com.fenvivan.fenvivan.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.utils.DialogPositioner;

/**
 * Two-button dialog whose listener comes from getActivity() or getTargetFragment(), chosen by hostIsActivity.
 */
public class MultipleButtonsDialog extends DialogFragment {

    private Button firstButton;
    private Button secondButton;

    /**
     * Set once in onAttach and used by both click handlers and by onButtonsReady.
     */
    private MultipleButtonsListener listener;

    private final boolean hostIsActivity;

    private Dialog dialog;

    public MultipleButtonsDialog(boolean hostIsActivity) {
        this.hostIsActivity = hostIsActivity;
    }

    /**
     * Clears the FLAG_NOT_FOCUSABLE set in onCreateDialog once the dialog is on screen, so it can
     * take key focus from then on.
     */
    private void onDialogShown(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void onFirstButtonClicked(View view) {
        listener.onFirstButtonClicked(this);
    }

    private void onSecondButtonClicked(View view) {
        listener.onSecondButtonClicked(this);
    }

    /**
     * Runs after the click wiring, so the host gets buttons whose handlers are already set and can
     * change their text or state.
     */
    private void notifyButtonsReady() {
        listener.onButtonsReady(firstButton, secondButton);
    }

    private void setupClickListeners() {
        firstButton.setOnClickListener(this::onFirstButtonClicked);
        secondButton.setOnClickListener(this::onSecondButtonClicked);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause drops the dialog instead of keeping it across the host leaving
        // the foreground or being recreated.
        dismiss();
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

            dialog.setContentView(R.layout.popup_custom_dialog_multiple_buttons);
            // The size does not depend on AppSettings here: full width and the content's height,
            // until onActivityCreated may reposition the window.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(this::onDialogShown);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These lookups find the buttons because onCreateDialog set the content view earlier in
        // the lifecycle.
        this.firstButton = dialog.findViewById(R.id.custom_dialog_button_one);
        this.secondButton = dialog.findViewById(R.id.custom_dialog_button_two);
        setupClickListeners();
        notifyButtonsReady();

        // Only ChannelDetailsActivity hosts get explicit positioning. Others keep the MATCH_PARENT
        // by WRAP_CONTENT window from onCreateDialog.
        if (getActivity() instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity activity = (ChannelDetailsActivity) getActivity();
            // Position the dialog depending on the activity's fullscreen state
            if (activity.isFullscreen) {
                DialogPositioner.positionFullscreen(dialog);
            } else {
                DialogPositioner.positionWindowed(activity, dialog);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // true takes getActivity(), false takes getTargetFragment(); a ClassCastException is
            // raised only when the chosen host exists and lacks MultipleButtonsListener.
            listener = (MultipleButtonsListener) (hostIsActivity ? getActivity() : getTargetFragment());
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Listener");
        }
    }

    /**
     * Implemented by the host chosen in onAttach; onButtonsReady arrives once per
     * onActivityCreated, after the click handlers are attached.
     */
    public interface MultipleButtonsListener {
        void onFirstButtonClicked(DialogFragment caller);

        void onSecondButtonClicked(DialogFragment caller);

        void onButtonsReady(Button firstButton, Button secondButton);
    }
}
