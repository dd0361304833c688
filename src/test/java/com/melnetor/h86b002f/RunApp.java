/*
 * Starts the app the way a launcher does and hands the recorded service start to PlayerService. It
 * then runs both the main looper and real time for seven seconds, so playback begins and the
 * background requests to the station server can answer. Afterwards it prints the notification's
 * title, text and actions, and every row of the song history list.
 */
package com.melnetor.h86b002f;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start example, with Robolectric as the host: launches the app against the station server
 * (java stubs/StationServer.java) and prints what it shows. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The host's part: launch as the launcher does, run the service that the activity started.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A zero prepare delay lets the stream start at the first idle of the looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(APIManager.SERVER_URL + "stream"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);

        // Each pass idles the looper by one simulated second, running posted results and timers.
        // It then sleeps a real second so worker threads can finish their network calls.
        for (int second = 0; second < 7; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(1000);
        }

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / " + notification.extras.get(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) System.out.println("  action: " + action.title);

        ListView list = (ListView) activity.findViewById(R.id.lvMain);
        System.out.println("Song history:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter with no recycled view, twice per row, once for
            // each text field.
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.songTitle);
            TextView artist = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.songArtist);
            System.out.println("  " + title.getText() + " / " + artist.getText());
        }
    }
}
