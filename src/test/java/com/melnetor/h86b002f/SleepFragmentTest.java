/*
 * Opens MainActivity with INTENT_ALARM so it shows SleepFragment, then sets and cancels the sleep
 * timer held in ConfigSingleton. The main test checks the countdown text and that a rebuilt
 * activity picks up the running timer. It also checks that the timer's end requests INTENT_PAUSE,
 * which the test passes to the service by hand.
 */
package com.melnetor.h86b002f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Built as a field, so the fresh instance JUnit creates for each test gives that test its own
     * activity.
     */
    private ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, new Intent(PlayerService.INTENT_ALARM)).setup();

    @After
    public void tearDown() {
        // Cancelling before the reset keeps a pending timer from firing its pause into a later
        // test.
        ConfigSingleton.getInstance().cancelCountDownTimer();
        ConfigSingleton.resetInstance();
    }

    private SleepFragment fragment() {
        return (SleepFragment) activity.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void timerCountsDownSurvivesARebuildAndStopsPlayback() {
        // A zero prepare delay makes the stream play at the next idle(0).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(APIManager.SERVER_URL + "stream"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        service.withIntent(new Intent(PlayerService.INTENT_START)).startCommand(0, 1);
        service.withIntent(new Intent(PlayerService.INTENT_PLAY)).startCommand(0, 2);
        idle(0);
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        fragment().minutes.setValue(1);
        fragment().timerBtn.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // One minute is 60000 ms; after a second, 59000 remain, shown as 00:00:59.
        idle(1000);
        assertEquals(View.VISIBLE, fragment().sleepTimer.getVisibility());
        assertEquals("00:00:59", fragment().sleepTimer.getText().toString());

        TextView oldCountdown = fragment().sleepTimer;
        activity.recreate();
        // The new fragment finds the timer still set in the singleton, so its button reads Stop.
        assertEquals("Stop", fragment().timerBtn.getText().toString());
        assertEquals(View.VISIBLE, fragment().sleepTimer.getVisibility());
        idle(1000);
        // The old view still shows 00:00:59 a second later, so the discarded view stops being
        // updated after the rebuild.
        assertEquals("00:00:59", oldCountdown.getText().toString());

        idle(60000);
        Intent pause = shadowOf(application).getNextStartedService();
        assertEquals(PlayerService.INTENT_PAUSE, pause.getAction());
        // The timer's end only records a service start, so the test delivers it to carry out the
        // pause.
        service.withIntent(pause).startCommand(0, 3);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Start", fragment().timerBtn.getText().toString());
        service.get().onTaskRemoved(null);
    }

    @Test
    public void stopCancelsTheTimer() {
        fragment().minutes.setValue(1);
        fragment().timerBtn.performClick();
        fragment().timerBtn.performClick();
        assertEquals("Start", fragment().timerBtn.getText().toString());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());

        idle(60000);
        // No INTENT_PAUSE is recorded once the timer has been cancelled, even after the full
        // minute passes.
        assertNull(shadowOf(application).getNextStartedService());
    }
}
