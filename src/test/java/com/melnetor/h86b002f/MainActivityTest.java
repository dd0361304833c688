/*
 * Launches MainActivity with a given action and checks which fragment fills the content view and
 * whether a service start was requested. The launcher case also runs that service to read its
 * notification actions.
 */
package com.melnetor.h86b002f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // Dropping the singleton gives the next test fresh player, listener and timer state.
        ConfigSingleton.resetInstance();
    }

    private Fragment shownFragment(String action) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void launcherStartsTheForegroundServiceAndShowsTheHistory() {
        assertTrue(shownFragment(Intent.ACTION_MAIN) instanceof SongHistoryContentFragment);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, started.getAction());

        // Robolectric only records started services, so the recorded intent is delivered here by
        // hand.
        PlayerService service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Alarm", notification.actions[0].title);
        assertEquals("Play", notification.actions[1].title);
        assertEquals("Song History", notification.actions[2].title);
        // Tears the service down so its foreground notification and player do not outlive the
        // test.
        service.onTaskRemoved(null);
    }

    @Test
    public void alarmIntentShowsTheSleepTimer() {
        assertTrue(shownFragment(PlayerService.INTENT_ALARM) instanceof SleepFragment);
        // INTENT_ALARM is not ACTION_MAIN, so no start request is recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
