package com.garvalio.badbny;

/**
 * Hears the answer of a track info lookup.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
