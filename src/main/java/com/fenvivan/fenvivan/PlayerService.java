/*
 * Shows an ExoPlayer media notification for background playback of the current channel, and keeps
 * the service in the foreground while that notification is ongoing. Each start command builds the
 * PlayerNotificationManager once and then attaches the shared player from PlayerFactory. Title,
 * text and logo come from the current channel in PrefsHelper. The logo loads asynchronously into a
 * field, so it appears only when the manager asks again. Play, pause and stop are offered; next,
 * previous, rewind and fast forward are turned off, and cancelling the notification stops the
 * service.
 */
package com.fenvivan.fenvivan;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.fenvivan.fenvivan.channelDetails.ChannelDetailsActivity;
import com.fenvivan.fenvivan.utils.PlayerFactory;
import com.fenvivan.fenvivan.utils.PrefsHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class PlayerService extends Service {

    private PlayerNotificationManager notificationManager;

    /**
     * Last logo Picasso delivered, or null after a failed load; getCurrentLargeIcon returns it on
     * its next call.
     */
    private Bitmap artworkBitmap;

    // Picasso holds targets weakly, so the logo's target is kept here until it is delivered.
    private Target artworkTarget;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Detaches the shared player from the manager before the manager reference is dropped.
        notificationManager.setPlayer(null);
        notificationManager = null;

        artworkBitmap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start re-attaches whatever PlayerFactory returns now, so a later start picks up a
        // replaced player.
        updateNotification();

        return Service.START_STICKY;
    }

    private void updateNotification() {

        // Only the first start command builds the manager and its channel; later ones only set the
        // player.
        if (notificationManager == null) {
            // Notification id 12031 is distinct from ForegroundService's 12030, so both
            // notifications can be shown at once.
            notificationManager = PlayerNotificationManager.createWithNotificationChannel(
                    this,
                    GroupLabels.AppIds.playerNotificationChannelId,
                    R.string.notification_background_play_title,
                    R.string.notification_background_play_description,
                    12031,
                    new PlayerNotificationManager.MediaDescriptionAdapter() {
                        @Override
                        public PendingIntent createCurrentContentIntent(Player player) {
                            // Tapping the notification opens the channel details screen;
                            // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0.
                            Intent openIntentActivity = new Intent(PlayerService.this, ChannelDetailsActivity.class);
                            return PendingIntent.getActivity(PlayerService.this, 0, openIntentActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        @Override
                        public CharSequence getCurrentContentTitle(Player player) {
                            // Title and text are read from the stored current channel each time
                            // the manager refreshes the notification.
                            return PrefsHelper.getCurrentChannel().getName();
                        }

                        // Starts loading the logo and returns the last one that finished loading
                        @Override
                        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {

                            // The callback argument goes unused; the bitmap reaches the
                            // notification only by being stored in artworkBitmap and returned on a
                            // later call.
                            artworkTarget = new Target() {
                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    // Clearing it on failure keeps a previous channel's logo from
                                    // showing.
                                    artworkBitmap = null;
                                    e.printStackTrace();
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    artworkBitmap = bitmap;
                                }
                            };

                            RequestCreator requestCreator = Picasso.get().load(PrefsHelper.normalizeUrl(PrefsHelper.getCurrentChannel().getLogo()));
                            // Fits the logo within 256 by 256, keeping its aspect ratio and only
                            // scaling down, so smaller logos keep their size.
                            requestCreator.resize(256, 256);
                            requestCreator.onlyScaleDown();
                            requestCreator.centerInside();

                            requestCreator.into(artworkTarget);

                            // Unless Picasso delivered from its memory cache during into, this is
                            // the previous result, which may be null or another channel's logo.
                            return artworkBitmap;
                        }

                        @Override
                        public CharSequence getCurrentContentText(Player player) {
                            return PrefsHelper.getCurrentChannel().getTitle();
                        }

                        @Override
                        public CharSequence getCurrentSubText(Player player) {
                            return PlayerNotificationManager.MediaDescriptionAdapter.super.getCurrentSubText(player);
                        }
                    },
                    new PlayerNotificationManager.NotificationListener() {
                        @Override
                        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                            // While the notification is ongoing the service runs in the
                            // foreground; otherwise it leaves the foreground but keeps the
                            // notification, since false is passed.
                            if (ongoing) {
                                startForeground(notificationId, notification);
                            } else {
                                stopForeground(false);
                            }
                        }

                        @Override
                        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                            // Any cancellation, whether by the user or by the manager, stops the
                            // service.
                            PlayerService.this.stopSelf();
                        }
                    });

            notificationManager.setColor(getResources().getColor(R.color.colorPrimary));
            notificationManager.setSmallIcon(R.drawable.ic_status_bar);
            notificationManager.setUsePlayPauseActions(true);
            notificationManager.setUseStopAction(true);
            notificationManager.setUseNextAction(false);
            notificationManager.setUseNextActionInCompactView(false);
            notificationManager.setUsePreviousAction(false);
            notificationManager.setUsePreviousActionInCompactView(false);
            // With this dispatcher the manager treats rewind and fast forward as disabled and
            // leaves out their buttons.
            notificationManager.setControlDispatcher(new DisabledControlDispatcher());
        }

        if (notificationManager != null) {
            notificationManager.setPlayer(PlayerFactory.getPlayer());
        }
    }

    /**
     * Keeps the default dispatch for every other control.
     */
    static class DisabledControlDispatcher extends DefaultControlDispatcher {
        @Override
        public boolean isRewindEnabled() {
            return false;
        }

        @Override
        public boolean isFastForwardEnabled() {
            return false;
        }
    }
}
