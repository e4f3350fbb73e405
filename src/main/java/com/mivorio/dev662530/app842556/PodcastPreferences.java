package com.mivorio.dev662530.app842556;

import android.content.Context;

/** The listener's playback settings. */
public class PodcastPreferences {
    private static final String PREFERENCES = "com.mivorio.dev662530.app842556.PodcastPreferences";

    /** The stored PLAYER_TYPE, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
