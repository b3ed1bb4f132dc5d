/*
 * Tests the parental password: setting it from settings with checks on length and matching, how
 * premium decides whether a saved password is in force, turning it off, and locking a channel
 * group on the main screen with per-visit or per-session unlocking. Steps.submit takes the host
 * and pairs of field id and text and returns the parental dialog. Its isShowing tells refused
 * input, which keeps the dialog open, from accepted input.
 */
package com.fenvivan.fenvivan.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.LocalServer;
import com.fenvivan.fenvivan.ParentalControlDialog;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelList.ChannelListActivity;
import com.fenvivan.fenvivan.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private String s(int id) {
        return app.getString(id);
    }

    /**
     * Any value passed in the varargs makes a long press, whatever that value is. settle lets the
     * dialog or navigation the tap triggers happen.
     */
    private static void tap(View view, boolean... longPress) throws Exception {
        if (longPress.length > 0) view.performLongClick(); else view.performClick();
        AppStart.settle();
    }

    /**
     * Reads which drawable resource the view's background came from, to tell a locked (red) cell
     * from a normal one.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void passwordRulesThePremiumGateAndTurningItOffWithThePassword() throws Exception {
        Activity settings = Steps.openSettings(AppStart.launch(false));
        tap(settings.findViewById(R.id.settings_parental_control));
        // " 12 " is refused as too short even though the repeat field holds a valid four-character
        // value.
        Dialog dialog = Steps.submit(settings, R.id.newPassword, " 12 ", R.id.repeatPassword, "1234");
        assertEquals(s(R.string.error_small_password), Steps.error(dialog, R.id.newPassword));
        dialog = Steps.submit(settings, R.id.newPassword, "1234", R.id.repeatPassword, "  abc ");
        // The error is read as a string, so "null" means the new-password field has no error this
        // time.
        assertEquals("null", Steps.error(dialog, R.id.newPassword));
        assertEquals(s(R.string.error_small_password), Steps.error(dialog, R.id.repeatPassword));
        dialog = Steps.submit(settings, R.id.newPassword, "1234", R.id.repeatPassword, "1243");
        assertEquals(s(R.string.error_not_match_password), Steps.error(dialog, R.id.repeatPassword));
        // The dialog stays open and checkParentalPassword with "" still passes, so the refused
        // attempts stored nothing.
        assertTrue(dialog.isShowing() && AppUtils.checkParentalPassword(app, ""));

        // Equal once trimmed
        assertFalse(Steps.submit(settings, R.id.newPassword, "abcd", R.id.repeatPassword, " abcd ").isShowing());
        assertTrue(AppUtils.checkParentalPassword(app, "abcd"));
        // Without premium the saved password does not count: the dialog offers to set one again
        tap(settings.findViewById(R.id.settings_parental_control));
        // Without premium the action offers to turn the control on, as if no password were set.
        assertEquals(s(R.string.app_turn_on_button), Steps.action(settings));

        // With premium it counts: it turns parental control off, and only it
        settings = Steps.openSettings(Steps.launchWithPurchase());
        tap(settings.findViewById(R.id.settings_parental_control));
        assertEquals(s(R.string.app_turn_off_button), Steps.action(settings));
        // A wrong old password shows the incorrect-password message and leaves the password set.
        // The right one closes the dialog and clears it.
        dialog = Steps.submit(settings, R.id.oldPassword, "4321");
        assertEquals(s(R.string.error_incorrect_password), Steps.error(dialog, R.id.oldPassword));
        assertTrue(AppUtils.isParentalPasswordSet(app));
        assertFalse(Steps.submit(settings, R.id.oldPassword, "abcd").isShowing());
        assertFalse(AppUtils.isParentalPasswordSet(app));
    }

    @Test
    public void lockAGroupUnlockItsCategoryForTheSessionThenUnlockTheGroup() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Steps.savePlaylist(server);
            // The password is stored directly, so locking needs no setup first.
            AppUtils.saveParentalPassword(app, "1234");
            Activity main = Steps.launchWithPurchase();
            RecyclerView groups = main.findViewById(R.id.group_list);
            // A long press on the group at index 2 offers to block it, behind the password.
            tap(groups.getChildAt(2), true);
            assertEquals(s(R.string.app_block_button), Steps.action(main));
            Dialog dialog = Steps.submit(main, R.id.oldPassword, "12345");
            assertEquals(s(R.string.error_incorrect_password), Steps.error(dialog, R.id.oldPassword));
            assertFalse(Steps.submit(main, R.id.oldPassword, "1234").isShowing());
            // Only the locked group turns red; its neighbour keeps the normal background.
            assertEquals(R.drawable.cell_background_red, background(groups.getChildAt(2)));
            assertEquals(R.drawable.cell_background, background(groups.getChildAt(3)));

            // Opening the locked group asks; given with "ask every time" ticked, it opens once, then asks again
            tap(groups.getChildAt(2));
            // A tap on the locked group opens nothing and prompts with the unblock action instead.
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(s(R.string.app_unblock_button), Steps.action(main));
            ((CheckBox) AppStart.dialog(main, ParentalControlDialog.class).findViewById(R.id.passwordFrequency)).setChecked(true);
            // With passwordFrequency ticked, the correct password lets one tap through, and the
            // next tap asks again.
            Steps.submit(main, R.id.oldPassword, "1234");
            tap(groups.getChildAt(2));
            assertEquals(ChannelListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            tap(groups.getChildAt(2));
            assertNull(shadowOf(main).getNextStartedActivity());
            // Given unticked, it opens for the rest of the session
            Steps.submit(main, R.id.oldPassword, "1234");
            for (int i = 0; i < 2; i++) {
                tap(groups.getChildAt(2));
                assertEquals(ChannelListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }

            // A long press on the locked group offers unblock, and giving the password restores
            // the normal background.
            tap(groups.getChildAt(2), true);
            assertEquals(s(R.string.app_unblock_button), Steps.action(main));
            Steps.submit(main, R.id.oldPassword, "1234");
            assertEquals(R.drawable.cell_background, background(groups.getChildAt(2)));
        }
    }
}
