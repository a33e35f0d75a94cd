/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it back to a file.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE. Results go to the static currentPlaylist, to
 * AudioService callbacks and to local broadcasts. Every step of progress is recorded by setStatus,
 * both in memory and in private SharedPreferences, so the static helpers can poll it from
 * elsewhere. CANCEL is handled in onStartCommand on the main thread, so it takes effect without
 * waiting behind queued work. EXPAND and SAVE rely on currentPlaylist being set first by a LOAD or
 * by setCurrentPlaylist.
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

public class AudioplayerPlaylistManager extends IntentService {
   private LocalBroadcastManager broadcaster;
   /**
    * Static, so it is shared across service instances. Set by a successful LOAD or EXPAND and by
    * setCurrentPlaylist; read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Volatile because onStartCommand and onDestroy read it on the main thread to cancel work the
    * worker thread is running.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;

   public AudioplayerPlaylistManager() {
      super("Audioplayer_1610735277_8aeae76f4c_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
      intent.putExtra("com.garvalio.badbny.PlaylistManager.extra.FILENAME", fileName);
      // A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
      // when maxAgeMillis > 0.
      intent.putExtra("com.garvalio.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   private void writeStatusPref(String key, PlaylistStatus value) {
      // Same file and key that getStatus reads. commit() writes synchronously, so a poller sees
      // the new status as soon as this returns.
      SharedPreferences prefs = this.getSharedPreferences("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }

      }
   }

   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.writeStatusPref("STATUS", newStatus);
   }

   /**
    * The STATUS extra carries whatever setStatus stored last, so callers set the status before
    * sending the error.
    */
   private void sendError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.garvalio.badbny.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.garvalio.badbny.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   /**
    * Returns null on cancellation, loader failure, staleness, a missing file or an IOException,
    * and leaves a status describing why. The exception is cancellation without failure, which
    * leaves the status at LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist loaded;
      if(this.loader != null) {
         try {
            // The time is taken before open(), so age is measured from the start of the request.
            long now = System.currentTimeMillis();
            this.loader.open(this, fileName);
            if(this.loader.isFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            if(this.loader.isCancelled() || this.loader.isFailed()) {
               return null;
            }

            long age = now - this.loader.timestamp;
            // Example: with maxAgeMillis 86400000, a timestamp 1000 ms old gives age 1000 and
            // passes. A timestamp in the future gives a negative age and counts as STALE.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            loaded = this.loader.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(loaded);
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
         } catch (IOException ioError) {
            ioError.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
         }
      } else {
         loaded = null;
      }

      return loaded;
   }

   private void sendPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.garvalio.badbny.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(intent);
   }

   /**
    * A null playlist, a null or empty name, or a failed write all fall through to ERROR_SAVING
    * plus an error broadcast. this.loader is replaced by a writer built from the playlist;
    * onDestroy reads it under the SAVING status.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendPlaylistSaved(fileName);
            return;
         } catch (IOException ioError) {
            ioError.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.sendError(fileName, null);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast method uses this instance, so sends depend on onCreate having run.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // Runs on the main thread, so it can flag the loader and expander while onHandleIntent is
         // still busy with them.
         if("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               // Setting the state directly is what loader.isCancelled() later reports in
               // loadPlaylist and onHandleIntent.
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      // CANCEL is also handed to super and may reach onHandleIntent, which has no branch for it
      // and just returns.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         // break handled leaves this block after a LOADED or NOT_LOADED broadcast, skipping the
         // error paths that follow.
         handled: {
            String action = intent.getAction();
            if("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.action.LOAD".equals(action)) {
               this.setStatus(PlaylistStatus.LOADING);
               String fileName = intent.getStringExtra("com.garvalio.badbny.PlaylistManager.extra.FILENAME");
               // When the extra is absent, the max age defaults to one day, 86400000 ms;
               // createLoadIntent always sends 0.
               long maxAgeMillis = intent.getLongExtra("com.garvalio.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
               if(fileName != null && !"".equals(fileName)) {
                  Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
                  // A cancel from any source (the flag, the loader or the expander) turns the
                  // result into CANCELLED_LOADING, even if a playlist was read.
                  if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                     if(loaded != null) {
                        if(loaded != null) {
                           Intent loadedIntent = new Intent();
                           loadedIntent.setAction("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                           loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // Set before sending, so receivers that call getCurrentPlaylist see the
                           // new playlist.
                           currentPlaylist = loaded;
                           loadedIntent.putExtra("com.garvalio.badbny.PlaylistManager.extra.FILENAME", fileName);
                           loadedIntent.putExtra("com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                           this.broadcaster.sendBroadcast(loadedIntent);
                        }
                        break handled;
                     }

                     // Reached when loading returned null without a cancel. STATUS then tells
                     // receivers why, such as NOT_FOUND, STALE or ERROR_LOADING.
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     notLoadedIntent.putExtra("com.garvalio.badbny.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.garvalio.badbny.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcaster.sendBroadcast(notLoadedIntent);
                     break handled;
                  }

                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendError(fileName, null);
                  return;
               }

               // Reached only for a null or empty file name.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendError(fileName, null);
               return;
            }

            if("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               Playlist source = currentPlaylist;
               if(source != null) {
                  String playlistId = source.id;
                  // All four resource ids are passed to getStringArray below, so the caller must
                  // supply each one.
                  int filesResId = intent.getIntExtra("com.garvalio.badbny.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.garvalio.badbny.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.garvalio.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.garvalio.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.garvalio.badbny.PlaylistManager.extra.FILENAME");
                  // Only an empty string counts as no name. A null name still lets
                  // SAVE_AFTER_EXPANDING be read, and savePlaylist then reports ERROR_SAVING.
                  boolean noFileName = "".equals(fileName);
                  boolean saveAfterExpanding = false;
                  if(!noFileName) {
                     saveAfterExpanding = intent.getBooleanExtra("com.garvalio.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  }

                  Playlist expanded;
                  // Checks for a cancel that arrived before expansion began, so no expander is
                  // created.
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.sendError(null, source.id);
                     return;
                  } else {
                     if(source != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                           // The new playlist keeps the source's id and title, and the next lines
                           // copy its other metadata.
                           this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                           if(this.expander != null) {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] trackTypes = resources.getStringArray(trackTypesResId);
                              this.expander.description = source.description;
                              this.expander.imageUrl = source.imageUrl;
                              this.expander.author = source.author;
                              this.expander.category = source.category;
                              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                           } else {
                              expanded = null;
                           }
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  }

                  // Checked before the null test, so a build that finishes after a cancel is
                  // reported as CANCELLED_EXPANDING and its result is dropped.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.sendError(null, playlistId);
                     return;
                  }

                  if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(expanded);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                     }

                     // Saving runs on the same worker thread, and its status replaces EXPANDED.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                        return;
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.sendError(null, playlistId);
                     return;
                  }
               } else {
                  // No playlist has been loaded or set, so there is nothing to expand and no id to
                  // report.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.sendError(null, null);
                  return;
               }
            } else {
               if("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.action.SAVE".equals(action)) {
                  // On success, savePlaylist sets SAVING again and then SAVED; invalid arguments
                  // end in ERROR_SAVING.
                  this.setStatus(PlaylistStatus.SAVING);
                  String fileName = intent.getStringExtra("com.garvalio.badbny.PlaylistManager.extra.FILENAME");
                  this.savePlaylist(currentPlaylist, fileName);
                  return;
               }

               // Unknown actions, CANCEL among them, change no state and send no broadcast.
               return;
            }
         }
      }

   }

   @Override
   public void onDestroy() {
      // While the status is SAVING, the loader is left alone, so a running write is not marked
      // cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Prefix of the action and broadcast names only; the extra keys use
    * "com.garvalio.badbny.PlaylistManager.extra." instead.
    */
   public static String getNamePrefix() {
      return "com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Reads only the persisted value, so it works from any component without a bound service.
    * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    * name.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.garvalio.badbny.Audioplayer_1610735277_8aeae76f4c.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         return PlaylistStatus.valueOf(prefs.getString("STATUS", fallback.name()));
      }

      return fallback;
   }

   /**
    * True only while LOAD or EXPAND is in progress and before it records a final status.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPAND counts here as well as SAVING, since an expansion may end with a save.
    */
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }
}
