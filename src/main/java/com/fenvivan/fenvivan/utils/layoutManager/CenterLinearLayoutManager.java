/*
 * Makes a focused row smooth-scroll to the vertical middle of the list instead of the framework's
 * smallest scroll that brings it into view. Returning true from requestChildRectangleOnScreen
 * reports the request as handled. The static scrollDuration sets the speed for every instance at
 * once.
 */
package com.fenvivan.fenvivan.utils.layoutManager;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list that smooth-scrolls the focused row to the middle of the list.
 */
public class CenterLinearLayoutManager extends LinearLayoutManager {

    // Milliseconds per inch of smooth scrolling; smaller is faster.
    public static float scrollDuration = 100f;

    public CenterLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate,
                                                 boolean focusedChildVisible) {
        // The state argument is null; the override below never reads it.
        smoothScrollToPosition(parent, null, getPosition(child));
        return true;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Moves the view's centre onto the box's centre and ignores snapPreference. With a
                // box from 0 to 1000 and a view from 100 to 200, the result is 500 - 150 = 350.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Gives milliseconds per pixel: 100 / 320 dpi = 0.3125 ms, so 320 pixels, one
                // inch, take 100 ms.
                return scrollDuration / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
