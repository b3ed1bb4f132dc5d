/*
 * Shows the settings rows and, on demand, an EPG source list inflated into a content frame in
 * their place, so one activity has two levels and back first leaves the inner one. Row clicks
 * start other screens or dialogs. The three switches write to preferences as they change, and the
 * launch-on-boot switch also starts or stops a foreground service action. A BillingManager made in
 * onCreate is handed to the support sheet, and its connection is ended in onDestroy.
 */
package com.fenvivan.fenvivan.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.fenvivan.fenvivan.ConfigAwareActivity;
import com.fenvivan.fenvivan.ForegroundService;
import com.fenvivan.fenvivan.ParentalControlDialog;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.billing.BillingManager;
import com.fenvivan.fenvivan.billing.SupportBottomSheet;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.databinding.EpgSourceBinding;
import com.fenvivan.fenvivan.epg.EpgSource;
import com.fenvivan.fenvivan.playlists.PlaylistActivity;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PreferenceStore;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.fenvivan.fenvivan.utils.decoration.DividerDecoration;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

/**
 * The settings menu: the screens nothing else opens (playlists, EPG sources, parental control,
 * support us), the app language, launch on system startup and what opens at the start (the last channel or the
 * favourites).
 */
public class SettingsActivity extends ConfigAwareActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private Toolbar toolbar;
    /**
     * The row container, hidden while the EPG list is shown and shown again by back.
     */
    private View rows;
    private FrameLayout content;
    /**
     * Non-null exactly while the EPG list is shown; onBackPressed uses it as the state flag.
     */
    private EpgSourceBinding epgBinding;
    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        rows = findViewById(R.id.settings_rows);
        content = findViewById(R.id.settings_content);

        findViewById(R.id.settings_playlists).setOnClickListener(
                v -> startActivity(new Intent(this, PlaylistActivity.class)));
        findViewById(R.id.settings_epg_sources).setOnClickListener(v -> showEpgSources());
        // With no mode the dialog turns the parental password on or off
        findViewById(R.id.settings_parental_control).setOnClickListener(
                v -> new ParentalControlDialog().show(getSupportFragmentManager(), null));
        findViewById(R.id.settings_app_language).setOnClickListener(
                v -> startActivity(new Intent(this, OptionsActivity.class).putExtra("OptionsType", 1)));
        findViewById(R.id.settings_support_us).setOnClickListener(
                v -> SupportBottomSheet.newInstance(billingManager, false).show(getSupportFragmentManager(), null));

        CompoundButton launchOnBoot = findViewById(R.id.settings_launch_on_boot);
        // The saved state is set before the listener is attached, so showing the screen does not
        // write the preference or start the service.
        launchOnBoot.setChecked(PreferenceStore.isLaunchOnSystemStartup());
        launchOnBoot.setOnCheckedChangeListener(this::onLaunchOnBootChanged);
        // Starting from the last channel is premium: without it the switch is stored but reads off
        CompoundButton fromLastChannel = findViewById(R.id.settings_start_from_last_channel);
        // Checked from the stored flag before the listener is attached, so opening the screen
        // writes nothing.
        fromLastChannel.setChecked(PrefsHelper.isStartAppFromLastChannel());
        fromLastChannel.setOnCheckedChangeListener((button, isChecked) -> PrefsHelper.setStartAppFromLastChannel(isChecked));
        CompoundButton fromFavourites = findViewById(R.id.settings_start_from_favourites);
        fromFavourites.setChecked(PrefsHelper.isStartAppFromFavourites());
        fromFavourites.setOnCheckedChangeListener((button, isChecked) -> PrefsHelper.setStartAppFromFavourites(isChecked));

        billingManager = new BillingManager(this, new BillingManager.BillingListener() {
            @Override
            public void onBillingReady() {
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // The thank-you toast only shows when the update holds at least one purchase.
                if (!purchases.isEmpty()) {
                    AppUtils.showToast(SettingsActivity.this, getString(R.string.billing_thank_you), Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        // The connection belongs to this activity, so it ends with it.
        billingManager.endConnection();
    }

    @Override
    public void onBackPressed() {
        if (epgBinding != null) {
            content.removeView(epgBinding.getRoot());
            epgBinding = null;
            // clear cancels a pending source query but keeps the composite usable for the next
            // showEpgSources; dispose would make later adds dispose at once.
            disposables.clear();
            rows.setVisibility(View.VISIBLE);
            // Restores the title that showEpgSources replaced.
            toolbar.setTitle(R.string.menu_settings);
        } else {
            // Only when no inner list is shown does back leave the activity.
            super.onBackPressed();
        }
    }

    private void onLaunchOnBootChanged(CompoundButton button, boolean isChecked) {
        // The flag is written first: the service reads it for its notification, and the stop
        // action is skipped while it is still on.
        PreferenceStore.setLaunchOnSystemStartup(isChecked);
        if (isChecked) {
            AppUtils.startForegroundAction(getApplicationContext(), ForegroundService.ForegroundServiceActions.ACTION_START_LAUNCH_ON_BOOT);
        } else {
            AppUtils.stopForegroundAction(getApplicationContext(), ForegroundService.ForegroundServiceActions.ACTION_STOP_LAUNCH_ON_BOOT);
        }
    }

    private void showEpgSources() {
        rows.setVisibility(View.GONE);
        toolbar.setTitle(R.string.settings_epg_sources);
        // Attached to content as it is inflated, so the list appears in the frame at once and back
        // can remove its root.
        epgBinding = EpgSourceBinding.inflate(getLayoutInflater(), content, true);
        epgBinding.epgSourceList.setLayoutManager(new LinearLayoutManager(this));
        epgBinding.epgSourceList.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL, false));
        epgBinding.epgSourceLoadingSpinner.setVisibility(View.VISIBLE);
        epgBinding.epgSourceEmptyView.setVisibility(View.GONE);

        // The callbacks use this local binding, so they touch the list they were started for even
        // after epgBinding is set to null.
        EpgSourceBinding binding = epgBinding;
        disposables.add(Single.fromCallable(() -> EpgDatabase.getInstance(this).epgSourceDao().getSources())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sources -> {
                    binding.epgSourceLoadingSpinner.setVisibility(View.GONE);
                    // An empty result shows the empty view in place of the list.
                    binding.epgSourceEmptyView.setVisibility(sources.isEmpty() ? View.VISIBLE : View.GONE);
                    binding.epgSourceList.setAdapter(new EpgSourceAdapter(sources));
                }, throwable -> {
                    throwable.printStackTrace();
                    // On failure the spinner hides and the empty view shows, the same as an empty
                    // result.
                    binding.epgSourceLoadingSpinner.setVisibility(View.GONE);
                    binding.epgSourceEmptyView.setVisibility(View.VISIBLE);
                }));
    }

    /**
     * Static, so it keeps no reference to the activity; it only reads the list it is given.
     */
    private static class EpgSourceAdapter extends RecyclerView.Adapter<EpgSourceAdapter.ViewHolder> {
        private final List<EpgSource> sources;

        EpgSourceAdapter(List<EpgSource> sources) {
            this.sources = sources;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_epg_source_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            EpgSource source = sources.get(position);
            holder.nameView.setText(source.name);
            holder.urlView.setText(source.url);
        }

        @Override
        public int getItemCount() {
            return sources.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView urlView;

            ViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.epg_source_item_name);
                urlView = itemView.findViewById(R.id.epg_source_item_url);
            }
        }
    }
}
