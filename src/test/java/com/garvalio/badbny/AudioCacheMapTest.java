/*
 * Robolectric tests of AudioCacheMap that use only memory, a temporary folder and byte streams:
 * merging another map, evicting old items and deleting their files, status callbacks, the rule
 * that a cached item needs a path, and a write and read round trip. The localhost URIs serve only
 * as keys; no server answers them in these tests.
 */
package com.garvalio.badbny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String ONE = "http://localhost/one.mp3";
    private static final String TWO = "http://localhost/two.mp3";
    private static final String THREE = "http://localhost/three.mp3";

    /**
     * Each test gets a fresh folder, removed when it ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets both a path and the downloaded flag, the two that isCachedNeedsAPath shows isCached
     * needs.
     */
    private static void cache(AudioCacheMap map, String uri, File file) {
        map.setPath(uri, file.getPath());
        map.setDownloaded(uri, true);
    }

    @Test
    public void mergeTakesTheOtherMapsItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(ONE, CacheItem.Status.READY);
        map.setStatus(TWO, CacheItem.Status.ERROR);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(TWO, CacheItem.Status.DOWNLOADED);
        other.setStatus(THREE, CacheItem.Status.QUEUED);

        // Expected: keys only in map stay, keys only in other are added, and for TWO other's
        // DOWNLOADED replaces map's ERROR.
        map.merge(other);

        assertTrue(map.hasItem(ONE));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus(TWO));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus(THREE));
    }

    @Test
    public void evictionDeletesTheOldestItemsFileAndReportsIt() throws IOException {
        // Makes an AsyncTask's background step run at once on the calling thread; its result still
        // waits for the main looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<String> reports = new ArrayList<>();
        // Built with 1 and a listener that records each deletion's URI and outcome, in order.
        AudioCacheMap map = new AudioCacheMap(1, (fromUri, toPath, deleteIsSuccessful) ->
                reports.add(fromUri + " " + deleteIsSuccessful));
        File file = folder.newFile("one.mp3");
        cache(map, ONE, file);
        // a folder that is not empty cannot be deleted
        File undeletable = folder.newFolder("two.mp3");
        new File(undeletable, "inside").createNewFile();
        cache(map, TWO, undeletable);
        // The third item is expected to push out both earlier ones, oldest first.
        map.setStatus(THREE, CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(map.hasItem(ONE));
        assertFalse(map.hasItem(TWO));
        assertFalse(file.exists());
        // ONE's file is gone and reported true; TWO's folder stays because it holds a file and is
        // reported false, yet both items leave the map.
        assertEquals(Arrays.asList(ONE + " true", TWO + " false"), reports);
    }

    @Test
    public void statusChangeReachesTheStatusListener() {
        final List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (fromUri, status) -> changes.add(fromUri + " " + status);
        map.setStatus(ONE, CacheItem.Status.QUEUED);
        // One call sets both percentComplete and status; the listener gets the status only.
        map.setItemWithStatus(ONE, 50, CacheItem.Status.DOWNLOADING);
        assertEquals(Arrays.asList(ONE + " QUEUED", ONE + " DOWNLOADING"), changes);
        assertEquals(50, map.getItem(ONE).percentComplete);
    }

    @Test
    public void isCachedNeedsAPath() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloaded(ONE, true);
        // Downloaded alone does not count as cached.
        assertFalse(map.isCached(ONE));
        map.setPath(ONE, map.getTempPath(ONE));
        assertTrue(map.isCached(ONE));
        // The expected file path is getDirectory joined with the URI's last segment, one.mp3.
        assertEquals(new File(map.getDirectory(), "one.mp3").getPath(), map.getFilePath(ONE));
    }

    @Test
    public void writtenMapIsReadBack() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemWithStatus(ONE, 100, CacheItem.Status.DOWNLOADED);
        // This path is never created on disk, so the round trip is judged on recorded values
        // alone.
        cache(map, ONE, new File("/cache/one.mp3"));
        map.setItemWithStatus(TWO, 30, CacheItem.Status.CANCELLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));

        assertTrue(read.isCached(ONE));
        assertEquals("/cache/one.mp3", read.getFilePath(ONE));
        assertEquals(100, read.getItem(ONE).percentComplete);
        assertEquals(CacheItem.Status.DOWNLOADED, read.getStatus(ONE));
        assertEquals(CacheItem.Status.CANCELLED, read.getStatus(TWO));
        assertEquals(30, read.getItem(TWO).percentComplete);
        // TWO never got a path, so it is not cached after the read even though its status and
        // percentage come back.
        assertFalse(read.isCached(TWO));
    }
}
