/*
 * Lays a two-tab dialog over the player. When its view is created, it reads the current channel
 * and group from PrefsHelper, embeds ProgramGuideFragment as a child, and loads the group's
 * channels off the main thread through ChannelListActivity.loadChannels into a
 * ChannelRecyclerAdapter. Taps, flings and D-pad keys all end in showTab or play. play calls the
 * activity's playChannel and dismisses the dialog. Reordering goes through an ItemTouchHelper that
 * onStartDrag starts only in the favourites group, and the new order is saved when the drag ends.
 * The load subscription and the adapter are disposed in onDestroyView.
 */
package com.fenvivan.fenvivan.channelDetails;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.GroupLabels;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.SwipeGestureListener;
import com.fenvivan.fenvivan.channelList.ChannelListActivity;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.f0.ChannelRecyclerAdapter;
import com.fenvivan.fenvivan.groups.ChannelGroup;
import com.fenvivan.fenvivan.m0.ItemTouchViewHolder;
import com.fenvivan.fenvivan.m0.OnStartDragListener;
import com.fenvivan.fenvivan.programguide.ProgramGuideFragment;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.fenvivan.fenvivan.utils.layoutManager.CenterLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The player's tabs over the video: the programme guide of the playing channel and the channels of
 * its group. Picking a programme or a channel plays it and closes the dialog. Swipes and the
 * left/right keys switch tabs; in the favourites group a long press drags a channel to reorder.
 */
public class ChannelTabsDialog extends DialogFragment implements ChannelRecyclerAdapter.OnChannelKeyListener,
        OnStartDragListener {

    /**
     * Which tab is showing; showChannels focuses the playing row only while this is true.
     */
    private boolean channelTab;
    /**
     * True when the group's resolved name equals the favourites label; only then can rows be
     * dragged.
     */
    private boolean favourites;
    private ChannelGroup group;

    private TextView guideTabView;
    private TextView channelTabView;
    private View guideContainer;
    private RecyclerView channelList;
    private ChannelRecyclerAdapter adapter;
    private ItemTouchHelper touchHelper;
    /**
     * Disposed in onDestroyView so a late result does not reach a destroyed view.
     */
    private Disposable loading;

    /**
     * The tab goes in the arguments Bundle, so it survives the fragment being recreated;
     * onCreateView reads it.
     */
    public static ChannelTabsDialog newInstance(boolean channelTab) {
        ChannelTabsDialog dialog = new ChannelTabsDialog();
        Bundle args = new Bundle();
        args.putBoolean("channel_tab", channelTab);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_channel_tabs, container, false);
        // The cast means this dialog works only when hosted by ChannelDetailsActivity.
        ChannelDetailsActivity activity = (ChannelDetailsActivity) requireActivity();
        Channel channel = PrefsHelper.getCurrentChannel();
        group = PrefsHelper.getCurrentGroup();
        favourites = AppUtils.resolveGroupName(activity, group.getId())
                .equals(GroupLabels.getFavoritesLabel(activity));

        guideTabView = view.findViewById(R.id.tabs_guide);
        channelTabView = view.findViewById(R.id.tabs_channels);
        guideContainer = view.findViewById(R.id.tabs_guide_container);
        channelList = view.findViewById(R.id.tabs_channel_list);
        guideTabView.setOnClickListener(v -> showTab(false));
        channelTabView.setOnClickListener(v -> showTab(true));

        // The guide is sized from the player view; replace keeps a recreated view from stacking a
        // second guide.
        getChildFragmentManager().beginTransaction().replace(R.id.tabs_guide_container,
                ProgramGuideFragment.newInstance(activity, activity.playerView.getHeight(),
                        activity.playerView.getWidth(), channel, group, channel.getPlaylistUrl(),
                        channel.getPlaylistName())).commit();

        // This dialog is both the key listener and the drag starter for the adapter's rows.
        adapter = new ChannelRecyclerAdapter(activity, group.getId(), this, this);
        channelList.setLayoutManager(new CenterLinearLayoutManager(activity));
        channelList.setAdapter(adapter);
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is off, so drags begin only through onStartDrag and stay
                // limited to favourites.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                return adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
            }

            // Nothing happens on a swipe, since the callback's swipe directions are 0.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    ((ItemTouchViewHolder) viewHolder).onItemSelected();
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Runs when a drag ends, so each drop saves the new favourites order.
                super.clearView(recyclerView, viewHolder);
                ((ItemTouchViewHolder) viewHolder).onItemClear();
                saveFavouritesOrder();
            }
        });
        touchHelper.attachToRecyclerView(channelList);

        GestureDetector gestureDetector = new GestureDetector(activity, new SwipeGestureListener() {
            @Override
            public boolean onFlingDirection(Direction direction) {
                if (direction == Direction.left) {
                    switchTab(true);
                }
                if (direction == Direction.right) {
                    switchTab(false);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // A tap plays the row under the finger; a tap outside any row does nothing.
                View child = channelList.findChildViewUnder(event.getX(), event.getY());
                if (child != null) {
                    play(channelList.getChildAdapterPosition(child));
                }
                return true;
            }
        });
        channelList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false leaves the list free to scroll and its rows free to take their
                // own touches.
                return false;
            }
        });

        // The channels load on the io scheduler and reach showChannels on the main thread.
        loading = Single.fromCallable(() -> ChannelListActivity.loadChannels(activity, group.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showChannels, Throwable::printStackTrace);

        // Without arguments, the guide tab shows.
        showTab(getArguments() != null && getArguments().getBoolean("channel_tab"));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The window fills the screen with a transparent background, so only the layout's own
            // views cover the video.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void showChannels(List<Channel> channels) {
        adapter.setChannels(channels);
        // The playing channel is scrolled to and focused, so the keys start from it.
        String playingUrl = PrefsHelper.getCurrentChannel().getUrl();
        for (int i = 0; i < channels.size(); i++) {
            // The playing channel is matched by URL. post waits until the scroll has laid the row
            // out, so its view holder can be found.
            if (channels.get(i).getUrl().equals(playingUrl)) {
                final int position = i;
                channelList.scrollToPosition(position);
                channelList.post(() -> {
                    RecyclerView.ViewHolder holder = channelList.findViewHolderForAdapterPosition(position);
                    if (holder != null && channelTab) {
                        holder.itemView.requestFocus();
                    }
                });
                break;
            }
        }
    }

    private void showTab(boolean channels) {
        channelTab = channels;
        guideContainer.setVisibility(channels ? View.GONE : View.VISIBLE);
        channelList.setVisibility(channels ? View.VISIBLE : View.GONE);
        // The tab not showing is dimmed to half opacity.
        guideTabView.setAlpha(channels ? 0.5f : 1f);
        channelTabView.setAlpha(channels ? 1f : 0.5f);
        (channels ? channelList : guideContainer).requestFocus();
    }

    /**
     * With two tabs, the next and the previous tab are both the other one.
     */
    public void switchTab(boolean next) {
        showTab(!channelTab);
    }

    private void play(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        ((ChannelDetailsActivity) requireActivity()).playChannel(adapter.getVisibleChannels().get(position), group, false);
        dismiss();
    }

    /**
     * The group's favourites first in their new order, then those of other playlists.
     */
    private void saveFavouritesOrder() {
        // E.g. favourites A, B, C, D with D outside this group, dragged here to B, A, C, are
        // stored as B, A, C, D; contains depends on Channel.equals.
        List<Channel> order = new ArrayList<>(adapter.getVisibleChannels());
        for (Channel favourite : PreferenceStore.getFavourites()) {
            if (!order.contains(favourite)) {
                order.add(favourite);
            }
        }
        PreferenceStore.setFavourites(order);
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event, RecyclerView.ViewHolder holder) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Left and right are consumed on both down and up but switch only on down, so one
            // press switches once.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switchTab(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            return true;
        }
        // Center and enter play on release; other keys fall through to default handling.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_UP) {
            play(holder.getAdapterPosition());
            return true;
        }
        return false;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (favourites) {
            touchHelper.startDrag(viewHolder);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loading.dispose();
        adapter.dispose();
    }
}
