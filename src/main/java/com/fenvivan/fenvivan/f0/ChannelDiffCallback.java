/*
 * Compares an old and a new channel list for DiffUtil. Two rows are the same item when their
 * channel ids match, and unchanged when Channel.equals holds between them. A null list counts as
 * empty for the sizes, and no payload is produced beyond the default.
 */
package com.fenvivan.fenvivan.f0;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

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
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldChannels.get(oldItemPosition).getId() == newChannels.get(newItemPosition).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // A row with the same id but unequal content is reported as changed and gets rebound.
        return oldChannels.get(oldItemPosition).equals(newChannels.get(newItemPosition));
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
