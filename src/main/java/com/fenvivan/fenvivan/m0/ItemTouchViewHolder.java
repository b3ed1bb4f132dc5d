package com.fenvivan.fenvivan.m0;

/**
 * Row side of a drag reorder: highlighted while dragged, restored when dropped.
 */
public interface ItemTouchViewHolder {
    void onItemSelected();

    void onItemClear();
}
