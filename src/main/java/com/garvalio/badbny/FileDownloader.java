package com.garvalio.badbny;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one download at a time on a worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL is acted
 * on at once in onStartCommand, so it can reach the download that is running.
 */
public class FileDownloader extends IntentService {
    /**
     * URIs whose download is to stop; a CANCEL's own turn in the queue clears its URI, so a cancel
     * that came after its download ended does not stop a later one.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is recorded here on the main thread, before it waits in the queue behind the
        // running download. The worker checks the set between reads.
        if (intent != null && "com.garvalio.badbny.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
            if (fromUri != null) {
                // ConcurrentHashMap's key set takes no null, so a CANCEL without FROM_URI records
                // nothing.
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
        if ("com.garvalio.badbny.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        // TO_PATH must be present, because new File(null) throws NullPointerException.
        File file = new File(intent.getStringExtra("com.garvalio.badbny.extra.TO_PATH"));
        // DOWNLOADING goes out before the existence check, so listeners see it even when no
        // request is made.
        broadcast("DOWNLOADING", intent);
        // Without OVERWRITE a file that is already there is taken as the download.
        if (file.exists() && !intent.getBooleanExtra("com.garvalio.badbny.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.garvalio.badbny.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any code other than 200 ends in ERROR before the
            // file is opened, so an existing file is kept.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.garvalio.badbny.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the part before ';' is compared, with its case as the server sent it. A missing
            // Content-Type or a missing list lets any type through.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            if (copy(connection, file, intent)) {
                broadcast("DOWNLOADED", intent);
            } else {
                // The partial file goes, and the URI is cleared, so a later request for it can
                // run.
                file.delete();
                cancelled.remove(fromUri);
                broadcast("CANCELLED", intent);
            }
        } catch (IOException e) {
            // Any IOException deletes the file at TO_PATH, even one thrown before copying started.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the response into the file, broadcasting PROGRESS at most twice a second; false when
     * the download was cancelled.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException {
        String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
        // This is -1 when the server sends no Content-Length, and TOTAL_BYTES then carries -1.
        long total = connection.getContentLengthLong();
        long progress = 0;
        // Starting at 0 makes the first chunk always send PROGRESS.
        long lastProgressTime = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) >= 0) {
                // The check comes before the write, so the chunk just read is dropped.
                // try-with-resources closes the file before the caller deletes it.
                if (cancelled.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progress += count;
                long now = System.currentTimeMillis();
                // PROGRESS is sent at most once per 500 ms. For example, reads at 0, 200 and 600
                // ms send it at 0 and 600.
                if (now - lastProgressTime >= 500) {
                    lastProgressTime = now;
                    // The copy carries the request's extras without changing the request itself.
                    Intent progressIntent = new Intent(intent);
                    progressIntent.putExtra("com.garvalio.badbny.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.garvalio.badbny.extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", progressIntent);
                }
            }
        }
        // A cancel that arrives after the last read still discards the file.
        return !cancelled.contains(fromUri);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(request);
        intent.putExtra("com.garvalio.badbny.extra.ERROR_MESSAGE", message);
        broadcast("ERROR", intent);
    }

    /**
     * Sends the named broadcast with every extra of the request: FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, and AUTOPLAY and AUTOPLAY_INTENT for DOWNLOADED.
     */
    private void broadcast(String name, Intent request) {
        // The action is, for example, "com.garvalio.badbny.FileDownloader.broadcast.ERROR".
        Intent intent = new Intent("com.garvalio.badbny.FileDownloader.broadcast." + name);
        // With this category on the intent, only filters that list CATEGORY_DEFAULT match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        // Local broadcasts stay within the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
