/*
 * Keeps one process-wide instance holding the station URLs, the single MediaPlayer with its play,
 * stop and error listeners, and the sleep timer. startMedia replaces any existing player and
 * prepares the stream asynchronously. A prepared stream starts playback and calls onPlay. A
 * data-source failure or a player error goes through connectionError, which releases the player
 * before calling onError. stopMedia releases the player and calls onStop, and the broadcast
 * receivers check getIsMusicPlaying before calling it. When the sleep timer runs out it sends
 * INTENT_PAUSE to PlayerService.
 */
package com.melnetor.h86b002f;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * Shared state of the app: the station settings, the media player with its listeners and the
 * sleep timer.
 */
public class ConfigSingleton {
    /**
     * Each listener slot holds at most one callback; a setter replaces the previous one, and an
     * empty slot is skipped when its event fires.
     */
    public interface OnStopMediaListener { void onStop(); }
    public interface OnPlayMediaListener { void onPlay(); }
    public interface OnConnectionErrorListener { void onError(); }

    /**
     * Created lazily under the class lock; after resetInstance the next getInstance builds a new
     * object with default fields and no player, listeners or timer.
     */
    private static ConfigSingleton instance;

    private String stream = APIManager.SERVER_URL + "stream";
    private String logoImage = APIManager.SERVER_URL + "logo.png";
    private boolean live = true;
    private String artwork = "large";

    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next release, so it stays false while the stream is
     * still buffering.
     */
    private boolean isMusicPlaying = false;
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left, set to the full time when a timer starts and refreshed on each tick;
     * cancelling leaves the last value in place.
     */
    private long countDownRemains;

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) instance = new ConfigSingleton();
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Prepares the stream asynchronously; once prepared it plays and onPlay is called, a stream
     * that fails calls onError.
     */
    public void startMedia() {
        // Without this release, a second call would leave the earlier player alive and holding its
        // stream alongside the new one.
        if (mediaPlayer != null) mediaPlayer.release();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                mp.start();
                isMusicPlaying = true;
                if (onPlayMediaListener != null) onPlayMediaListener.onPlay();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                // Returning true marks the error as handled, so the player does not go on to call
                // a completion listener.
                return true;
            }
        });

        try {
            mediaPlayer.setDataSource(stream);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    private void connectionError() {
        // Releasing first means the error listener already sees getIsMusicPlaying return false.
        releasePlayer();
        if (onConnectionErrorListener != null) onConnectionErrorListener.onError();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        isMusicPlaying = false;
    }

    public void stopMedia() {
        releasePlayer();
        if (onStopMediaListener != null) onStopMediaListener.onStop();
    }

    public boolean getIsMusicPlaying() { return isMusicPlaying; }

    public void setOnStopMediaListener(OnStopMediaListener listener) { this.onStopMediaListener = listener; }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) { this.onPlayMediaListener = listener; }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) { this.onConnectionErrorListener = listener; }

    public boolean getLive() { return live; }

    public String getArtwork() { return artwork; }

    public String getLogoImage() { return logoImage; }

    public CountDownTimer getCountDownTimer() { return countDownTimer; }

    public long getCountDownRemains() { return countDownRemains; }

    /**
     * Replaces any running sleep timer; when it runs out, INTENT_PAUSE goes to PlayerService
     * through the given context.
     */
    public void setCountDownTimer(long time, final Context context) {
        cancelCountDownTimer();
        countDownRemains = time;
        // Ticks come every 1000 ms; for a 60000 ms timer, the tick one second in stores about
        // 59000.
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override public void onFinish() {
                // Cleared before the pause is sent, so getCountDownTimer reports no timer once it
                // has fired.
                countDownTimer = null;

                Intent intent = new Intent(context, PlayerService.class);
                intent.setAction(PlayerService.INTENT_PAUSE);
                context.startService(intent);
            }
        }.start();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = null;
    }
}
