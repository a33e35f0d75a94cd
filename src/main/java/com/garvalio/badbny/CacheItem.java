package com.garvalio.badbny;

/**
 * The state of one cached track: its status, how much of it has been downloaded, whether the
 * download finished, and where its file is.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Defaults for a track never seen: READY, 0 percent, not downloaded, empty path.
     */
    public Status status = Status.READY;
    public int percentComplete;
    public boolean downloaded;
    public String path = "";

    /**
     * The item that is answered when there is no cache to look in.
     */
    public static CacheItem empty() {
        // A new instance each time, so changing it affects nothing else.
        return new CacheItem();
    }
}
