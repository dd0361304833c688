/*
 * Stops playback when the phone starts ringing or a call goes off-hook, but only while music is
 * actually playing.
 */
package com.melnetor.h86b002f;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * A ringing or off-hook phone stops the music.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();

        // Calling equals on the constants keeps a missing state extra, which reads as null, from
        // throwing; idle and null states fall through.
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
