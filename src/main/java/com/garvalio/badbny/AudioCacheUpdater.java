package com.garvalio.badbny;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started with startForegroundService and SET_DOWNLOADED: marks KEY downloaded at PATH in the
 * cache file AUDIO_CACHE_FILENAME (the map in memory when there is one, else the file), saves that
 * file, and broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvalio.badbny.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvalio.badbny.extra.KEY");
        String path = intent.getStringExtra("com.garvalio.badbny.extra.PATH");
        // The action starts as SAVED and is switched to ERROR only on failure.
        Intent broadcast = new Intent("com.garvalio.badbny.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map loaded here is only saved, never handed to the service. When the file does
                // not exist either, load throws and the result is ERROR.
                map = AudioCacheLoader.load(this, filename);
            }
            // Path and downloaded are set before the status, so a listener that hears DOWNLOADED
            // already finds isCached true.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            save(this, filename, map);
        } catch (IOException e) {
            broadcast.setAction("com.garvalio.badbny.AudioCacheUpdater.broadcast.ERROR");
        }
        // Both results carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalio.badbny.extra.KEY", key);
        broadcast.putExtra("com.garvalio.badbny.extra.PATH", path);
        broadcast.putExtra("com.garvalio.badbny.extra.AUTOPLAY",
                intent.getBooleanExtra("com.garvalio.badbny.extra.AUTOPLAY", false));
        broadcast.putExtra("com.garvalio.badbny.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.garvalio.badbny.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
