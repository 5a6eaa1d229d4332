/*
 * Plays a raw resource named by the caller when the library's debug setting is on. It looks the
 * name up in the app's package and releases each player once playback finishes.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the library's debug sounds, named after the app's raw resources, while debug is on.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        // getIdentifier answers 0 for an unknown name, and create can answer null, so both cases
        // end in a warning instead of a crash.
        MediaPlayer player = id == 0 ? null : MediaPlayer.create(context, id);
        if (player == null) {
            TSLog.logger.warn(TSLog.warn("No debug sound " + sound));
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
