/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. onStartCommand catches the
 * cancel action on the main thread and flags the volatile cancelled, loader and expander fields,
 * which the worker checks after each step. Every status change goes through setStatus, which also
 * writes the status name to private shared preferences, so the static is...Expanding queries can
 * read it from outside the service. A loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE requests read. An expand or save can only succeed once that playlist is
 * set, by a load, an expand or setCurrentPlaylist.
 */
package com.garvalio.badbny;

public class Audioplayer_1610735277_961bd92c77_PlaylistManager extends android.app.IntentService
{
    /**
     * Assigned in onCreate; every broadcast helper uses it, so they depend on onCreate having run
     * first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and may mark it
     * cancelled while the worker thread is still using it; each load and each save replaces it.
     */
    private volatile com.garvalio.badbny.Playlist.PlaylistLoader loader;
    /**
     * Created for each expand request; a cancel() issued from the main thread reaches the worker
     * through this volatile field.
     */
    private volatile com.garvalio.badbny.Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name in the STATUS extra.
     */
    private volatile com.garvalio.badbny.PlaylistStatus status = com.garvalio.badbny.PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true here, never cleared: once a cancel intent arrives, any load or expand
     * request this instance still handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Actions accepted by this service; all four, like the broadcast actions below, start with the
     * string getActionPrefix returns.
     */
    static final java.lang.String LOAD_PLAYLIST = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.action.LOAD";
    static final java.lang.String SAVE_PLAYLIST = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.action.SAVE";
    static final java.lang.String EXPAND_PLAYLIST = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.action.EXPAND";
    static final java.lang.String CANCEL_PLAYLISTMGR = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent back; PLAYLISTMGR_ERROR carries STATUS and, when known,
     * FILENAME or PLAYLIST_ID.
     */
    static final java.lang.String PLAYLIST_LOADED = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final java.lang.String PLAYLIST_NOT_LOADED = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final java.lang.String PLAYLIST_EXPANDED = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final java.lang.String PLAYLIST_SAVED = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final java.lang.String PLAYLISTMGR_ERROR = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.broadcast.ERROR";
    /**
     * Intent extra keys; they use a shorter prefix and do not start with getActionPrefix().
     */
    static final java.lang.String FILENAME = "com.sampledev.badbny.PlaylistManager.extra.FILENAME";
    static final java.lang.String MAX_AGE_MILLISECS = "com.sampledev.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final java.lang.String STATUS = "com.sampledev.badbny.PlaylistManager.extra.STATUS";
    static final java.lang.String PLAYLIST_ID = "com.sampledev.badbny.PlaylistManager.extra.PLAYLIST_ID";
    static final java.lang.String FILES_RES_ID = "com.sampledev.badbny.PlaylistManager.extra.FILES_RES_ID";
    static final java.lang.String TITLES_RES_ID = "com.sampledev.badbny.PlaylistManager.extra.TITLES_RES_ID";
    static final java.lang.String DESCRIPTIONS_RES_ID = "com.sampledev.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final java.lang.String TRACK_TYPES_RES_ID = "com.sampledev.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final java.lang.String SAVE_AFTER_EXPANDING = "com.sampledev.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // shared preferences file and key holding the persisted status
    static final java.lang.String PLAYLIST_MANAGER = "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager";
    static final java.lang.String STATUS_PREFERENCE = "STATUS";
    /**
     * Maximum age a LOAD request uses when its intent has no MAX_AGE_MILLISECS extra: 24 × 60 × 60
     * × 1000 = 86400000 ms.
     */
    static final long MILLISECS_PER_DAY = 86400000L;
    // caching the current playlist
    private static com.garvalio.badbny.Playlist currentPlaylist = null;

    public Audioplayer_1610735277_961bd92c77_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1610735277_961bd92c77_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. MAX_AGE_MILLISECS is set to 0, which turns
     * off the age check in loadPlaylist, so a file of any age is accepted.
     */
    static android.content.Intent createLoadIntent(final android.content.Context context,
                                                   final java.lang.String filename)
    {
        final android.content.Intent intent
                = new android.content.Intent(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.LOAD_PLAYLIST,
                                           null,
                                           context,
                                           com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.class);
        intent.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.FILENAME, filename);
        intent.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.MAX_AGE_MILLISECS,
                        0l);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is stale, missing or failed to load, or when the
     * load was cancelled. The status left behind tells onHandleIntent which case happened.
     * Cancellation sets no status here, so LOADING stays in place.
     */
    private com.garvalio.badbny.Playlist loadPlaylist(final java.lang.String filename,
                                                      final long maxage)
    {
        com.garvalio.badbny.Playlist playlist = null;
        loader = new com.garvalio.badbny.Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so age is measured from when the request started, not
                // from when reading finished.
                final long now = java.lang.System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // Example: with maxage 86400000 and a loader timestamp 90000000 ms before now,
                    // age is 90000000, which exceeds maxage, so the status becomes STALE and null
                    // is returned. A timestamp later than now gives a negative age and is also
                    // STALE. A maxage of 0 or less skips both checks.
                    final long age = now - loader.timestamp;
                    if (maxage > 0L && (age < 0L || age > maxage))
                        setStatus(com.garvalio.badbny.PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(com.garvalio.badbny.PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        com.garvalio.badbny.AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(com.garvalio.badbny.PlaylistStatus.ERROR_LOADING);
            }
            catch (final java.io.FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one, or NOT_FOUND would never be set.
                setStatus(com.garvalio.badbny.PlaylistStatus.NOT_FOUND);
            }
            catch (final java.io.IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(com.garvalio.badbny.PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status from any context and gives UNKNOWN if the preference has never
     * been written. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static com.garvalio.badbny.PlaylistStatus readStatus(final android.content.ContextWrapper contextwrapper)
    {
        com.garvalio.badbny.PlaylistStatus status = com.garvalio.badbny.PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences settings
                = contextwrapper.getSharedPreferences(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.PLAYLIST_MANAGER,
                                                      android.content.Context.MODE_PRIVATE);
        if (settings != null && settings.contains(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.STATUS_PREFERENCE))
            status = com.garvalio.badbny.PlaylistStatus.valueOf(settings.getString(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.STATUS_PREFERENCE,
                                                                 com.garvalio.badbny.PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Provides the broadcast API prefix.
     *
     * @return Prefix for broadcast API actions
     */
    public static java.lang.String getActionPrefix()
    {
        // This is the common start of every action and broadcast constant above, but not of the
        // extra keys.
        return "com.sampledev.badbny.Audioplayer_1610735277_961bd92c77.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that later EXPAND and SAVE requests read through
     * getCurrentPlaylist.
     */
    static void setCurrentPlaylist(final com.garvalio.badbny.Playlist playlist)
    {
        com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new PlaylistLoader and written. Success
     * ends with SAVED and a PLAYLIST_SAVED broadcast; an IOException falls through to the same
     * ERROR_SAVING path.
     */
    private void savePlaylist(final com.garvalio.badbny.Playlist playlist,
                              final java.lang.String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(com.garvalio.badbny.PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is set again here because the EXPAND autosave path calls this method without
            // passing through the SAVE branch. onDestroy checks for this status and does not
            // cancel the loader during a save.
            setStatus(com.garvalio.badbny.PlaylistStatus.SAVING);
            loader = new com.garvalio.badbny.Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(com.garvalio.badbny.PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the failure lines below, so they run only when save throws.
                return;
            }
            catch (final java.io.IOException ioe)
            {
                ioe.printStackTrace();
            }
            setStatus(com.garvalio.badbny.PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference are updated
     * together.
     */
    private void setStatus(final com.garvalio.badbny.PlaylistStatus status)
    {
        this.status = status;
        persistStatus(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.STATUS_PREFERENCE,
                      status);
    }

    private void broadcastPlaylistSaved(final java.lang.String filename)
    {
        final android.content.Intent broadcast
                = new android.content.Intent();
        broadcast.setAction(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.PLAYLIST_SAVED);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously on the calling worker thread, so the new status is stored
     * before any broadcast that follows.
     */
    private void persistStatus(final java.lang.String key,
                               final com.garvalio.badbny.PlaylistStatus status)
    {
        final android.content.SharedPreferences settings
                = this.getSharedPreferences(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.PLAYLIST_MANAGER,
                                            android.content.Context.MODE_PRIVATE);
        if (settings != null)
        {
            final android.content.SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must first call setStatus with the failure status.
     * A null filename or playlistId is left out of the intent.
     */
    private void broadcastError(final java.lang.String filename,
                                final java.lang.String playlistId)
    {
        final android.content.Intent broadcast
                = new android.content.Intent();
        broadcast.setAction(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.PLAYLISTMGR_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    // makes the playlist current and announces it
    private void sendPlaylistBroadcast(final java.lang.String action,
                                       final com.garvalio.badbny.Playlist playlist,
                                       final java.lang.String filename)
    {
        final android.content.Intent broadcast
                = new android.content.Intent();
        broadcast.setAction(action);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist sees it.
        com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.currentPlaylist = playlist;
        if (filename != null)
            broadcast.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.FILENAME, filename);
        // playlist.id is read without a null check; both callers pass a non-null playlist.
        broadcast.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    static com.garvalio.badbny.Playlist getCurrentPlaylist()
    {
        return com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.currentPlaylist;
    }

    /**
     * These three static checks read the persisted status, not the instance field, so they work
     * from components that hold no reference to the service.
     */
    static boolean isExpanding(final android.content.ContextWrapper contextwrapper)
    {
        return (com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.readStatus(contextwrapper) == com.garvalio.badbny.PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final android.content.ContextWrapper contextwrapper)
    {
        final com.garvalio.badbny.PlaylistStatus status
                = com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.readStatus(contextwrapper);
        return (status == com.garvalio.badbny.PlaylistStatus.LOADING || status == com.garvalio.badbny.PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final android.content.ContextWrapper contextwrapper)
    {
        final com.garvalio.badbny.PlaylistStatus status
                = com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.readStatus(contextwrapper);
        return (status == com.garvalio.badbny.PlaylistStatus.SAVING || status == com.garvalio.badbny.PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService hands intents to the worker only after onCreate, so this is set before any
        // handler needs it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is running, a loader that is running or pending is marked CANCELLED and an
        // active expander is cancelled. The worker's checks after loading or building then see the
        // cancellation.
        if (status != com.garvalio.badbny.PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isRunning() || loader.isPending())
                    loader.state = com.garvalio.badbny.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final android.content.Intent intent)
    {
        // Runs on the worker thread, one intent at a time. Each branch first sets an in-progress
        // status, so the static queries report it while the work runs.
        if (intent != null)
        {
            final java.lang.String action = intent.getAction();
            if (com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.LOAD_PLAYLIST.equals(action))
            {
                setStatus(com.garvalio.badbny.PlaylistStatus.LOADING);
                final java.lang.String filename = intent.getStringExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.FILENAME);
                // An intent without this extra gets a one-day limit; createLoadIntent sets 0,
                // which disables the age check.
                final long maxage = intent.getLongExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.MAX_AGE_MILLISECS,
                                                        com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename))
                {
                    setStatus(com.garvalio.badbny.PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final com.garvalio.badbny.Playlist playlist
                            = loadPlaylist(filename, maxage);
                    // Cancellation is tested first, because a cancelled load also returns null and
                    // would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                    {
                        setStatus(com.garvalio.badbny.PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        sendPlaylistBroadcast(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.PLAYLIST_LOADED,
                                              playlist,
                                              filename);
                    }
                    else
                    {
                        // Reaching here with no cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING was set; the STATUS extra tells receivers which one.
                        final android.content.Intent broadcast
                                = new android.content.Intent();
                        broadcast.setAction(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.STATUS, status.name());
                        broadcast.putExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.EXPAND_PLAYLIST.equals(action))
            {
                setStatus(com.garvalio.badbny.PlaylistStatus.EXPANDING);
                com.garvalio.badbny.Playlist playlist = null;
                // Expansion starts from the current playlist; if none is set, the request fails
                // with ERROR_EXPANDING and carries no id.
                final com.garvalio.badbny.Playlist incomplete
                        = com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.getCurrentPlaylist();
                if (incomplete != null)
                {
                    final java.lang.String incompleteId
                            = incomplete.id;
                    // Resource-id extras that are missing default to 0.
                    final int filesResId
                            = intent.getIntExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.FILES_RES_ID,
                                                 0);
                    final int titlesResId
                            = intent.getIntExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.TITLES_RES_ID,
                                                 0);
                    final int descriptionsResId
                            = intent.getIntExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.DESCRIPTIONS_RES_ID,
                                                 0);
                    final int typesResId
                            = intent.getIntExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.TRACK_TYPES_RES_ID,
                                                 0);
                    final java.lang.String filename
                            = intent.getStringExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.FILENAME);
                    boolean autosave = false;
                    // Autosave is read unless the filename is the empty string. A missing (null)
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        autosave
                                = intent.getBooleanExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.SAVE_AFTER_EXPANDING,
                                                         false);
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(com.garvalio.badbny.PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       incomplete.id);
                        return;
                    }
                    else if (incomplete != null)
                    {
                        final android.content.res.Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the incomplete playlist's id and title and
                            // copies its annotation, info, creator and image. Then the four
                            // parallel resource arrays are added as tracks and the playlist is
                            // built.
                            expander = new com.garvalio.badbny.Playlist.PlaylistExpander(incomplete.id,
                                                                                    incomplete.title);
                            if (expander != null)
                            {
                                final java.lang.String[] files = resources.getStringArray(filesResId);
                                final java.lang.String[] titles = resources.getStringArray(titlesResId);
                                final java.lang.String[] descriptions = resources.getStringArray(descriptionsResId);
                                final java.lang.String[] types = resources.getStringArray(typesResId);
                                expander.annotation = incomplete.annotation;
                                expander.info = incomplete.info;
                                expander.creator = incomplete.creator;
                                expander.image = incomplete.image;
                                playlist = expander.addTracks(files,
                                                              titles,
                                                              descriptions,
                                                              types).build();
                            }
                        }
                    } // else playlist stays null, handled below
                    // A cancel from onStartCommand or onDestroy during addTracks or build takes
                    // precedence over any playlist that was built.
                    if ((expander != null && expander.isCancelled()))
                    {
                        setStatus(com.garvalio.badbny.PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompleteId);
                    }
                    else if (playlist != null)
                    {
                        // AudioService is told first, then the playlist is made current and
                        // broadcast with no filename, and only then, if autosave was read as true,
                        // is it written under filename.
                        setStatus(com.garvalio.badbny.PlaylistStatus.EXPANDED);
                        com.garvalio.badbny.AudioService.onPlaylistExpanded(playlist);
                        sendPlaylistBroadcast(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.PLAYLIST_EXPANDED, playlist, null);
                        if (autosave)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(com.garvalio.badbny.PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, incompleteId);
                    }
                }
                else
                {
                    setStatus(com.garvalio.badbny.PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.SAVE_PLAYLIST.equals(action))
            {
                // Saves whatever playlist is current; a null current playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(com.garvalio.badbny.PlaylistStatus.SAVING);
                final com.garvalio.badbny.Playlist playlist
                        = com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist,
                             intent.getStringExtra(com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.FILENAME));
            }
            else if (com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.CANCEL_PLAYLISTMGR.equals(action))
                ; // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(final android.content.Intent intent,
                              final int flags,
                              final int startId)
    {
        if (intent != null)
        {
            final java.lang.String action
                    = intent.getAction();
            if (com.garvalio.badbny.Audioplayer_1610735277_961bd92c77_PlaylistManager.CANCEL_PLAYLISTMGR.equals(action))
            {
                // Sets all three signals the worker checks: the shared flag, the loader's state
                // and the expander.
                cancelled = true;
                if (loader != null)
                    loader.state = com.garvalio.badbny.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, including a cancel, is passed on so IntentService queues it for
        // onHandleIntent, where the cancel action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
