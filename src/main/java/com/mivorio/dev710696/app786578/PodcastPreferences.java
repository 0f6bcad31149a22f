/*
 * Reads the player type from the default shared preferences.
 */
package com.mivorio.dev710696.app786578;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    private static final String PLAYER_TYPE = "PlayerType";

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        try {
            // The stored text must match a constant's name exactly; an unknown name makes valueOf
            // throw, which falls back to STREAM.
            return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
