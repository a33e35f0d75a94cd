package com.garvalio.badbny;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Started with startForegroundService: writes the map AudioCacheService.getCache(FILENAME) to the
 * app's private file of that name, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground at once; it leaves
     * it when its work ends and it is destroyed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops it. Doing this here covers every start, including queued ones.
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // A missing map, including for a null filename, is reported as ERROR, the same as a
            // failed write.
            if (map == null) {
                throw new IOException("no cache " + filename);
            }
            save(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garvalio.badbny.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalio.badbny.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to the app's private file, the one getFileStreamPath(filename) names.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's whole content rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }
}
