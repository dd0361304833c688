/*
 * Serves History answers from TestStation and checks what SongHistoryContentFragment lists. It
 * covers titles split into track and artist, artwork replacing the placeholder, and an answer
 * without a tracks array leaving the list unchanged. It also checks that a new answer appears only
 * once the UI thread runs. Pausing and resuming the activity brings another History request, which
 * the test counts to know an answer has been fetched.
 */
package com.melnetor.h86b002f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SongHistoryContentFragmentTest {
    private TestStation station;

    @Before
    public void setUp() throws Exception {
        // A new station per test, stopped in tearDown, so answers never carry over between tests.
        station = new TestStation();
    }

    @After
    public void tearDown() {
        station.stop();
        ConfigSingleton.resetInstance();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheServersTracksAndKeepsThemOnABadAnswer() throws Exception {
        station.answer("History", "{\"tracks\": [{\"title\": \"Artist - Track\", \"artwork_url\": \"" + APIManager.SERVER_URL + "art.png\"},"
                + " {\"title\": \"Station Jingle\", \"artwork_url\": \"\"}]}");
        station.answerImage("art.png");
        // Any action other than INTENT_ALARM shows the history, and only ACTION_MAIN would start
        // the service.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, new Intent(PlayerService.INTENT_HISTORY)).setup();
        final SongHistoryContentFragment fragment = (SongHistoryContentFragment) activity.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        final ListView list = (ListView) fragment.v.findViewById(R.id.lvMain);
        TestStation.waitFor(0, new Callable<Boolean>() {
            @Override public Boolean call() {
                return list.getChildCount() == 2;
            }
        });

        View row = list.getChildAt(0);
        // "Artist - Track" splits into the track Track and the artist Artist.
        assertEquals("Track", text(row, R.id.songTitle));
        assertEquals("Artist", text(row, R.id.songArtist));
        assertEquals("Station Jingle", text(list.getChildAt(1), R.id.songTitle));

        // The artwork is 8 px wide, the placeholder 64.
        final ImageView image = (ImageView) row.findViewById(R.id.songImage);
        TestStation.waitFor(0, new Callable<Boolean>() {
            @Override public Boolean call() {
                return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 8;
            }
        });
        assertTrue(station.requests.contains("art.png"));

        // An answer without a tracks array leaves the list as it was.
        station.answer("History", "{\"tracks\": \"none\"}");
        activity.pause().resume();
        TestStation.waitFor(0, new Callable<Boolean>() {
            @Override public Boolean call() {
                return Collections.frequency(station.requests, "History") == 2;
            }
        });
        // Half a second lets a late answer land before the list is checked for changes.
        Thread.sleep(500);
        assertEquals("Track", text(list.getAdapter().getView(0, null, list), R.id.songTitle));
        assertEquals(2, list.getAdapter().getCount());

        // A new answer reaches the adapter only on the UI thread; a title ending in " - " is all artist.
        station.answer("History", "{\"tracks\": [{\"title\": \"Artist - \", \"artwork_url\": \"\"}]}");
        activity.pause().resume();
        // Polls up to 200 times at 50 ms, ten seconds at most, for the third History request.
        for (int i = 0; i < 200 && Collections.frequency(station.requests, "History") < 3; i++) Thread.sleep(50);
        Thread.sleep(500);
        // The third answer has been fetched, yet the adapter still holds the two old rows.
        assertEquals(2, list.getAdapter().getCount());
        TestStation.waitFor(0, new Callable<Boolean>() {
            @Override public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Artist", text(list.getAdapter().getView(0, null, list), R.id.songArtist));
    }
}
