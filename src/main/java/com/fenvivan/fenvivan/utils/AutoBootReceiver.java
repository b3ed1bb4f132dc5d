package com.fenvivan.fenvivan.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the app on boot-like broadcasts while launch on system startup is on.
 */
public class AutoBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceStore.isLaunchOnSystemStartup()) return;
        Intent openIntent = new Intent(context, AutoBootActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openIntent);
    }
}
