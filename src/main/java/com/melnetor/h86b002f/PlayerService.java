/*
 * Runs the stream's playback notification and media session as a started service, keeping them in
 * step with ConfigSingleton's media state. onCreate builds one NotificationCompat.Builder tied to
 * a MediaSessionCompat, and every later notification is that builder with its three actions
 * swapped or its title, text and art refreshed. INTENT_START has to arrive first: it enters the
 * foreground, starts the now-playing poller and installs the ConfigSingleton listeners that play
 * and pause rely on for their updates. onTaskRemoved and INTENT_QUIT both stop media, interrupt
 * the poller, unregister the receivers and leave the foreground.
 */
package com.melnetor.h86b002f;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * BROADCAST_* actions go out through LocalBroadcastManager. INTENT_* actions are handled by
     * onStartCommand, or are carried to MainActivity by the alarm and history buttons.
     */
    public static final String
            BROADCAST_AUDIO_STOP = "com.melnetor.h86b002f.player.broadcast.audio.stop",
            BROADCAST_AUDIO_PLAY = "com.melnetor.h86b002f.player.broadcast.audio.play",
            BROADCAST_AUDIO_BUFFERING = "com.melnetor.h86b002f.player.broadcast.audio.buffering",
            BROADCAST_UPDATE = "com.melnetor.h86b002f.player.broadcast.update",
            INTENT_START = "com.melnetor.h86b002f.player.intent.start",
            INTENT_PLAY = "com.melnetor.h86b002f.player.intent.play",
            INTENT_PAUSE = "com.melnetor.h86b002f.player.intent.pause",
            INTENT_QUIT = "com.melnetor.h86b002f.player.intent.quit",
            INTENT_ALARM = "com.melnetor.h86b002f.player.intent.alarm",
            INTENT_HISTORY = "com.melnetor.h86b002f.player.intent.history";

    /**
     * Every startForeground and notify call uses this one id, so each state change replaces the
     * same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    public static final String ACTION_MAIN = "com.melnetor.h86b002f.player.action.main";

    /**
     * The now-playing poller. It is null until INTENT_START, and its interrupt flag is what ends
     * the polling loop.
     */
    private Thread thread;
    private ConfigSingleton configSingleton;
    private NotificationManager notificationManager;
    /**
     * Decoded artwork keyed by image URL. It is checked before every download, so a poll that sees
     * the same URL does not fetch it again.
     */
    private MemoryCache cache = new MemoryCache();
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private PendingIntent alarmIntent, historyIntent;
    /**
     * Shared by all notification variants and by the poller. Title, text and large icon set by one
     * survive the others, which only swap actions and content info.
     */
    private NotificationCompat.Builder builder;
    private MediaSessionCompat mSession;

    /**
     * Runs when the app's task is removed from recents. Besides the shared teardown, it cancels
     * the notification explicitly and ends with ConfigSingleton.resetInstance.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();

        notificationManager.cancel(NOTIFICATION_ID);

        if (thread != null) thread.interrupt();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
        // registered, as after an earlier INTENT_QUIT, so the exception is caught and printed.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);

        stopSelf();

        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.networkStateReceiver = new NetworkStateReceiver();
        this.phoneStateReceiver = new PhoneStateReceiver();
        // Both receivers live from onCreate until onTaskRemoved or INTENT_QUIT, which must unregister them.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        this.configSingleton = ConfigSingleton.getInstance();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // Comes back to this service as INTENT_QUIT through onStartCommand when the MediaStyle
        // cancel button is used.
        PendingIntent pquitIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent aIntent = new Intent(this, MainActivity.class);
        aIntent.setAction(INTENT_ALARM);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All three activity PendingIntents use request code 0. They stay distinct only because
        // their actions differ, since PendingIntent matching compares the action.
        alarmIntent = PendingIntent.getActivity(this, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hIntent = new Intent(this, MainActivity.class);
        hIntent.setAction(INTENT_HISTORY);
        hIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, hIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconResource;

        if (configSingleton.getIsMusicPlaying()) iconResource = R.drawable.ic_play_arrow_white_24dp;
        else iconResource = R.drawable.ic_play_arrow_white_24dp; // Play button

        // The channel is created only on API 26 and later, where a notification needs a channel to
        // be shown.
        final String channelId = "media_playback_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                          MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS |
                          MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Title and text start empty and are filled by the poller. Actions are left out here
        // because each get*Notification method installs its own three, which
        // setShowActionsInCompactView(0, 1, 2) expects.
        builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(iconResource)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(pquitIntent)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(pquitIntent)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Now Playing")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Installs Alarm, Play (sending INTENT_PLAY to this service) and Song History. Without the
     * clear, each call would append three more actions, so a second call would leave six. Every
     * builder-mutating method synchronizes on the service, so the poller and the main thread never
     * interleave edits.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(PlayerService.INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        this.builder.mActions.clear();

        return this.builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Has the same actions as the play variant, but the content info reads a bold "Buffering..."
     * until the onPlay or onStop listener replaces it.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(PlayerService.INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        this.builder.mActions.clear();

        return this.builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Installed by the onPlay listener. Its middle button sends INTENT_PAUSE, which stops media
     * and lets onStop switch back to the play variant.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(PlayerService.INTENT_PAUSE);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        this.builder.mActions.clear();

        return this.builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only title, text and large icon, keeping the actions of the latest state variant, so
     * a metadata refresh never flips the play/pause button. A null bitmap clears the large icon.
     */
    private NotificationCompat.Builder getUpdatedNotification(String track, String artist, Bitmap bitmap) {
        return this.builder
                .setContentTitle(track)
                .setContentText(artist)
                .setLargeIcon(bitmap);
    }

    private synchronized void updateNowPlaying(String track, String artist, Bitmap bitmap) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(track, artist, bitmap).build());
    }

    /**
     * Every path returns START_STICKY. Each action gets its own equals check, and an unknown
     * action falls through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        // Enters the foreground with the play variant, then starts the poller and installs the
        // ConfigSingleton listeners.
        if (intent.getAction().equals(INTENT_START)) {
            startForeground(NOTIFICATION_ID, this.getPlayNotification().build());
            startUpdaterThread();
            bindAudioEvents();
        }

        // Reports buffering at once to local receivers, the session and the notification. The
        // switch to playing is left to the onPlay listener.
        if (intent.getAction().equals(INTENT_PLAY)) {
            final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
            this.mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
            configSingleton.startMedia();
            notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
        }

        if (intent.getAction().equals(INTENT_PAUSE)) {
            // Only stops media. The play-variant notification, the stop broadcast and the STOPPED
            // state come from the onStop listener.
            configSingleton.stopMedia();
        }

        if (intent.getAction().equals(INTENT_QUIT)) {
            configSingleton.stopMedia();

            if (thread != null) thread.interrupt();
            try {
                unregisterReceiver(networkStateReceiver);
                unregisterReceiver(phoneStateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Maps ConfigSingleton callbacks onto the notification, local broadcasts and session state.
     * Stop shows the play variant and reports STOPPED, and play shows the pause variant and
     * reports PLAYING. A connection error only restores the play variant. One
     * PlaybackState.Builder is shared and overwritten each time, with position and speed 0.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false); // Removing foreground keeps notification for events while allowing it to be dismissed.

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false); // Removing foreground keeps notification for events while allowing it to be dismissed.
            }
        });
    }

    /**
     * Gives the poller its own Looper, so its Handler runs each fetch on this background thread
     * and the blocking network calls stay off the main thread. The first fetch comes 5 seconds
     * after start.
     */
    private void startUpdaterThread() {
        this.thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                final Handler handler = new Handler();
                final Runnable runnable =  new Runnable() {
                    public void run() {
                        // A null result skips this round's update but still reaches the
                        // rescheduling below.
                        JSONObject json = APIManager.getDataFromServer("NowPlaying");
                        if (json != null) try {
                            JSONObject track = json.getJSONObject("current_track");

                            String track_name, artist_name;

                            // The title splits at the first " - " into artist and track, and the
                            // limit of 2 keeps later separators in the track: "A - B - C" gives
                            // artist "A" and track "B - C". A title without the separator becomes
                            // the track with an empty artist.
                            if (!track.getString("title").contains(" - ")) {
                                track_name = track.getString("title");
                                artist_name = "";
                            } else {
                                String[] separated = track.getString("title").split(" - ", 2);
                                track_name = separated[1];
                                artist_name = separated[0];
                            }

                            // Track artwork is used only in live mode with an artwork setting
                            // other than null or "none". Otherwise the configured logo is shown.
                            if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                updateNowPlaying(track_name, artist_name, getBitmapFromURL(track.getString("artwork_url_large")));
                            } else {
                                updateNowPlaying(track_name, artist_name, getBitmapFromURL(configSingleton.getLogoImage()));
                            }

                            // Sent after the notification update. A JSONException, such as a
                            // missing "current_track", skips both the update and this broadcast.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // After each fetch, another one is scheduled 5 seconds later unless the
                        // thread has been interrupted, as onTaskRemoved and INTENT_QUIT do; then its Looper quits.
                        if (!thread.isInterrupted())
                            handler.postDelayed(this, 5000);
                        else
                            Looper.myLooper().quit();
                    }
                };

                handler.postDelayed(runnable, 5000);
                Looper.loop();
            }
        };

        this.thread.start();
    }

    /**
     * Checks the cache first. On a miss it downloads and decodes the image over HttpURLConnection
     * and stores the result under the URL. Any IOException, including a malformed URL, returns
     * null and caches nothing. The call blocks, so it runs only on the poller thread.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap result = null;
        try {
            result = cache.get(strURL);
            if (cache.get(strURL) == null) {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                result = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                cache.put(strURL, result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Nullable @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
