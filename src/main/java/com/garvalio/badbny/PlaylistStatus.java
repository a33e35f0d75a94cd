package com.garvalio.badbny;

/**
 * What AudioplayerPlaylistManager is doing with the playlist, or how its last step ended.
 */
public enum PlaylistStatus {
    /**
     * The values come in groups for loading, expanding and saving, each with its in-progress and
     * end states.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
