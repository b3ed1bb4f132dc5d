/*
 * Keeps the app in the foreground while one of two jobs runs: an EPG update, which also holds a
 * partial wake lock, or launch on startup, which also registers a boot receiver at runtime.
 * onStartCommand dispatches on the intent action. Each start action first creates the notification
 * channel and then posts the foreground notification. Each stop action drops foreground state,
 * stops the service and releases the lock. The launch-on-startup preference, read on every start,
 * picks the channel and notification text, so both jobs share one channel id and one notification
 * id.
 */
package com.fenvivan.fenvivan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.fenvivan.fenvivan.utils.AutoBootActivity;
import com.fenvivan.fenvivan.utils.AutoBootReceiver;
import com.fenvivan.fenvivan.utils.PreferenceStore;

public class ForegroundService extends android.app.Service {

    /**
     * Intent actions this service handles; each is the package prefix joined to a suffix, and
     * onStartCommand matches them with equals, so callers must send exactly these strings.
     */
    public interface ForegroundServiceActions {
        String ACTION_START_EPG_UPDATE = "com.fenvivan.fenvivan".concat(".action.START_EPG_UPDATE");
        String ACTION_STOP_EPG_UPDATE = "com.fenvivan.fenvivan".concat(".action.STOP_EPG_UPDATE");

        String ACTION_START_LAUNCH_ON_BOOT = "com.fenvivan.fenvivan".concat(".action.START_LAUNCH_ON_BOOT");
        String ACTION_STOP_LAUNCH_ON_BOOT = "com.fenvivan.fenvivan".concat(".action.STOP_LAUNCH_ON_BOOT");
    }

    /**
     * Fetched in onCreate; both wake lock helpers check it for null before touching the lock.
     */
    private PowerManager powerManager;

    /**
     * Set by acquireWakeLock and replaced on each EPG start; release does not clear it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Non-null only between registerBootReceiver and unregisterBootReceiver, which nulls it so a
     * second unregister does nothing.
     */
    private BroadcastReceiver bootReceiver;
    /**
     * Built lazily on the first registration and reused by later ones.
     */
    private IntentFilter bootIntentFilter;

    @Override
    public void onCreate() {
        super.onCreate();

        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();

        // A receiver registered by the service must not outlive it, so it goes whether or not
        // launch on startup is still enabled.
        unregisterBootReceiver();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a sticky restart, an intent with no action, or an unknown
        // action does nothing here, and the service simply keeps running.
        if (intent != null && intent.getAction() != null) {

            if (intent.getAction().equals(ForegroundServiceActions.ACTION_START_EPG_UPDATE) ||
                    intent.getAction().equals(ForegroundServiceActions.ACTION_START_LAUNCH_ON_BOOT)) {

                // On Android O and later the channel must exist before a notification naming it is
                // posted, hence this order.
                createNotificationChannel();
                showForegroundNotification();

                // Both start actions post the same foreground notification; only this step and the
                // next differ per action.
                if (intent.getAction().equals(ForegroundServiceActions.ACTION_START_EPG_UPDATE)) {
                    acquireWakeLock();
                }

                if (intent.getAction().equals(ForegroundServiceActions.ACTION_START_LAUNCH_ON_BOOT)) {
                    registerBootReceiver();
                }

            } else if (intent.getAction().equals(ForegroundServiceActions.ACTION_STOP_EPG_UPDATE) ||
                    intent.getAction().equals(ForegroundServiceActions.ACTION_STOP_LAUNCH_ON_BOOT)) {

                // stopSelf leads to onDestroy, which also unregisters the boot receiver, so
                // stopping either job ends both.
                stopForeground(true);
                stopSelf();

                releaseWakeLock();

                if (intent.getAction().equals(ForegroundServiceActions.ACTION_STOP_LAUNCH_ON_BOOT)) {
                    unregisterBootReceiver();
                }
            }
        }

        // Asks the system to recreate the service after it is killed; that restart passes a null
        // intent, which the check above ignores.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app from recents stops the service, and onDestroy then frees the lock and
        // the receiver.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // With launch on startup enabled the channel gets the startup title and no
            // description; otherwise it gets the EPG update title and description.
            boolean launchOnBoot = PreferenceStore.isLaunchOnSystemStartup();

            String channelName = launchOnBoot ?
                    getString(R.string.notification_launch_on_boot_title) :
                    getString(R.string.notification_epg_update_title);

            String channelDescription = launchOnBoot ?
                    "" :
                    getString(R.string.notification_epg_update_description);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This channel id must match the one given to NotificationCompat.Builder in
            // showForegroundNotification.
            NotificationChannel channel = new NotificationChannel("com.fenvivan.fenvivan", channelName, importance);
            channel.enableLights(false);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (!launchOnBoot) {
                channel.setDescription(channelDescription);
            }

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void showForegroundNotification() {

        boolean launchOnBoot = PreferenceStore.isLaunchOnSystemStartup();

        String notificationTitle = launchOnBoot ?
                getString(R.string.notification_launch_on_boot_title) :
                getString(R.string.notification_epg_is_updating_title);

        String notificationMessage = launchOnBoot ?
                "" :
                getString(R.string.notification_epg_is_updating_description);

        Intent openIntentActivity = new Intent(this, AutoBootActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntentActivity, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.fenvivan.fenvivan");

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_status_bar);
        notificationBuilder.setColor(getResources().getColor(R.color.colorPrimary));
        notificationBuilder.setTicker(getString(R.string.app_name));
        notificationBuilder.setContentTitle(notificationTitle);

        notificationBuilder.setOngoing(true);
        // Silent and low priority, so reposting the ongoing notification on each start does not
        // alert the user.
        notificationBuilder.setNotificationSilent();
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        if (!launchOnBoot) {
            notificationBuilder.setContentText(notificationMessage);
        }

        Notification notification = notificationBuilder.build();

        // The fixed id 12030 means a second start replaces this notification instead of adding
        // one, and it stays apart from the 12031 used by PlayerService.
        startForeground(12030, notification);
    }

    /**
     * Each call releases the previous lock, then creates a new one. The timeout is 10 * 60 * 1000 =
     * 600,000 ms, after which the system frees the lock even without a stop action.
     */
    private void acquireWakeLock() {
        // Frees any lock from an earlier EPG start before the field is overwritten.
        releaseWakeLock();
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Televizo:foreground");
            // Not reference counted, so one release frees the lock.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
    }

    private void releaseWakeLock() {
        if (powerManager != null && wakeLock != null) {
            wakeLock.release();
        }
    }

    private void unregisterBootReceiver() {
        if (bootReceiver != null) {
            unregisterReceiver(bootReceiver);
            bootReceiver = null;
        }
    }

    /**
     * The filter is built once and reused, but every call registers the receiver again.
     */
    public void registerBootReceiver() {
        if (bootReceiver == null) {
            bootReceiver = new AutoBootReceiver();
        }

        if (bootIntentFilter == null) {
            bootIntentFilter = new IntentFilter();
            bootIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            bootIntentFilter.addAction(Intent.ACTION_REBOOT);
            bootIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            bootIntentFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
            bootIntentFilter.addAction("android.media.action.HDMI_AUDIO_PLUG");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bootIntentFilter.addAction("android.intent.action.LOCKED_BOOT_COMPLETED");
            }

            bootIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        }

        // The registration lives only as long as this service, since onDestroy unregisters it.
        registerReceiver(bootReceiver, bootIntentFilter);
    }
}
