/*
 * Feeds channels to an AbsListView in one of three row layouts, keeping a full list and a visible
 * subset that a name filter narrows. getView reuses row views and hands each to a holder, which
 * first fills name, colours, badge and background from the Channel, then fetches programme data
 * off the main thread and, when it arrives, writes it back into that Channel and loads the logo. A
 * shared CompositeDisposable tracks the fetches still running so the owner can cancel them with
 * clearDisposables or dispose. The "channel_item_loaded" broadcast goes out when an empty list is
 * set and once after the first row finishes loading.
 */
package com.fenvivan.fenvivan.f0;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.DisplayScaler;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.fenvivan.fenvivan.m3u.PlaylistImporter;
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

public class ChannelListAdapter extends ArrayAdapter<Channel> implements Filterable {

    private final Activity activity;
    private final String groupId;
    /**
     * 0 selects the list row layout, 1 the large grid and 2 the small grid; any other value falls
     * back to the list row.
     */
    private final int layoutType;
    private final boolean parentalPasswordSet;
    private final boolean showNumbers;
    private final boolean numbered;
    private final AbsListView listView;
    /**
     * One intent reused for every broadcast, from setChannels and from loadImage.
     */
    private final Intent channelLoadedIntent = new Intent("channel_item_loaded");

    /**
     * Everything given to setChannels; visibleChannels below is what the adapter reports, and
     * after setChannels or an empty filter both fields point to the same list object.
     */
    private List<Channel> allChannels = new ArrayList<>();
    private List<Channel> visibleChannels = new ArrayList<>();
    private ChannelFilter filter;

    /**
     * Set by setFavoritesMode and never cleared; it adds the group name to each row and lets
     * favourites be matched by their first group name.
     */
    private boolean favoritesMode;
    /**
     * Guards the one-time broadcast after the first row loads; an empty setChannels sends without
     * setting it.
     */
    private boolean channelLoadedSent;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public ChannelListAdapter(Activity activity, String groupId, int layoutType, AbsListView listView) {
        super(activity, 0);
        this.activity = activity;
        this.layoutType = layoutType;
        this.groupId = groupId;
        this.parentalPasswordSet = AppUtils.isParentalPasswordSet(this.activity);
        this.showNumbers = PreferenceStore.isShowNumbers();
        this.numbered = PreferenceStore.isChannelNumbers();
        this.listView = listView;
        this.favoritesMode = false;
        this.channelLoadedSent = false;

        // Creates the filter up front; getFilter returns this same instance from then on.
        getFilter();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DisplayScaler.applyScaling(parent.getContext());
        // A new view is inflated only when the list has none to reuse, and its holder travels in
        // the view's tag.
        if (convertView == null)
            convertView = createView(parent);

        ChannelItemHolder viewHolder = (ChannelItemHolder) convertView.getTag();
        Channel item = getItem(position);
        // bind runs on every getView call, reused views included, so each call starts a fresh
        // programme-data fetch.
        if (item != null)
            viewHolder.bind(item);

        return convertView;
    }

    private View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout;
        // Unknown layout types land on default, which falls through to case 0.
        switch (getLayoutType()) {
            default:
            case 0:
                layout = R.layout.content_channel_list_item;
                break;
            case 1:
                layout = R.layout.content_channel_grid_item_large;
                break;
            case 2:
                layout = R.layout.content_channel_grid_item_small;
                break;
        }

        View convertView = inflater.inflate(layout, parent, false);
        convertView.setTag(new ChannelItemHolder(convertView));
        return convertView;
    }

    /**
     * Looks for the current channel in the visible list, first by id and then by URL, and returns
     * its index or 0. Example: with visible ids [7, 9, 12] and current id 9 it returns 1; if no id
     * matches but the third row has the current URL it returns 2. An empty current URL returns 0
     * without searching.
     */
    private int findSelectedPosition() {
        long id = PrefsHelper.getCurrentChannel().getId();
        String url = PrefsHelper.getCurrentChannel().getUrl();
        int position = 0;
        if(url.isEmpty()) {
            return position;
        }
        for (Channel item : getVisibleChannels()) {
            if(item.getId() == id) {
                return position;
            }
            position++;
        }
        position = 0;
        for (Channel item : getVisibleChannels()) {
            if(item.getUrl().equals(url)) {
                return position;
            }
            position++;
        }
        return 0;
    }

    /**
     * Uses the list's saved instance state when one is given and
     * PrefsHelper.isCurrentChannelLayoutPosition() is true; otherwise selects the row found by
     * findSelectedPosition.
     */
    private void restoreScrollPosition(int position, Parcelable state) {
        if (state != null && PrefsHelper.isCurrentChannelLayoutPosition()) {
            listView.onRestoreInstanceState(state);
        } else {
            listView.setSelection(position);
        }
    }

    /**
     * Receives filter results and jumps back to the first row so the new subset is shown from its
     * start.
     */
    private void setVisibleChannels(List<Channel> visibleChannels) {
        this.visibleChannels = visibleChannels;
        notifyDataSetChanged();
        listView.setSelectionFromTop(0,0);
    }

    @Override
    public void clear() {
        // Fresh lists are assigned instead of clearing in place, so a list handed to setChannels
        // is left untouched.
        allChannels = new ArrayList<>();
        visibleChannels = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // ArrayAdapter's own storage is never filled (super gets no items), so the count and items
        // come from the visible list.
        return getVisibleChannels().size();
    }

    /**
     * Cancels the programme fetches still running; the container stays usable for later binds.
     */
    public void clearDisposables() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * Cancels running fetches and retires the container: RxJava disposes anything added to it
     * afterwards at once, so rows bound later get no programme data.
     */
    public void dispose() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public List<Channel> getVisibleChannels() {
        // Never returns null; a null field yields a throwaway empty list, so changes made to that
        // result go nowhere.
        return visibleChannels == null ? new ArrayList<>() : visibleChannels;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ChannelFilter();
        }
        return filter;
    }

    @Override
    public Channel getItem(int position) {
        return getVisibleChannels().get(position);
    }

    public int getLayoutType() {
        return layoutType;
    }

    /**
     * Removes the first equal Channel from both lists; when both fields share one list the second
     * remove finds nothing.
     */
    public void removeChannel(Channel channel) {
        allChannels.remove(channel);
        visibleChannels.remove(channel);
        notifyDataSetChanged();
    }

    /**
     * Depends on the visible list, so it is meant to run after channels have been set.
     */
    public void restoreState(final Parcelable state) {
        restoreScrollPosition(findSelectedPosition(), state);
    }

    /**
     * Stores the caller's list as both the full and the visible list without copying, so later
     * removals act on that object.
     */
    public void setChannels(List<Channel> channels) {
        this.visibleChannels = channels;
        this.allChannels = channels;
        if (channels.isEmpty()) {
            // An empty list produces no rows, so no row would ever send the loaded broadcast; it
            // is sent here instead.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(channelLoadedIntent);
        }
        notifyDataSetChanged();
    }

    /**
     * One-way switch; bindText reads it for the group suffix and for favourite matching.
     */
    public void setFavoritesMode() {
        favoritesMode = true;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * As with android.widget.Filter, performFiltering runs on a worker thread and publishResults
     * on the main thread.
     */
    private class ChannelFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Channel> channels;

            String filterString = constraint.toString();
            // An empty constraint restores the full list object itself rather than a copy.
            if (filterString.isEmpty()) {
                channels = allChannels;
            } else {
                channels = new ArrayList<>();
                for (Channel item : allChannels) {
                    // Case-insensitive substring match on the name. Example: "bbc" matches both
                    // "BBC One" and "CBBC".
                    if (item.getName().toLowerCase().contains(filterString.toLowerCase())) {
                        channels.add(item);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = channels;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            setVisibleChannels((List<Channel>) filterResults.values);
        }
    }

    /**
     * Caches one row's child views and binds in two steps: bindText at once, then loadEpg, whose
     * result leads to loadImage.
     */
    private class ChannelItemHolder {

        LinearLayout loaderLayout;
        TextView nameView;
        ImageView logoView;
        TextView textView;
        ImageView badgeView;
        TextView translationView;
        View progressView;
        ProgressBar loaderProgress;
        FrameLayout backgroundView;
        View itemView;

        /**
         * Posted 500 ms after binding and removed when loadImage finishes, so the spinner shows
         * only for loads slower than that.
         */
        Runnable showLoaderProgressRunnable = this::showLoaderProgress;

        /**
         * Id of the channel this row shows now, -1 before the first bind; fetch results for any
         * other id are dropped because the view may have been reused.
         */
        long boundChannelId = -1;

        String displayedName;

        private ChannelItemHolder(View view) {
            itemView = view;
            loaderLayout = view.findViewById(R.id.channel_item_loader);
            nameView = view.findViewById(R.id.channel_name_channel_list);
            logoView = view.findViewById(R.id.channel_image_channel_list);
            textView = view.findViewById(R.id.channel_text_channel_list);
            badgeView = view.findViewById(R.id.archive_badge_channel_list);
            translationView = view.findViewById(R.id.translation_name_channel_list);
            progressView = view.findViewById(R.id.progress_channel_list);
            loaderProgress = view.findViewById(R.id.channel_item_loader_progress);
            backgroundView = view.findViewById(R.id.channel_item_background_view);
        }

        private void showLoaderProgress() {
            loaderProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on a computation thread and skips the load if the subscription is already
         * cancelled; an exception thrown by the load reaches the observer's onError.
         */
        private void fetchChannelInfo(Channel channel, SingleEmitter<Channel> emitter) throws Throwable {
            if (!emitter.isDisposed()) {
                final Channel fetchedChannel = PlaylistImporter.loadEpgForChannel(itemView.getContext(), channel);
                emitter.onSuccess(fetchedChannel);
            }
        }

        /**
         * Returns the width of the elapsed-time bar in pixels. epgStart is in the same unit as
         * AppUtils.nowSeconds(). The result is never below 1, so a show that has not started, or
         * one without a start time or a duration, still gets a 1 px bar.
         */
        int computeProgressWidth(long epgStart, long epgDuration) {
            long now = AppUtils.nowSeconds();
            long passed = now - epgStart;
            int i = 0;
            if (epgStart > 0 && epgDuration > 0 && passed > 0) {
                // Example: epgStart 1000, now 1900, epgDuration 3600, row width 400 gives passed
                // 900, 900*100/3600 = 25 percent, then 25*400/100 = 100 px. The percentage is
                // truncated to a whole number before scaling.
                i = (int) (((passed) * 100) / epgDuration * itemView.getWidth() / 100);
            }
            if (i <= 0) {
                i = 1;
            }
            return i;
        }

        /**
         * Fills everything that needs no fetch and resets what a previous channel on this reused
         * row left behind: letter placeholder, logo, loader and progress bar.
         */
        void bindText(Channel channel) {
            loaderProgress.setVisibility(View.INVISIBLE);
            loaderProgress.postDelayed(showLoaderProgressRunnable, 500);
            loaderLayout.setVisibility(View.VISIBLE);
            textView.setText("");
            logoView.setImageDrawable(null);
            // With channel numbers on the name reads like "5. News"; otherwise it is the plain
            // name.
            displayedName = numbered ? String.valueOf(channel.getNumber()).concat(". ").concat(channel.getName()) : channel.getName();
            // The group suffix is added only when numbers are shown and the list is the favourites
            // group or favorites mode is on.
            if (showNumbers && (groupId.equals("televizo-fav") || favoritesMode)) {
                String coloredText = displayedName.concat(" (").concat(channel.getGroupName().concat(")"));
                // The span starts at the "(" that follows the displayed name. Example: "News
                // (Sports)" is coloured from index 5 to the end.
                CharSequence coloredName = AppUtils.createColoredText(coloredText, displayedName.length() + 1,
                        coloredText.length(), itemView.getResources().getColor(R.color.colorWhiteHalf));
                nameView.setText(coloredName);
            } else {
                nameView.setText(displayedName);
            }
            // Grid layouts fix the name's line count: 3 when numbers are shown in the favourites
            // group, 2 otherwise.
            if (getLayoutType() != 0) {
                if (showNumbers && groupId.equals("televizo-fav")) {
                    nameView.setLines(3);
                } else {
                    nameView.setLines(2);
                }
            }
            // highlight favs
            if (!groupId.equals("televizo-fav")) {
                // The favourite lookup uses a Channel rebuilt from playlist, name, group id and
                // URL only, so other fields do not affect the match.
                Channel fav = Channel.builder()
                        .playlist(channel.getPlaylist())
                        .name(channel.getName())
                        .groupId(channel.getGroupId())
                        .url(channel.getUrl())
                        .build();
                // In favorites mode a channel from the favourites group is matched with its first
                // group name set.
                if (favoritesMode && channel.getGroupId().equals("televizo-fav") && !channel.getGroupNames().isEmpty()) {
                    fav.setGroupName(channel.getGroupNames().get(0));
                }
                if (PreferenceStore.isFavourite(fav)) {
                    nameView.setTextColor(itemView.getResources().getColor(R.color.colorAccent));
                } else {
                    nameView.setTextColor(Color.WHITE);
                }
            } else {
                nameView.setTextColor(Color.WHITE);
            }
            // small grid mode ignores epg data
            if (getLayoutType() != 2) {
                // loadEpg writes fetched data into the Channel, so a row bound again to the same
                // channel shows its title here at once.
                if (!channel.getEpgTitle().isEmpty()) {
                    translationView.setText(channel.getEpgTitle());
                } else {
                    translationView.setText(R.string.epg_not_available);
                }
                // hide progressView until EPG is loaded
                progressView.setVisibility(View.INVISIBLE);
            }

            // Background priority: the channel playing in ChannelDetailsActivity (same name and
            // URL), then a blocked channel while a parental password is set, then the normal cell.
            if (activity instanceof ChannelDetailsActivity && PrefsHelper.getCurrentChannel().getName().equals(channel.getName()) &&
                    PrefsHelper.getCurrentChannel().getUrl().equals(channel.getUrl())) {
                // current playing
                backgroundView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background_playing));
            } else if (parentalPasswordSet && PreferenceStore.isBlocked(channel)) {
                backgroundView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background_red));
            } else {
                backgroundView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background));
            }

            if (channel.getArchiveDays() > 0) {
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.INVISIBLE);
            }
        }

        void loadEpg(Channel channel) {
            // Recorded before subscribing so both callbacks can tell whether the row still shows
            // this channel.
            boundChannelId = channel.getId();
            // The fetch runs on the computation scheduler and results arrive on the main thread,
            // where views may be touched.
            Single.<Channel>create(emitter -> fetchChannelInfo(channel, emitter))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Channel>() {
                        Disposable subscription;

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            // Kept in the adapter's container while it runs, so loads still
                            // running can be cancelled together.
                            subscription = disposable;
                            disposables.add(disposable);
                        }

                        @Override
                        public void onSuccess(Channel channelData) {
                            // delete removes the finished subscription from the container without
                            // disposing it, so the container does not grow with every bind.
                            disposables.delete(subscription);
                            if (boundChannelId == channel.getId()) {
                                // Results are copied into the list's own Channel object, not just
                                // into the row.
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
                            // Without programme data the row still gets its logo and loses its
                            // loader.
                            if (boundChannelId == channel.getId()) {
                                loadImage(channel);
                            }
                        }
                    });
        }

        void bind(Channel channel) {
            // bindText posts the delayed spinner that loadImage later removes, so it has to run
            // before loadEpg.
            bindText(channel);
            loadEpg(channel);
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

            if (getLayoutType() != 2) {
                if (!channel.getEpgTitle().isEmpty()) {
                    translationView.setTextColor(itemView.getContext().getResources().getColor(R.color.colorAccent));
                    translationView.setText(channel.getEpgTitle());
                } else {
                    translationView.setTextColor(itemView.getContext().getResources().getColor(R.color.colorWhite80NoAlpha));
                }
                long epgStart = channel.getEpgStart();
                long epgDuration = channel.getEpgDuration();
                // The bar shows when either value is positive; computeProgressWidth still returns
                // 1 px if the other one is missing.
                if (epgStart > 0 || epgDuration > 0) {
                    progressView.setVisibility(View.VISIBLE);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) progressView.getLayoutParams();
                    params.width = computeProgressWidth(epgStart, epgDuration);
                    progressView.setLayoutParams(params);
                }
            }

            loaderProgress.removeCallbacks(showLoaderProgressRunnable);
            loaderLayout.setVisibility(View.INVISIBLE);

            // Only the first row of this adapter to finish loading sends the broadcast.
            if (!channelLoadedSent) {
                LocalBroadcastManager.getInstance(itemView.getContext()).sendBroadcast(channelLoadedIntent);
                channelLoadedSent = true;
            }
        }
    }
}
