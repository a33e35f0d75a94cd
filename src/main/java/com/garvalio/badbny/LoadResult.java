package com.garvalio.badbny;

/**
 * A loaded track: the path of its file in the audio cache.
 */
class LoadResult {
    /**
     * This is TO_PATH of the DOWNLOADED or ALREADY_IN_CACHE broadcast, and null when the broadcast
     * had none.
     */
    final String path;

    LoadResult(String path) {
        this.path = path;
    }
}
