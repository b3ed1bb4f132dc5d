/*
 * Checks the programme guide opened from the channel list, on a phone layout and on a wide one,
 * and from the player's controls. For the first channel, ChannelListScreen supplies three
 * programmes around its now: a past one, one on air and an upcoming one, which the tests read as
 * guide positions 0, 1 and 2. Tapping a programme either plays it, after asking whether to start
 * from the beginning when it is on air, or shows its details. What was played is read back from
 * PrefsHelper's current channel.
 */
package com.fenvivan.fenvivan.programguide;

import static com.fenvivan.fenvivan.channelList.ChannelListScreen.grid;
import static com.fenvivan.fenvivan.channelList.ChannelListScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.channelList.ChannelListActivity;
import com.fenvivan.fenvivan.channelList.ChannelListScreen;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ProgramGuideFragmentTest {

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static ListView guide(Activity activity) {
        return activity.findViewById(R.id.program_list);
    }

    /**
     * Sets view mode 0, sorting 2 for group 0 and no current channel after launch and before open,
     * so the list screen reads these settings when it opens. It then waits for the grid to hold
     * three channels.
     */
    static ChannelListActivity allChannels(ChannelListScreen screen) throws Exception {
        screen.launch();
        PrefsHelper.setChannelListViewMode(0);
        PrefsHelper.setChannelListSorting(screen.groupId(0), 2);
        PrefsHelper.clearCurrentChannel();
        ChannelListActivity list = screen.open(0);
        until(() -> grid(list).getChildCount() == 3);
        return list;
    }

    // Picks a programme, answers the archive question with that button (0: none asked); the player started
    static Intent play(ChannelListActivity list, int position, int answer) throws Exception {
        // performItemClick goes through the guide's item click listener as a tap would.
        guide(list).performItemClick(guide(list).getChildAt(position), position, position);
        AppStart.settle();
        // When answer is 0, no dialog is expected and the click should start the player directly.
        if (answer != 0) {
            Dialog ask = AppStart.dialog(list, DialogFragment.class);
            assertEquals("Watch from the beginning", text(ask, R.id.custom_dialog_button_one));
            assertEquals("Live", text(ask, R.id.custom_dialog_button_two));
            // answer is a button id, so the same helper covers both choices.
            ask.findViewById(answer).performClick();
            AppStart.settle();
        }
        // Either path ends by starting ChannelDetailsActivity. The intent is returned for callers
        // that open the player.
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(ChannelDetailsActivity.class.getName(), player.getComponent().getClassName());
        return player;
    }

    @Test
    public void onAPhoneALongPressOpensTheGuideOverTheListAndItsProgrammesPlayOrShowDetails() throws Exception {
        try (ChannelListScreen screen = new ChannelListScreen(true, 0)) {
            ChannelListActivity list = allChannels(screen);
            GridView grid = grid(list);
            // The grid's long-click listener is called directly with channel 0 to open its guide.
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
            until(() -> guide(list) != null && guide(list).getChildCount() == 3);
            // On a phone the guide replaces the grid, which is hidden.
            assertEquals(View.GONE, grid.getVisibility());
            assertEquals("Past Show", ((TextView) guide(list).getChildAt(0).findViewById(R.id.program_title)).getText().toString());

            // Upcoming: its details; a long press: any programme's details
            guide(list).performItemClick(guide(list).getChildAt(2), 2, 2);
            AppStart.settle();
            Dialog details = AppStart.dialog(list, DialogFragment.class);
            assertEquals("Next Show", text(details, R.id.popup_translation_name));
            assertEquals("About Next Show", text(details, R.id.popup_translation_description));
            details.dismiss();
            AppStart.settle();
            // A long press shows details for any programme, here the past one.
            guide(list).getOnItemLongClickListener().onItemLongClick(guide(list), guide(list).getChildAt(0), 0, 0);
            AppStart.settle();
            details = AppStart.dialog(list, DialogFragment.class);
            assertEquals("Past Show", text(details, R.id.popup_translation_name));
            details.dismiss();
            AppStart.settle();

            // On air with archive: from the beginning, or live; past: from the archive at once
            play(list, 1, R.id.custom_dialog_button_one);
            assertTrue(PrefsHelper.getCurrentChannel().isArchiveRequested());
            assertEquals("Now Show", PrefsHelper.getCurrentChannel().getProgramTitle());
            assertEquals(screen.now - 1800, PrefsHelper.getCurrentChannel().getProgramStart());
            // Button two plays live, so there is no archive request.
            play(list, 1, R.id.custom_dialog_button_two);
            assertFalse(PrefsHelper.getCurrentChannel().isArchiveRequested());
            // The past programme at 0 plays from the archive without asking; it began 7200 seconds
            // before now.
            play(list, 0, 0);
            assertTrue(PrefsHelper.getCurrentChannel().isArchiveRequested());
            assertEquals(screen.now - 7200, PrefsHelper.getCurrentChannel().getProgramStart());

            // Back first closes the guide and shows the grid again, leaving the activity open.
            list.onBackPressed();
            assertEquals(View.VISIBLE, grid.getVisibility());
            assertEquals(View.GONE, list.findViewById(R.id.channel_list_guide).getVisibility());
            assertFalse(list.isFinishing());
        }
    }

    /**
     * The qualifiers give a 960dp by 540dp screen, on which the guide sits beside the grid, which
     * stays visible.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp")
    public void theGuideSelectsTheProgrammeOnAirAndOnThePlayerTheOnePlaying() throws Exception {
        try (ChannelListScreen screen = new ChannelListScreen(true, 0)) {
            // Wide: the guide is beside the list
            ChannelListActivity list = allChannels(screen);
            grid(list).getOnItemLongClickListener().onItemLongClick(grid(list), grid(list).getChildAt(0), 0, 0);
            until(() -> guide(list) != null && guide(list).getCount() == 3);
            assertEquals(View.VISIBLE, grid(list).getVisibility());
            // On opening, the guide selects position 1, the programme on air.
            assertEquals(1, guide(list).getSelectedItemPosition());

            // Plays the past programme at 0 and starts the player from that intent.
            Activity player = AppStart.start(play(list, 0, 0));
            player.findViewById(R.id.controls_epg).performClick();
            AppStart.settle();
            ListView tab = AppStart.dialog(player, DialogFragment.class).findViewById(R.id.program_list);
            until(() -> tab.getCount() == 3);
            // The player's guide selects 0, the programme being played, not the one on air.
            assertEquals(0, tab.getSelectedItemPosition());

            // A playing programme whose start has moved since is found by its title
            AppStart.dialog(player, DialogFragment.class).dismiss();
            AppStart.settle();
            Channel playing = PrefsHelper.getCurrentChannel();
            // The stored start is moved 60 seconds earlier and saved, so only the title can still
            // match programme 0.
            playing.setProgramStart(playing.getProgramStart() - 60);
            PrefsHelper.setCurrentChannel(playing);
            player.findViewById(R.id.controls_epg).performClick();
            AppStart.settle();
            ListView again = AppStart.dialog(player, DialogFragment.class).findViewById(R.id.program_list);
            until(() -> again.getCount() == 3);
            assertEquals(0, again.getSelectedItemPosition());
        }
    }
}
