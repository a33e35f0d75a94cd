/*
 * Exercises AudioplayerPlaylistManager as a started service. Each test sends action intents
 * through the app and lets the ServiceHost run them. It then checks the broadcasts sent, the
 * status getStatus reads back, the file written and the current playlist. setUp listens for the
 * manager's five broadcast names and sets a small known playlist as current, which EXPAND fills
 * with tracks from the app's resource arrays. Tests chain actions whose state carries over, such
 * as expanding and saving a file that a later load must read, or cancelling while the worker is
 * held.
 */
package com.garvalio.badbny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    private static final String FILE = "playlist.json";
    /**
     * Prefix of the extra keys the manager reads and writes, joined to names such as FILENAME,
     * STATUS or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.garvalio.badbny.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received since setUp or the last clear(), in order.
     */
    private List<Intent> broadcasts;
    private ServiceHost host;
    private Playlist base;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        // Listens for the five broadcast names under the manager's broadcast prefix; received()
        // reduces each one to its bare name.
        broadcasts = host.listen(AudioplayerPlaylistManager.getNamePrefix() + "broadcast.", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        base = new Playlist("main", "Main playlist");
        base.description = "Tracks of the app";
        base.imageUrl = "http://localhost:8080/cover.png";
        base.author = "Garvalio";
        base.category = "Speech";
        // EXPAND adds the resource tracks to this playlist, so the expansion test compares against
        // base with those two tracks appended.
        AudioplayerPlaylistManager.setCurrentPlaylist(base);
    }

    private Intent action(String name) {
        // The intent names the manager class explicitly, so startService reaches it; its action is
        // the prefix, then action., then the name.
        return new Intent(AudioplayerPlaylistManager.getNamePrefix() + "action." + name, null, app,
                AudioplayerPlaylistManager.class);
    }

    /** EXPAND as the activity sends it: the app's four arrays. */
    private Intent expand(String fileName) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so a full action name becomes just PLAYLIST_SAVED
            // or ERROR.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private PlaylistStatus status() {
        return AudioplayerPlaylistManager.getStatus(app);
    }

    /**
     * A loaded playlist is a new object, so identity cannot be checked; this compares field by
     * field instead, and the tracks by title, URL, description and type in order.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.imageUrl, actual.imageUrl);
        assertEquals(expected.author, actual.author);
        assertEquals(expected.category, actual.category);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem track = expected.tracks.get(i);
            assertEquals(track.title, actual.tracks.get(i).title);
            assertEquals(track.url, actual.tracks.get(i).url);
            assertEquals(track.description, actual.tracks.get(i).description);
            assertEquals(track.trackType, actual.tracks.get(i).trackType);
        }
    }

    /**
     * Holds the manager's worker while the work and a CANCEL are started, so that the cancel meets
     * work that is running in the service.
     */
    private void cancelWhileRunning(Intent work) {
        // Has the manager created first, so that its worker looper exists and can be paused before
        // any work reaches it.
        host.get(AudioplayerPlaylistManager.class);
        Looper worker = host.worker("Audioplayer_1610735277_8aeae76f4c_PlaylistManager");
        shadowOf(worker).pause();
        app.startService(work);
        app.startService(action("CANCEL"));
        // The two startNext calls hand over the work and then the CANCEL while the worker is
        // paused, so the work can only begin after the cancel has arrived.
        host.startNext();
        host.startNext();
        shadowOf(worker).unPause();
        // Unpausing and running lets the work meet the cancel and end with a cancelled status and
        // an ERROR broadcast.
        host.run();
    }

    @Test
    public void expandsTheAppsTracksAndSavesThem() {
        app.startService(expand(FILE));
        host.run();

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals("main", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The first broadcast carries the playlist id and the second the name of the file saved
        // to.
        assertEquals(FILE, broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        base.tracks.add(new AudioItem("First track", "http://localhost:8080/first.wav",
                "A short spoken placeholder", "speech"));
        base.tracks.add(new AudioItem("Second track", "http://localhost:8080/second.wav",
                "Another short spoken placeholder", "speech"));
        assertSamePlaylist(base, expanded);
        // Expansion hands this same object to AudioService, not an equal one.
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void loadsTheSavedPlaylist() {
        app.startService(expand(FILE));
        host.run();
        Playlist saved = AudioplayerPlaylistManager.getCurrentPlaylist();
        // Clearing both the current playlist and the broadcasts leaves the load as the only source
        // of either.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();

        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, FILE));
        host.run();

        // A load within the age limit ends FRESH and sets a current playlist equal in content to
        // the one saved.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("main", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSamePlaylist(saved, AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void missingStaleOrDamagedFileIsNotLoaded() throws Exception {
        // A file that does not exist ends NOT_FOUND, which is also sent in the STATUS extra of
        // PLAYLIST_NOT_LOADED.
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, "missing.json"));
        host.run();
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        app.startService(expand(FILE));
        host.run();
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed next, so that
        // load ends STALE.
        Thread.sleep(5);
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        host.run();
        assertEquals(PlaylistStatus.STALE, status());

        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A first line that parses as a timestamp, followed by a line that is not a playlist,
            // makes the load end ERROR_LOADING.
            out.write("{\"timestamp\":1}\nnot a playlist\n".getBytes());
        }
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, FILE));
        host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Neither the stale load nor the failed one replaced the playlist the expansion set as
        // current.
        assertSame(expanded, AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void savingOrExpandingWithoutAPlaylistOrNameFails() {
        // An empty file name fails the save even though a current playlist exists.
        app.startService(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
        host.run();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        app.startService(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        host.run();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // With no current playlist the save fails and writes no file.
        assertFalse(app.getFileStreamPath(FILE).exists());

        app.startService(expand(FILE));
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // Each of the three failures sends one ERROR broadcast, and the last one carries
        // ERROR_EXPANDING.
        assertEquals(List.of("ERROR", "ERROR", "ERROR"), received());
        assertEquals("ERROR_EXPANDING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningLoadAndExpansion() {
        // Expanding first leaves a saved file for the cancelled load to read.
        app.startService(expand(FILE));
        host.run();
        broadcasts.clear();

        cancelWhileRunning(AudioplayerPlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        cancelWhileRunning(expand(FILE));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Each cancellation sends one ERROR broadcast, and neither sends a success broadcast.
        assertEquals(List.of("ERROR", "ERROR"), received());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // Before anything is stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        PlaylistStatus[] stored = {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING,
                PlaylistStatus.SAVED};
        // Row i gives the expected answers of isLoadingOrExpanding, isSavingOrExpanding and
        // isExpanding for stored[i]; EXPANDING is the only status for which all three hold.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false},
                {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status straight into the manager's preferences under STATUS; commit()
            // finishes the write before the queries read it back.
            app.getSharedPreferences("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager", 0)
                    .edit().putString("STATUS", stored[i].name()).commit();
            assertEquals(stored[i], status());
            assertEquals(expected[i][0], AudioplayerPlaylistManager.isLoadingOrExpanding(app));
            assertEquals(expected[i][1], AudioplayerPlaylistManager.isSavingOrExpanding(app));
            assertEquals(expected[i][2], AudioplayerPlaylistManager.isExpanding(app));
        }
    }
}
