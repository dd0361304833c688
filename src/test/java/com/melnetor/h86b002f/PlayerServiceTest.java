/*
 * Drives PlayerService through start commands and broadcasts on Robolectric's paused main looper.
 * It checks the notification, the local broadcasts and ConfigSingleton's playing flag. Each test
 * builds the service and sends INTENT_START. The stream is registered with a one-second prepare
 * delay, so idling the looper by 1000 ms is what turns buffering into playing. Now-playing data
 * comes from TestStation. tearDown removes the task so the service and its notification end with
 * each test.
 */
package com.melnetor.h86b002f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions of local broadcasts in arrival order, so a test can check which one came first.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<PlayerService> controller;
    private ConfigSingleton config;

    @Before
    public void setUp() {
        // The stream takes one second to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(APIManager.SERVER_URL + "stream"), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        IntentFilter filter = new IntentFilter();
        // Only these four actions are recorded; anything else the service broadcasts locally is
        // ignored.
        for (String action : new String[] {PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY,
                PlayerService.BROADCAST_AUDIO_STOP, PlayerService.BROADCAST_UPDATE}) filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        controller = Robolectric.buildService(PlayerService.class).create();
        send(PlayerService.INTENT_START);
        config = ConfigSingleton.getInstance();
    }

    @After
    public void tearDown() {
        // Runs after each test so the service stops and drops its notification before the next one
        // starts.
        controller.get().onTaskRemoved(null);
    }

    private void send(String action) {
        // Every command goes out with flags 0 and start id 1.
        controller.withIntent(new Intent(context, PlayerService.class).setAction(action)).startCommand(0, 1);
    }

    private void idle(long millis) {
        // Advancing the paused main looper's clock runs the tasks that fall due in that span, such
        // as the player's delayed prepare.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first posted notification; the tests expect the service to post just one.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private String middleAction() {
        // The middle action toggles between Play and Pause.
        return notification().actions[1].title.toString();
    }

    private String contentInfo() {
        return notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString();
    }

    private void playStream() {
        send(PlayerService.INTENT_PLAY);
        // 1000 ms matches the registered prepare delay, so the stream is playing afterwards.
        idle(1000);
        assertTrue(config.getIsMusicPlaying());
    }

    @Test
    public void playBuffersThenShowsPause() {
        send(PlayerService.INTENT_PLAY);
        // Zero runs only what is due now, leaving the one-second prepare pending.
        idle(0);
        assertEquals("Buffering...", contentInfo());
        assertEquals("Play", middleAction());
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(0));

        idle(1000);
        assertEquals("Pause", middleAction());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_PLAY));
        assertTrue(config.getIsMusicPlaying());
    }

    @Test
    public void pauseStopsAndShowsPlay() {
        playStream();
        send(PlayerService.INTENT_PAUSE);
        idle(0);
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Play", middleAction());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
    }

    @Test
    public void failingStreamShowsPlayAgain() {
        // An array lets the anonymous listener hand back the shadow of the player created for the
        // stream.
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player[0] = shadow;
            }
        });
        send(PlayerService.INTENT_PLAY);
        // The error fires before the prepare delay has passed, so playback never began.
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals("Play", middleAction());
        assertEquals("Now Playing", contentInfo());
        assertFalse(config.getIsMusicPlaying());
    }

    @Test
    public void pollerPutsNowPlayingIntoTheNotification() throws Exception {
        TestStation station = new TestStation();
        try {
            station.answer("NowPlaying", "{\"current_track\": {\"title\": \"Artist - Track\", \"artwork_url_large\": \"" + APIManager.SERVER_URL + "art.png\"}}");
            station.answerImage("art.png");
            TestStation.waitFor(1000, new Callable<Boolean>() {
                @Override public Boolean call() {
                    return broadcasts.contains(PlayerService.BROADCAST_UPDATE);
                }
            });
            // The title "Artist - Track" is split at " - ": the track becomes the notification
            // title and the artist its text.
            assertEquals("Track", notification().extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Artist", notification().extras.getString(Notification.EXTRA_TEXT));
            assertTrue(station.requests.contains("art.png"));

            // A title without " - " is all track.
            station.answer("NowPlaying", "{\"current_track\": {\"title\": \"Station Jingle\", \"artwork_url_large\": \"\"}}");
            TestStation.waitFor(1000, new Callable<Boolean>() {
                @Override public Boolean call() {
                    return "Station Jingle".equals(notification().extras.getString(Notification.EXTRA_TITLE));
                }
            });
            // With no separator, the artist text is empty.
            assertEquals("", notification().extras.getString(Notification.EXTRA_TEXT));

            // Only the first " - " parts artist from track.
            station.answer("NowPlaying", "{\"current_track\": {\"title\": \"Artist - Track - Live\", \"artwork_url_large\": \"\"}}");
            TestStation.waitFor(1000, new Callable<Boolean>() {
                @Override public Boolean call() {
                    return "Track - Live".equals(notification().extras.getString(Notification.EXTRA_TITLE));
                }
            });
        } finally {
            station.stop();
        }
    }

    @Test
    public void ringingPhoneStopsPlayback() {
        playStream();
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle(0);
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Play", middleAction());
    }

    @Test
    public void lostNetworkStopsPlaybackAndPresentOneDoesNot() {
        playStream();
        // Without EXTRA_NO_CONNECTIVITY the extra reads as false, so playback continues.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertTrue(config.getIsMusicPlaying());

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // With the extra set, NetworkStateReceiver stops the player.
        idle(0);
        assertFalse(config.getIsMusicPlaying());
    }

    @Test
    public void taskRemovalStopsPlaybackAndRemovesTheNotification() {
        playStream();
        controller.get().onTaskRemoved(null);
        assertFalse(config.getIsMusicPlaying());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Task removal also cancels the notification and stops the service itself.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // A service that never got INTENT_START tears down too.
        Robolectric.buildService(PlayerService.class).create().get().onTaskRemoved(null);
    }

    @Test
    public void quitStopsPlaybackAndTheService() {
        playStream();
        send(PlayerService.INTENT_QUIT);
        assertFalse(config.getIsMusicPlaying());
        // After quitting, no receiver remains for phone state changes, so a later call cannot
        // reach the service.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
