package com.jalrizo.bngjtdgjjdnme;

/**
 * How the audio service plays a track. The screens pass it by its ordinal in the PLAYER_TYPE
 * extra, and the service sends it back the same way in its STATE_CHANGED broadcast.
 */
public enum PlayerType {
    /** Plays a track where it lives: an asset, a cached file, or the remote file or live stream by its URL. */
    STREAM
}
