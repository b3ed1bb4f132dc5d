package com.fenvivan.fenvivan.channelDetails.tracks;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Arrays;

/**
 * Number of choices per track type (C.TRACK_TYPE_*) of the playing stream. The player updates it
 * whenever its tracks change. Text counts one more than its tracks: the "off" choice.
 */
public final class TrackCounter {

    private static final int[] counts = new int[C.TRACK_TYPE_TEXT + 1];

    static {
        update(TrackGroupArray.EMPTY);
    }

    public static void update(TrackGroupArray trackGroups) {
        Arrays.fill(counts, 0);
        counts[C.TRACK_TYPE_TEXT] = 1;
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup group = trackGroups.get(i);
            for (int j = 0; j < group.length; j++) {
                int type = MimeTypes.getTrackType(group.getFormat(j).sampleMimeType);
                if (type >= 0 && type < counts.length) {
                    counts[type]++;
                }
            }
        }
    }

    public static int getTrackCount(int trackType) {
        return (trackType >= 0 && trackType < counts.length) ? counts[trackType] : 0;
    }
}
