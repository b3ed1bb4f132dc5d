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

import androidx.fragment.app.b_2;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.utils.DialogPositioner;

/**
 * Two-button dialog whose listener comes from o() or V(), chosen by hostIsActivity.
 */
public class MultipleButtonsDialog extends b_2 {

    private Button firstButton;
    private Button secondButton;

    private MultipleButtonsListener listener;

    private final boolean hostIsActivity;

    private Dialog dialog;

    public MultipleButtonsDialog(boolean hostIsActivity) {
        this.hostIsActivity = hostIsActivity;
    }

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
     * Runs after click listeners are attached, so a listener replacing them here takes precedence.
     */
    private void notifyButtonsReady() {
        listener.onButtonsReady(firstButton, secondButton);
    }

    private void setupClickListeners() {
        firstButton.setOnClickListener(this::onFirstButtonClicked);
        secondButton.setOnClickListener(this::onSecondButtonClicked);
    }

    @Override
    public void G0() {
        super.G0();
        L1();
    }

    @Override
    public Dialog Q1(Bundle savedInstanceState) {
        dialog = super.Q1(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // Must precede setContentView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Not focusable until shown
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Added on top of FLAG_NOT_FOCUSABLE, which stays until the dialog is shown.
            dialog.getWindow().addFlags(0x80000000);

            dialog.setContentView(R.layout.popup_custom_dialog_multiple_buttons);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(this::onDialogShown);
        }
        return dialog;
    }

    @Override
    public void k0(Bundle savedInstanceState) {
        super.k0(savedInstanceState);
        this.firstButton = dialog.findViewById(R.id.custom_dialog_button_one);
        this.secondButton = dialog.findViewById(R.id.custom_dialog_button_two);
        setupClickListeners();
        notifyButtonsReady();

        // Only ChannelDetailsActivity hosts get explicit positioning. Others keep the MATCH_PARENT
        // by WRAP_CONTENT window from Q1.
        if (o() instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity activity = (ChannelDetailsActivity) o();
            // Position the dialog depending on the activity's fullscreen state
            if (activity.isFullscreen) {
                DialogPositioner.positionFullscreen(dialog);
            } else {
                DialogPositioner.positionWindowed(activity, dialog);
            }
        }
    }

    @Override
    public void n0(Context context) {
        super.n0(context);
        try {
            // The source that hostIsActivity selects must implement MultipleButtonsListener, or
            // attachment fails with ClassCastException.
            listener = (MultipleButtonsListener) (hostIsActivity ? o() : V());
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Listener");
        }
    }

    public interface MultipleButtonsListener {
        void onFirstButtonClicked(b_2 caller);

        void onSecondButtonClicked(b_2 caller);

        void onButtonsReady(Button firstButton, Button secondButton);
    }
}
