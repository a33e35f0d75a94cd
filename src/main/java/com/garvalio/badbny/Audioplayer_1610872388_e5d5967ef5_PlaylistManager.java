/*
 * Runs playlist loading, expanding and saving as queued background work: each LOAD, EXPAND or SAVE
 * intent is handled in turn on the IntentService worker thread, while a CANCEL intent is acted on
 * at once in onStartCommand. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static getters can report progress to other components without a
 * reference to the service. The loaded or expanded playlist is kept in a static field shared with
 * callers. Outcomes are announced through LocalBroadcastManager with intents whose actions start
 * with the shared prefix and carry the file name, playlist id or status name as extras.
 */
package com.garvalio.badbny;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610872388_e5d5967ef5_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must use the prefixed form.
     */
    private final static String ACTION_PREFIX = "com.garvalio.badbny.Audioplayer_1610872388_e5d5967ef5.PlaylistManager.";
    /**
     * Preference file that holds the last status under the key STATUS; this service writes it and
     * the static status getters read it.
     */
    private final static String PREFS_NAME = "com.garvalio.badbny.Audioplayer_1610872388_e5d5967ef5.PlaylistManager";
    private final static String EXTRA_FILENAME = "com.garvalio.badbny.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.garvalio.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.garvalio.badbny.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalio.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_FILES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * is never reset, so once set, later LOAD and EXPAND work in the same service instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, whether for a load or a save, so a cancel or onDestroy acts
     * on the operation in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this service instance and can be read or replaced by other
     * classes; LOAD sets it, EXPAND reads it and then swaps in the expanded copy, and SAVE writes
     * it out.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the stored preference, and the
     * broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    /**
     * Lets receivers build the same action names that the broadcasts here use.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1610872388_e5d5967ef5_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1610872388_e5d5967ef5_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast helper relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loading or saving loader is marked CANCELLED, except while status is SAVING, when it
        // is left alone so a save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread before the intent
        // is queued, whereas onHandleIntent would only see it after the current job. The intent
        // still goes to super and is queued, and the queued copy does nothing.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status from preferences rather than the field, so it works without a running
     * service; it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * EXPANDING counts as loading too, so callers treat an expansion like a load in progress.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means a save or an expansion is under way; plain LOADING does not count.
     */
    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audioplayer_1610872388_e5d5967ef5_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            // load playlist
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
            final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            // A null or empty name fails at once with ERROR_LOADING; when the name is null, the
            // error broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
                // invalid filename
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // loadPlaylist sets the outcome status itself (FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING) and returns null in every case but FRESH, including a cancelled
                // load.
                final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                // Any cancel signal overrides the result: the service flag, a cancelled loader, or
                // a cancelled expander left from an earlier expansion in this instance.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // inform listeners that playlist was loaded
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load keeps
                        // the previous one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // inform listeners that playlist was not loaded successfully
                        final Intent notloadedIntent = new Intent();
                        notloadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The receiver learns the reason from the status name, for example STALE
                        // when the file is older than the allowed age.
                        notloadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notloadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notloadedIntent);
                    }
                } else {
                    // Status is set before broadcasting because broadcastError copies the current
                    // status into its STATUS extra.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            // expand playlist, optionally saving it afterwards
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the static field, so the expansion works on one playlist even if
            // setCurrentPlaylist is called meanwhile.
            final Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist != null) {
                final String origPlaylistId = originalPlaylist.id;
                // Each resource ID is passed directly to getStringArray, so all four extras must
                // name string-array resources; 0 is only the value used when an extra is missing.
                final int songfilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int songtitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int defaultdescrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the SAVE_AFTER_EXPANDING flag and a name that is not empty; a null
                // name still passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point ends the job with CANCELLED_EXPANDING,
                // reported against the original playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so a CANCEL or onDestroy on the
                        // main thread can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            final String[] sourceFiles = resources.getStringArray(songfilesResId);
                            final String[] sourceTitles = resources.getStringArray(songtitlesResId);
                            final String[] trackDescrs = resources.getStringArray(defaultdescrsResId);
                            final String[] trackTypes = resources.getStringArray(tracktypesResId);
                            final Playlist.PlaylistExpander activeExpander = expander;
                            activeExpander.description = originalPlaylist.description;
                            activeExpander.language = originalPlaylist.language;
                            activeExpander.author = originalPlaylist.author;
                            activeExpander.copyright = originalPlaylist.copyright;
                            expandedPlaylist = activeExpander.expand(sourceFiles, sourceTitles, trackDescrs, trackTypes).build();
                        }
                    }
                }
                // A null expander means no expansion took place; a null result then gives
                // ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        // On success the original is handed to AudioService and the static current
                        // playlist becomes the expanded one, so both versions stay reachable.
                        setStatus(PlaylistStatus.EXPANDED);
                        // remember original playlist
                        AudioService.setOriginalPlaylist(originalPlaylist);
                        if (expandedPlaylist != null) {
                            // inform listeners that playlist was expanded
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            // This broadcast names the expanded playlist's id, whereas the error
                            // broadcasts below name the original's.
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // save playlist
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // A cancelled expander means its result is discarded, even if one was built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            } else {
                // error: no playlist loaded before expanding
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // No playlist was loaded yet, so the error carries neither a filename nor an id.
                broadcastError(null, null);
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            // save current playlist
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing name becomes ERROR_SAVING inside savePlaylist.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Loads the file through a new PlaylistLoader and judges freshness from the loader's
     * timestamp. Example: with the one-day default and a file saved two hours earlier, age =
     * 7,200,000 ms ≤ 86,400,000, so it is FRESH, is turned into a Playlist and is handed to
     * AudioService; a file saved two days earlier gives STALE and null. A timestamp in the future
     * gives a negative age, which is STALE unless the limit is 0 or less. A load that is cancelled
     * but not failed sets no status and returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count towards the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long playlistAge = now - loader.timestamp;
                    if (maxPlaylistAge <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setLoadedPlaylist(playlist);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader wrapping the playlist, which replaces the loader field so cancel
     * and onDestroy see the save. Success sets SAVED and broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty name, or an IOException gives ERROR_SAVING plus an error broadcast
     * carrying the name.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * All status changes go through here, so the field and the stored preference are changed
     * together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // inform listeners that playlist was saved
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatusPref(final String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a getStatus call made right afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the status at send time, so callers set the failure status first; the
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errsavedIntent = new Intent();
        errsavedIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errsavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errsavedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errsavedIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errsavedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errsavedIntent);
    }
}
