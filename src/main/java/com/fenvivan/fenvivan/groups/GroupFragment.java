package com.fenvivan.fenvivan.groups;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.ParentalControlDialog;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.channelList.ChannelListActivity;
import com.fenvivan.fenvivan.dialogs.CustomDialog;
import com.fenvivan.fenvivan.f0.Channel;
import com.fenvivan.fenvivan.m3u.PlaylistImporter;
import com.fenvivan.fenvivan.playlists.Playlist;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.ChannelQueries;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's groups of the selected playlist: All channels, Favourites, then the playlist's
 * groups, as a list or a grid. Opening a group opens its channel list.
 */
public class GroupFragment extends Fragment {

    public GroupAdapter groupAdapter;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private RecyclerView groupList;
    private View progressView;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        groupList = view.findViewById(R.id.group_list);
        progressView = view.findViewById(R.id.group_progress);
        emptyView = view.findViewById(R.id.group_empty_view);

        groupAdapter = new GroupAdapter(inflater.getContext(), this::openGroup);
        groupAdapter.setOnGroupLockListener(this::toggleGroupLock);
        groupList.setAdapter(groupAdapter);
        applyViewMode();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    // 0 list, 1 grid
    public void applyViewMode() {
        if (PrefsHelper.getGroupViewMode(getContext()) == 1) {
            int columns = Math.max(2, getResources().getConfiguration().screenWidthDp / 200);
            groupList.setLayoutManager(new GridLayoutManager(getContext(), columns));
        } else {
            groupList.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    // With the playlist selector shown, moving up from the groups reaches it
    public void setMultiplePlaylists(boolean multiple) {
        groupList.setNextFocusUpId(multiple ? R.id.playlist_selector : View.NO_ID);
    }

    public void onPlaylistRefreshStarted() {
        disposables.clear();
        emptyView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    public void reloadGroups() {
        disposables.clear();
        if (PrefsHelper.getDefaultPlaylist().getUrl().isEmpty()) {
            progressView.setVisibility(View.GONE);
            showGroups(new ArrayList<>());
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("is_only_a_player") == null) {
                new CustomDialog(1).show(fragmentManager, "is_only_a_player");
            }
            return;
        }

        progressView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        Context context = requireContext().getApplicationContext();
        boolean importDue = isImportDue(PrefsHelper.getDefaultPlaylist());
        // A failed import is shown, and the groups stored by the last import are shown anyway
        disposables.add(Completable.fromAction(() -> {
                    if (importDue) {
                        PlaylistImporter.importSelectedPlaylist(context);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::showImportError)
                .onErrorComplete()
                .andThen(Single.fromCallable(() -> ChannelQueries.getGroups(context)).subscribeOn(Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showGroups, this::showImportError));
    }

    /**
     * A playlist never imported (or edited since) is imported; otherwise its update frequency
     * decides: 0 never, 1 once per app start, 2 to 5 after 12, 24, 72 or 168 hours.
     */
    private static boolean isImportDue(Playlist playlist) {
        if (playlist.getLastUpdated() == 0) return true;
        switch (playlist.getUpdateFrequency()) {
            case 0:
                return false;
            case 1:
                return !PrefsHelper.isPlaylistUpdatedOnAppStart(playlist);
            default:
                long[] hours = {12, 24, 72, 168};
                int index = Math.min(playlist.getUpdateFrequency() - 2, hours.length - 1);
                return AppUtils.nowSeconds() - playlist.getLastUpdated() >= hours[index] * 3600;
        }
    }

    private void showGroups(List<ChannelGroup> groups) {
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        groupAdapter.setGroups(groups);
        if (!groups.isEmpty()) {
            openAtStart(groups);
        }
    }

    /**
     * Once per launch (the splash clears the Completed flags), when the groups have loaded: the player on the last
     * channel with "start from the last channel" on and a channel stored, else the favourites with "start from
     * favourites" on.
     */
    private void openAtStart(List<ChannelGroup> groups) {
        Channel last = PrefsHelper.getLastOpenedChannel();
        if (PrefsHelper.isStartAppFromLastChannel() && !last.getUrl().isEmpty()) {
            if (!PrefsHelper.isStartAppFromLastChannelCompleted()) {
                PrefsHelper.setStartAppFromLastChannelCompleted(true);
                last.setArchiveRequested(false);
                PrefsHelper.setCurrentChannel(last);
                PrefsHelper.setCurrentGroup(PrefsHelper.getLastOpenedGroup());
                startActivity(new Intent(getActivity(), ChannelDetailsActivity.class));
            }
        } else if (PrefsHelper.isStartAppFromFavourites() && !PrefsHelper.isStartAppFromFavouritesCompleted()) {
            PrefsHelper.setStartAppFromFavouritesCompleted(true);
            // 0 All channels, 1 Favourites
            openGroup(groups.get(1));
        }
    }

    private void showImportError(Throwable throwable) {
        throwable.printStackTrace();
        progressView.setVisibility(View.GONE);
        String message = AppUtils.trimOrEmpty(throwable.getLocalizedMessage());
        AppUtils.showToast(getContext(), message.isEmpty() ? getString(R.string.error_something_went_wrong) : message,
                Toast.LENGTH_LONG);
    }

    // With a parental password set, a long press locks or unlocks the group
    private void toggleGroupLock(ChannelGroup group) {
        if (AppUtils.isParentalPasswordSet(getContext())) {
            new ParentalControlDialog(true, group, dialog -> groupAdapter.notifyDataSetChanged()).show(requireFragmentManager(), null);
        }
    }

    private void openGroup(ChannelGroup group) {
        // A locked group asks for the password (category mode) until it is given this session; given with "ask
        // every time" ticked, it opens once
        AppSettings settings = AppSettings.getInstance(getContext());
        boolean locked = GroupAdapter.isLocked(getContext(), group);
        if (locked && !settings.isCategoryUnlocked()) {
            new ParentalControlDialog(true).show(requireFragmentManager(), null);
            return;
        }
        if (locked && !settings.isUnlockedForSession()) {
            settings.setCategoryUnlocked(false);
        }
        PrefsHelper.setCurrentGroup(group);
        startActivity(new Intent(getActivity(), ChannelListActivity.class));
    }
}
