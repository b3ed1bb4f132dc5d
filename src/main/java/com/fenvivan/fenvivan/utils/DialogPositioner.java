package com.fenvivan.fenvivan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Places a dialog over the whole screen when the player is fullscreen, or at the bottom of the
 * activity's content, below the windowed player, otherwise.
 */
public class DialogPositioner {

    public static void positionFullscreen(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public static void positionWindowed(Activity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null || activity == null) return;
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(activity.getWindow().getDecorView().getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
