/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reports each
 * outcome as a local broadcast, and records a PlaylistStatus in shared preferences. Callers build
 * an action intent (createLoadIntent for loads) and start the service. onHandleIntent then passes
 * the request to loadPlaylist, the expander or savePlaylist, and each of these moves the status
 * forward through setStatus. The static getters read the stored status, so other components can
 * check progress without a service instance. The current playlist lives in a static field that the
 * broadcast helpers set before notifying, and a cancel request arrives through onStartCommand and
 * sets volatile fields that the worker checks after each stage.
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

public class Audioplayer_1610735277_91de9a8ab7_PlaylistManager extends IntentService
{

    public static String getActionPrefix()
	{
        return "com.garvalio.badbny.Audioplayer_1610735277_91de9a8ab7.PlaylistManager.";
    }

    /**
     * Preferences file that holds only the "STATUS" key, written by putStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME =
        "com.garvalio.badbny.Audioplayer_1610735277_91de9a8ab7.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.garvalio.badbny.PlaylistManager.extra.";

	private static final String ACTION_BROADCAST =
        getActionPrefix() + "broadcast";

	private static final String ACTION_BROADCAST_LOADING =
        ACTION_BROADCAST + ".PLAYLIST_LOADED";

	private static final String ACTION_BROADCAST_EXPANDED =
        ACTION_BROADCAST + ".PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST + ".ERROR";

	private static final String ACTION_BROADCAST_NOT_LOADED =
        ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent lacks the max-age extra; createLoadIntent always supplies 0,
     * which turns the age check off.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = (long) 86400000; // 1 day

    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError, so volatile keeps
     * those threads in agreement; the same value is mirrored to preferences for the static
     * getters.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save, so onDestroy and a cancel request act on whichever job ran
     * last; volatile lets the main thread see the worker's assignment.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance and other classes can read it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Falls back to UNKNOWN when nothing was stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
	{
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ps;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
	{
        PlaylistStatus ps = getStatus(c);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c)
	{
        PlaylistStatus ps = getStatus(c);
        return (ps == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 means loadPlaylist accepts the file however old it is.
     */
    static  Intent createLoadIntent(Context ctx,
                                            String playlistFileName)
	{
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
		Audioplayer_1610735277_91de9a8ab7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
	{
        PlaylistStatus ps = getStatus(c);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    public Audioplayer_1610735277_91de9a8ab7_PlaylistManager() {
        super("Audioplayer_1610735277_91de9a8ab7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is allowed to complete, but loading and expanding
        // are cancelled immediately
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * job is still running in onHandleIntent; the cancel intent is still passed to super and later
     * reaches the empty branch below.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
	{
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Handles an action sent to the PlaylistManager
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Cancellation is checked first, so a playlist that finished loading just before a
                // cancel is still reported as CANCELLED_LOADING and is never broadcast as loaded.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                Playlist p = null;
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMillisecs);
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null)
				    {
                        broadcastPlaylistLoaded(filename, p);
                    }
				    else
				    {
                        // A null result without a cancel means loadPlaylist left the reason in
                        // status (STALE, NOT_FOUND or ERROR_LOADING), and receivers read it from
                        // EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.a(broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty filename skips loading entirely and is reported as an error
                    // with the filename extra left out when null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                // Expanding works on the playlist from an earlier load; if none is set, the
                // request ends in ERROR_EXPANDING with no playlist id.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
				Playlist expanded = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four array resource ids must be supplied, because the default 0 names no
                    // resource and getStringArray would throw Resources.NotFoundException.
                    filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the flag and a filename other than "", and
                    // savePlaylist rejects a null name with ERROR_SAVING.
                    saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.title);
                            if (expander != null) {
                                String[] fileNames =
                                    res.getStringArray(filesResId);
                                String[] titles =
                                    res.getStringArray(titlesResId);
                                String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                                // The expander starts from only id and title, so the remaining
                                // metadata is copied over so that the expanded playlist keeps it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageName = playlist.imageName;
                                expander.category = playlist.category;
                                expanded = expander.expand(fileNames, titles, descriptions,
                                                           trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expand wins even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
					{
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        // The broadcast also makes the expanded playlist the current one, so a
                        // later SAVE intent writes the expanded version.
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
					else
					{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
				else
				{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only for valid input, so this first call makes
                // sure the status reflects the request even when the input is rejected.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is set before notifying, so receivers that call getCurrentPlaylist
            // already get this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.a(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename,
                                         Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_LOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.a(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(intent);
    }

    /**
     * The current status name is always attached so receivers can tell which stage failed, for
     * example CANCELLED_LOADING versus ERROR_LOADING; filename and id are attached only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.a(intent);
    }

    // Loads the playlist file; returns null if it is stale, missing or unreadable
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try
			{
                // Taken before reading, so a slow read makes the file look slightly newer, never
                // older.
                long now = System.currentTimeMillis();
                loader.readFile(this, playlistFile);
                // skip if loading was cancelled or failed; a failed load is an error
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return p;
                // age of the playlist file
                long lastModified = now - loader.fileTimestamp;
                // A timestamp in the future gives a negative age and is treated as stale unless
                // the age check is off.
                if (maxAgeMillisecs <= 0 || (lastModified >= 0 && lastModified <= maxAgeMillisecs))
				{
                    p = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
				else
				{
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnfe)
			{
                // A missing file is reported with its own status rather than ERROR_LOADING, since
                // FileNotFoundException is caught before the broader IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
			{
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist playlist,
                              String filename) {
        boolean error = false;
        // A null playlist, a null filename or an empty filename all end in ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared loader field so that onDestroy, seeing SAVING, lets this
            // write finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
				catch (IOException ioe)
				{
					ioe.printStackTrace();
                    error = true;
                }
            }
            else
                return;
        }
        else
            error = true;
        if (error)
		{
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after a change sees the new
     * value.
     */
    private void putStatus(String key,
                           PlaylistStatus playlistStatus) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, playlistStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Every status change goes through here so that the in-memory status and the stored status
     * stay the same.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        putStatus("STATUS", status);
    }


}
