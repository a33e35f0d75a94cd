/*
 * Playlist broadcasts from AudioplayerPlaylistManager decide whether the screen expands a base
 * playlist or lists the current one's titles. A tap sends the track's URL through LoadListener
 * against the bound AudioCacheService and ends in playLoaded, which replaces the single
 * MediaPlayer. A long press starts a background tag lookup and a ten-second handler timeout side
 * by side. Whichever finishes first fills the info fields, cancels the other and rebuilds dialog
 * 2. The static helper classes reach back through their player reference to share lastLoadError,
 * trackInfoShown and the info fields. onCreate registers receivers before starting the services
 * whose broadcasts they hear, and onDestroy undoes each registration.
 */
package com.garvalio.badbny;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's screen: the playlist's tracks and a status line. At its start it loads the playlist
 * (or expands it from the app's arrays) and switches the audio cache to the app's file; a tap
 * plays a track, downloading it into the cache first; a long press shows the track's tags.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The same name is passed to the manager to load and, after expanding, to save, so a later
     * start finds the file that expansion wrote.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Handed to switchCache as soon as the binding connects.
     */
    static final String CACHE_FILE = "audio_cache";
    /**
     * How long the track info lookup may take before the title and URL are shown alone.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Cleared before each load, set by TrackLoadListener for status codes -3 and -1, and read by
     * playTrack's completion runnable.
     */
    String lastLoadError;
    /**
     * These fields are filled by TrackInfoDisplay or TrackInfoTimeout just before buildInfoText
     * and showDialog(2); infoTitle becomes the alert's title.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * onCreateDialog builds dialog 2 only while this is true; dismissing that dialog sets it back
     * to false.
     */
    boolean trackInfoShown;
    /**
     * At most one player is kept: each play releases the previous one, and onDestroy releases the
     * last.
     */
    MediaPlayer mediaPlayer;

    /**
     * Message of dialog 2, assembled by buildInfoText from the info fields.
     */
    private String infoText;
    /**
     * Null until the binding connects and again after a disconnect, so playTrack and showTrackInfo
     * test it before use.
     */
    private AudioCacheService cacheService;
    private NetworkChecker networkChecker;
    private ListView trackList;
    private TextView statusLine;
    /**
     * Bound to the main looper so the timeout runs on the UI thread, where dialogs may be changed.
     */
    private final Handler infoHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout and running lookup of the latest request; stopTrackInfo removes the one
     * and cancels the other.
     */
    private Runnable infoTimeout;
    private TrackInfoLookup infoLookup;

    /**
     * The binder is cast to ServiceBinder to reach the service object directly; the cast is
     * unchecked because the type argument is erased.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Switching right on connect points the cache at this app's file before any tap can
            // use it.
            cacheService.switchCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Hears AudioplayerPlaylistManager: a playlist that was not loaded is expanded from the app's
     * arrays; a loaded or expanded one is shown; an error is told in the status line.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the manager's name prefix so the rest, such as "broadcast.ERROR", can be
            // compared; the two actions not tested here, LOADED and EXPANDED, both fall through to
            // showTracks.
            String broadcast = intent.getAction().substring(AudioplayerPlaylistManager.getNamePrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                expandPlaylist();
            } else if ("broadcast.ERROR".equals(broadcast)) {
                statusLine.setText(getString(R.string.playlist_error,
                        intent.getStringExtra("com.garvalio.badbny.PlaylistManager.extra.STATUS")));
            } else {
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusLine = (TextView) findViewById(R.id.status);
        trackList = (ListView) findViewById(R.id.tracks);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes the current playlist's tracks directly, which holds
                // because showTracks adds titles in track order.
                playTrack(AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(position));
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(position));
                return true;
            }
        });

        // Android sends CONNECTIVITY_ACTION only to registered receivers.
        networkChecker = new NetworkChecker();
        registerReceiver(networkChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // All four actions share the manager's prefix plus "broadcast.", matching the names
        // onReceive compares after stripping the prefix.
        String prefix = AudioplayerPlaylistManager.getNamePrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Starting the service as well as binding keeps it running on its own terms; the binding
        // only supplies the direct reference.
        startService(new Intent("com.garvalio.badbny.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The playlist load is started last, after playlistReceiver is registered, so its result
        // broadcast is heard.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Each registration and binding made in onCreate is undone here, and the current player's
        // resources are freed.
        unregisterReceiver(networkChecker);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Makes a base playlist the current one and has the manager expand it from the app's arrays
     * and save it, so that a later start loads the saved file.
     */
    private void expandPlaylist() {
        // The base playlist carries only an id and title from resources; it is made current before
        // the expand request is sent.
        AudioplayerPlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        String extra = "com.garvalio.badbny.PlaylistManager.extra.";
        // The four array resource IDs feed the expansion, and SAVE_AFTER_EXPANDING with
        // PLAYLIST_FILE asks for the result to be written to the file that the next start loads.
        startService(new Intent(AudioplayerPlaylistManager.getNamePrefix() + "action.EXPAND", null, this,
                AudioplayerPlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", PLAYLIST_FILE)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks() {
        // Titles are added in track order, so an adapter position equals the track's index in the
        // playlist.
        List<String> titles = new ArrayList<>();
        for (AudioItem track : AudioplayerPlaylistManager.getCurrentPlaylist().tracks) {
            titles.add(track.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Loads the track through the audio cache; a failed load shows lastLoadError.
     */
    private void playTrack(AudioItem item) {
        // A tap before the service has bound does nothing.
        if (cacheService != null) {
            // Cleared first so an error left over from an earlier load is not shown for this one.
            lastLoadError = null;
            // The runnable writes lastLoadError to the status line only when TrackLoadListener set
            // it; when it is still null the status line is left unchanged.
            new LoadListener(this, item.url, new TrackLoadListener(this, item), new Runnable() {
                @Override
                public void run() {
                    if (lastLoadError != null) {
                        statusLine.setText(lastLoadError);
                    }
                }
            }).load(cacheService);
        }
    }

    private void playLoaded(AudioItem item, LoadResult result) {
        // Releasing before replacing keeps one native player alive at a time.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            // prepare blocks until the file is ready; on an IOException the exception text
            // replaces the status line, and the player remains in mediaPlayer until the next play
            // or onDestroy releases it.
            mediaPlayer.setDataSource(result.path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            statusLine.setText(getString(R.string.status_playing, item.title));
        } catch (IOException e) {
            statusLine.setText(e.toString());
        }
    }

    /**
     * Shows dialog 3 while a lookup reads the track's tags, from the cached file when there is
     * one; the answer that comes first (the tags, a failure, or the timeout) is shown.
     */
    private void showTrackInfo(AudioItem item) {
        // Clears the previous request's timeout and lookup so neither can act on this one.
        stopTrackInfo();
        showDialog(3);
        infoTimeout = new TrackInfoTimeout(this, item);
        // The 10000 ms timeout is posted before the lookup starts; TrackInfoDisplay and
        // TrackInfoTimeout each call stopTrackInfo, so whichever runs first cancels the other.
        infoHandler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        String source = item.url;
        // A cached track is read from its local file; otherwise the URL is passed on and opened
        // over the network in doInBackground.
        if (cacheService != null && cacheService.isCached(item.url)) {
            source = cacheService.getFilePath(item.url);
        }
        infoLookup = new TrackInfoLookup(new TrackInfoDisplay(this, item));
        infoLookup.execute(source);
    }

    private void stopTrackInfo() {
        infoHandler.removeCallbacks(infoTimeout);
        if (infoLookup != null) {
            infoLookup.cancel(true);
        }
    }

    private void buildInfoText() {
        // Fills the track_info resource in the order artist, album, genre, comment, URL; both
        // TrackInfoDisplay and TrackInfoTimeout set infoComment to "".
        infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress shown during a lookup; dialog 2 is the info alert.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Managed dialogs are cached per id, so callers call removeDialog(2) before showDialog(2)
        // to make this run again with the new text; when trackInfoShown is false the super call
        // handles the id.
        if (id == 2 && trackInfoShown) {
            AlertDialog info = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    trackInfoShown = false;
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads a track's tags off the main thread and hands them to the callback, or shows the
     * failure toast when the reading throws.
     */
    private final class TrackInfoLookup extends AsyncTask<String, Void, TrackInfo> {
        /**
         * Set on the background thread and read in onPostExecute on the main thread; AsyncTask
         * makes the background writes visible there.
         */
        private final TrackInfoCallback callback;
        private boolean failed;

        TrackInfoLookup(TrackInfoCallback callback) {
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(String... source) {
            // The retriever is closed by try-with-resources whether reading succeeds or throws.
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                // The "http" prefix covers both http and https sources, which use the overload
                // taking a header map; anything else is read as a local path.
                if (source[0].startsWith("http")) {
                    retriever.setDataSource(source[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(source[0]);
                }
                TrackInfo info = new TrackInfo();
                // Only artist, album and genre are read, and tag turns a missing tag into "".
                info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                return info;
            } catch (RuntimeException | IOException e) {
                failed = true;
                return null;
            }
        }

        private String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // On failure the timeout is removed and only the toast appears; dialog 2 is not
            // opened.
            if (failed) {
                stopTrackInfo();
                new TrackInfoFailure(AudioplayerActivity.this).run();
            } else {
                callback.onTrackInfo(info);
            }
        }
    }

    /**
     * Bridges LoadListener back to the activity: a loaded result is played, and a status message
     * is kept only for codes -3 and -1, while others are ignored.
     */
    static final class TrackLoadListener implements LoadListener.ItemLoadListener {
        final AudioplayerActivity player;
        final AudioItem item;

        TrackLoadListener(AudioplayerActivity player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onItemLoaded(LoadResult result) {
            this.player.playLoaded(this.item, result);
        }

        @Override
        public final void onLoadStatus(String message, int code) {
            if(code == -3 || code == -1) {
                this.player.lastLoadError = message;
            }

        }
    }

    /**
     * Closes the progress dialog, cancels the timeout and fills the info fields; a null result
     * yields empty artist, album and genre.
     */
    static final class TrackInfoDisplay implements TrackInfoCallback {
        final AudioplayerActivity player;
        final AudioItem item;

        TrackInfoDisplay(AudioplayerActivity player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.player.removeDialog(3);
            this.player.stopTrackInfo();
            this.player.infoTitle = this.item.title;
            if(info != null) {
                this.player.infoArtist = info.artist;
                this.player.infoAlbum = info.album;
                this.player.infoGenre = info.genre;
            } else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoGenre = "";
            }

            this.player.infoComment = "";
            this.player.infoUrl = this.item.url;
            this.player.buildInfoText();
            this.player.trackInfoShown = true;
            // Removing first forces onCreateDialog to rebuild the alert with the new title and
            // text.
            this.player.removeDialog(2);
            this.player.showDialog(2);
        }
    }

    /**
     * Runs after TRACK_INFO_TIMEOUT_MILLIS when no lookup answer has arrived: cancels the lookup
     * so its result cannot open a second alert, then shows the title and URL with empty tags.
     */
    static final class TrackInfoTimeout implements Runnable {
        final AudioplayerActivity player;
        final AudioItem item;

        TrackInfoTimeout(AudioplayerActivity player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            this.player.stopTrackInfo();
            this.player.removeDialog(2);
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
            this.player.infoComment = "";
            this.player.infoUrl = this.item.url;
            this.player.buildInfoText();
            this.player.trackInfoShown = true;
            this.player.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows a toast, leaving the info fields as they were.
     */
    static final class TrackInfoFailure implements Runnable {
        final AudioplayerActivity player;

        TrackInfoFailure(AudioplayerActivity player) {
            this.player = player;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
