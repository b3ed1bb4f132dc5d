/*
 * Fills ListView rows from EpgProgram entries and colours each row by comparing its times with the
 * clock at bind time. The constructor decides once whether the playing highlight can apply. That
 * happens only on ChannelDetailsActivity, and only when both the channel's playlist URL and name
 * match the given playlist. In that case it keeps the current channel's programme start, and
 * getView highlights the row whose start equals it.
 */
package com.fenvivan.fenvivan.programguide;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.epg.EpgProgram;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide rows: start time and title. The programme on air is in the accent colour, past programmes
 * are dimmed and carry the archive mark when the channel has an archive. On the player screen the
 * programme playing from the same playlist gets the playing background.
 */
public class ProgramAdapter extends ArrayAdapter<EpgProgram> {

    private final Activity activity;
    private final ArrayList<EpgProgram> programs;
    private final boolean archiveEnabled;
    /**
     * -1 when the highlight does not apply; otherwise the start time of the programme playing now.
     */
    private final long playingStart;

    public ProgramAdapter(Activity activity, ArrayList<EpgProgram> programs, boolean archiveEnabled,
                          String channelPlaylistUrl, String channelPlaylistName, String playlistUrl,
                          String playlistName) {
        super(activity, 0, programs);
        this.activity = activity;
        this.programs = programs;
        this.archiveEnabled = archiveEnabled;
        // The URL and the name must both match; the same URL under another name counts as another
        // source.
        boolean sameSource = channelPlaylistUrl.equals(playlistUrl) && channelPlaylistName.equals(playlistName);
        this.playingStart = (sameSource && activity instanceof ChannelDetailsActivity)
                ? PrefsHelper.getCurrentChannel().getProgramStart() : -1;
    }

    /**
     * Returns the list given to the constructor, the same one the ArrayAdapter reads rows from.
     */
    public List<EpgProgram> getAllPrograms() {
        return programs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only inflated when there is no recycled row; a recycled row gets its text, colour,
            // mark and background reset below.
            convertView = LayoutInflater.from(activity).inflate(R.layout.content_program_item, parent, false);
        }
        EpgProgram program = getItem(position);
        TextView timeView = convertView.findViewById(R.id.program_time);
        TextView titleView = convertView.findViewById(R.id.program_title);
        View archiveMark = convertView.findViewById(R.id.program_archive_mark);

        // Start and end times are compared with nowSeconds, so they are read in seconds.
        long now = AppUtils.nowSeconds();
        long start = program.getStartTime();
        String time = AppUtils.formatTime(activity, start);
        // A programme starting today shows only its time; one starting on another day gets its day
        // date in front of that time.
        timeView.setText(AppUtils.isToday(start) ? time : AppUtils.formatDayDate(start) + " " + time);
        titleView.setText(AppUtils.trimOrEmpty(program.getTitle()));

        // With now = 1000: start 900 and end 1100 is on air (accent); end 950 is past (dimmed);
        // start 1050 is still to come (white). An end of exactly 1000 is not past, so that
        // programme still shows as on air.
        boolean past = program.getEndTime() < now;
        int color = Color.WHITE;
        if (start <= now && !past) {
            color = ContextCompat.getColor(activity, R.color.colorAccent);
        } else if (past) {
            color = ContextCompat.getColor(activity, R.color.colorWhiteHalf);
        }
        timeView.setTextColor(color);
        titleView.setTextColor(color);
        // INVISIBLE rather than GONE keeps the mark's space, so rows without it keep the same
        // layout.
        archiveMark.setVisibility(past && archiveEnabled ? View.VISIBLE : View.INVISIBLE);
        // Any other row gets a null background, which clears a highlight left on a recycled view.
        convertView.setBackground(start == playingStart
                ? ContextCompat.getDrawable(activity, R.drawable.cell_background_playing) : null);
        return convertView;
    }
}
