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

import static com.garvalio.badbny.PlaylistStatus.*;

/**
 * A playlist loading/expanding service.
 */
public class Audioplayer_1610873466_406c6e99d1_PlaylistManager extends IntentService {
    /**
     * Actions
     */
    // Load a playlist file.
    private static final String ACTION_LOAD = "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.action.LOAD";
    // Expand a playlist with track metadata from resources.
    private static final String ACTION_EXPAND = "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.action.EXPAND";
    // Save a playlist to a file.
    private static final String ACTION_SAVE = "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.action.SAVE";
    // Cancel load, expand, or save.
    private static final String ACTION_CANCEL = "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.action.CANCEL";

    /**
     * Parameters
     */
    // e.g. If ACTION_LOAD, the file to load.
    public static final String EXTRA_FILENAME = "com.garvalio.badbny.PlaylistManager.extra.FILENAME";
    // e.g. If ACTION_LOAD, the oldest a file should be before being stale.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalio.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // e.g. If ACTION_EXPAND, the resource id of actual files.
    public static final String EXTRA_FILES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.FILES_RES_ID";
    // e.g. If ACTION_EXPAND, the resource id of titles.
    public static final String EXTRA_TITLES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.TITLES_RES_ID";
    // e.g. If ACTION_EXPAND, the resource id of descriptions.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // e.g. If ACTION_EXPAND, the resource id of track types.
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // If ACTION_EXPAND and it should be saved after expanding.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalio.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts
     */
    // Broadcast prefix
    public static String getActionPrefix() {
        return "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.";
    }
    // ACTION_LOAD and succeeded
    public static final String PLAYLIST_LOADED = "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // ACTION_LOAD and failed
    public static final String PLAYLIST_NOT_LOADED = "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // ACTION_EXPAND and succeeded
    public static final String PLAYLIST_EXPANDED = "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // ACTION_SAVE and succeeded
    public static final String PLAYLIST_SAVED = "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Any action and failed
    public static final String ERROR = "com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extras used by broadcasts.
     */
    // The status when a playlist wasn't loaded or an error happened.
    private static final String EXTRA_STATUS = "com.garvalio.badbny.PlaylistManager.extra.STATUS";
    // The id of the loaded or expanded playlist, or of the one an error relates to.
    private static final String EXTRA_PLAYLIST_ID = "com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID";


    // A reference to the loader so it can be cancelled.
    private volatile Playlist.PlaylistLoader fileLoader;
    // A reference to the expander so it can be cancelled.
    private volatile Playlist.PlaylistExpander expander;
    // If cancelled, don't load or expand!
    private volatile boolean cancelled;

    // The current playlist.
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    // The status of the playlist.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Create an intent to load a playlist.
     * 
     * @param context
     *            The context.
     * @param fileName
     *            The filename.
     * @return The intent.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610873466_406c6e99d1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept the file whatever its age, since any value of 0
        // or less skips the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file.
     * 
     * @param fileName
     *            File name without pathing.
     * @param maxAge
     *            How old a file can be before expired
     * @return The new playlist or null on error.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        // Creat the Loader object.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so a slow load does not add its own duration
                // to the file's age.
                long now = System.currentTimeMillis();
                // Load it.
                fileLoader.load(this, fileName);
                // Make sure it wasn't cancelled or aborted.
                if (!(fileLoader.isCancelled() || fileLoader.isAborted())) {
                    // Determine age in milliseconds.
                    long age = now - fileLoader.lastModified;
                    // If it isn't too old...
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Create the playlist from the loaded file.
                        result = fileLoader.createPlaylist(this);

                        setStatus(FRESH);

                        // The audio service is told only when the file is fresh; a stale file
                        // leaves the result null and sends no playlist there.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(STALE);
                    }
                }
                // An aborted load is an error.
                else if (fileLoader.isAborted()) {
                    setStatus(ERROR_LOADING);
                }
            }
            // It couldn't be loaded.
            catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException because it is a subclass and
                // would otherwise get the generic error status.
                setStatus(NOT_FOUND);
            }
            // Couldn't load and process it.
            catch (IOException e) {
                e.printStackTrace();

                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Get the last known status of the PlaylistManager.
     * 
     * @param context
     *            The context.
     * @return The status of the PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Status is read back from shared preferences so other components, including ones in other
        // processes, see the last value written by setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // If preferences were saved...
        SharedPreferences preferences = context.getSharedPreferences("com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Get the status.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Set the current playlist.
     * 
     * @param playlist
     *            The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610873466_406c6e99d1_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     * 
     * @param currentPlaylist
     *            The playlist.
     * @param fileName
     *            The file name.
     */
    private void savePlaylist(Playlist currentPlaylist, String fileName) {
        boolean saved = false;
        // Did we successfully load an existing playlist and do we have a file name?
        if (currentPlaylist != null && fileName != null && !"".equals(fileName)) {
            setStatus(SAVING);

            // Create the playlist loader.
            fileLoader = new Playlist.PlaylistLoader(currentPlaylist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, fileName);
                    // Report it as saved.
                    setStatus(SAVED);
                    broadcastSaved(fileName);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any failure path, including a null playlist or an empty file name, ends in ERROR_SAVING
        // plus an error broadcast.
        if (!saved) {
            setStatus(ERROR_SAVING);

            broadcastError(fileName, null);
        }
    }

    /**
     * Save status.
     * 
     * @param newStatus
     *            The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Every status change is committed at once to preferences; the in-memory field alone would
        // not be visible to the static getStatus callers.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * Indicate that the playlist was saved.
     * 
     * @param fileName
     *            The name of the file that was saved.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        // Associate the filename of the saved playlist with it.
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save status.
     * 
     * @param key
     *            The key value.
     * @param newStatus
     *            The new status.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences("com.garvalio.badbny.Audioplayer_1610873466_406c6e99d1.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save the new status.
                editor.putString(key, newStatus.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // IntentService worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Indicate that there was an error.
     * 
     * @param fileName
     *            The file name.
     * @param playlistId
     *            The id of the current playlist.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include the current status.
        intent.putExtra(EXTRA_STATUS, status.name());

        // If has filename associated with the error, include it.
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        // If a playlist id is associated with the error, include it.
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Get the current playlist.
     * 
     * @return The playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1610873466_406c6e99d1_PlaylistManager.currentPlaylist;
    }

    /**
     * Determines if a playlist is being expanded.
     * 
     * @param context
     *            The context.
     * @return true if the playlist is being expanded. Else false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == EXPANDING;
    }

    /**
     * Determines if the playlist is loading or expanding.
     * 
     * @param context
     *            The context.
     * @return true if the playlist is loading or expanding. Else false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Determines if a playlist is being saved or expanded.
     * 
     * @param context
     *            The context.
     * @return true if the playlist is being saved or expanded. Else false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Create an IntentService to manipulate playlists in the background.
     */
    public Audioplayer_1610873466_406c6e99d1_PlaylistManager() {
        super("Audioplayer_1610873466_406c6e99d1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader being used for saving is not cancelled on destroy, so a save in progress can
        // finish writing its file.
        if (status != SAVING) {
            // Cancel any loading in progress.
            if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Cancel any expanding in progress.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Processes the Intent as the ACTION indicates.
     * 
     * @param intent
     *            The task to execute.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day (24 * 60 * 60 * 1000 = 86,400,000
                // ms) is treated as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, maxAge);

                    // Make sure loading or expanding wasn't cancelled.
                    if (cancelled
                            || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                    // The playlist was loaded.
                    else if (loaded != null) {
                        // Pass back to the UI that it loaded.
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember the loaded playlist.
                            Audioplayer_1610873466_406c6e99d1_PlaylistManager.currentPlaylist = loaded;

                            // This contains the filename associated with the loaded playlist so its state can be determined.
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            // Include the playlist id.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    // The load failed, so notify UI.
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Include the current status.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        // This contains the filename that wasn't loaded.
                        broadcast.putExtra(EXTRA_FILENAME, fileName);

                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(ERROR_LOADING);

                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // The expanded playlist.
                Playlist current = null;
                String playlistId = null;
                String[] pathArray = null;
                String[] titleArray = null;
                String[] descriptionArray = null;
                String[] trackTypeArray = null;
                // Get a reference to the current playlist.
                final Playlist loaded = currentPlaylist;
                if (loaded != null) {
                    // The id of the playlist to expand.
                    playlistId = loaded.id;
                    // Get parameters.
                    int paths = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check here, and savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    final boolean saveLoaded = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If it wasn't cancelled...
                    if (!cancelled) {
                        // If there is a playlist to expand...
                        if (loaded != null) {
                            // Get the app resources.
                            Resources resources = getResources();
                            if (resources != null) {
                                // Create the playlist expander.
                                expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                                if (expander != null) {
                                    // Read from resources.
                                    pathArray = resources.getStringArray(paths);
                                    titleArray = resources.getStringArray(titles);
                                    descriptionArray = resources.getStringArray(descriptions);
                                    trackTypeArray = resources.getStringArray(trackTypes);

                                    // Copy metadata.
                                    expander.description = loaded.description;
                                    expander.artwork = loaded.artwork;
                                    expander.author = loaded.author;
                                    expander.date = loaded.date;
                                    // Expand the tracks from the resource arrays and build the playlist.
                                    current = expander.expand(pathArray, titleArray, descriptionArray, trackTypeArray).build();
                                }
                            }
                        }
                    } else {
                        setStatus(CANCELLED_EXPANDING);

                        broadcastError(null, loaded.id);
                        return;
                    }

                    // If expanding was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        current = null;
                        setStatus(CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (current != null) {
                        setStatus(EXPANDED);

                        // Pass the expanded playlist to the audio service.
                        AudioService.onPlaylistExpanded(current);

                        // Pass back to the UI that it expanded.
                        if (current != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember the expanded playlist.
                            Audioplayer_1610873466_406c6e99d1_PlaylistManager.currentPlaylist = current;

                            // Include the playlist id.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, current.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Save it if asked.
                        if (saveLoaded) {
                            // Saving comes after the expanded broadcast, so listeners can see
                            // PLAYLIST_EXPANDED before the save result.
                            savePlaylist(current, fileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);

                final Playlist loaded = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loaded, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Cancel loading or expanding if asked.
     * 
     * @param intent
     *            The intent.
     * @param flags
     *            The start flags.
     * @param startId
     *            The start id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread right away, so it can reach work queued ahead of it in
            // onHandleIntent; that is why the flag and the references are volatile.
            cancelled = true;

            // Cancel any playlist loading in progress.
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            // Cancel any playlist expanding in progress.
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf triggers onDestroy, which also cancels loaders and expanders that are still
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
