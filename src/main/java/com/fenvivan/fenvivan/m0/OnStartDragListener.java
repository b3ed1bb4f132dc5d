package com.fenvivan.fenvivan.m0;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts dragging a row, e.g. on a long press.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
