package com.melnetor.h86b002f;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher activity: starts the player service on a fresh launch and shows the sleep timer for
 * INTENT_ALARM, the song history otherwise.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A rebuilt activity keeps its fragment and its running service.
        if (savedInstanceState != null) return;

        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction(PlayerService.INTENT_START);
            startService(intent);
        }

        Fragment fragment;
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) fragment = new SleepFragment();
        else fragment = new SongHistoryContentFragment();

        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
