/*
 * A header view that inflates content_playlist_list_header_item into itself and, on each
 * toggleArrow call, rotates its arrow image between 0 and -180 degrees over 300 ms.
 */
package com.fenvivan.fenvivan.playlists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvivan.fenvivan.R;

public class CustomDropDownButtonView extends FrameLayout {
    public CustomDropDownButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.content_playlist_list_header_item, null);
        addView(view);
    }

    public void toggleArrow() {
        ImageView arrowView = findViewById(R.id.playlist_list_image);
        // Only a rotation of exactly 0 goes to -180, so a toggle during the animation sends the
        // arrow back to 0.
        float targetRotation = arrowView.getRotation() == 0F ? -180F : 0F;
        arrowView.animate().rotation(targetRotation).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).start();
    }
}
