package com.melnetor.h86b002f;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Losing the network stops the music; a connectivity change with a network left changes nothing.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigSingleton config = ConfigSingleton.getInstance();

        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
