package com.garvalio.badbny;

/**
 * Implemented by the audio cache; its StatusListener hears each status change of a cached item.
 */
public interface AudioCacheListener {
    interface StatusListener {
        /**
         * Called after the map stores the new status, without holding the map's lock.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
