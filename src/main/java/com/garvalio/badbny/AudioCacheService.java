/*
 * Keeps the download cache map for the current cache file in memory, starts downloads, saves and
 * loads through helper services, and reports every outcome as a local broadcast. Requests arrive
 * through onStartCommand or the public methods. download() starts FileDownloader, adds the URI to
 * pendingDownloads and raises foregroundCount. FileDownloaderReceiver then updates currentCache,
 * and when the last foreground download finishes it saves a changed cache and leaves the
 * foreground. Saves and loads are tracked by savingFile and loadingFile, whose receivers ignore
 * broadcasts for any other file. The static cacheMaps is shared by all instances. Timestamps
 * stamped by statusListener decide whether saveIfChanged writes anything.
 */
package com.garvalio.badbny;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Shared by every instance and keyed by cache file name. putCache creates it lazily and never
     * stores a null or empty key, and ConcurrentHashMap could not hold a null anyway. A null map
     * passed to putCache removes the entry instead.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Names the file whose map is currentCache. It stays empty until switchCache or setCurrentFile
     * runs. It is stamped into each download intent, so later broadcasts can be matched back to
     * this cache.
     */
    private String currentFile = "";
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * When non-null, statusListener forwards each status change to it after sending the
     * STATUS_CHANGE broadcast.
     */
    private AudioCacheListener.StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped by statusListener and by each LOADED outcome, and compared with lastSaveTime in
     * isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Starts at zero and is only ever set from savingTime when the saver reports SAVED for
     * savingFile.
     */
    private long lastSaveTime;
    /**
     * When the running save started; a change after it is not in the saved file.
     */
    private long savingTime;

    /**
     * Name of the save in flight, or empty or null when none is running. startSave uses it to skip
     * a second save of the same file, and the saver receiver uses it to ignore results for any
     * other file.
     */
    private String savingFile;
    /**
     * Name of the plain load in flight, empty when idle. startLoad skips a repeat of this name.
     * The loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only for this file.
     */
    private String loadingFile;
    /**
     * A load that waits for the current save to end. Each saver outcome starts it and then clears
     * it, and startLoad clears it when that same file is loaded directly.
     */
    private String queuedFile = "";

    /**
     * URIs whose download this service started or saw as DOWNLOADING. It is null rather than empty
     * when there are none, which isPending handles.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per showForeground call and lowered once per finished pending download. It is
     * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int foregroundCount;

    /**
     * Installed on each AudioCacheMap this service makes or adopts, so deletions the map performs
     * come back as DELETED, or as ERROR carrying the URI and the formatted message.
     */
    private AudioCacheMap.DeleteListener fileDeleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri,
                                   String toPath,
                                   boolean deleteIsSuccessful) {
            if (deleteIsSuccessful) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built when the instance is constructed. onCreate replaces it only when it is null or
     * AudioCacheMap.emptyCache, and onDestroy sets it to null, after which the public accessors
     * fall back to empty results.
     */
    private AudioCacheMap currentCache =
            new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.fileDeleteCallback);

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises foregroundCount and re-posts the notification under the same id that
     * PROGRESS updates use, so a second concurrent download replaces the notification rather than
     * adding one.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles AudioCacheSaver results for the save named by savingFile only. SAVED, CANCELLED and
     * ERROR each clear savingFile, relay the outcome and start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalio.badbny.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save's start time is used, not the time SAVED arrives, so changes made
                    // while the save ran still count. Example: the save starts at 1000, a status
                    // changes at 1005, SAVED arrives at 1010; lastSaveTime becomes 1000, 1005 >
                    // 1000, and saveIfChanged will save again.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // Clearing queuedFile after startLoad also covers the case where startLoad
                    // skipped the file because that same load was already in flight.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garvalio.badbny.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garvalio.badbny.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is relayed as the generic ERROR with an empty FILE, so
                    // listeners cannot tell which file failed.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of AudioCacheLoader result, told apart by MERGE_AND_DELETE. Merge loads
     * come from loadIfAvailable and fold another file's map into the current one. Plain loads come
     * from startLoad and finish a switch to currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalio.badbny.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garvalio.badbny.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    // Merge: the map the loader published under filename takes in the in-memory
                    // items and becomes currentCache under currentFile's name. The source file is
                    // then deleted, marked not found, and dropped from cacheMaps. If no map is
                    // published under filename, nothing happens and no LOADED is sent.
                    if (merge) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteListener = fileDeleteCallback;
                                    otherCache.statusListener = statusListener;
                                    if (otherCache != currentCache) {
                                        if (currentCache != null) {
                                            otherCache.merge(currentCache);
                                        }
                                    }
                                    currentCache = otherCache;
                                    // putCache ignores an empty currentFile, so before any switch
                                    // the merged map is held only by currentCache.
                                    putCache(currentFile, currentCache);
                                }
                                // the merge cache file is merged, so go delete it...
                                File mergeFile = getFileStreamPath(filename);
                                final String file = mergeFile.getAbsolutePath();
                                if (mergeFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // the result is not used
                                        }
                                    });
                                    task.execute(file);
                                }
                                // Marking the file not found makes loadIfAvailable skip it from
                                // now on, so it is not merged twice.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Plain load: only a result for currentFile is applied. setCurrentFile
                        // with merge finds the map in cacheMaps and merges the in-memory items
                        // into it. If it finds none, its own startLoad is skipped because
                        // loadingFile still names this file, which is why loadingFile is cleared
                        // only afterwards.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.garvalio.badbny.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
                // A cancel for a file other than the load in flight is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.garvalio.badbny.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garvalio.badbny.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered in preferences and not reported. A missing
                // plain load is reported as the generic error.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.garvalio.badbny.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garvalio.badbny.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped silently, and a plain load error is reported
                // only for loadingFile.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME carries the currentFile value that
     * download() stamped, so isCurrentFile says whether the download belongs to the active cache.
     * A download for another file is still applied here when currentCache already holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.garvalio.badbny.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = fileName != null && fileName.equals(currentFile);
            if ("com.garvalio.badbny.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((isCurrentFile || currentCache.hasItem(fromUri))) {
                        final String toPath = intent.getStringExtra("com.garvalio.badbny.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // download() normally adds the URI already; the set ignores duplicates,
                        // and this also covers downloads started elsewhere for an item in this
                        // cache.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.garvalio.badbny.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.garvalio.badbny.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.garvalio.badbny.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The caller's PendingIntent fires once the file is in place. A
                            // cancelled PendingIntent is ignored so the download still completes.
                            PendingIntent playIntent = intent.getParcelableExtra("com.garvalio.badbny.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Only downloads that put the service in the foreground release it: those
                        // for the current file or ones still pending. The check must run before
                        // the URI is removed from pendingDownloads below.
                        boolean stopForeground = false;
                        if (isCurrentFile || isPending(fromUri)) {
                            stopForeground = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (stopForeground) {
                            foregroundCount--;
                            // When the last foreground download ends, the cache is saved if it
                            // changed, then stopForeground(true) also removes the progress
                            // notification.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater so
                    // that file's stored cache records it. All three of file, URI and path must be
                    // non-empty. This runs even when the branch above also updated currentCache.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.garvalio.badbny.extra.TO_PATH");

                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.garvalio.badbny.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // The downloader's own extras, such as AUTOPLAY and AUTOPLAY_INTENT,
                            // are carried into the updater intent; the three extras after it then
                            // override the key fields.
                            if (intent != null) serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.garvalio.badbny.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.garvalio.badbny.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.garvalio.badbny.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.garvalio.badbny.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.garvalio.badbny.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garvalio.badbny.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.garvalio.badbny.extra.TO_PATH");
                        String toFile = "";
                        if (toPath != null) {
                            // Shows only the file name. Example: "/data/a/song.mp3" yields
                            // "song.mp3". A path with no slash or backslash is shown whole, and a
                            // null path shows "".
                            int start = toPath.lastIndexOf('/');
                            if (start < 0) {
                                start = toPath.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                toFile = toPath.substring(start + 1);
                            } else {
                                toFile = toPath;
                            }
                        }
                        // Both byte counts are narrowed to int for setProgress, so counts beyond
                        // Integer.MAX_VALUE do not keep their value.
                        Notification notification = getNotificationBuilder().setContentText(toFile).
                                setProgress((int) total, (int)progress, false).build();
                        // Posting under the foreground notification's id updates that same
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.garvalio.badbny.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        // A cancel marks the item and releases the foreground exactly as
                        // DOWNLOADED does, but sends no broadcast of its own.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean stopForeground = false;
                        if (isCurrentFile || isPending(fromUri)) {
                            stopForeground = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (stopForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garvalio.badbny.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.garvalio.badbny.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is relayed with the URI in FILE and the
                        // message in ERROR_MESSAGE; otherwise the generic error with an empty FILE
                        // is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorFor(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        // Same release step as DOWNLOADED: count down only for the current file or
                        // a pending URI, and save and leave the foreground at zero.
                        boolean stopForeground = false;
                        if (isCurrentFile || isPending(fromUri)) {
                            stopForeground = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (stopForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the URI in KEY. SAVED always relays DOWNLOADED
     * and may fire autoplay. The foreground count is lowered only when the URI is still pending in
     * this instance.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalio.badbny.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.garvalio.badbny.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garvalio.badbny.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.garvalio.badbny.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // A URI already cleared by FileDownloaderReceiver is not counted down twice;
                    // it only gets the DOWNLOADED broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.garvalio.badbny.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garvalio.badbny.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Android creates services through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Static, so a map can be published for a file name without an instance. A null or empty name
     * is ignored, and a null map removes that name's entry.
     */
    public static void putCache(String filepath, AudioCacheMap map) {
        if (filepath != null && filepath.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filepath, map);
                } else {
                    cacheMaps.remove(filepath);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache, or when no map is stored under
     * that name.
     */
    public static AudioCacheMap getCache(String filepath) {
        AudioCacheMap map = null;
        if (filepath != null && filepath.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filepath);
        }
        return map;
    }

    /**
     * Writes "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences. apply() writes asynchronously. Nothing shown here ever clears the flag.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Created once and reused. Its settings persist, so the content text set by PROGRESS stays
     * until download() resets it to "". The "audio_cache" channel id matches the channel made in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The saver intent carries only the file name, so the map is published in cacheMaps under that
     * name first. A second save of the file already saving is skipped. A save of another file
     * replaces savingFile, and the earlier file's result is then ignored.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, map);
            intent.putExtra("com.garvalio.badbny.extra.FILENAME", filename);
            savingFile = filename;
            // Stamped before the saver starts, so any change after this instant is newer than the
            // lastSaveTime this save will set.
            savingTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Skips null, empty, or the load already in flight. The loader runs as an ordinary started
     * service, and its result arrives through AudioCacheLoaderReceiver.
     */
    final void startLoad(String filepath) {
        if (filepath != null && filepath.length() > 0 && !filepath.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.garvalio.badbny.extra.FILENAME", filepath);
            loadingFile = filepath;
            startService(intent);
            // every new load overrides queue
            if (filepath.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * The broadcast helpers send through LocalBroadcastManager only, so just receivers in this
     * process see them, and each sets CATEGORY_DEFAULT.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvalio.badbny.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalio.badbny.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvalio.badbny.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalio.badbny.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty here, unlike broadcastErrorFor, which puts the URI in FILE and adds
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvalio.badbny.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalio.badbny.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garvalio.badbny.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalio.badbny.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvalio.badbny.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvalio.badbny.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalio.badbny.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvalio.badbny.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalio.badbny.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvalio.badbny.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvalio.badbny.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalio.badbny.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvalio.badbny.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the item cached and its file on disk, in place of starting a
     * download.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvalio.badbny.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalio.badbny.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvalio.badbny.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvalio.badbny.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalio.badbny.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvalio.badbny.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares wall-clock times; a status change in the same millisecond as a save's start is not
     * counted as a change.
     */
    private boolean isChangedSinceSave() {
        // Both times start at zero, so nothing counts as changed until a status change or a load
        // stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // startSave ignores an empty currentFile, so before the first switch a change is never
        // written.
        if (isChangedSinceSave()) {
            // lastSaveTime is set only when the saver reports SAVED, to the time that save started.
            startSave(currentFile, currentCache);
        }
    }

    /**
     * The set is created lazily, so an empty service keeps pendingDownloads null.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when no downloads are pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, through which callers use
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receivers below are registered and before any broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
        if (currentCache == null || currentCache == AudioCacheMap.emptyCache) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.fileDeleteCallback);
        }
        // currentCache's field initializer runs before statusListener's, in declaration order, so
        // the map is created with no status listener and gets it here.
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalio.badbny.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalio.badbny.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garvalio.badbny.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvalio.badbny.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalio.badbny.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalio.badbny.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garvalio.badbny.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalio.badbny.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new registration means no save result is awaited yet.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalio.badbny.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garvalio.badbny.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garvalio.badbny.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalio.badbny.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalio.badbny.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garvalio.badbny.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalio.badbny.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so the save started below reports to no one and lastSaveTime stays
        // unchanged.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is nulled, since startSave writes currentCache under
        // currentFile.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // The maps kept in cacheMaps let go of this service too, so they do not keep it alive.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                // Identity comparison: only maps still holding this instance's listener are
                // detached. Maps adopted by another instance keep theirs.
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent with a non-null action; unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals("com.garvalio.badbny.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.garvalio.badbny.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, startSave ignores
            // the request.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED the save happens only if lastChangeTime is newer than
            // lastSaveTime; without it every request saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvalio.badbny.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (isChangedSinceSave()) {
                    saveCache(file);
                }
            } else {
                saveCache(file);
            }
        } else if (action.equals("com.garvalio.badbny.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFile like SAVE_CACHE. startLoad skips a file already loading.
            String file = intent.getStringExtra("com.garvalio.badbny.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            startLoad(file);
        } else if (action.equals("com.garvalio.badbny.AudioCache.action.SET_ITEM")) {
            // STATUS is a CacheItem.Status name, as STATUS_CHANGE sends it.
            setItem(intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI"),
                    intent.getIntExtra("com.garvalio.badbny.extra.PERCENT_COMPLETE", 0),
                    CacheItem.Status.valueOf(intent.getStringExtra("com.garvalio.badbny.extra.STATUS")));
        } else if (action.equals("com.garvalio.badbny.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
            // OVERWRITE forces a fresh download even when the item is cached. AUTOPLAY_INTENT may
            // be absent and then is null.
            boolean overwrite = intent.getBooleanExtra("com.garvalio.badbny.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvalio.badbny.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvalio.badbny.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garvalio.badbny.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // The system does not restart the service after it is killed, so onStartCommand never sees
        // a null intent from a restart.
        return START_NOT_STICKY;
    }

    /**
     * filename must be non-null. Example: switching from "a" to "b" publishes and saves a's map,
     * then setCurrentFile("b", false) takes b's map from cacheMaps or makes an empty one and loads
     * it. With no current file, the in-memory items merge into b's map instead. Switching to the
     * current file does nothing.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // always keep and write the in-memory cache for this file
                    putCache(currentFile, currentCache);
                    saveCache(currentFile);
                } else {
                    // no current file yet, so take over the in-memory cache
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * With no map known for filename, a fresh empty map is published and a load is started; LOADED
     * later calls this again with merge. With a map, it is rewired to this service and, if merge,
     * absorbs the current in-memory items before replacing currentCache.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap fileCacheMap = AudioCacheService.getCache(filename);
        if (fileCacheMap == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.fileDeleteCallback);
            currentCache.statusListener = statusListener;
            AudioCacheService.putCache(filename, currentCache);
            startLoad(filename);
        } else {
            fileCacheMap.deleteListener = this.fileDeleteCallback;
            fileCacheMap.statusListener = statusListener;
            if (merge) {
                // We can merge the in-memory caches - good!
                if (currentCache != null && fileCacheMap != currentCache) {
                    fileCacheMap.merge(currentCache);
                }
            }
            currentCache = fileCacheMap;
        }
        currentFile = filename;
    }

    /**
     * False after onDestroy, when currentCache is null.
     */
    public final boolean hasItem(String fromUri) {
        boolean has = false;
        if (currentCache != null) {
            has = currentCache.hasItem(fromUri);
        }
        return has;
    }

    /**
     * A true "notfound_" flag means the file was previously missing, so no merge load is started.
     */
    public final void loadIfAvailable(String file) {
        // file must be non-null. Only a file other than currentFile is loaded, and as a merge
        // load: its map is folded into the current one, then its file is deleted and marked not
        // found.
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound) {
                if (!file.equals(currentFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.garvalio.badbny.extra.FILENAME", file);
                    intent.putExtra("com.garvalio.badbny.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true if the URI is already pending, if it is cached and its file exists, or if a
     * download was started. Returns false with no cache, an empty URI, or no network. Example: a
     * cached item whose file was removed falls through and downloads again.
     */
    public final boolean download(String fromUri, boolean overwriteExisting,
                                  boolean playWhenReady, PendingIntent playIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // overwriteExisting skips the cache check, so the download always starts while online.
            boolean alreadyCached = !overwriteExisting && currentCache.isCached(fromUri);
            String toPath;
            if (alreadyCached) {
                toPath = currentCache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkChecker.isOnline()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // make sure the directory exists
                File dir = new File(currentCache.getDirectory());
                // The result of mkdirs is ignored; an existing directory is fine.
                dir.mkdirs();
                toPath = currentCache.getTempPath(fromUri);
                // The temp path is recorded on the item first, and TO_PATH is then read back
                // through getFilePath.
                currentCache.setPath(fromUri, toPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.garvalio.badbny.extra.FROM_URI", fromUri);
                intent.putExtra("com.garvalio.badbny.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.garvalio.badbny.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garvalio.badbny.extra.AUTOPLAY", playWhenReady);
                intent.putExtra("com.garvalio.badbny.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.garvalio.badbny.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.garvalio.badbny.extra.AUTOPLAY_INTENT", playIntent);
                }
                intent.putExtra("com.garvalio.badbny.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garvalio.badbny.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The content text is reset because the shared builder keeps the last PROGRESS
                // text.
                Notification notification = getNotificationBuilder().
                        setContentText("").
                        build();

                // The service enters the foreground only when it starts a download, whose result
                // lowers foregroundCount again.
                showForeground(notification);
                // The URI is marked pending after the downloader is started, and a repeated
                // download() for it then returns true at once.
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadDefault(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome returns as a FileDownloader
     * CANCELLED broadcast, which marks the item and releases the foreground.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.garvalio.badbny.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garvalio.badbny.extra.FROM_URI", fromUri);
                intent.putExtra("com.garvalio.badbny.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garvalio.badbny.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when online and the URI is cached, even though the delete may still fail later.
     * Offline or uncached, nothing changes and the result is false. A recorded file that is
     * already gone is just marked not downloaded and READY.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            boolean offline = !NetworkChecker.isOnline();
            if (!offline && currentCache.isCached(fromUri)) {
                result = true;

                final String toPath = currentCache.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        // The callback runs after the task completes, possibly after a switch, so
                        // the map is captured here and is not read from currentCache later.
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    // This runs after the task completes, perhaps after a switch
                                    // or onDestroy, so it marks the cache the item was deleted from.
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        task.execute(toPath);
                    } else {
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() after onDestroy, so callers never get null from this method for
     * lack of a cache.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * This and the setters below delegate to currentCache and silently do nothing after onDestroy
     * has cleared it.
     */
    public final void setItem(String fromUri, int percentComplete, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setItemWithStatus(fromUri, percentComplete, status);
        }
    }

    public final void setProgress(String fromUri, int percentComplete) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, percentComplete);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    public final boolean isCached(String fromUri) {
        boolean isCached = false;
        if (currentCache != null) {
            isCached = currentCache.isCached(fromUri);
        }
        return isCached;
    }

    /**
     * Returns "" when there is no cache, as do getItemName and getCacheDirectory.
     */
    public final String getFilePath(String fromUri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getFilePath(fromUri);
        }
        return path;
    }

    public final String getItemName(String fromUri) {
        String name = "";
        if (currentCache != null) {
            name = currentCache.getItemName(fromUri);
        }
        return name;
    }

    public final String getCacheDirectory() {
        String dir = "";
        if (currentCache != null) {
            dir = currentCache.getDirectory();
        }
        return dir;
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Installed on every map this service uses. Each status change stamps lastChangeTime, which
     * makes saveIfChanged write. It then broadcasts STATUS_CHANGE with the status name in STATUS
     * and the URI in FILE, and finally forwards the change to listener.
     */
    private final AudioCacheListener.StatusListener statusListener =
            new AudioCacheListener.StatusListener() {
                @Override
                public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.garvalio.badbny.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garvalio.badbny.extra.STATUS", status.name());
                    intent.putExtra("com.garvalio.badbny.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(intent);
                    if (listener != null) {
                        listener.onStatusChanged(fromUri, status);
                    }
                }
            };
}
