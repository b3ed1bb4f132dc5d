/*
 * Drives the channel list activity end to end with Robolectric. Each test builds a
 * ChannelListScreen, which serves a fixed playlist from a local server and imports it. The test
 * then sets favourites, parental lock, view mode and sorting through the preference helpers before
 * opening a group. Rows, logos and guides load in the background, so every check on the grid is
 * polled with until. Preferences written in a test carry over to each activity it opens later, and
 * try-with-resources closes the local server at the end.
 */
package com.fenvivan.fenvivan.channelList;

import static com.fenvivan.fenvivan.channelList.ChannelListScreen.grid;
import static com.fenvivan.fenvivan.channelList.ChannelListScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenvivan.fenvivan.AppStart;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.ChannelTabsDialog;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The fixed 480 dp width decides how many grid columns each view mode gives, which the view mode
 * test counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ChannelListActivityTest {

    /**
     * Rows show the name as "number. name", with " (group)" added in lists that mix groups.
     */
    static final int NAME = R.id.channel_name_channel_list;

    static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    static String shownText(View row, int id) {
        return text(row, id).getText().toString();
    }

    /**
     * Reads only the child views the grid has laid out, so it sees on-screen rows and not
     * everything the adapter holds.
     */
    static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) names.add(shownText(grid.getChildAt(i), NAME));
        return names;
    }

    // The part of a favourite's name coloured as its group
    private static String groupPart(View row) {
        // The cast requires the name to carry spans; a plain String here would throw
        // ClassCastException.
        Spanned name = (Spanned) text(row, NAME).getText();
        ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        // Takes the text from the first colour span's start to the end. For "1. Zeta News (News)"
        // this gives "(News)", and it gives "" when there is no span.
        return spans.length == 0 ? "" : name.subSequence(name.getSpanStart(spans[0]), name.length()).toString();
    }

    private static int cellColor(View row) {
        // getCurrent picks the drawable for the view's present state, and the cast requires that
        // drawable to be a plain colour.
        return ((ColorDrawable) row.findViewById(R.id.channel_item_background_view).getBackground().getCurrent()).getColor();
    }

    @Test
    public void groupsListTheirChannelsWithLogoProgrammeArchiveFavouriteAndLockAndSearchFiltersByName() throws Exception {
        // true serves the XMLTV guide, and 0 adds no extra channels.
        try (ChannelListScreen screen = new ChannelListScreen(true, 0)) {
            // A parental password needs premium
            BillingClient.addPurchaseForTest(new Purchase("fullscreen"));
            screen.launch();
            // In the playlist, News holds Zeta News (index 0) and Alpha (index 1).
            List<Channel> news = screen.channels("News");
            PreferenceStore.setFavourites(List.of(news.get(1)));
            AppUtils.saveParentalPassword(screen.app, "1234");
            // Blocking works only once a parental password is set, so the order matters; Zeta is
            // then drawn with a red cell.
            PreferenceStore.setBlocked(news.get(0), true);
            PrefsHelper.setChannelListViewMode(0);
            // Sorting 2 on All channels follows channel numbers, which gives Zeta, Alpha, Mid
            // Sport.
            PrefsHelper.setChannelListSorting(screen.groupId(0), 2);

            ChannelListActivity list = screen.open(0);
            GridView grid = grid(list);
            assertEquals("All channels", shownText(list.getWindow().getDecorView(), R.id.channel_list_title));
            // The wait covers three things: the third row, Alpha's letter placeholder and Zeta's
            // guide title, because the guide arrives later than the rows.
            until(() -> grid.getChildCount() == 3 && shownText(grid.getChildAt(1), R.id.channel_text_channel_list).equals("A")
                    && shownText(grid.getChildAt(0), R.id.translation_name_channel_list).equals("Now Show"));
            assertEquals(List.of("1. Zeta News", "2. Alpha", "3. Mid Sport"), names(grid));
            // Zeta News: logo, programme on air half way through, archive badge, locked
            View zeta = grid.getChildAt(0);
            assertNotNull(((ImageView) zeta.findViewById(R.id.channel_image_channel_list)).getDrawable());
            // Zeta has a loaded logo, so its letter placeholder stays empty.
            assertEquals("", shownText(zeta, R.id.channel_text_channel_list));
            View progress = zeta.findViewById(R.id.progress_channel_list);
            assertEquals(View.VISIBLE, progress.getVisibility());
            // The programme runs from now-1800 to now+1800 s. 1800 of 3600 s have passed, so the
            // bar should span half the row, within 0.05.
            assertEquals(0.5, progress.getLayoutParams().width / (double) zeta.getWidth(), 0.05);
            // The badge comes from catchup-days="3" in the playlist.
            assertEquals(View.VISIBLE, zeta.findViewById(R.id.archive_badge_channel_list).getVisibility());
            assertEquals(list.getColor(R.color.colorCellRed), cellColor(zeta));
            // Alpha: first letter for a logo, no guide or archive; a favourite, not locked
            View alpha = grid.getChildAt(1);
            assertEquals("No programme guide", shownText(alpha, R.id.translation_name_channel_list));
            assertEquals(View.INVISIBLE, alpha.findViewById(R.id.archive_badge_channel_list).getVisibility());
            assertEquals(list.getColor(R.color.colorAccent), text(alpha, R.id.channel_name_channel_list).getCurrentTextColor());
            assertEquals(Color.WHITE, text(grid.getChildAt(2), R.id.channel_name_channel_list).getCurrentTextColor());
            assertNotEquals(list.getColor(R.color.colorCellRed), cellColor(alpha));

            EditText search = list.findViewById(R.id.channel_list_search);
            // "PH" matches only "Alpha", so the filter ignores case. The row keeps "2.", which
            // shows the numbers are channel numbers, not positions.
            search.setText("PH");
            until(() -> names(grid).equals(List.of("2. Alpha")));
            search.setText("");
            until(() -> grid.getChildCount() == 3);

            ChannelListActivity favourites = screen.open(1);
            assertEquals("Favourites", shownText(favourites.getWindow().getDecorView(), R.id.channel_list_title));
            // Favourite rows carry their group after the name.
            until(() -> names(grid(favourites)).equals(List.of("2. Alpha (News)")));
        }
    }

    @Test
    public void channelsAreSortedAsSetAndTheViewModeButtonCyclesListLargeGridAndSmallGrid() throws Exception {
        try (ChannelListScreen screen = new ChannelListScreen(false, 0)) {
            screen.launch();
            PrefsHelper.setChannelListViewMode(0);
            String a = "2. Alpha", m = "3. Mid Sport", z = "1. Zeta News";
            // Index = sorting value. 0 sorts by name, 1 by name reversed, 2 by number.
            String[][] orders = {{a, m, z}, {z, m, a}, {z, a, m}};
            for (int sorting = 0; sorting < 3; sorting++) {
                PrefsHelper.setChannelListSorting(screen.groupId(0), sorting);
                ChannelListActivity list = screen.open(0);
                List<String> expected = List.of(orders[sorting]);
                until(() -> names(grid(list)).equals(expected));
            }

            // 480 dp wide: one row per line, then 160 dp and 110 dp cells
            Activity list = screen.open(0);
            // 480/160 gives 3 columns, and 480/110 rounds down to 4.
            for (int columns : new int[]{1, 3, 4}) {
                // This is an effectively final copy for the lambda, because list is reassigned
                // below.
                Activity shown = list;
                until(() -> grid(shown).getNumColumns() == columns && grid(shown).getChildCount() > 0);
                list.findViewById(R.id.channel_list_view_mode).performClick();
                // A fresh activity is started so the next pass checks the layout produced by the
                // newly saved mode.
                list = AppStart.start(new Intent(screen.app, ChannelListActivity.class));
            }
            // Three clicks from mode 0 pass 1 and 2 and wrap back to 0.
            assertEquals(0, PrefsHelper.getChannelListViewMode(list));
        }
    }

    /**
     * Every event lands at x = 100. The 20 ms idle after each one lets the list handle it before
     * the next arrives.
     */
    private static void touch(RecyclerView list, int action, float y) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100, y, 0));
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    @Test
    public void inThePlayersChannelTabFavouritesAreDraggedIntoAKeptOrderAndKeysCentreAndPlayTheFocusedOne() throws Exception {
        // Twenty extra "More" channels make the list long enough to scroll, so a row such as the
        // ninth can be moved to the middle.
        try (ChannelListScreen screen = new ChannelListScreen(false, 20)) {
            screen.launch();
            PrefsHelper.setChannelListViewMode(0);
            // With sorting 2 the favourites grid follows the stored favourites order, which the
            // end of the test relies on.
            PrefsHelper.setChannelListSorting(screen.groupId(1), 2);
            // All 23 channels become favourites, in number order, so Zeta comes first.
            PreferenceStore.setFavourites(screen.channels(screen.groupId(0)));
            ChannelListActivity favourites = screen.open(1);
            until(() -> grid(favourites).getChildCount() > 0);
            grid(favourites).performItemClick(grid(favourites).getChildAt(0), 0, 0);
            // The row click only records the player intent; AppStart.start then creates that
            // activity.
            Activity player = AppStart.start(shadowOf(favourites).getNextStartedActivity());
            player.findViewById(R.id.controls_channel_list).performClick();
            AppStart.settle();
            Dialog tabs = AppStart.dialog(player, ChannelTabsDialog.class);
            RecyclerView list = tabs.findViewById(R.id.tabs_channel_list);
            until(() -> list.getChildCount() > 5);
            assertEquals("1. Zeta News (News)", shownText(list.getChildAt(0), NAME));
            assertEquals("(News)", groupPart(list.getChildAt(0)));

            // A long press starts the drag; Zeta News goes below Alpha
            View zeta = list.getChildAt(0);
            // The finger starts mid-row at h/2. Ten moves of 0.15h take it to 2h, past Alpha's
            // centre at 1.5h, so the two rows swap.
            int h = zeta.getHeight();
            touch(list, MotionEvent.ACTION_DOWN, h / 2f);
            zeta.performLongClick();
            for (int step = 1; step <= 10; step++) touch(list, MotionEvent.ACTION_MOVE, h / 2f + step * h * 0.15f);
            touch(list, MotionEvent.ACTION_UP, h * 2f);
            // A full second lets the drop finish and the new order be saved.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("Alpha", PreferenceStore.getFavourites().get(0).getName());
            assertEquals("Zeta News", PreferenceStore.getFavourites().get(1).getName());

            // Keys: a focused row scrolls to the middle; the centre key plays it
            View row = list.getChildAt(8);
            String rowName = shownText(row, NAME);
            row.requestFocus();
            // Focus scrolls the list smoothly, so two seconds are given for it to settle.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // The row's centre must lie within half a row height of the list's middle.
            assertEquals(list.getHeight() / 2f, row.getTop() + row.getHeight() / 2f, row.getHeight() / 2f);
            row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            AppStart.settle();
            // The row name also carries " (News)", so only its start is compared with the channel
            // now playing.
            assertTrue(rowName.startsWith(PrefsHelper.getCurrentChannel().getNumber() + ". " + PrefsHelper.getCurrentChannel().getName()));
            assertFalse(tabs.isShowing());

            // The favourites list keeps the new order
            ChannelListActivity again = screen.open(1);
            // The list opens scrolled to the channel just played, so its first rows are read from the top
            until(() -> {
                // The selection is reset on every poll, because loading can scroll the list back
                // to the played channel.
                grid(again).setSelection(0);
                return grid(again).getChildCount() > 1 && shownText(grid(again).getChildAt(0), NAME).equals("2. Alpha (News)");
            });
            assertEquals("1. Zeta News (News)", shownText(grid(again).getChildAt(1), NAME));
            assertEquals("(News)", groupPart(grid(again).getChildAt(1)));
        }
    }
}
