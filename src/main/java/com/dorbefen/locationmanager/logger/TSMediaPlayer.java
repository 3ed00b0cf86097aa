package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/** Plays the app's sounds (raw resources, by name) in debug mode. */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    /** Plays the named sound when the config's debug flag is on; an empty or unknown name plays nothing. */
    public void debug(Context context, String sound) {
        // sound must not be null; an empty name or debug off returns before any resource lookup.
        if (sound.isEmpty() || !TSConfig.getInstance(context).getDebug()) {
            return;
        }
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        // getIdentifier answers 0 for a name with no raw resource, and MediaPlayer.create answers
        // null when it cannot prepare one; either way nothing plays.
        MediaPlayer player = id != 0 ? MediaPlayer.create(context, id) : null;
        if (player != null) {
            // Each call makes its own player, so each one frees itself when its sound ends.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
