/*
 * Drives AudioplayerActivity under Robolectric against a loopback HTTP server started for each
 * test, checking playlist creation and reload, the download and playback of a tapped track, load
 * errors, and the long-press tag dialog. Each test starts the activity with start(), which also
 * runs the services it starts through the ServiceHost, and then acts on the track list through
 * tap() or longPress(). The audio cache entry and the current playlist are static and survive
 * between tests, so setUp clears both before anything starts. tearDown puts back the temp
 * directory and the online flag that a test may change.
 */
package com.garvalio.badbny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Body the server sends for every path not starting with /missing; the download test compares
     * the cached file byte for byte against it.
     */
    private static final byte[] AUDIO = "RIFF placeholder audio".getBytes();
    /**
     * URL of the first track in the app's playlist; the tag tests register metadata and exceptions
     * under it, and the track_info message ends with it.
     */
    private static final String FIRST = "http://localhost:8080/first.wav";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Value of java.io.tmpdir before the test, restored in tearDown.
     */
    private String tmpdir;
    private HttpServer server;
    private String url;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        // the audio cache's folder is in java.io.tmpdir, which Android points at the app's cache
        tmpdir = System.getProperty("java.io.tmpdir");
        // Points the temp directory at this test's TemporaryFolder, so downloaded files land under
        // it and are removed with it.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // Both the cache and the current playlist outlive a single test; clearing them makes
        // start() build them again instead of reusing the last test's.
        AudioCacheService.putCache(AudioplayerActivity.CACHE_FILE, null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system pick a free loopback port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // Length -1 sends the 404 with no body, and the activity reports it as HTTP 404
                // Not Found.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        // Base URL with the chosen port; serve() appends a file name to it.
        url = "http://localhost:" + server.getAddress().getPort() + "/";
        host = new ServiceHost(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // failedLoadShowsItsMessage switches the host offline; restoring it here keeps later tests
        // online even when that test stops midway.
        host.setOnline(true);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Launches the activity as Android does, and runs what it starts. */
    private ActivityController<AudioplayerActivity> start() {
        // setup() takes the activity through create, start, resume and visibility, as a launch
        // does.
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.run();
        return controller;
    }

    private static ListView list(AudioplayerActivity activity) {
        return (ListView) activity.findViewById(R.id.tracks);
    }

    private static List<Object> titles(AudioplayerActivity activity) {
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            titles.add(list(activity).getAdapter().getItem(i));
        }
        return titles;
    }

    private static String status(AudioplayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /** Gives the first track of the current playlist this test server's file. */
    private AudioItem serve(String name) {
        // The name picks the server's answer: a path starting with missing gets 404, and any other
        // path gets AUDIO.
        AudioItem track = new AudioItem("Served track", url + name, "", "speech");
        AudioplayerPlaylistManager.getCurrentPlaylist().tracks.set(0, track);
        return track;
    }

    private void tap(AudioplayerActivity activity) {
        // Clicks position 0, which serve() has replaced, without a view; running the host
        // afterwards lets the download finish before the asserts.
        list(activity).performItemClick(null, 0, 0);
        host.run();
    }

    private static void longPress(AudioplayerActivity activity) {
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 0, 0);
        // Idling runs what the long press posted to the main thread, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForTimeout() {
        // Moves the main looper's clock forward by the track info timeout, so any task delayed by
        // that much runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndASecondLoadsIt() {
        ActivityController<AudioplayerActivity> first = start();
        assertEquals(List.of("First track", "Second track"), titles(first.get()));
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
        assertNotNull(AudioCacheService.getCache(AudioplayerActivity.CACHE_FILE));
        // NetworkChecker is registered: Android's connectivity broadcast reaches it
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection; the broadcast then reaches the registered
        // receiver once the looper is idled.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NetworkChecker.isOnline());
        first.destroy();

        // With the static playlist cleared, the second start has to read back the file the first
        // one saved, and the FRESH status confirms it did.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        ActivityController<AudioplayerActivity> second = start();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(app));
        assertEquals(List.of("First track", "Second track"), titles(second.get()));
    }

    @Test
    public void tappedTrackIsDownloadedAndPlayed() throws Exception {
        AudioplayerActivity activity = start().get();
        serve("track.wav");
        // as a device's decoder reads the downloaded file
        File file = new File(new File(folder.getRoot(), "audio"), "track.wav");
        // Without media info for this path the shadow player cannot prepare the file; 1000 is the
        // duration in milliseconds and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        tap(activity);

        // The cached file must hold exactly the served bytes, and the player must have reached
        // STARTED on it.
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
        assertEquals("Playing Served track", status(activity));
    }

    @Test
    public void failedLoadShowsItsMessage() {
        AudioplayerActivity activity = start().get();
        serve("missing.wav");
        host.setOnline(false);
        tap(activity);
        // Offline, the status shows the offline text rather than the server's 404.
        assertEquals(activity.getString(R.string.status_offline), status(activity));

        host.setOnline(true);
        tap(activity);
        // Back online, the same tap reaches the server and its 404 becomes the status; a failed
        // download leaves no player behind.
        assertEquals("HTTP 404 Not Found", status(activity));
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void longPressShowsTheTracksTags() {
        // Metadata is registered for the first track's URL before start, so the lookup started by
        // the long press finds the artist, album and genre.
        ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Garvalio");
        ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholders");
        ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        AudioplayerActivity activity = start().get();

        longPress(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The fourth format argument stays empty because nothing is registered for it, and the URL
        // comes last.
        assertEquals(activity.getString(R.string.track_info, "Garvalio", "Placeholders", "Speech", "", FIRST),
                shadowOf(dialog).getMessage().toString());
        assertEquals("First track", shadowOf(dialog).getTitle().toString());
        // After the timeout the same dialog is still the latest one, so an answered lookup is not
        // replaced by the fallback.
        waitForTimeout();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // trackInfoShown is true while the dialog is up, and it is cleared once the dismissal has
        // been processed.
        assertTrue(activity.trackInfoShown);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.trackInfoShown);
    }

    @Test
    public void lookupThatDoesNotAnswerShowsTitleAndUrl() {
        AudioplayerActivity activity = start().get();
        // the lookup never answers
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });

        longPress(activity);
        // Once the timeout passes, a dialog is shown with only the title and the URL, and all four
        // tag arguments are empty.
        waitForTimeout();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("First track", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.track_info, "", "", "", "", FIRST),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void failedLookupShowsTheToastAlone() {
        // The retriever throws for this source, so the lookup fails instead of answering.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FIRST),
                new IllegalArgumentException("unreadable"));
        AudioplayerActivity activity = start().get();

        longPress(activity);
        waitForTimeout();

        // Only the toast appears, and no dialog is left marked as shown.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoShown);
    }
}
