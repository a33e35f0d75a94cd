/*
 * Runs AudioCacheService under Robolectric against a real HttpServer on the loopback address,
 * driving started commands and loopers through ServiceHost and collecting the service's local
 * broadcasts. setUp starts and binds the service, switches it to the CACHE file and then clears
 * the broadcasts, so each test sees only what its own steps cause. Tests call the bound service
 * directly or send action intents, then call host.run and check broadcasts, item status, files on
 * disk, notifications, the foreground state and what was saved to the cache files.
 */
package com.garvalio.badbny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "audio_cache";
    private static final String OTHER = "other_cache";
    private static final String EXTRA = "com.garvalio.badbny.extra.";
    /**
     * Static and refilled in each setUp; the cast wraps at 256, so byte 300 holds 44, and a chunk
     * written twice or out of order would fail the byte comparison.
     */
    private static final byte[] AUDIO = new byte[20000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collected from host.listen and cleared at the end of setUp and inside some tests, so indexes
     * such as get(0) count from that point.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    /**
     * Counts every request the server receives, including failed ones, so a test can prove a fetch
     * never happened.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds a slow track's second half until a test counts down, or tearDown does, so a waiting
     * handler is freed before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String tmpdir;
    private HttpServer server;
    private String url;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // the cache's folder is in java.io.tmpdir, which Android points at the app's cache
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // putCache is static, so maps kept under a name outlive a test; putting null for both
        // names makes each test start with neither map in memory.
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService.putCache(OTHER, null);
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/page")) {
                // A two-byte HTML body whose type carries a charset parameter.
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("<p".getBytes(), 0, 2);
            } else {
                // Echoes the request's Accept header as the response type, then declares the full
                // 20000 bytes but flushes only the first 10000 before any wait.
                exchange.getResponseHeaders().add("Content-Type", exchange.getRequestHeaders().getFirst("Accept"));
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                // a slow track waits for the test half way
                if (path.startsWith("/slow")) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            }
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";

        host = new ServiceHost(AudioCacheService.class);
        broadcasts = host.listen("com.garvalio.badbny.AudioCache.broadcast.", "SAVED", "CANCELLED", "ERROR",
                "LOADED", "DELETED", "DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "STATUS_CHANGE");

        // a client starts the service, binds it and switches it to its cache file
        app.startService(action("START"));
        // A one-slot array so the anonymous connection can hand the binder out.
        final ServiceBinder<?>[] binder = new ServiceBinder<?>[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder bound) {
                binder[0] = (ServiceBinder<?>) bound;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The binder reaches onServiceConnected only once the host runs its pending work.
        host.run();
        service = (AudioCacheService) binder[0].getService();
        service.switchCache(CACHE);
        host.run();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        // Puts back what offlineOrEmptyUriStartsNoDownload turns off, and the java.io.tmpdir that
        // setUp changed.
        host.setOnline(true);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private Intent action(String name) {
        // An explicit intent, aimed at AudioCacheService by class, with the action name appended
        // to the service's prefix.
        return new Intent("com.garvalio.badbny.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /** The broadcasts of that name, in order. */
    private List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matching on a dot plus the name keeps LOADED from also picking up DOWNLOADED.
            if (intent.getAction().endsWith("." + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int progressShown() {
        Notification notification = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
        // 0 when no download notification is shown.
        return notification == null ? 0 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    @Test
    public void downloadActionFetchesPlaysAndSavesTheTrack() throws Exception {
        String track = url + "slow.mp3";
        // FLAG_IMMUTABLE is needed on recent API levels; its test.PLAY action is later looked for
        // among the sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", track)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        // Runs until the notification shows progress, which can happen while the server holds back
        // the second half of slow.mp3.
        host.runUntil(() -> progressShown() > 0);
        // Progress is shown before the whole track arrives.
        assertTrue(progressShown() < AUDIO.length);
        release.countDown();
        host.run();

        assertEquals(track, received("DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(track, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(track).status);
        assertTrue(service.isCached(track));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(track)).toPath()));
        // AUTOPLAY with AUTOPLAY_INTENT should fire the pending broadcast once the track is
        // downloaded.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(CACHE, received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void cachedTrackIsNotFetchedAgain() {
        String track = url + "track.mp3";
        assertTrue(service.download(track, false, false, null));
        host.run();
        broadcasts.clear();

        assertTrue(service.download(track, false, false, null));
        host.run();

        // One request in all: the second download call answers ALREADY_IN_CACHE instead of
        // fetching again.
        assertEquals(1, requests.get());
        assertEquals(track, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void offlineOrEmptyUriStartsNoDownload() {
        host.setOnline(false);
        // Offline, downloadDefault returns false without starting anything, and an empty URI is
        // refused once back online.
        assertFalse(service.downloadDefault(url + "track.mp3"));
        host.setOnline(true);
        assertFalse(service.downloadDefault(""));
        host.run();

        assertEquals(0, requests.get());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void failedDownloadsReportAnErrorForTheirUri() throws IOException {
        // Binding and closing a socket gives a port that was just freed, so the third download's
        // connection is expected to fail.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        String[] tracks = {url + "missing.mp3", url + "page.mp3",
                "http://localhost:" + closed.getLocalPort() + "/track.mp3"};
        for (String track : tracks) {
            service.downloadDefault(track);
        }
        host.run();

        List<Intent> errors = received("ERROR");
        // One ERROR per URI, in the order the downloads were requested.
        assertEquals(3, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        for (int i = 0; i < tracks.length; i++) {
            // An ERROR names its URI in FILE, not FROM_URI, and leaves no file behind.
            assertEquals(tracks[i], errors.get(i).getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(tracks[i]).status);
            assertFalse(new File(service.getFilePath(tracks[i])).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String track = url + "slow.mp3";
        service.downloadDefault(track);
        // Waits until the slow download is under way, so the cancel reaches a running download.
        host.runUntil(() -> service.getItem(track).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(track);
        // The cancel's start command is handed on before release, while the server still holds
        // back the second half.
        host.startNext();
        release.countDown();
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(track).status);
        assertFalse(new File(service.getFilePath(track)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteActionRemovesTheCachedFile() {
        String track = url + "track.mp3";
        service.downloadDefault(track);
        host.run();
        File file = new File(service.getFilePath(track));
        assertTrue(file.exists());

        app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", track));
        host.run();

        assertFalse(file.exists());
        assertEquals(track, received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached(track));
        // A second delete of the same track reports false.
        assertFalse(service.deleteCachedFile(track));
    }

    @Test
    public void deleteEndingAfterASwitchMarksItsOwnCache() {
        String track = url + "track.mp3";
        service.downloadDefault(track);
        host.run();
        assertTrue(service.deleteCachedFile(track));
        // The switch is made before host.run, so the delete ends after CACHE stopped being
        // current; OTHER must not gain the item and CACHE must still record the deletion.
        service.switchCache(OTHER);
        host.run();
        assertFalse(service.hasItem(track));

        service.switchCache(CACHE);
        host.run();
        assertFalse(service.isCached(track));
    }

    @Test
    public void savedCacheIsLoadedBackFromItsFile() {
        String track = url + "track.mp3";
        service.setItem(track, 40, CacheItem.Status.CANCELLED);
        // ONLY_IF_CHANGED saves the first time after setItem, skips the second since nothing
        // changed, and a save without the flag writes again.
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(1, received("SAVED").size());
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(1, received("SAVED").size());
        app.startService(action("SAVE_CACHE"));
        host.run();
        assertEquals(2, received("SAVED").size());

        service.switchCache(OTHER);
        host.run();
        // as in a new process: the map in memory is gone, so the switch back reads the file
        AudioCacheService.putCache(CACHE, null);
        service.switchCache(CACHE);
        host.run();

        assertEquals(CACHE, received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(track).status);
        assertEquals(40, service.getItem(track).percentComplete);

        broadcasts.clear();
        // Loading a file that does not exist gives an ERROR whose FILE extra is empty.
        app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        host.run();
        assertEquals("", received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void changeMadeWhileSavingIsSavedNext() throws Exception {
        String track = url + "track.mp3";
        service.setItem(track, 40, CacheItem.Status.CANCELLED);
        app.startService(action("SAVE_CACHE"));
        host.startNext();
        // the saver waits for the map while it starts, then writes the file; its SAVED waits on
        // the main looper
        synchronized (AudioCacheService.getCache(CACHE)) {
            host.startNext();
        }
        // Runs the saver's own looper so the file is written before the change below.
        shadowOf(host.worker("AudioCacheSaver")).idle();
        // Lets the clock move at least a millisecond past the save, so the change comes strictly
        // after it.
        Thread.sleep(2);
        service.setStatus(track, CacheItem.Status.QUEUED);
        host.run();
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();

        // Reading the file back shows the ONLY_IF_CHANGED save counted the change made during the
        // first save.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.load(app, CACHE).getStatus(track));
    }

    @Test
    public void damagedCacheFileGivesAnError() throws IOException {
        // A file that is not a saved cache; loading it must give one ERROR and no LOADED.
        try (FileOutputStream out = app.openFileOutput(OTHER, Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", OTHER));
        host.run();
        assertEquals(1, received("ERROR").size());
        assertTrue(received("LOADED").isEmpty());
    }

    @Test
    public void otherCacheFileIsMergedOnceAndDeleted() throws IOException {
        String mine = url + "mine.mp3";
        String theirs = url + "theirs.mp3";
        service.setStatus(mine, CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemWithStatus(theirs, 100, CacheItem.Status.DOWNLOADED);
        // Writes another map into the OTHER file for loadIfAvailable to merge into the current
        // cache.
        AudioCacheSaver.save(app, OTHER, other);

        service.loadIfAvailable(OTHER);
        host.run();

        assertTrue(service.hasItem(mine));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(theirs).status);
        assertFalse(app.getFileStreamPath(OTHER).exists());
        service.loadIfAvailable(OTHER);
        // With the OTHER file deleted, a second loadIfAvailable starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedInThatFile() throws IOException {
        String track = url + "track.mp3";
        service.downloadDefault(track);
        // Switching before the download runs: the result is expected in CACHE's saved file, not in
        // OTHER's map.
        service.switchCache(OTHER);
        host.run();

        assertEquals(track, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached(track));
        assertTrue(AudioCacheLoader.load(app, CACHE).isCached(track));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemStateChangesThroughTheBinderAndSetItem() {
        String track = url + "track.mp3";
        app.startService(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", track)
                .putExtra(EXTRA + "PERCENT_COMPLETE", 10).putExtra(EXTRA + "STATUS", "QUEUED"));
        host.run();
        assertEquals(10, service.getItem(track).percentComplete);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(track).status);

        service.setStatus(track, CacheItem.Status.DOWNLOADING);
        service.setProgress(track, 60);
        service.setDownloaded(track, true);
        // setDownloaded without a path is not cached, while setProgress and setStatus are seen at
        // once, before host.run.
        assertFalse(service.isCached(track));
        assertEquals(60, service.getItem(track).percentComplete);
        host.run();

        List<Intent> changes = received("STATUS_CHANGE");
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        // STATUS_CHANGE names its track in FILE and comes in the order of the changes.
        assertEquals(track, changes.get(1).getStringExtra(EXTRA + "FILE"));
    }
}
