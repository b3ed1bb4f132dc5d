/*
 * Shows channels in a RecyclerView whose rows can be dragged to reorder and whose key presses go
 * to a listener. setChannels diffs old and new lists with ChannelDiffCallback and dispatches the
 * changes; each bind fills the row's text and background at once, then fetches programme data off
 * the main thread and, when it returns, writes it into the Channel and loads the logo. Running
 * fetches are tracked in a CompositeDisposable the owner can clear or dispose. A long press starts
 * a drag through the drag listener, and onItemMove reorders the visible list to follow it.
 */
package com.fenvivan.fenvivan.f0;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.m0.ItemTouchAdapter;
import com.fenvivan.fenvivan.m0.ItemTouchViewHolder;
import com.fenvivan.fenvivan.m0.OnStartDragListener;
import com.fenvivan.fenvivan.m3u.PlaylistImporter;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.DisplayScaler;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.layoutManager.CenterLinearLayoutManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ChannelRecyclerAdapter extends RecyclerView.Adapter<ChannelRecyclerAdapter.ChannelViewHolder> implements ItemTouchAdapter {

    private final Activity activity;
    private final String groupId;
    private final boolean parentalPasswordSet;
    private final boolean showNumbers;
    private final boolean numbered;
    private final OnChannelKeyListener keyListener;
    private final OnStartDragListener dragListener;
    /**
     * One animation instance shared by all rows; onItemSelected starts it on the drag marker.
     */
    private final Animation blinkAnimation;
    private final Intent channelLoadedIntent = new Intent("channel_item_loaded");

    /**
     * After setChannels both fields hold the same list, so moves made by onItemMove reorder the
     * full list too.
     */
    private List<Channel> channels = new ArrayList<>();
    private List<Channel> visibleChannels = new ArrayList<>();

    /**
     * Guards the one-time broadcast after the first row loads; an empty setChannels sends without
     * setting it.
     */
    private boolean channelLoadedSent;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public interface OnChannelKeyListener {
        boolean onKey(int keyCode, KeyEvent event, RecyclerView.ViewHolder holder);
    }

    public ChannelRecyclerAdapter(Activity activity, String groupId,
                                  OnChannelKeyListener keyListener, OnStartDragListener dragListener) {
        this.activity = activity;
        this.groupId = groupId;
        this.parentalPasswordSet = AppUtils.isParentalPasswordSet(this.activity);
        this.showNumbers = PreferenceStore.isShowNumbers();
        this.numbered = PreferenceStore.isChannelNumbers();
        this.keyListener = keyListener;
        this.dragListener = dragListener;
        this.blinkAnimation = AnimationUtils.loadAnimation(activity, R.anim.animation_blink);
        this.channelLoadedSent = false;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Example: moving from 0 to 2 in [A, B, C] removes A to get [B, C], then inserts it at 2
        // giving [B, C, A].
        Channel channel = getVisibleChannels().get(fromPosition);
        getVisibleChannels().remove(fromPosition);
        getVisibleChannels().add(toPosition, channel);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void clearDisposables() {
        // Cancels running fetches and keeps the container usable for later binds.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    public void dispose() {
        // Retires the container: RxJava disposes anything added to it afterwards at once, so rows
        // bound later get no programme data.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public List<Channel> getVisibleChannels() {
        return visibleChannels == null ? new ArrayList<>() : visibleChannels;
    }

    @Override
    public int getItemCount() {
        return getVisibleChannels().size();
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        DisplayScaler.applyScaling(activity);
        holder.bind(holder, position);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.content_channel_list_item, parent, false);
        return new ChannelViewHolder(convertView);
    }

    public void setChannels(List<Channel> channels) {
        // The diff is computed against the previous list before the fields are replaced.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ChannelDiffCallback(this.channels, channels));
        diffResult.dispatchUpdatesTo(this);

        this.channels = channels;
        this.visibleChannels = channels;
        if (channels.isEmpty()) {
            // An empty list produces no rows to send the loaded broadcast, so it is sent here.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(channelLoadedIntent);
        }
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        View dragSelectionView;
        LinearLayout loaderLayout;
        TextView nameView;
        ImageView logoView;
        TextView textView;
        ImageView badgeView;
        TextView translationView;
        /**
         * Same view as the base class's itemView, assigned in the constructor.
         */
        View itemView;
        View progressView;
        ProgressBar loaderProgress;

        Runnable showLoaderProgressRunnable = this::showLoaderProgress;

        String displayedName;
        /**
         * Background saved by onItemSelected and restored by onItemClear; null until the first
         * drag starts.
         */
        private Drawable defaultBackground;

        ChannelViewHolder(View view) {
            super(view);
            this.itemView = view;
            loaderLayout = view.findViewById(R.id.channel_item_loader);
            nameView = view.findViewById(R.id.channel_name_channel_list);
            logoView = view.findViewById(R.id.channel_image_channel_list);
            textView = view.findViewById(R.id.channel_text_channel_list);
            badgeView = view.findViewById(R.id.archive_badge_channel_list);
            translationView = view.findViewById(R.id.translation_name_channel_list);
            progressView = view.findViewById(R.id.progress_channel_list);
            loaderProgress = view.findViewById(R.id.channel_item_loader_progress);
            dragSelectionView = view.findViewById(R.id.channel_drag_selection);
        }

        private boolean onLongClick(ChannelViewHolder channelViewHolder, View view) {
            // Returning true consumes the long press so no click follows it.
            dragListener.onStartDrag(channelViewHolder);
            return true;
        }

        private boolean onKey(ChannelViewHolder channelViewHolder, View view, int keyCode, KeyEvent event) {
            // scrollDuration is static: 25 while a key is held and repeating, 100 for a single
            // press, so holding a key scrolls faster.
            CenterLinearLayoutManager.scrollDuration = event.getRepeatCount() > 0 ? 25f : 100f;
            return keyListener.onKey(keyCode, event, channelViewHolder);
        }

        private void showLoaderProgress() {
            loaderProgress.setVisibility(View.VISIBLE);
        }

        private void fetchChannelInfo(Channel channel, SingleEmitter<Channel> emitter) throws Throwable {
            if (!emitter.isDisposed()) {
                final Channel fetchedChannel = PlaylistImporter.loadEpgForChannel(itemView.getContext(), channel);
                emitter.onSuccess(fetchedChannel);
            }
        }

        void bind(ChannelViewHolder channelViewHolder, int position) {
            // The channel is looked up by position in the visible list at bind time.
            Channel channel  = getVisibleChannels().get(position);
            bindText(channel);
            setListeners(channelViewHolder);
            loadEpg(channel);
        }

        /**
         * Returns the width of the elapsed-time bar in pixels, never below 1: a show without a start
         * time or a duration gets 1.
         */
        int computeProgressWidth(long epgStart, long epgDuration) {
            long now = AppUtils.nowSeconds();
            long passed = now - epgStart;
            int i = 0;
            if (epgStart > 0 && epgDuration > 0 && passed > 0) {
                // Example: epgStart 1000, now 1900, epgDuration 3600, row width 400 gives
                // 900*100/3600 = 25 percent, then 25*400/100 = 100 px.
                i = (int) (((passed) * 100) / epgDuration * itemView.getWidth() / 100);
            }
            if (i <= 0) {
                i = 1;
            }
            return i;
        }

        @SuppressLint("ClickableViewAccessibility")
        void setListeners(ChannelViewHolder channelViewHolder) {
            itemView.setOnLongClickListener(view -> onLongClick(channelViewHolder, view));
            itemView.setOnKeyListener((view, keyCode, keyEvent) -> onKey(channelViewHolder, view, keyCode, keyEvent));
        }

        void bindText(Channel channel) {
            loaderProgress.setVisibility(View.INVISIBLE);
            loaderProgress.postDelayed(showLoaderProgressRunnable, 500);
            loaderLayout.setVisibility(View.VISIBLE);
            // Rows are made focusable and clickable so key navigation can land on them.
            itemView.setFocusable(true);
            itemView.setClickable(true);
            textView.setText("");
            logoView.setImageDrawable(null);
            displayedName = numbered ? String.valueOf(channel.getNumber()).concat(". ").concat(channel.getName()) : channel.getName();
            // Here the group suffix appears only inside the favourites group when numbers are
            // shown.
            if (showNumbers && groupId.equals("televizo-fav")) {
                String coloredText = displayedName.concat(" (").concat(channel.getGroupName().concat(")"));
                CharSequence coloredName = AppUtils.createColoredText(coloredText, displayedName.length() + 1,
                        coloredText.length(), itemView.getResources().getColor(R.color.colorWhiteHalf));
                nameView.setText(coloredName);
            } else {
                nameView.setText(displayedName);
            }
            nameView.requestLayout();
            // Favourites are drawn in the accent colour everywhere except inside the favourites
            // group itself.
            if (groupId.equals("televizo-fav") || !PreferenceStore.isFavourite(channel)) {
                nameView.setTextColor(Color.WHITE);
            } else {
                nameView.setTextColor(itemView.getResources().getColor(R.color.colorAccent));
            }
            if (!channel.getEpgTitle().isEmpty()) {
                translationView.setText(channel.getEpgTitle());
            } else {
                translationView.setText(R.string.epg_not_available);
            }
            // hide progressView until EPG is loaded
            progressView.setVisibility(View.INVISIBLE);

            // Background priority: the channel playing in ChannelDetailsActivity (same name and
            // URL), then a blocked channel while a parental password is set, then the normal cell;
            // onItemSelected saves whichever was set.
            if (activity instanceof ChannelDetailsActivity && PrefsHelper.getCurrentChannel().getName().equals(channel.getName()) &&
                    PrefsHelper.getCurrentChannel().getUrl().equals(channel.getUrl())) {
                // current playing
                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background_playing));
            } else if (parentalPasswordSet && PreferenceStore.isBlocked(channel)) {
                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background_red));
            } else {
                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background));
            }

            if (channel.getArchiveDays() > 0) {
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.INVISIBLE);
            }
        }

        void loadEpg(Channel channel) {
            // The row's tag holds the boxed id of the bound channel and is set before subscribing,
            // so the callbacks compare against the latest bind.
            itemView.setTag(channel.getId());
            Single.<Channel>create(emitter -> fetchChannelInfo(channel, emitter))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Channel>() {
                        Disposable subscription;

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            subscription = disposable;
                            // Kept in the adapter's container while it runs, so loads still
                            // running can be cancelled together.
                            disposables.add(disposable);
                        }

                        @Override
                        public void onSuccess(Channel channelData) {
                            // delete removes the finished subscription without disposing it,
                            // keeping the container from growing with every bind.
                            disposables.delete(subscription);
                            // skip results for a holder that has been rebound to another channel
                            if (itemView.getTag().equals(channel.getId())) {
                                // Results are copied into the list's own Channel, so a later bind
                                // of the same channel shows the title at once.
                                channel.setEpgChannelId(channelData.getEpgChannelId());
                                channel.setEpgName(channelData.getEpgName());
                                channel.setEpgTitle(channelData.getEpgTitle());
                                channel.setEpgEnd(channelData.getEpgEnd());
                                channel.setEpgStart(channelData.getEpgStart());
                                channel.setEpgDescription(channelData.getEpgDescription());
                                channel.setEpgDuration(channelData.getEpgDuration());
                                // A logo from the playlist wins; the fetched one fills only an
                                // empty logo.
                                if (channel.getLogo().isEmpty()) { channel.setLogo(channelData.getLogo()); }
                                loadImage(channel);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            disposables.delete(subscription);
                            error.printStackTrace();
                            // Without programme data the row still gets its logo and loses its loader.
                            if (itemView.getTag().equals(channel.getId())) {
                                loadImage(channel);
                            }
                        }
                    });
        }

        /**
         * Runs on the main thread after the fetch succeeds or fails and finishes the row: logo,
         * programme colour, progress bar and loader.
         */
        void loadImage(Channel channel) {
            RequestCreator requestCreator = Picasso.get()
                    .load(PrefsHelper.normalizeUrl(channel.getLogo()));
            // Decodes the logo at most 256x256, never enlarging a smaller one, and fits it inside
            // the view.
            requestCreator.resize(256, 256);
            requestCreator.onlyScaleDown();
            requestCreator.centerInside();
            requestCreator.into(logoView, new Callback() {
                @Override
                public void onSuccess() {
                    textView.setText("");
                }

                @Override
                public void onError(Exception ex) {
                    // When the logo fails the first letter of the name is drawn over a placeholder
                    // image; a blank name leaves the text empty.
                    if(!AppUtils.trimOrEmpty(channel.getName()).isEmpty()) {
                        textView.setText(String.valueOf(channel.getName().charAt(0)));
                    }
                    logoView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_50_fake_image_bg));
                }
            });
            if (!channel.getEpgTitle().isEmpty()) {
                translationView.setTextColor(itemView.getContext().getResources().getColor(R.color.colorAccent));
                translationView.setText(channel.getEpgTitle());
            } else {
                translationView.setTextColor(itemView.getContext().getResources().getColor(R.color.colorWhite80NoAlpha));
            }
            translationView.requestLayout();

            long epgStart = channel.getEpgStart();
            long epgDuration = channel.getEpgDuration();
            // The bar shows when either value is positive; computeProgressWidth still returns 1 px
            // if the other one is missing.
            if (epgStart > 0 || epgDuration > 0) {
                progressView.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) progressView.getLayoutParams();
                params.width = computeProgressWidth(epgStart, epgDuration);
                progressView.setLayoutParams(params);
            }
            // Cancels the spinner posted by bindText, so it only appeared if loading took longer
            // than 500 ms.
            loaderProgress.removeCallbacks(showLoaderProgressRunnable);
            loaderLayout.setVisibility(View.INVISIBLE);

            // Only the first row of this adapter to finish loading sends the broadcast.
            if (!channelLoadedSent) {
                LocalBroadcastManager.getInstance(itemView.getContext()).sendBroadcast(channelLoadedIntent);
                channelLoadedSent = true;
            }
        }

        @Override
        public void onItemClear() {
            // Restores the background saved by onItemSelected, so it relies on that call having
            // come first for this row.
            itemView.setBackground(defaultBackground);
            itemView.setZ(0);
            itemView.setSelected(false);
            progressView.setAlpha(1);
            dragSelectionView.setVisibility(View.GONE);
            dragSelectionView.clearAnimation();
        }

        @Override
        public void onItemSelected() {
            // Saved before the drag colour replaces it, so onItemClear can put back the playing,
            // blocked or normal cell.
            defaultBackground = itemView.getBackground();
            itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.color.colorAccentDragAndDrop));
            itemView.setZ(1);
            itemView.setSelected(true);
            progressView.setAlpha(0);
            dragSelectionView.setVisibility(View.VISIBLE);
            dragSelectionView.startAnimation(blinkAnimation);
        }
    }
}
