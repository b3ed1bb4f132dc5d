/*
 * Downloads each enabled programme-guide source over HTTP(S) or FTP, decompresses it when needed,
 * and parses the XMLTV-style XML into channels, channel aliases and programmes in the EPG
 * database. start() sets the global updating flag and runs updateAll on a new thread. updateAll
 * asks isUpdateDue about each source, then follows checkAndDownload, downloadAndImport,
 * downloadFile, importFile and parseEpg. onUpdateSuccess or onUpdateError then clears the flag on
 * the main thread. sendProgress reports progress text as local broadcasts. The singleton's
 * lastUpdateTime blocks a new pass from re-checking sources within 15 minutes, and clearing the
 * updating flag from outside makes the loops and parseEpg stop early.
 */
package com.fenvivan.fenvivan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.fenvivan.fenvivan.database.EpgDatabase;
import com.fenvivan.fenvivan.database.PlaylistDatabase;
import com.fenvivan.fenvivan.database.dao.ArchiveDao;
import com.fenvivan.fenvivan.database.dao.ChannelAliasDao;
import com.fenvivan.fenvivan.database.dao.ChannelDao;
import com.fenvivan.fenvivan.database.dao.EpgSourceDao;
import com.fenvivan.fenvivan.database.dao.ProgrammeDao;
import com.fenvivan.fenvivan.epg.ChannelEntry;
import com.fenvivan.fenvivan.epg.EpgProgram;
import com.fenvivan.fenvivan.epg.EpgSource;
import com.fenvivan.fenvivan.epg.ProgrammeChannelLink;
import com.fenvivan.fenvivan.m3u.PlaylistImporter;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.EpgSourceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.tukaani.xz.XZInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Process-wide singleton; all background work is held in one CompositeDisposable, so clearActive
 * and disposeActive can cancel a running update.
 */
public class EpgUpdater {
    /**
     * Created lazily by getInstance and set back to null by release, so the next getInstance
     * builds a fresh updater through create.
     */
    private static EpgUpdater instance;

    /**
     * clear() in clearActive cancels subscriptions but keeps the container usable, while dispose()
     * in release makes it reject new work, which is why release also drops the instance.
     */
    private CompositeDisposable disposables;
    private Context context;
    /**
     * Epoch seconds of the last finished run; 0 means no throttle, otherwise isUpdateDue refuses
     * every source for 900 seconds after it.
     */
    private long lastUpdateTime;
    /**
     * Set by start so that the first source passing the throttle check in a run waits 3 seconds
     * once; isUpdateDue clears it.
     */
    private boolean pendingDelay;

    //region Init

    public static EpgUpdater getInstance(Context context) {
        // The context passed on the first call is kept for the instance's lifetime; contexts
        // passed later are ignored until release().
        if (instance == null) {
            instance = create(context);
        }

        return instance;
    }

    private static EpgUpdater create(Context context) {
        // Resets the database instance and both flags so a new updater never inherits an updating
        // flag that would turn start() into a no-op.
        EpgDatabase.resetInstance();
        EpgSourceManager.setEpgUpdating(false);
        EpgSourceManager.setEpgNotUpdated(false);

        EpgUpdater updater = new EpgUpdater();
        updater.context = context;
        updater.disposables = new CompositeDisposable();

        return updater;
    }

    // Clears the running work and drops the instance
    public static void release() {
        // The throttle is reset before disposing, so a rebuilt updater may re-check sources
        // immediately.
        if (instance != null) {
            instance.resetLastUpdate();
            instance.disposeActive();
            instance = null;
        }
    }

    //endregion

    //region EPG Update Chain

    public void start() {
        // While the updating flag is set, further calls do nothing. A run's end clears the flag
        // (onUpdateSuccess, onUpdateError), as do create() and MainActivity's onDestroy.
        if (!EpgSourceManager.isEpgUpdating()) {
            // An empty message clears any earlier progress text, and clearActive drops a leftover
            // subscription before the new one is added.
            sendProgress("");
            clearActive();
            EpgSourceManager.setEpgUpdating(true);
            pendingDelay = true;

            // updateAll does network and database I/O, so it runs on a new thread; any Throwable
            // escaping it reaches onUpdateError on the main thread instead of crashing the app.
            disposables.add(
                    Completable.fromAction(this::updateAll)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::onUpdateSuccess, this::onUpdateError)
            );
        }
    }

    /**
     * Cancels current work only; the disposable can still take the next subscription that start
     * adds.
     */
    private void clearActive() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
    }

    private void disposeActive() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Works through the sources one after another on the worker thread; each due source is
     * downloaded and imported before the next one is checked.
     */
    private void updateAll() throws Throwable {
        EpgDatabase database = EpgDatabase.getInstance(context);

        // Start over when no programmes are stored
        if (database.programmeDao().isEmpty()) {
            // The running updater is the singleton, so this resets its own throttle;
            // resetUpdateTimes clears the stored per-source times so an empty store gets refilled.
            EpgUpdater.getInstance(context).resetLastUpdate();
            database.epgSourceDao().resetUpdateTimes();
        }

        List<EpgSource> results = database.epgSourceDao().getEnabled();

        if (results != null && !results.isEmpty()) {
            // isUpdateDue runs for each enabled source, but the updating-flag test lets an outside
            // reset skip the downloads of all remaining sources.
            for (EpgSource epgSource : results) {
                if (isUpdateDue(epgSource)) {
                    if (EpgSourceManager.isEpgUpdating()) {
                        // The foreground service is started before each download and stopped once,
                        // in onUpdateSuccess or onUpdateError.
                        AppUtils.startForegroundAction(context, ForegroundService.ForegroundServiceActions.ACTION_START_EPG_UPDATE);
                        EpgSourceManager.setEpgNotUpdated(true);
                        checkAndDownload(epgSource);
                    }
                }
            }
        }
    }

    /**
     * The throttle time only moves once 900 seconds have passed: with lastUpdateTime 1000 and now
     * 1500, 1900 <= 1500 is false so 1000 stays; at now 2000 it becomes 2000.
     */
    private void onUpdateSuccess() throws Throwable {
        if ((lastUpdateTime + 15 * 60) <= AppUtils.nowSeconds()) {
            lastUpdateTime = AppUtils.nowSeconds();
        }

        EpgSourceManager.setEpgUpdating(false);
        EpgSourceManager.setEpgNotUpdated(false);
        sendProgress("");
        AppUtils.deleteOldEpgFiles(context, 0);
        AppUtils.stopForegroundAction(context, ForegroundService.ForegroundServiceActions.ACTION_STOP_EPG_UPDATE);
    }

    /**
     * Same cleanup as the success path, so a failed run also clears the updating flag that would
     * otherwise block every later start().
     */
    private void onUpdateError(Throwable error) throws Throwable {
        error.printStackTrace();

        if ((lastUpdateTime + 15 * 60) <= AppUtils.nowSeconds()) {
            lastUpdateTime = AppUtils.nowSeconds();
        }

        EpgSourceManager.setEpgUpdating(false);
        EpgSourceManager.setEpgNotUpdated(false);
        sendProgress("");
        AppUtils.deleteOldEpgFiles(context, 0);
        AppUtils.stopForegroundAction(context, ForegroundService.ForegroundServiceActions.ACTION_STOP_EPG_UPDATE);
    }

    //endregion

    @SuppressLint("UsableSpace")
    private void checkAndDownload(EpgSource epgSource) throws SecurityException {
        // Check free size
        // If less than 200M, exit
        long freeAppSize = AppUtils.getAppFile("", context).getUsableSpace();
        // 200 * 1024 * 1024 is 209,715,200 bytes of usable space in the app directory; below that
        // the source is skipped without downloading.
        if (freeAppSize < 200 * 1024 * 1024) {
            if (EpgSourceManager.isEpgUpdating()) {
                AppUtils.postToast(context, context.getString(R.string.app_no_space_left), Toast.LENGTH_LONG);
            }
            return;
        }

        // Check URL
        if (epgSource.url.contains("http://") || epgSource.url.contains("https://") || epgSource.url.contains("ftp://")) {
            // The test is contains, not startsWith, so the protocol text may appear anywhere in
            // the URL.
            downloadAndImport(epgSource);
        } else {
            if (EpgSourceManager.isEpgUpdating()) {
                AppUtils.postToast(context, context.getString(R.string.app_url_has_errors, epgSource.url), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Both a null file and any IOException from download or disabling end in one toast; the
     * message text decides between no-network, JTV and generic URL errors.
     */
    private void downloadAndImport(EpgSource epgSource) {
        try {
            File file = downloadFile(epgSource);

            if (file != null) {
                importFile(file, epgSource);
            } else {
                // Null means no input stream was obtained, for example an HTTP status other than
                // 200, so it is reported like any download failure.
                throw new IOException();
            }
        } catch (IOException e) {
            e.printStackTrace();

            String errorMessage;

            // If there is no internet connection set this error message
            if (!AppUtils.isNetworkConnected(context)) {
                errorMessage = context.getString(R.string.no_internet_connection);
            } else {
                // Matches the exact message thrown by downloadFile for jtv.zip names; any other
                // IOException gets the generic URL error.
                if (AppUtils.trimOrEmpty(e.getMessage()).equals("JTV format is not supported!")) {
                    // Display the URL in the error message
                    errorMessage = context.getString(R.string.app_jtv_is_not_supported, epgSource.url);
                } else {
                    // Display the URL in the error message
                    errorMessage = context.getString(R.string.app_url_has_errors, epgSource.url);
                }
            }

            // Toasts are suppressed once the updating flag is cleared, so a cancelled run shows no
            // error.
            if (EpgSourceManager.isEpgUpdating()) {
                AppUtils.postToast(context, errorMessage, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Any exception from parsing is caught here and the downloaded file is deleted afterwards in
     * every case, so the temporary file never outlives its import.
     */
    private void importFile(File file, EpgSource epgSource) {
        sendProgress(context.getString(R.string.epg_message_is_preparing, epgSource.name));

        try {
            PlaylistImporter.getInstance(context);

            // A false result from parseEpg, including cancellation with code 12002 which parseEpg
            // catches itself, becomes a message-less IOException and therefore the generic error.
            if (!parseEpg(file, epgSource)) {
                throw new IOException();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If previous step has error, set this error message
            if (EpgSourceManager.isEpgUpdating()) {
                String errorMessage;
                // "12001" is thrown by parseEpg when the source URL has no row id;
                // FileNotFoundException produces no toast at all.
                if (AppUtils.trimOrEmpty(e.getMessage()).equals("12001")) {
                    // Append source name to the error message
                    errorMessage = context.getString(R.string.error_something_went_wrong_code, AppUtils.trimOrEmpty(e.getMessage())
                            .concat(", ").concat(epgSource.name));
                    AppUtils.postToast(context, errorMessage, Toast.LENGTH_LONG);
                } else if (!(e instanceof FileNotFoundException)) {
                    // Notify the user parsing failed
                    errorMessage = context.getString(R.string.epg_file_not_available, epgSource.name);
                    AppUtils.postToast(context, errorMessage, Toast.LENGTH_LONG);
                }
            }
        }
        // Delete file and proceed to next source
        file.delete();
    }

    /**
     * Streams the source into a new file in the app directory and returns it, or returns null when
     * no input stream could be opened.
     */
    private File downloadFile(EpgSource epgSource) throws IOException {
        sendProgress(context.getString(R.string.epg_message_is_downloading, epgSource.name, AppUtils.formatBytesShort(0)));

        String fileName = FilenameUtils.getName(epgSource.url);

        // JTV parsing is not supported, so disable this source
        if (fileName.contains("jtv.zip")) {
            EpgDatabase.getInstance(context).epgSourceDao().disable(epgSource.id);
            throw new IOException("JTV format is not supported!");
        }

        InputStream input = null;
        HttpURLConnection connection = null;
        File file;
        FTPClient ftpClient = null;

        OutputStream output = null;
        try {
            // Find protocol to download the file
            // If http, initialize connection
            if (epgSource.url.contains("http://") || epgSource.url.contains("https://")) {
                // Only an HTTP 200 response yields an input stream; any other status leaves input
                // null and the method returns null.
                connection = AppUtils.openConnectionFollowRedirects(context, epgSource.url, 2);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    input = connection.getInputStream();
                }
                // If ftp, initialize connection
            } else if (epgSource.url.contains("ftp://")) {
                ftpClient = AppUtils.createFtpClient(epgSource.url);
                input = ftpClient.retrieveFileStream(new URL(epgSource.url).getPath());
            }

            if (input != null) {
                // Current milliseconds keep the file name unique
                file = AppUtils.getAppFile(System.currentTimeMillis() + "_epgdata", context);

                // The file is created before any byte arrives, so an empty download still produces
                // an empty file for importFile to handle.
                output = new FileOutputStream(file);

                // Progress is sent on read 0, 100, 200 and so on; with full 8 KiB reads that is
                // about every 800 KiB, but reads may return fewer bytes.
                byte[] buffer = new byte[8 * 1024];
                int read;
                long downloadedBytes = 0;
                long readCount = 0;

                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    downloadedBytes += read;
                    if (readCount % 100 == 0) {
                        sendProgress(context.getString(R.string.epg_message_is_downloading, epgSource.name, AppUtils.formatBytesShort(downloadedBytes)));
                    }
                    readCount++;
                }

                // One last report with the exact total, because the loop only reports every
                // hundredth read.
                sendProgress(context.getString(R.string.epg_message_is_downloading, epgSource.name, AppUtils.formatBytesShort(downloadedBytes)));

                output.flush();
            } else {
                file = null;
            }
        } finally {
            // Closed also when the transfer throws.
            if (output != null) {
                // Output is closed before input and the network objects are disconnected last,
                // whether or not the copy threw.
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.disconnect();
            }

            if (ftpClient != null) {
                ftpClient.disconnect();
            }
        }
        return file;
    }

    /**
     * Returns true after a full parse and false if the parser cannot start or anything fails
     * inside the parse loop; a missing source row throws IOException "12001" before parsing.
     */
    private boolean parseEpg(File file, EpgSource epgSource) throws IOException {
        InputStream inputStream, lineCountStream;

        // Two separate streams over the same file: lineCountStream only counts lines for the
        // percentage, inputStream feeds the parser. Compressed files are therefore decompressed
        // twice.
        if (isGzipped(file)) {
            // Gzip is recognised by its magic bytes whatever the URL ends with, while XZ is chosen
            // only by an "xz" URL extension.
            inputStream = new GZIPInputStream(new FileInputStream(file));
            lineCountStream = new GZIPInputStream(new FileInputStream(file));
        } else {
            if (FilenameUtils.getExtension(epgSource.url).equalsIgnoreCase("xz")) {
                // XZ
                inputStream = new XZInputStream(new FileInputStream(file));
                lineCountStream = new XZInputStream(new FileInputStream(file));
            } else {
                inputStream = new FileInputStream(file);
                lineCountStream = new FileInputStream(file);
            }
        }

        // countLines closes lineCountStream itself; if counting fails totalSize stays 0 and
        // progress is later shown without a percentage.
        int totalSize = 0;
        try {
            totalSize = countLines(lineCountStream);
        } catch (IOException e) {
            e.printStackTrace();
            lineCountStream.close();
        }
        // Init EPG database
        EpgDatabase database = EpgDatabase.getInstance(context);

        // Initialize EpgSourceDao
        EpgSourceDao epgSourceDao = database.epgSourceDao();

        // Initialize ChannelDao
        ChannelDao channelDao = database.channelDao();

        // Initialize ChannelAliasDao
        ChannelAliasDao channelAliasDao = database.channelAliasDao();

        // Initialize ProgrammeDao
        ProgrammeDao programmeDao = database.programmeDao();

        // The source has to be stored in the database
        long sourceId = epgSourceDao.getIdByUrl(epgSource.url);
        // A returned id of 0 is treated as the source not being stored, and parsing stops with
        // code "12001".
        if (sourceId == 0) {
            inputStream.close();
            throw new IOException("12001");
        }

        String progressName;
        // In right-to-left layouts the percent sign goes first, giving "%0" instead of "0%".
        String progressValue = "0%";
        // Update progress value direction for RTL languages
        if (AppUtils.isRtl(context))
            progressValue = "%0";

        // Send progress
        progressName = context.getString(R.string.epg_message_is_updating, epgSource.name, progressValue);
        sendProgress(progressName);

        // Initialize XML parser
        XmlPullParser xpp = createParser(inputStream);

        // Initialize variables
        String title = context.getString(R.string.no_data);
        String description = "";
        String iconSrc = null;
        long startEpoch = 0;
        long endEpoch = 0;
        List<String> channelName = new ArrayList<>();
        List<ProgrammeChannelLink> aliases = new ArrayList<>();
        List<EpgProgram> epgProgramList = new ArrayList<>();
        List<ChannelEntry> epgChannelList = new ArrayList<>();
        // Maps lower-cased XML channel ids to database row ids of this source; it is refilled at
        // each channel store.
        Map<String, Long> map = new HashMap<>();
        // Channels whose old programmes have already been deleted during this parse, so
        // deleteProgrammes runs only once per channel.
        Set<Long> channelsDiff = new HashSet<>();
        // Row ids of EPG channels that match something in the playlist archive; only programmes of
        // these channels are stored.
        Set<Long> channels = new HashSet<>();
        // Counts matched programmes, including ones too old to store, and triggers a database
        // write at 8000.
        int insertedProgrammes = 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ENGLISH);
        Set<Long> matchingChannelIDs = new HashSet<>();
        // Programmes ending before this timestamp are counted but not stored.
        long oldestTimestamp = AppSettings.getInstance(context).getOldestTimestamp();
        int days = epgSourceDao.getKeepDays();

        // Channel ids and display names gathered since the last store, passed to findChannelIds to
        // decide which channels matter.
        Set<String> allChanNames = new HashSet<>();
        String channelID = "";
        // Channels read since the last store are still waiting to be saved
        boolean channelUpdated = true;
        try {
            if (xpp == null) {
                inputStream.close();
                return false;
            }

            // Parse XML
            int eventType = xpp.getEventType();

            // Start tags fill the current channel or programme fields; the channel and programme
            // end tags commit them, and channelID is shared by both element kinds.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String channelNodeTag = xpp.getName();
                        if (channelNodeTag != null) {
                            try {
                                if (channelNodeTag.equalsIgnoreCase("channel")) {
                                    // Ids are lower-cased so they match the programme's channel
                                    // attribute, which is lower-cased the same way before lookup
                                    // in map.
                                    channelID = AppUtils.trimOrEmpty(xpp.getAttributeValue(null, "id")).toLowerCase();
                                    allChanNames.add(channelID);
                                } else if (channelNodeTag.equalsIgnoreCase("display-name")) {
                                    // nextText moves the parser to the display-name end tag;
                                    // re-adding the whole list each time is harmless because
                                    // allChanNames is a set.
                                    channelName.add(AppUtils.trimOrEmpty((xpp.nextText())).toLowerCase());
                                    allChanNames.addAll(channelName);
                                } else if (channelNodeTag.equalsIgnoreCase("icon")) {
                                    // Icon tags anywhere set iconSrc, which stays null when the
                                    // src attribute is absent.
                                    iconSrc = xpp.getAttributeValue(null, "src");
                                    if (iconSrc != null) {
                                        iconSrc = iconSrc.trim();
                                    }
                                } else if (channelNodeTag.equalsIgnoreCase("programme")) {
                                    String start = xpp.getAttributeValue(null, "start");
                                    // Times use the pattern "yyyyMMddHHmmss Z" (digits, a space,
                                    // then a numeric zone offset) and are turned into epoch
                                    // seconds.
                                    startEpoch = AppUtils.parseDateToSeconds(simpleDateFormat, start);

                                    String end = xpp.getAttributeValue(null, "stop");
                                    endEpoch = AppUtils.parseDateToSeconds(simpleDateFormat, end);

                                    String channelId = xpp.getAttributeValue(null, "channel");

                                    // Lower-cased so the lookup in map, keyed by lower-cased
                                    // channel ids, can succeed.
                                    channelID = AppUtils.trimOrEmpty(channelId).toLowerCase();
                                } else if (channelNodeTag.equalsIgnoreCase("title")) {
                                    title = xpp.nextText();
                                    if (title != null) {
                                        title = title.trim();
                                    }
                                } else if (channelNodeTag.equalsIgnoreCase("desc")) {
                                    description = xpp.nextText();
                                    if (description != null) {
                                        description = description.trim();
                                    }
                                }
                            } catch (XmlPullParserException ex) {
                                // A failing tag, for example nextText on an element with child
                                // elements, only loses that value; parsing continues with the next
                                // event.
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        String nodeTag = xpp.getName();

                        // A channel is committed only with a non-empty id and at least one display
                        // name; otherwise its collected fields carry over into the next channel
                        // element.
                        if (nodeTag != null && nodeTag.equalsIgnoreCase("channel")) {
                            if ((!channelID.isEmpty()) && (!channelName.isEmpty())) {
                                ChannelEntry channel = new ChannelEntry(channelID, sourceId, iconSrc, channelName);
                                epgChannelList.add(channel);
                                channelName = new ArrayList<>();
                                channelID = "";
                                channelUpdated = true;
                                iconSrc = null;
                            }
                        }

                        // Each programme end first stores any pending channels, then keeps or
                        // drops the programme, and flushes a chunk when the count reaches 8000.
                        if (nodeTag != null && nodeTag.equalsIgnoreCase("programme")) {
                            // Pending channels are inserted, all channel rows of the source are
                            // read back into map for their ids, an alias row is built for every
                            // non-empty display name, and the matching channel ids are added to
                            // channels.
                            if (channelUpdated) {
                                channelDao.insertAll(epgChannelList);

                                List<ChannelEntry> temp = channelDao.getBySource(sourceId);
                                if (temp != null && !temp.isEmpty()) {
                                    for (ChannelEntry chan : temp) {
                                        map.put(chan.getChannelId(), chan.getId());
                                    }
                                }

                                for (ChannelEntry chan : epgChannelList) {
                                    for (String name : chan.getNames()) {
                                        if (!name.isEmpty()) {
                                            Long id = map.get(chan.getChannelId());
                                            if (id != null && id > 0) {
                                                ProgrammeChannelLink alias = new ProgrammeChannelLink(id, name);
                                                aliases.add(alias);
                                            }
                                        }
                                    }
                                }

                                channelAliasDao.insertAll(aliases);
                                channels.addAll(findChannelIds(allChanNames));

                                epgChannelList = new ArrayList<>();
                                aliases = new ArrayList<>();
                                allChanNames = new HashSet<>();

                                channelUpdated = false;
                            }

                            // Programmes of channels with no row id, or whose channel matched
                            // nothing in the playlist, are skipped.
                            Long currentChannel = map.get(channelID);
                            if (currentChannel != null && currentChannel > 0) {
                                if (channels.contains(currentChannel)) {
                                    insertedProgrammes++;
                                    matchingChannelIDs.add(currentChannel);

                                    // With oldestTimestamp 1000, a programme ending at 999 is
                                    // counted in insertedProgrammes and matchingChannelIDs but
                                    // never stored.
                                    if (endEpoch >= oldestTimestamp) {
                                        EpgProgram.Builder builder = EpgProgram.builder();
                                        builder.setChannelId(currentChannel);
                                        builder.setStart(startEpoch);
                                        builder.setEnd(endEpoch);
                                        builder.setTitle(title);
                                        builder.setDescription(description);
                                        epgProgramList.add(builder.build());
                                    }
                                }
                            }

                            // Insert by chunks
                            if (insertedProgrammes == 8000) {
                                // Only channels not yet cleaned lose their old programmes:
                                // matching {1,2,3} with diff {1} deletes for {2,3}, and diff
                                // becomes {1,2,3}.
                                Set<Long> newChannels = AppUtils.setDifference(matchingChannelIDs, channelsDiff);
                                channelsDiff.addAll(matchingChannelIDs);

                                deleteProgrammes(newChannels, days);

                                programmeDao.insertAll(epgProgramList);

                                epgProgramList = new ArrayList<>();

                                // The percentage compares the parser's current line number with
                                // the newline count from countLines.
                                if (totalSize > 0) {
                                    // Set percentage for RTL languages
                                    if (AppUtils.isRtl(context))
                                        progressValue = "%" + AppUtils.percentage(xpp.getLineNumber(), totalSize);
                                    else
                                        progressValue = AppUtils.percentage(xpp.getLineNumber(), totalSize) + "%";

                                    progressName = context.getString(R.string.epg_message_is_updating, epgSource.name, progressValue);
                                } else {
                                    progressName = context.getString(R.string.epg_message_is_updating_no_percent, epgSource.name);
                                }
                                sendProgress(progressName);

                                // Stop when updating has been switched off,
                                // don't insert the remaining programs
                                if (!EpgSourceManager.isEpgUpdating()) {
                                    // The current chunk is already stored when this check runs;
                                    // the exception is caught below, so parseEpg returns false and
                                    // the source's last update is not saved.
                                    throw new IOException("12002");
                                }

                                insertedProgrammes = 0;
                            }
                            // description becomes null here, unlike the empty string used before
                            // the first programme.
                            title = context.getString(R.string.no_data);
                            endEpoch = 0;
                            startEpoch = 0;
                            description = null;
                            channelID = "";
                        }
                        break;
                }

                eventType = xpp.next();
            }

            // Shown at the end of the document even when no programme was stored.
            progressValue = "100%";

            // Set percentage for RTL languages
            if (AppUtils.isRtl(context))
                progressValue = "%100";

            progressName = context.getString(R.string.epg_message_is_updating, epgSource.name, progressValue);
            sendProgress(progressName);

            // The last partial chunk: channelsDiff is replaced by the matched channels not yet
            // cleaned, then those are cleaned and the remaining programmes inserted.
            if (insertedProgrammes > 0) {
                channelsDiff = AppUtils.setDifference(matchingChannelIDs, channelsDiff);
                deleteProgrammes(channelsDiff, days);
                programmeDao.insertAll(epgProgramList);
            }

        } catch (Exception e) {
            // Any failure, including the cancellation code, ends the source without saving its
            // update time, so the next run treats it as not updated.
            e.printStackTrace();
            inputStream.close();
            return false;
        }

        // Saves the time that isUpdateDue put on the source object (remote Last-Modified or now),
        // so the due check only advances after a successful import.
        epgSourceDao.updateLastUpdate(sourceId, epgSource.lastUpdate);

        inputStream.close();

        return true;
    }

    /**
     * Deletes per chunk of at most 500 ids: 1200 ids give calls with 500, 500 and 200; exactly 500
     * ids fill one batch that the final call sends.
     */
    private void deleteProgrammes(Set<Long> channelsID, int days) {
        // Initialize EPG database
        EpgDatabase database = EpgDatabase.getInstance(context);

        // Initialize ProgrammeDao
        ProgrammeDao programmeDao = database.programmeDao();

        // Small sets are deleted at once
        if (channelsID.size() < 500) {
            programmeDao.deleteByChannels(AppUtils.nowPlusHours(days), channelsID);
            return;
        }

        Set<Long> query = new HashSet<>();

        List<Long> s = new ArrayList<>(channelsID);
        int batchCount = 0;

        // Batch delete
        for (int i = 0; i < s.size(); i++) {
            if (batchCount == 500) {
                programmeDao.deleteByChannels(AppUtils.nowPlusHours(days), query);
                query = new HashSet<>();
                batchCount = 0;
            }
            query.add(s.get(i));
            batchCount++;
        }

        if (batchCount > 0) {
            programmeDao.deleteByChannels(AppUtils.nowPlusHours(days), query);
        }

    }

    /**
     * nextTag moves past the prolog to the root element, so the parse loop starts on the root's
     * start tag; empty or non-XML input returns null and parseEpg returns false.
     */
    private XmlPullParser createParser(InputStream inputStream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, tag names are compared exactly as written, prefix included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, "UTF-8");
            parser.nextTag();
            return parser;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Receivers must listen for the "epg_update_action" action and read the "epg_update_name"
     * extra; an empty string means no progress text.
     */
    private void sendProgress(String progressName) {
        Intent intent = new Intent("epg_update_action");
        intent.putExtra("epg_update_name", progressName);
        // Broadcast the progress locally
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Looks the names up in the playlist database's archive both as channel names and as EPG ids;
     * the two results are appended, so duplicates may occur.
     */
    private List<String> findChannelNames(Set<String> uniqueNames) {
        // Initialize ArchiveDao
        ArchiveDao archiveDao = PlaylistDatabase.getInstance(context).archiveDao();

        List<String> matchingChannelNames = new ArrayList<>();

        matchingChannelNames.addAll(archiveDao.findMatchingNames(uniqueNames));
        matchingChannelNames.addAll(archiveDao.findMatchingEpgIds(uniqueNames));

        return matchingChannelNames;
    }

    /**
     * Turns playlist-matched names into EPG channel row ids through both the alias table and
     * channel names, in batches of 500: 1001 names give lookups of 500, 500 and 1.
     */
    private Set<Long> findChannelIds(Set<String> allChanNames) {
        Set<Long> query = new HashSet<>();

        // Initialize EPG database
        EpgDatabase database = EpgDatabase.getInstance(context);

        // Initialize ChannelAliasDao
        ChannelAliasDao channelAliasDao = database.channelAliasDao();

        // Initialize ChannelDao
        ChannelDao channelDao = database.channelDao();

        // Small sets are looked up at once
        if (allChanNames.size() < 500) {
            List<String> s = findChannelNames(allChanNames);

            Set<Long> set = new HashSet<>();
            set.addAll(channelAliasDao.findChannelIdsByNames(s));
            set.addAll(channelDao.findIdsByNames(s));

            query.addAll(set);

            return query;
        }

        List<String> s = new ArrayList<>(allChanNames);

        Set<String> lastQuery = new HashSet<>();
        int batchCount = 0;

        // Batch lookup
        for (int i = 0; i < s.size(); i++) {
            if (batchCount == 500) {

                List<String> newList = findChannelNames(lastQuery);

                Set<Long> set = new HashSet<>();
                set.addAll(channelAliasDao.findChannelIdsByNames(newList));
                set.addAll(channelDao.findIdsByNames(newList));

                query.addAll(set);

                lastQuery = new HashSet<>();
                batchCount = 0;
            }
            lastQuery.add(s.get(i));
            batchCount++;
        }

        if (batchCount > 0) {
            List<String> newList = findChannelNames(lastQuery);

            Set<Long> set = new HashSet<>();
            set.addAll(channelAliasDao.findChannelIdsByNames(newList));
            set.addAll(channelDao.findIdsByNames(newList));

            query.addAll(set);
        }

        return query;
    }

    /**
     * Zero turns the 15-minute throttle in isUpdateDue off.
     */
    public void resetLastUpdate() {
        this.lastUpdateTime = 0;
    }

    /**
     * Decides if a source needs downloading and, as a side effect, stores the candidate update
     * time on the source object for parseEpg to save.
     */
    private boolean isUpdateDue(EpgSource epgSource) {
        sendProgress(context.getString(R.string.please_wait));

        // Default of two days, used when the interval code is unknown and no remote date could be
        // read.
        long sTimestamp = 60 * 60 * 24 * 2;
        long lastUpdate = epgSource.lastUpdate;
        boolean isDue = false;

        // With lastUpdateTime 10000, any time up to 10900 returns false for every source without
        // changing it.
        if (lastUpdateTime != 0 && ((lastUpdateTime + 15 * 60) >= AppUtils.nowSeconds())) {
            return false;
        }

        // The sleep runs on the worker thread, once per run, only after a source has passed the
        // throttle.
        if (pendingDelay) {
            pendingDelay = false;
            try {
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // Codes 1 to 9 map to 6 hours, 12 hours, then 1 to 7 days; any other code uses the remote
        // Last-Modified date for HTTP(S) URLs.
        switch (epgSource.updateInterval) {
            case 1:
                sTimestamp = 60 * 60 * 6;
                break;
            case 2:
                sTimestamp = 60 * 60 * 12;
                break;
            case 3:
                sTimestamp = 60 * 60 * 24;
                break;
            case 4:
                sTimestamp = 60 * 60 * 24 * 2;
                break;
            case 5:
                sTimestamp = 60 * 60 * 24 * 3;
                break;
            case 6:
                sTimestamp = 60 * 60 * 24 * 4;
                break;
            case 7:
                sTimestamp = 60 * 60 * 24 * 5;
                break;
            case 8:
                sTimestamp = 60 * 60 * 24 * 6;
                break;
            case 9:
                sTimestamp = 60 * 60 * 24 * 7;
                break;
            default:
                if (epgSource.url.contains("http://") || epgSource.url.contains("https://")) {
                    long fileLastModified = 0;

                    try {
                        // HEAD is tried first and GET only if HEAD throws; if both fail the date
                        // stays 0 and the default two-day rule applies.
                        fileLastModified = AppUtils.getRemoteLastModified(context, epgSource.url, "HEAD");
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        try {
                            fileLastModified = AppUtils.getRemoteLastModified(context, epgSource.url, "GET");
                        } catch (IOException ee) {
                            ee.printStackTrace();
                            Log.d("ABRACA", "Can't get last modified date with GET request for: " + epgSource.url);
                        }
                    }

                    if (fileLastModified != 0) {
                        // A remote date within 1800 seconds of the stored one is not due: stored
                        // 5000, remote 6500 gives 1500 <= 1800, so no download.
                        if (lastUpdate > 0 && (fileLastModified - lastUpdate) <= 1800) {
                            isDue = false;
                        } else {
                            isDue = true;
                        }

                        epgSource.setLastUpdate(fileLastModified);

                        return isDue;
                    }
                }
        }

        // Fixed intervals store now as the new update time: interval 3, stored 100000, now 190000
        // gives 100000 + 86400 = 186400 < 190000, so the source is due.
        epgSource.setLastUpdate(AppUtils.nowSeconds());

        if ((lastUpdate == 0) || ((lastUpdate + sTimestamp) < AppUtils.nowSeconds())) {
            isDue = true;
        }

        return isDue;

    }

    /**
     * Reads the first two bytes as a little-endian value to compare with the gzip magic; for a
     * file shorter than two bytes, read returns -1, giving 0xffff, so the result is false.
     */
    private boolean isGzipped(File f) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        int magic = raf.read() & 0xff | ((raf.read() << 8) & 0xff00);
        raf.close();
        return magic == GZIPInputStream.GZIP_MAGIC;
    }

    /**
     * Counts newline bytes (value 10) across 8 KiB reads; a last line without a trailing newline
     * is not counted, and the stream is closed here.
     */
    private int countLines(InputStream is) throws IOException {
        int count = 0;
        byte[] b = new byte[8192];

        while (true) {
            int n = is.read(b);
            if (n == -1) {
                break;
            }
            for (int i = 0; i < n; ++i) {
                if (b[i] == 10) {
                    ++count;
                }
            }
        }
        is.close();

        return count;
    }
}
