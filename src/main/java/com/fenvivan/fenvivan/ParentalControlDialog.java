/*
 * Dialog fragment that asks for the parental password and, once the input passes validation and
 * the AppUtils password check, applies the chosen action through AppSettings and PreferenceStore.
 * onCreateDialog builds and styles the window and loads settings. onActivityCreated then finds the
 * views, shows or hides fields, picks the button text for the mode and wires the listeners, so it
 * relies on dialog and settings already being set. A click on activate runs validateInputs, the
 * password check and the mode's action, then dismisses. onDismiss forwards to the optional
 * listener, and onPause dismisses the dialog.
 */
package com.fenvivan.fenvivan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.groups.ChannelGroup;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;

/**
 * Password dialog whose action depends on the constructor used. channelMode acts on one channel,
 * categoryMode unlocks a category, groupMode toggles a group lock, and with no mode set it turns
 * the password on or off. The flags are checked in that order.
 */
public class ParentalControlDialog extends DialogFragment {

    private AppSettings settings;
    /**
     * In channelMode, true makes activate call setWatchAllowed instead of toggling the block. Only
     * the four-argument constructor sets it.
     */
    private boolean watchOnly = false;
    private boolean channelMode = false;
    private boolean categoryMode = false;
    private boolean groupMode = false;
    private Channel target;
    private EditText newPasswordInput;
    private EditText repeatPasswordInput;
    private EditText oldPasswordInput;
    /**
     * Assigned in onCreateDialog and used by every later step for view lookup, context and
     * dismissal.
     */
    private Dialog dialog;
    private Button activateButton;
    private Button closeButton;
    /**
     * Its checked state is passed inverted to setUnlockedForSession: checked gives false,
     * unchecked gives true.
     */
    private CheckBox frequencyCheckBox;
    private ChannelGroup group;
    /**
     * Stays null for the no-argument and categoryMode constructors, so onDismiss checks it before
     * use.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * The framework uses this constructor when it re-creates the fragment, so every mode flag then
     * starts false.
     */
    public ParentalControlDialog() {
    }

    public ParentalControlDialog(boolean categoryMode) {
        this.categoryMode = categoryMode;
    }

    public ParentalControlDialog(boolean groupMode, ChannelGroup group, DialogInterface.OnDismissListener dismissListener) {
        this.groupMode = groupMode;
        this.group = group;
        this.dismissListener = dismissListener;
    }

    /**
     * target must be non-null in channelMode. isBlocked reads it when the button text is chosen, and
     * unblocking calls target.getId().
     */
    public ParentalControlDialog(boolean channelMode, boolean watchOnly, Channel target, DialogInterface.OnDismissListener dismissListener) {
        this.channelMode = channelMode;
        this.watchOnly = watchOnly;
        this.target = target;
        this.dismissListener = dismissListener;
    }

    /**
     * Flips target's blocked flag. A blocked channel is unblocked and passed to setUnlockedChannel
     * under its id; an unblocked one is only marked blocked. Groups held in memory are cleared
     * first.
     */
    private void applyBlockState() {
        PreferenceStore.clearGroupsInMemory();
        if (isBlocked()) {
            PreferenceStore.setBlocked(target, false);
            settings.setUnlockedChannel(target.getId(), target);
        } else {
            PreferenceStore.setBlocked(target, true);
        }
    }

    // Switches the group's lock state between 1 (locked) and 2
    private void toggleGroupLock() {
        // State 1 becomes 2, and any other value, including one never set, becomes 1. For example,
        // 2 gives 1 and 0 gives 1.
        if (settings.getGroupLockState(PrefsHelper.getDefaultPlaylist().getPlaylistId(), group.getName()) == 1) {
            settings.setGroupLockState(PrefsHelper.getDefaultPlaylist().getPlaylistId(), group.getName(), 2);
        } else {
            settings.setGroupLockState(PrefsHelper.getDefaultPlaylist().getPlaylistId(), group.getName(), 1);
        }
    }

    /**
     * Does nothing when getDialog() returns null or no input method service is available.
     */
    private void hideKeyboard(View v) {
        if (getDialog() != null) {
            InputMethodManager imm = (InputMethodManager) getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    private void setCloseListener() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setActivateListener() {
        activateButton.setOnClickListener(this::onActivateClicked);
    }

    /**
     * Only meaningful when target is set, which is the channelMode constructor.
     */
    private boolean isBlocked() {
        return PreferenceStore.isBlocked(target);
    }

    /**
     * Saves nothing, but onDismiss still runs and notifies the listener.
     */
    private void onCloseClicked(View v) {
        dialog.dismiss();
    }

    /**
     * Nothing is saved unless getActivity() is non-null, yet the dialog is still dismissed. A failed check
     * returns early and keeps the dialog open with an error on the field.
     */
    private void onActivateClicked(View v) {
        if (getActivity() != null) {
            // With a password already stored, the old-password field must match it before any
            // action. Without one, the click creates the password from the new field.
            if (AppUtils.isParentalPasswordSet(dialog.getContext())) {
                if (!validateInputs()) {
                    return;
                }
                if (!AppUtils.checkParentalPassword(dialog.getContext(), oldPasswordInput.getText().toString())) {
                    oldPasswordInput.setError(getString(R.string.error_incorrect_password));
                    return;
                }
                if (channelMode) {
                    if (watchOnly) {
                        settings.setWatchAllowed(true);
                    } else {
                        applyBlockState();
                    }
                    // Runs after either the watch or the block branch, so both record the checkbox
                    // choice.
                    settings.setUnlockedForSession(!frequencyCheckBox.isChecked());
                } else if (categoryMode) {
                    settings.setUnlockedForSession(!frequencyCheckBox.isChecked());
                    settings.setCategoryUnlocked(true);
                } else if (groupMode) {
                    toggleGroupLock();
                    settings.setUnlockedForSession(!frequencyCheckBox.isChecked());
                } else {
                    // Turn-off mode: the session unlock is reset to false before the stored
                    // password is overwritten.
                    settings.setUnlockedForSession(false);
                    AppUtils.saveParentalPassword(dialog.getContext(), "");
                }
            } else {
                if (!validateInputs()) {
                    return;
                }
                // validateInputs has already required both visible fields to be long enough and
                // equal.
                AppUtils.saveParentalPassword(dialog.getContext(), newPasswordInput.getText().toString());
            }
        }

        dialog.dismiss();
    }

    /**
     * Closing on pause keeps the dialog from outliving its host's foreground; the listener is
     * still notified through onDismiss.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    /**
     * The window is created with FLAG_NOT_FOCUSABLE. Clearing it once shown lets the password
     * fields take focus and keyboard input.
     */
    private void onDialogShow(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // requestFeature must run before setContentView below, or the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            dialog.setContentView(R.layout.popup_parental_control);

            // Loaded only when a window exists, yet onActivityCreated and the click handler read
            // it afterwards.
            settings = AppSettings.getInstance(dialog.getContext());
            // Wrap-content height only when layout mode and display mode both equal 1. Any other
            // pair fills the screen.
            boolean showTabletLayout = (settings.getLayoutMode() == 1) && (settings.getDisplayMode() == 1);

            if (showTabletLayout) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(this::onDialogShow);
        }
        return dialog;
    }

    private void onRepeatPasswordFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(v);
        }
    }

    private void onOldPasswordFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(v);
        }
    }

    /**
     * Only the repeat and old fields hide the keyboard when they lose focus. The new-password
     * field has no focus listener.
     */
    private void setFocusListeners() {
        repeatPasswordInput.setOnFocusChangeListener(this::onRepeatPasswordFocusChange);
        oldPasswordInput.setOnFocusChangeListener(this::onOldPasswordFocusChange);
    }

    /**
     * Checks only visible fields and stops at the first failure, setting an error on that field.
     * New, then repeat, must trim to at least 4 characters, the two must match when both are
     * visible, and a visible old field must be non-empty. Example: new "12 " trims to length 2 and
     * fails; new "1234" with repeat " 1234" passes, since both trim to "1234".
     */
    private boolean validateInputs() {
        if ((newPasswordInput.getVisibility() == View.VISIBLE) && (newPasswordInput.getText().toString().trim().isEmpty() || (newPasswordInput.getText().toString().trim().length() < 4))) {
            newPasswordInput.setError(getString(R.string.error_small_password));
            return false;
        }
        if ((repeatPasswordInput.getVisibility() == View.VISIBLE) && (repeatPasswordInput.getText().toString().trim().isEmpty() || (repeatPasswordInput.getText().toString().trim().length() < 4))) {
            repeatPasswordInput.setError(getString(R.string.error_small_password));
            return false;
        }
        if ((newPasswordInput.getVisibility() == View.VISIBLE) && (repeatPasswordInput.getVisibility() == View.VISIBLE)) {
            if (!newPasswordInput.getText().toString().trim().equals(repeatPasswordInput.getText().toString().trim())) {
                repeatPasswordInput.setError(getString(R.string.error_not_match_password));
                return false;
            }
        }
        if ((oldPasswordInput.getVisibility() == View.VISIBLE)) {
            // Not trimmed here, so spaces pass this check and are left to checkParentalPassword.
            if (oldPasswordInput.getText().toString().isEmpty()) {
                oldPasswordInput.setError(getString(R.string.error_incorrect_password));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs after onCreateDialog, so the views can be found in the dialog's content.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activateButton = dialog.findViewById(R.id.activate_button);
        closeButton = dialog.findViewById(R.id.close_button);

        oldPasswordInput = dialog.findViewById(R.id.oldPassword);
        newPasswordInput = dialog.findViewById(R.id.newPassword);
        repeatPasswordInput = dialog.findViewById(R.id.repeatPassword);
        frequencyCheckBox = dialog.findViewById(R.id.passwordFrequency);
        TextView hintPasswordFrequency = dialog.findViewById(R.id.passwordFrequencyHint);
        View separator = dialog.findViewById(R.id.separator);

        // By default only the old-password field shows; the no-password case below swaps it for
        // the new and repeat fields.
        newPasswordInput.setVisibility(View.GONE);
        repeatPasswordInput.setVisibility(View.GONE);
        oldPasswordInput.setHint(R.string.enter_password);

        // An unblocked channel gets the block label even with watchOnly; the watch label appears
        // only for a blocked channel.
        if (channelMode) {
            if (!isBlocked()) {
                activateButton.setText(R.string.app_block_button);
            } else if (watchOnly) {
                activateButton.setText(R.string.app_watch);
            } else {
                activateButton.setText(R.string.app_unblock_button);
            }
        } else if (categoryMode) {
            activateButton.setText(R.string.app_unblock_button);
        } else if (groupMode) {
            // Mirrors toggleGroupLock: state 1 offers unblock, any other value offers block.
            if (settings.getGroupLockState(PrefsHelper.getDefaultPlaylist().getPlaylistId(), group.getName()) != 1) {
                activateButton.setText(R.string.app_block_button);
            } else {
                activateButton.setText(R.string.app_unblock_button);
            }
        } else {
            // With no password, new and repeat are shown and the old field and frequency option
            // are hidden, offering turn on. With one set, the old field alone remains, offering
            // turn off.
            if (!AppUtils.isParentalPasswordSet(dialog.getContext())) {
                newPasswordInput.setVisibility(View.VISIBLE);
                repeatPasswordInput.setVisibility(View.VISIBLE);
                oldPasswordInput.setVisibility(View.GONE);
                frequencyCheckBox.setVisibility(View.GONE);
                hintPasswordFrequency.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                activateButton.setText(R.string.app_turn_on_button);
            } else {
                frequencyCheckBox.setVisibility(View.GONE);
                hintPasswordFrequency.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                activateButton.setText(R.string.app_turn_off_button);
            }
        }

        setCloseListener();
        setActivateListener();
        setFocusListeners();
    }

    /**
     * Reached for close, activate, pause and outside touches alike, so the listener runs whether
     * or not anything was saved.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
