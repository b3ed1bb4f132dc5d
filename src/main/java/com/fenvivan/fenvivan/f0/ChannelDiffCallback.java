package com.fenvivan.fenvivan.f0;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Diffs channel lists by id for identity and by equals for content. A null list counts as empty.
 */
public class ChannelDiffCallback extends DiffUtil.Callback {

    private final List<Channel> oldChannels;
    private final List<Channel> newChannels;

    ChannelDiffCallback(List<Channel> old, List<Channel> fresh) {
        oldChannels = old;
        newChannels = fresh;
    }

    @Override
    public int getOldListSize() {
        return oldChannels == null ? 0 : oldChannels.size();
    }

    @Override
    public int getNewListSize() {
        return newChannels == null ? 0 : newChannels.size();
    }

    @Override
    public boolean areItemsTheSame(int i, int i1) {
        return oldChannels.get(i).getId() == newChannels.get(i1).getId();
    }

    @Override
    public boolean areContentsTheSame(int i, int i1) {
        return oldChannels.get(i).equals(newChannels.get(i1));
    }

    @Override
    public Object getChangePayload(int i, int i1) {
        // DiffUtil's default payload is null, so a changed item is rebound in full.
        return super.getChangePayload(i, i1);
    }
}
