/*
 * RecyclerView adapter for the group list. setGroups replaces the full list and the shown list
 * together, and the Filter from getFilter narrows the shown list to groups whose label contains
 * the query. Each cell's text is resolved from the group id through AppUtils.resolveGroupName. A
 * click goes to the listener given at construction, a long press goes to the optional lock
 * listener, and the background turns red when isLocked holds. Item count and binding read the
 * shown list, not the full one.
 */
package com.fenvivan.fenvivan.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The group cells of the main screen. The filter keeps the groups whose label contains the query,
 * ignoring case.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> implements Filterable {

    public interface OnGroupClickListener {
        void onGroupClick(ChannelGroup group);
    }

    private final Context context;
    private final OnGroupClickListener listener;
    /**
     * Optional; while it is null a long press is not consumed, so the view's default long-press
     * handling goes on.
     */
    private OnGroupClickListener lockListener;
    /**
     * groups is the full list the filter searches and shownGroups is what the cells display; after
     * setGroups both refer to the same list object.
     */
    private List<ChannelGroup> groups = new ArrayList<>();
    private List<ChannelGroup> shownGroups = new ArrayList<>();

    public GroupAdapter(Context context, OnGroupClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // A long press on a group: the parental lock of the group
    public void setOnGroupLockListener(OnGroupClickListener lockListener) {
        this.lockListener = lockListener;
    }

    // Locked (state 1 of the selected playlist's group) counts only while a parental password is set
    static boolean isLocked(Context context, ChannelGroup group) {
        // The password is checked first, so with no parental password set the lock state is never
        // read and every group counts as unlocked. The state is looked up by the default
        // playlist's id and the group's name field, not by its resolved label.
        return AppUtils.isParentalPasswordSet(context) && AppSettings.getInstance(context)
                .getGroupLockState(PrefsHelper.getDefaultPlaylist().getPlaylistId(), group.getName()) == 1;
    }

    public void setGroups(List<ChannelGroup> groups) {
        this.groups = groups;
        this.shownGroups = groups;
        notifyDataSetChanged();
    }

    private String getLabel(ChannelGroup group) {
        // The label comes from the group id, not from the name field.
        return AppUtils.resolveGroupName(context, group.getId());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.content_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChannelGroup group = shownGroups.get(position);
        holder.nameView.setText(getLabel(group));
        // Set on every bind, replacing any listeners a recycled cell had from its previous group.
        holder.itemView.setOnClickListener(v -> listener.onGroupClick(group));
        holder.itemView.setOnLongClickListener(v -> {
            if (lockListener != null) lockListener.onGroupClick(group);
            // Returns true only when a lock listener exists, marking the long press as handled.
            return lockListener != null;
        });
        // Locked groups show red, as blocked channels do
        holder.itemView.setBackgroundResource(isLocked(context, group) ? R.drawable.cell_background_red : R.drawable.cell_background);
    }

    @Override
    public int getItemCount() {
        return shownGroups.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes the empty query, which every label contains, so
                // clearing the filter shows all groups again. Trimming and lower-casing match the
                // labels below; e.g. "  News " becomes "news" and matches "World news".
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                List<ChannelGroup> result = new ArrayList<>();
                for (ChannelGroup group : groups) {
                    if (getLabel(group).toLowerCase(Locale.getDefault()).contains(query)) {
                        result.add(group);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the shown list is replaced; groups stays whole, so a later query searches
                // all groups again.
                shownGroups = (List<ChannelGroup>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            // The cell layout's root must itself be a TextView, since the whole item view is cast
            // to one.
            nameView = (TextView) itemView;
        }
    }
}
