/*
 * Song-history screen. onCreateView binds a SongHistoryListAdapter to the songs list once, and
 * every onResume reloads "History" data on a background thread. Each track's title is split into
 * artist and track and wrapped in a Song. The finished list then replaces the contents of songs on
 * the UI thread and the adapter redraws. Because the adapter holds the same list object, the list
 * is refilled in place rather than reassigned.
 */
package com.melnetor.h86b002f;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View v;
    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * Handed to the adapter by reference, so it must be refilled in place and only on the UI
     * thread.
     */
    ArrayList<Song> songs = new ArrayList<>();
    /**
     * Kept from onAttach for runOnUiThread. It stays null if the context is not an Activity.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);
        this.initListView();
        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Reloads each time the fragment resumes, so the list follows the latest history.
        this.getHistory();
        super.onResume();
    }

    private void initListView() {
        // The adapter keeps this list itself, not a copy.
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);

        ListView lvMain = v.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        new Thread() {
            @Override
            public void run() {
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if (json != null) {
                    try {
                        JSONArray tracks = json.getJSONArray("tracks");
                        // Read into a new list; the shown list is replaced on the UI thread only
                        // once every track has been read, so a malformed response leaves it in place.
                        final ArrayList<Song> loaded = new ArrayList<>();
                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject song = tracks.getJSONObject(i);

                            String track_name, artist_name;

                            // Splits at the first " - ": "A - B - C" gives artist "A" and track "B
                            // - C". A title without the separator leaves the artist empty.
                            if (!song.getString("title").contains(" - ")) {
                                track_name = song.getString("title");
                                artist_name = "";
                            } else {
                                String[] separated = song.getString("title").split(" - ", 2);
                                track_name = separated[1];
                                artist_name = separated[0];
                            }

                            // Artwork URLs are used only in live mode. The big image and time
                            // fields are always left empty.
                            if (config.getLive()) {
                                loaded.add(new Song(track_name, artist_name, song.getString("artwork_url"), "", ""));
                            } else {
                                loaded.add(new Song(track_name, artist_name, "", "", ""));
                            }
                        }

                        // The adapter's data and its notifications have to change on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(loaded);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
