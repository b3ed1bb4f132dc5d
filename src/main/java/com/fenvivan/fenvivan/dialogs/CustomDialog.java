/*
 * Shows a styled popup with a title and either one or two buttons, choosing the layout and
 * listener type from the count passed to the constructor. onAttach casts the host Context to the
 * matching listener, onCreateDialog styles the window and inflates the layout, and
 * onActivityCreated finds the views, wires clicks and hands the views to the listener through
 * onViewsBound. Each click is forwarded to the host with this fragment as caller. The window stays
 * non-focusable until it is shown, and the dialog dismisses itself whenever the fragment pauses.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.utils.AppSettings;

public class CustomDialog extends DialogFragment {

    /**
     * Only the value 1 selects the one-button layout and OneButtonListener; every other value,
     * such as 0 or 3, takes the two-button path throughout.
     */
    private final int buttonCount;

    private Button positiveButton;
    private Button negativeButton;
    private TextView titleView;

    /**
     * onAttach sets exactly one of these two listeners, matching buttonCount; the other stays null
     * and is never called, because every use checks buttonCount the same way.
     */
    private TwoButtonListener twoButtonListener;
    private OneButtonListener oneButtonListener;

    /**
     * Kept from onCreateDialog so the show callback and onActivityCreated can reach the window and
     * its views.
     */
    private Dialog dialog;

    public CustomDialog(int buttonCount) {
        this.buttonCount = buttonCount;
    }

    /**
     * Runs when the dialog appears and clears the FLAG_NOT_FOCUSABLE set in onCreateDialog, so key
     * input reaches the window only once it is on screen.
     */
    private void onDialogShown(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void onOneButtonClicked(View view) {
        oneButtonListener.onConfirmClicked(this);
    }

    private void onPositiveClicked(View view) {
        twoButtonListener.onPositiveClicked(this);
    }

    private void onNegativeClicked(View view) {
        twoButtonListener.onNegativeClicked(this);
    }

    /**
     * Called after setupClickListeners, so the views the host receives already have their click
     * handlers; the host can set the title and button text here.
     */
    private void setupButtons() {
        if (buttonCount == 1) {
            oneButtonListener.onViewsBound(this, titleView, positiveButton);
        } else {
            twoButtonListener.onViewsBound(this, titleView, positiveButton, negativeButton);
        }
    }

    /**
     * The positive button doubles as the single button in one-button mode; negativeButton is only
     * used by the two-button branch.
     */
    private void setupClickListeners() {
        if (buttonCount == 1) {
            positiveButton.setOnClickListener(this::onOneButtonClicked);
        } else {
            positiveButton.setOnClickListener(this::onPositiveClicked);
            negativeButton.setOnClickListener(this::onNegativeClicked);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the dialog is not kept across the host leaving the
        // foreground or being recreated.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // requestFeature has to run before the setContentView call below, which the platform
            // requires for window features.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Not focusable until shown
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            final int layoutId = buttonCount == 1
                    ? R.layout.popup_custom_dialog_one_button
                    : R.layout.popup_custom_dialog_two_buttons;

            dialog.setContentView(layoutId);

            AppSettings appSettings = AppSettings.getInstance(dialog.getContext());
            // Layout mode 1 together with display mode 1 gives a full-width window sized to its
            // content; any other combination fills the screen.
            if (appSettings.getLayoutMode() == 1 && appSettings.getDisplayMode() == 1) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(this::onDialogShown);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The content view was set in onCreateDialog, which the fragment lifecycle runs before
        // this method, so these lookups find the inflated layout.
        this.positiveButton = dialog.findViewById(R.id.custom_dialog_positive_button);
        this.negativeButton = dialog.findViewById(R.id.custom_dialog_negative_button);
        this.titleView = dialog.findViewById(R.id.custom_dialog_title);
        setupClickListeners();
        setupButtons();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (buttonCount == 1) {
                oneButtonListener = (OneButtonListener) context;
            } else {
                twoButtonListener = (TwoButtonListener) context;
            }
        } catch (ClassCastException e) {
            // Rethrows with the host's description so the crash names the context that does not
            // implement the needed listener.
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    public interface OneButtonListener {
        void onViewsBound(DialogFragment caller, TextView title, Button button);

        void onConfirmClicked(DialogFragment caller);
    }

    public interface TwoButtonListener {
        void onViewsBound(DialogFragment caller, TextView title, Button positiveButton, Button negativeButton);

        void onPositiveClicked(DialogFragment caller);

        void onNegativeClicked(DialogFragment caller);
    }
}
