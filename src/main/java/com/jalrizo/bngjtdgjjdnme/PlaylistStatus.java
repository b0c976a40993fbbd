package com.jalrizo.bngjtdgjjdnme;

/**
 * The state a playlist manager stores in its shared preferences and sends with its ERROR and
 * PLAYLIST_NOT_LOADED broadcasts (by name).
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    EXPANDED,
    /** A saved playlist was found and was young enough. */
    FRESH,
    /** A saved playlist was found but was older than the allowed age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
