package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, from the default shared preferences. The screens read the player
 * type when they start and pass it to the audio service.
 */
public final class PodcastPreferences {

    /** Preference key of the player type: the name of a {@link PlayerType} constant. */
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; {@link PlayerType#STREAM} when none is set or the value is unknown. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
