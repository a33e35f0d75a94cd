package com.garvalio.badbny;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of the audio cache: track URI to CacheItem, oldest first. It holds at most size
 * items; adding one past that drops the oldest and deletes its downloaded file.
 */
public class AudioCacheMap {
    /**
     * Shared map that stands for "no cache"; AudioCacheService replaces it with a map of its own.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleteIsSuccessful);
    }

    /**
     * Volatile because they are read without the map's lock, in task callbacks and in setStatus.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheListener.StatusListener statusListener;

    private final int size;
    /**
     * Insertion order, so the oldest entry is the first added. Putting an existing key again keeps
     * its place, which is why merge removes the key before putting it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * A size of 0 or less keeps nothing: each put evicts the entry it has just added.
     */
    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The URI's item, added when missing; the worker services change a map from their own
     * threads, so every caller holds the map's lock.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // The new entry is the newest, so with a size of 1 or more this put evicts some other
            // entry.
            put(fromUri, item);
        }
        return item;
    }

    private void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        // One eviction per put is enough because a put adds at most one entry. With size 3, adding
        // a fourth URI drops the first.
        if (items.size() > size) {
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> evicted = oldest.next();
            oldest.remove();
            // Runs under the caller's lock; only the file deletion runs in the task.
            deleteFile(evicted.getKey(), evicted.getValue());
        }
    }

    /**
     * Deletes an evicted item's downloaded file off the main thread and reports the outcome to
     * deleteListener.
     */
    private void deleteFile(final String fromUri, CacheItem item) {
        final String path = item.path;
        // Items not downloaded, with no path, or whose file is already gone are dropped without
        // any report to deleteListener.
        if (item.downloaded && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                    // Read once into a local, so the null check and the call see the same
                    // listener.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a fresh item that is not stored, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        // The listener runs after the lock is released, so it never holds this map's lock.
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Progress and status are set under separate locks, so a reader may see the new progress with
     * the old status.
     */
    public void setItemWithStatus(String fromUri, int percentComplete, CacheItem.Status status) {
        setProgress(fromUri, percentComplete);
        setStatus(fromUri, status);
    }

    public synchronized void setProgress(String fromUri, int percentComplete) {
        item(fromUri).percentComplete = percentComplete;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    /**
     * Downloaded, with a path; whether the file is still on disk is for the caller to check.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    public synchronized void setPath(String fromUri, String path) {
        // A null path is stored as "", so the length checks never meet null.
        item(fromUri).path = path != null ? path : "";
    }

    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * Where a download of the URI is written: its file name in the cache's folder.
     */
    public String getTempPath(String fromUri) {
        // URIs with the same last path segment get the same file. A URI with no segment gets the
        // folder itself.
        return new File(getDirectory(), getItemName(fromUri)).getPath();
    }

    /**
     * The file name that the URI ends in; "" when it has none.
     */
    public String getItemName(String fromUri) {
        // A URI ending in /music/b.mp3 gives b.mp3.
        String name = fromUri != null ? Uri.parse(fromUri).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    /**
     * An "audio" folder in java.io.tmpdir, which Android points at the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Takes the other map's items into this one; where both hold a URI, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The entries are copied and the other map's lock is released before this map's lock is
        // taken, so the two locks are never held together. The CacheItems themselves are shared,
        // not copied.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Removing first moves the URI to the newest end; put alone would keep its old
                // place.
                items.remove(entry.getKey());
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items, oldest first, as one line of JSON.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("status", item.status.name())
                        .put("percentComplete", item.percentComplete)
                        .put("downloaded", item.downloaded)
                        .put("path", item.path));
            }
            // UTF-8 is the encoding read expects.
            out.write(array.toString().getBytes("UTF-8"));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads items written by write into this map; a stream that is not such a line throws.
     */
    public synchronized void read(InputStream in) throws IOException {
        // Only the first line is read; write emits none of its own.
        String line = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
        try {
            // A missing line becomes "", which JSONArray rejects, so an empty file throws.
            JSONArray array = new JSONArray(line != null ? line : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown status name throws IllegalArgumentException, which is caught below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.percentComplete = object.getInt("percentComplete");
                item.downloaded = object.getBoolean("downloaded");
                item.path = object.getString("path");
                // Puts run in file order, so a file holding more items than size keeps only its
                // last size items, and each eviction deletes that item's file. Items read before a
                // bad entry stay in the map.
                put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
