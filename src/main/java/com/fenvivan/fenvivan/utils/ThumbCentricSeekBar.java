package com.fenvivan.fenvivan.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar of the volume and brightness controls; the thumb centre marks the level.
 */
public class ThumbCentricSeekBar extends SeekBar {

    public ThumbCentricSeekBar(Context context) {
        super(context);
    }

    public ThumbCentricSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbCentricSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
