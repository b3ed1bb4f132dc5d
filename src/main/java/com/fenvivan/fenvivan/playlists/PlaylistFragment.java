package com.fenvivan.fenvivan.playlists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenvivan.fenvivan.databinding.FragmentPlaylistBinding;
import com.fenvivan.fenvivan.utils.decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the playlists from PlaylistViewModel in a RecyclerView, with separate loading and empty
 * states.
 */
public class PlaylistFragment extends Fragment {
    private FragmentPlaylistBinding binding;
    private PlaylistAdapter adapter;
    private PlaylistViewModel viewModel;

    /**
     * A null list leaves the views unchanged, but onPlaylistsShown is still called.
     */
    private void showPlaylists(List<Playlist> playlists) {
        // Playlist items
        if (playlists != null && getContext() != null) {
            binding.emptyView.setVisibility(playlists.isEmpty() ? View.VISIBLE : View.GONE); // Empty list warning
            binding.recyclerView.setVisibility(View.VISIBLE);
            adapter.setPlaylists(playlists); // Submit data to the adapter for list
        }

        viewModel.onPlaylistsShown();
    }

    /**
     * A null value is ignored. Hiding the progress bar does not bring the list back; only
     * showPlaylists does that.
     */
    private void setLoadingVisible(Boolean visible) {
        // Progress Bar
        if (visible != null) {
            binding.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                binding.emptyView.setVisibility(View.GONE); // We hide the "Playlist list is empty" warning
                binding.recyclerView.setVisibility(View.GONE);
            }
        }
    }

    private void observeData() {
        // Subscribe to the ViewModel data change event
        viewModel.getPlaylists().observe(getViewLifecycleOwner(), this::showPlaylists);
        viewModel.getLoading().observe(getViewLifecycleOwner(), this::setLoadingVisible);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before observeData runs, because showPlaylists calls
        // adapter.setPlaylists.
        if (getActivity() != null) {
            // List
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            binding.recyclerView.setLayoutManager(linearLayoutManager);
            binding.recyclerView.addItemDecoration(new DividerDecoration(getActivity(),
                    linearLayoutManager.getOrientation(), false));

            adapter = new PlaylistAdapter(getActivity(), new ArrayList<>(), 0);
            binding.recyclerView.setAdapter(adapter);
        }

        // Both blocks depend on getActivity() being non-null; if it is null, there is no adapter and no view
        // model.
        if (getActivity() != null) {
            // MVVM model
            viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getActivity().getApplication())).get(PlaylistViewModel.class);
            viewModel.loadPlaylists(); // Load
            observeData();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding lives from here until onDestroy clears it. Every method that uses it assumes the
        // view exists.
        binding = FragmentPlaylistBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        binding = null; // Removing the reference
    }
}
