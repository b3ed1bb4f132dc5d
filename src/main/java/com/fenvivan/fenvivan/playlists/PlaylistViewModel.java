/*
 * Exposes the playlists and a loading flag as LiveData for a screen to observe. loadPlaylists
 * raises the flag and starts a query, and the screen lowers the flag through onPlaylistsShown once
 * it has drawn the result. A Room invalidation observer on the playlists table starts the same
 * query without touching the flag. Each query runs on the io scheduler and delivers on the main
 * thread. The observer is registered in the constructor and removed in onCleared.
 */
package com.fenvivan.fenvivan.playlists;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.InvalidationTracker;

import com.fenvivan.fenvivan.database.PlaylistDatabase;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Set;

/**
 * Loads the playlists in the background and loads them again whenever the playlists table changes,
 * so the list follows edits made in the playlist forms.
 */
public class PlaylistViewModel extends AndroidViewModel {

    private final MutableLiveData<List<Playlist>> playlists = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Room can call this off the main thread; fetchPlaylists only subscribes here, and setValue
     * still runs on the main thread through observeOn.
     */
    private final InvalidationTracker.Observer tableObserver = new InvalidationTracker.Observer("playlists") {
        @Override
        public void onInvalidated(Set<String> tables) {
            fetchPlaylists();
        }
    };

    public PlaylistViewModel(Application application) {
        super(application);
        PlaylistDatabase.getInstance(application).getInvalidationTracker().addObserver(tableObserver);
    }

    public LiveData<List<Playlist>> getPlaylists() {
        return playlists;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void loadPlaylists() {
        // setValue must run on the main thread, so loadPlaylists has to be called from it.
        loading.setValue(true);
        fetchPlaylists();
    }

    public void onPlaylistsShown() {
        loading.setValue(false);
    }

    private void fetchPlaylists() {
        // Earlier queries are not cancelled, so when fetches overlap, each result is set in turn
        // and the last to finish is what stays shown.
        disposables.add(Single.fromCallable(() -> PlaylistDatabase.getInstance(getApplication()).playlistDao().getAllPlaylists())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(playlists::setValue, Throwable::printStackTrace));
    }

    @Override
    protected void onCleared() {
        // The observer is removed before disposing, so no invalidation after clearing can start
        // another query.
        PlaylistDatabase.getInstance(getApplication()).getInvalidationTracker().removeObserver(tableObserver);
        disposables.dispose();
    }
}
