/*
 * Fills a single- or multiple-choice ListView for the option type read from the intent, checks the
 * current value and writes the user's pick back. A pick goes to a stored preference or to static
 * fields of SrcPlaylistActivity. For the single-choice types, labels are built at once and the
 * clicked position itself is stored as the value, so label order must match the codes the readers
 * expect. For the EPG type, enabled sources load from EpgDatabase on a background thread. Each tap
 * then adds or removes that source's id in SrcPlaylistActivity.selectedEpgIds without closing the
 * screen.
 */
package com.fenvivan.fenvivan.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.fenvivan.fenvivan.ConfigAwareActivity;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.epg.EpgSource;
import com.fenvivan.fenvivan.playlists.SrcPlaylistActivity;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PreferenceStore;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list of choices for the int extra "OptionsType": 1 app language, 3 archive type, 4 archive
 * days, 6 update frequency, 17 EPG selection. A single choice is stored where the caller reads it
 * and closes the screen; the EPG selection toggles sources until the user goes back.
 */
public class OptionsActivity extends ConfigAwareActivity {

    // Keys are PreferenceStore.getAppLanguage() values; "system" follows the device language
    public static final Map<Integer, String> LANGUAGE_CODES = new LinkedHashMap<>();

    static {
        // The index is what gets stored as the language setting, so appending keeps stored values
        // meaning the same, while inserting or reordering changes what they select.
        String[] codes = {"system", "en", "de", "es", "fr", "it", "pt", "ru", "uk"};
        for (int i = 0; i < codes.length; i++) {
            LANGUAGE_CODES.put(i, codes[i]);
        }
    }

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The list adapter is built over this list, so filling it and calling notifyDataSetChanged is
     * what makes rows appear.
     */
    private final List<String> labels = new ArrayList<>();
    /**
     * Only used for the EPG type, in step with labels: epgSources at i is the source shown at row
     * i.
     */
    private final List<EpgSource> epgSources = new ArrayList<>();
    private ListView listView;
    private int optionsType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        // A missing extra gives 0, which matches no case in fillChoices, so no choices are added.
        optionsType = getIntent().getIntExtra("OptionsType", 0);

        Toolbar toolbar = findViewById(R.id.options_toolbar);
        toolbar.setTitle(getTitleId());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        listView = findViewById(R.id.options_list);
        // Only the EPG type allows several checked rows; every other type keeps one.
        listView.setChoiceMode(optionsType == 17 ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, optionsType == 17
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, labels));
        listView.setOnItemClickListener(this::onOptionClicked);

        if (optionsType == 17) {
            loadEpgSources();
        } else {
            fillChoices();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    private int getTitleId() {
        switch (optionsType) {
            case 1:
                return R.string.settings_app_language;
            case 3:
                return R.string.playlist_archive_type;
            case 4:
                return R.string.playlist_archive_days;
            case 6:
                return R.string.settings_app_update_frequency;
            default:
                // Covers 17 and any type not listed above.
                return R.string.playlist_use_selected_epgs;
        }
    }

    private void fillChoices() {
        int checked = 0;
        switch (optionsType) {
            case 1:
                for (String code : LANGUAGE_CODES.values()) {
                    // Each language is named in itself: for "de", getDisplayLanguage of that same
                    // locale gives "Deutsch", and capitalize is applied to every name shown.
                    Locale locale = new Locale(code);
                    labels.add(code.equals("system") ? getString(R.string.settings_language_system)
                            : AppUtils.capitalize(locale.getDisplayLanguage(locale)));
                }
                // Labels follow LANGUAGE_CODES order, so the stored index is also the row to
                // check.
                checked = PreferenceStore.getAppLanguage();
                break;
            case 3:
                // The archive type codes 0 to 4, as SrcPlaylistActivity labels them
                labels.add(getString(R.string.app_auto));
                labels.add(getString(R.string.playlist_archive_type_xc));
                labels.add(getString(R.string.playlist_archive_type_flussonic));
                labels.add(getString(R.string.playlist_archive_type_append));
                labels.add(getString(R.string.playlist_archive_type_default));
                checked = SrcPlaylistActivity.archiveType;
                break;
            case 4:
                // 0 is auto, then one entry for every count that suffix_days has a suffix for
                String[] suffixes = getResources().getStringArray(R.array.suffix_days);
                labels.add(getString(R.string.app_auto));
                // Starts at 1 because row 0 is auto, so suffixes[0] is never shown. With four
                // suffixes the rows are auto, then 1, 2 and 3 days, and each row's position equals
                // its day count.
                for (int days = 1; days < suffixes.length; days++) {
                    labels.add(days + " " + suffixes[days]);
                }
                checked = SrcPlaylistActivity.archiveDays;
                break;
            case 6:
                // Each label's position in the array is the frequency code that gets stored.
                for (String label : getResources().getStringArray(R.array.suffix_playlist_update_frequency)) {
                    labels.add(label);
                }
                checked = SrcPlaylistActivity.updateFrequency;
                break;
        }
        ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
        // setItemChecked marks the current value, and setSelection scrolls so that row is in view.
        listView.setItemChecked(checked, true);
        listView.setSelection(checked);
    }

    private void loadEpgSources() {
        // Only enabled sources are offered, so selected ids of disabled sources are never shown or
        // changed here.
        disposables.add(Single.fromCallable(() -> EpgDatabase.getInstance(this).epgSourceDao().getEnabled())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sources -> {
                    epgSources.addAll(sources);
                    for (EpgSource source : sources) {
                        labels.add(source.name);
                    }
                    ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
                    // Rows are checked by id, not by position, so the marks follow the sources
                    // even if their order changes.
                    for (int i = 0; i < epgSources.size(); i++) {
                        listView.setItemChecked(i, SrcPlaylistActivity.selectedEpgIds.contains(epgSources.get(i).id));
                    }
                }, Throwable::printStackTrace));
    }

    private void onOptionClicked(AdapterView<?> parent, View view, int position, long id) {
        switch (optionsType) {
            case 1:
                PreferenceStore.setAppLanguage(position);
                // Applied at once, so the new language takes effect before the screen closes.
                AppUtils.applyAppLanguage(this);
                break;
            case 3:
                SrcPlaylistActivity.archiveType = position;
                break;
            case 4:
                SrcPlaylistActivity.archiveDays = position;
                break;
            case 6:
                SrcPlaylistActivity.updateFrequency = position;
                break;
            case 17:
                Long sourceId = epgSources.get(position).id;
                // The ListView toggles the row's check before calling this listener, so
                // isItemChecked already gives the new state.
                if (listView.isItemChecked(position)) {
                    // The contains check keeps an id from being added twice.
                    if (!SrcPlaylistActivity.selectedEpgIds.contains(sourceId)) {
                        SrcPlaylistActivity.selectedEpgIds.add(sourceId);
                    }
                } else {
                    SrcPlaylistActivity.selectedEpgIds.remove(sourceId);
                }
                // Returning here skips finish, so several sources can be toggled before the user
                // goes back.
                return;
        }
        // Every single-choice type closes after one pick; the caller reads the stored value or
        // static field when it resumes.
        finish();
    }
}
