package com.fenvivan.fenvivan.m0;

/**
 * Adapter side of a drag reorder: moves the item at fromPosition to toPosition.
 */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
}
