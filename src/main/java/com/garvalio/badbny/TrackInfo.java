package com.garvalio.badbny;

/**
 * The tags read from a track.
 */
class TrackInfo {
    /**
     * Each tag is null until it is set.
     */
    String artist;
    String album;
    String genre;
}
