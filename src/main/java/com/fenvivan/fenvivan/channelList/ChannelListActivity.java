/*
 * Lists the channels of the stored group in a GridView. The channels load off the main thread
 * through loadChannels, which ChannelTabsDialog also calls, into a ChannelListAdapter, and the
 * search box filters the adapter on each text change. A click stores the channel as current and
 * live, then opens ChannelDetailsActivity. A long press shows ProgramGuideFragment, created once
 * and then reused through loadGuide. The view mode cycles through three values stored in
 * PrefsHelper and takes effect by recreating the activity.
 */
package com.fenvivan.fenvivan.channelList;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvivan.fenvivan.ConfigAwareActivity;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.f0.ChannelListAdapter;
import com.fenvivan.fenvivan.groups.ChannelGroup;
import com.fenvivan.fenvivan.programguide.ProgramGuideFragment;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.ChannelQueries;
import com.fenvivan.fenvivan.utils.DensityUtils;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Channels of the group stored with PrefsHelper.setCurrentGroup, as a list or a large or small grid.
 * A long press on a channel shows its programme guide beside the list or, on a narrow screen,
 * over it (back returns to the list). The guide takes the focus, so moving through the list does
 * not open it. A click opens the player.
 */
public class ChannelListActivity extends ConfigAwareActivity {

    public boolean dialogShowing;
    /**
     * True below 600dp width; then the guide replaces the grid instead of sitting beside it.
     */
    private boolean guideOver;

    private ChannelGroup group;
    private GridView channelGrid;
    private View guideContainer;
    private ChannelListAdapter adapter;
    private ProgramGuideFragment guideFragment;
    private Disposable loading;

    /**
     * The group's channels in the order PrefsHelper.getChannelListSorting gives: 0 name A-Z, 1 name
     * Z-A, 2 (default) playlist order.
     */
    public static List<Channel> loadChannels(Context context, String groupId) {
        List<Channel> channels = ChannelQueries.getPlaylistChannels(context, groupId);
        // A null result becomes an empty list, and the copy means sorting never changes the list
        // the query returned.
        channels = channels == null ? new ArrayList<>() : new ArrayList<>(channels);
        int sorting = PrefsHelper.getChannelListSorting(groupId);
        if (sorting == 0 || sorting == 1) {
            // The name sort ignores case; Z-A is the A-Z sort reversed, and any other value keeps
            // the query's order.
            Collections.sort(channels, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        }
        if (sorting == 1) {
            Collections.reverse(channels);
        }
        return channels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);
        group = PrefsHelper.getCurrentGroup();
        channelGrid = findViewById(R.id.channel_list_grid);
        guideContainer = findViewById(R.id.channel_list_guide);
        guideOver = getResources().getConfiguration().screenWidthDp < 600;

        // Reserved groups show their label, the others their name.
        String label = AppUtils.resolveGroupName(this, group.getId());
        ((TextView) findViewById(R.id.channel_list_title)).setText(label.equals(group.getId()) ? group.getName() : label);

        int viewMode = PrefsHelper.getChannelListViewMode(this);
        findViewById(R.id.channel_list_view_mode).setOnClickListener(v -> {
            // The mode cycles 0, 1, 2, 0. viewMode was read at creation, and recreate applies the
            // new value.
            PrefsHelper.setChannelListViewMode((viewMode + 1) % 3);
            recreate();
        });
        // Mode 0 is a single-column list; mode 1 uses 160dp columns and mode 2 uses 110dp columns.
        channelGrid.setNumColumns(viewMode == 0 ? 1 : GridView.AUTO_FIT);
        channelGrid.setColumnWidth(DensityUtils.dpToPx(this, viewMode == 1 ? 160 : 110));
        adapter = new ChannelListAdapter(this, group.getId(), viewMode, channelGrid);
        channelGrid.setAdapter(adapter);
        channelGrid.setOnItemClickListener((parent, view, position, id) -> openChannel(adapter.getItem(position)));
        channelGrid.setOnItemLongClickListener((parent, view, position, id) -> {
            showGuide(adapter.getItem(position));
            return true;
        });

        ((EditText) findViewById(R.id.channel_list_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loading = Single.fromCallable(() -> loadChannels(this, group.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(channels -> {
                    adapter.setChannels(channels);
                    adapter.restoreState(null);
                }, Throwable::printStackTrace);
    }

    private void showGuide(Channel channel) {
        guideContainer.setVisibility(View.VISIBLE);
        channelGrid.setVisibility(guideOver ? View.GONE : View.VISIBLE);
        if (guideFragment == null) {
            // The first long press creates the guide, sized from the grid. Later presses reload it
            // for the new channel once the fragment has a view; before that they change only which
            // views are visible.
            guideFragment = ProgramGuideFragment.newInstance(this, channelGrid.getHeight(), channelGrid.getWidth(),
                    channel, group, PrefsHelper.getDefaultPlaylist().getUrl(), PrefsHelper.getDefaultPlaylist().getName());
            getSupportFragmentManager().beginTransaction().replace(R.id.channel_list_guide, guideFragment).commit();
        } else if (guideFragment.getView() != null) {
            guideFragment.loadGuide(channel);
        }
    }

    private void openChannel(Channel channel) {
        // Clearing the archive flag makes the player start this channel live.
        channel.setArchiveRequested(false);
        PrefsHelper.setCurrentChannel(channel);
        startActivity(new Intent(this, ChannelDetailsActivity.class));
    }

    @Override
    public void onBackPressed() {
        // On a narrow screen, back first closes the guide and shows the grid again.
        if (guideOver && guideContainer.getVisibility() == View.VISIBLE) {
            guideContainer.setVisibility(View.GONE);
            channelGrid.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a pending load from delivering to the adapter after the activity is
        // gone.
        loading.dispose();
        adapter.dispose();
    }
}
