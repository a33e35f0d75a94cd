package com.garvalio.badbny;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap, hands it to
 * AudioCacheService.putCache and broadcasts LOADED; a missing file gives FILE_NOT_FOUND, an
 * unreadable one ERROR. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
        // Stays LOADED only when both load and putCache return without throwing.
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garvalio.badbny.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalio.badbny.extra.FILENAME", filename);
        // Copied from the request unchanged; false when the request lacks it.
        broadcast.putExtra("com.garvalio.badbny.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garvalio.badbny.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the app's private file into a new map of the default size.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // No DeleteListener here, so items evicted while reading still have their files deleted,
        // but nothing hears the result.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }
}
