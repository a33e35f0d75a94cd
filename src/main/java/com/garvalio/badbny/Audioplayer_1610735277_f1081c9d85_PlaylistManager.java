/*
 * Runs playlist loading, expanding and saving as queued requests on a single worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Every step goes through
 * setStatus, which keeps the latest status in memory for outgoing broadcasts and also writes it to
 * shared preferences, so the static query helpers can read it from other components. A loaded or
 * expanded playlist is kept in a static field shared by the whole process, and EXPAND and SAVE
 * work on that field, so a LOAD must succeed before either has anything to work with. A CANCEL
 * request is handled in onStartCommand on the main thread, ahead of the queue, by raising flags
 * that the worker checks after each load or expansion.
 */
package com.garvalio.badbny;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610735277_f1081c9d85_PlaylistManager extends IntentService {
  /**
   * Latest status, mirrored in preferences by setStatus; volatile because onDestroy reads it on
   * the main thread while the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Loader for the current load or save, replaced on every load and save; CANCEL and onDestroy
   * mark it cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader file;
  
  /**
   * Expander for the current EXPAND request, read after expansion to tell whether a cancel arrived
   * meanwhile.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set by a CANCEL request and not reset anywhere in this class, so any later LOAD or EXPAND
   * handled by this instance reports cancellation.
   */
  private volatile boolean cancelled;
  
  /**
   * Every broadcast goes through this manager, so the broadcasts stay inside this app's process.
   */
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  
  /**
   * Playlist shared by the whole process: set by a successful LOAD or EXPAND or by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1610735277_f1081c9d85_PlaylistManager() {
    super("Audioplayer_1610735277_f1081c9d85_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request for the given file name, to be queued by starting this service with it.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.action.LOAD", null, context, Audioplayer_1610735277_f1081c9d85_PlaylistManager.class);
    intent.putExtra("com.exampledev.badbny.PlaylistManager.extra.FILENAME", filename);
    // a max age of 0 accepts a saved playlist of any age
    intent.putExtra("com.exampledev.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Reads the file through a fresh loader and returns the built playlist, or null when the loader
   * failed or was cancelled, the file is missing, reading throws, or the saved copy is too old.
   * Each null path except a plain cancel sets a status first, which onHandleIntent then puts into
   * its not-loaded broadcast; a load that was only cancelled leaves the status as it was and is
   * caught by the caller's cancellation check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    this.file = new Playlist.PlaylistLoader();
    if (this.file != null)
      try {
        // The clock is read before loading, so the time spent reading the file does not count
        // toward the age.
        long now = System.currentTimeMillis();
        this.file.load(this, filename);
        if (this.file.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (this.file.isCancelled() || this.file.isFailed())
          return null; 
        // Example with the default one-day limit of 86400000 ms: a copy stamped 25 hours ago has
        // age 90000000, which exceeds the limit, so the load ends as STALE; a timestamp in the
        // future gives a negative age and is also STALE.
        long age = now - this.file.timestamp;
        // a max age of 0 or less means any age is accepted
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        } 
        // AudioService is notified here, before onHandleIntent checks for cancellation, so a
        // cancel arriving after this point ends the request as CANCELLED_LOADING while the service
        // already has the playlist and currentPlaylist stays unchanged.
        playlist = this.file.buildPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it reflects the last setStatus call even after the service has
   * stopped, and UNKNOWN when nothing was saved; valueOf throws IllegalArgumentException if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager", 0);
    PlaylistStatus savedStatus = defaultStatus;
    if (sharedPreferences != null) {
      savedStatus = defaultStatus;
      if (sharedPreferences.contains("STATUS"))
        savedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", defaultStatus.name())); 
    } 
    return savedStatus;
  }
  
  /**
   * Shared start of this service's action and broadcast names; the extra keys do not begin with
   * it.
   */
  public static String getActionPrefix() {
    return "com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.";
  }
  
  /**
   * Replaces the shared playlist that the next EXPAND or SAVE request works on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist through a new loader wrapping it; a null playlist or a null or empty name
   * reports ERROR_SAVING with an error broadcast and writes nothing, while success ends as SAVED
   * with a PLAYLIST_SAVED broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } 
    // SAVING is set before the loader is replaced, so onDestroy, which leaves the loader alone
    // while saving, does not mark this write cancelled.
    setStatus(PlaylistStatus.SAVING);
    this.file = new Playlist.PlaylistLoader(playlist);
    if (this.file == null)
      return; 
    try {
      this.file.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } 
  }
  
  /**
   * Every status change goes through here, so the in-memory copy used in broadcasts and the
   * persisted copy read by getStatus stay equal.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.exampledev.badbny.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously, so getStatus sees the new value as soon as setStatus returns.
   */
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * Always carries the current status name, which tells which step failed, and adds the file name
   * or playlist id only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.exampledev.badbny.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.exampledev.badbny.PlaylistManager.extra.FILENAME", filename); 
    if (playlistId != null)
      intent.putExtra("com.exampledev.badbny.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status, so callers need only a context, not a reference to
   * the running service.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here, before any intent is handled, because every branch of onHandleIntent may
    // broadcast.
    this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A pending or running load is marked cancelled on destroy, but not while saving, so a save in
    // progress is not marked cancelled; a pending or running expansion is cancelled in either
    // case.
    if (this.status != PlaylistStatus.SAVING && this.file != null && (this.file.isPending() || this.file.isRunning()))
      this.file.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted before the name is checked, so isLoadingOrExpanding is true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.exampledev.badbny.PlaylistManager.extra.FILENAME");
        // Falls back to a one-day limit, 24 × 60 × 60 × 1000 = 86400000 ms, only when the extra is
        // absent; createLoadIntent always sends 0, which accepts any age.
        long maxAgeMillis = intent.getLongExtra("com.exampledev.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } 
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation wins over a result: even a loaded playlist is dropped and not stored when
        // the CANCEL flag, the loader or an expander left from an earlier request reports
        // cancelled.
        if (this.cancelled || (this.file != null && this.file.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        } 
        if (playlist != null) {
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.exampledev.badbny.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.exampledev.badbny.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.localBroadcastManager.sendBroadcast(loadedIntent);
          } 
          return;
        } 
        // Reached without cancellation, so the status extra is the STALE, NOT_FOUND or
        // ERROR_LOADING set by loadPlaylist.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.exampledev.badbny.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.exampledev.badbny.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(notLoadedIntent);
        return;
      } 
      if ("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.action.EXPAND".equals(action)) {
        // Builds a new playlist from the shared one plus four string-array resources named by id
        // in the intent, then may save it.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          boolean saveAfterExpanding;
          Playlist expandedPlaylist;
          Resources resources = getResources();
          String playlistId = playlist.id;
          // The resource ids default to 0 when absent; all four must name string arrays, since
          // getStringArray throws Resources.NotFoundException for an id it cannot find.
          int filesResId = intent.getIntExtra("com.exampledev.badbny.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.exampledev.badbny.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.exampledev.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.exampledev.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.exampledev.badbny.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, since "".equals(null) is false; saving is then
          // attempted and ends in ERROR_SAVING.
          if (!"".equals(filename) && intent.getBooleanExtra("com.exampledev.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            saveAfterExpanding = true;
          } else {
            saveAfterExpanding = false;
          } 
          // A CANCEL that arrived before this point stops the expansion before any resources are
          // read.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          } else if (playlist != null && resources != null) {
            // The expander starts from the current playlist's id and title and copies its
            // description, album, author and image before the four arrays are passed together to
            // addTracks.
            this.expander = new Playlist.PlaylistExpander(playlistId, playlist.title);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.description = playlist.description;
              playlistExpander.album = playlist.album;
              playlistExpander.author = playlist.author;
              playlistExpander.image = playlist.image;
              expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            } else {
              expandedPlaylist = null;
            } 
          } else {
            expandedPlaylist = null;
          } 
          // A cancel during addTracks or build is seen only here, after the work is done, and
          // discards the result.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } 
          if (expandedPlaylist != null) {
            // AudioService is told first, then the shared playlist is replaced and
            // PLAYLIST_EXPANDED sent, and only then the optional save runs, so its SAVING and
            // SAVED statuses overwrite EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.exampledev.badbny.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.localBroadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename); 
            return;
          } 
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
        // No playlist has been loaded or set, so there is nothing to expand and the error carries
        // neither file name nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } 
      if ("com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.exampledev.badbny.PlaylistManager.extra.FILENAME"));
        return;
      } 
      "com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.action.CANCEL".equals(action);
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.exampledev.badbny.Audioplayer_1610735277_f1081c9d85.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.file != null)
        this.file.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
