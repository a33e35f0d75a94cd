package com.garvalio.badbny;

/**
 * Holds the playlist that AudioplayerPlaylistManager last made available to the app's screens.
 */
public class AudioService {
    /**
     * Volatile so that readers on other threads see the latest assignment.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
