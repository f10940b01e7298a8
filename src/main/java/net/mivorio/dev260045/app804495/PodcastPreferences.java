package net.mivorio.dev260045.app804495;

import android.content.Context;

/**
 * Playback preferences: the radio screens stream.
 */
public final class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
