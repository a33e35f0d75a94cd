/*
 * Runs playlist jobs one intent at a time on a background worker thread. LOAD reads a playlist
 * file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static is… helpers can report progress to other components. Outcomes
 * are reported through intents given to the local broadcast manager. The static currentPlaylist
 * passes work between jobs: a successful load or expand sets it, and EXPAND and SAVE read it.
 * CANCEL is acted on in onStartCommand on the main thread, so it can reach a job the worker is
 * still running.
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

public class Audioplayer_1610735277_46cd458a6a_PlaylistManager extends IntentService {

	/**
	 * Returns the prefix for every action and broadcast name below, and its trailing dot separates
	 * the suffixes. The preferences file opened in readStatus and saveStatus uses the same text
	 * without the dot.
	 */
	public static String getPreferencesName() {
		return "com.garvalio.badbny.Audioplayer_1610735277_46cd458a6a.PlaylistManager.";
	}
	
	/**
	 * This comes from a method call rather than a literal, so it is not a compile-time constant.
	 * The names after it are joined to it when the class is initialized.
	 */
	static final String PREF_PREFIX									= getPreferencesName();
	static final String PLAYLIST_SAVED_ACTION	= PREF_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ERROR_ACTION						= PREF_PREFIX + "broadcast.ERROR";
	static final String PLAYLIST_LOADED_ACTION	= PREF_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_ACTION = PREF_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_ACTION	= PREF_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Key under which setStatus stores the enum name and readStatus reads it back.
	 */
	public static final String STATUS_ATTRIBUTE			= "STATUS";
	public static final String PLAYLIST_ID_EXTRA				= "com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID_EXTRA				= "com.garvalio.badbny.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA			= "com.garvalio.badbny.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.garvalio.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA	 = "com.garvalio.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.garvalio.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_EXTRA							= "com.garvalio.badbny.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA						= "com.garvalio.badbny.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. If the extra is missing,
	 * onHandleIntent falls back to DEFAULT_PLAYLIST_MAX_AGE_MILLISECS.
	 */
	public static final String MAX_AGE_MILLISECS_EXTRA	= "com.garvalio.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, well within int range; it is widened to long when
	 * passed as the default to getLongExtra.
	 */
	public static final int DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	

	static final String ACTION_PREFIX	= PREF_PREFIX + "action.";
    static final String ACTION_LOAD		= ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND	= ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE		= ACTION_PREFIX + "SAVE";
    /**
     * Handled only in onStartCommand. The intent is still queued to onHandleIntent, where no
     * branch matches it, so it does nothing there.
     */
    static final String ACTION_CANCEL	= ACTION_PREFIX + "CANCEL";
    
	/**
	 * Static, so it outlives a single service instance and is reachable through
	 * getCurrentPlaylist. It is replaced after a successful, uncancelled load or expand, and read
	 * by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

    /**
     * These four fields are volatile because the worker thread running onHandleIntent writes them
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled			= false;
    /**
     * Holds whichever loader ran last: the one from loadPlaylist or the one wrapping a playlist in
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader	= null;
    private volatile Playlist.PlaylistExpander expander	= null;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent; every broadcast helper
     * relies on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;
    
    
    public Audioplayer_1610735277_46cd458a6a_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audioplayer_1610735277_46cd458a6a_PlaylistManager");
    }


    /**
     * Creates an intent that makes this service perform action LOAD for the
     * given file, without a limit on the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610735277_46cd458a6a_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        // An explicit 0L keeps the one-day default in onHandleIntent from applying, because zero
        // disables the age check.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }


    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
    	// Load audio playlist
    	loader = new Playlist.PlaylistLoader();
	    Playlist playlist = null;
	    if (loader != null) {
			try {
				// The time is read before the load, so the age compares the file's lastModified
				// with the moment loading started.
				final long systemTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed load is an error; a cancelled one is reported by the caller.
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example with a one-day limit: systemTime 100,000,000 and lastModified
					// 20,000,000 give an age of 80,000,000 ms, which is under 86,400,000, so the
					// file is fresh. A lastModified later than systemTime gives a negative age,
					// which is also treated as stale.
					final long fileAge = systemTime - loader.lastModified;
					if (maxAgeMillisecs > 0
							&& (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						// Returns null before any playlist is created or registered, and
						// onHandleIntent then reports PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Only this path yields a playlist. It is registered with AudioService here,
					// and onHandleIntent makes it current.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
		    		AudioService.registerPlaylist(playlist);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
		return playlist;
    }
	
	
	/**
	 * Reads the status that saveStatus last committed, from any context, so it works whether or
	 * not the service is running. It returns UNKNOWN when nothing has been stored. The stored text
	 * must be a PlaylistStatus name, since valueOf throws for anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.garvalio.badbny.Audioplayer_1610735277_46cd458a6a.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_ATTRIBUTE)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_ATTRIBUTE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
	
	/**
	 * Plain static write with no locking; the worker thread calls it after a load or expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1610735277_46cd458a6a_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1610735277_46cd458a6a_PlaylistManager.currentPlaylist;
	}
	
	
   /**
     * Handle action SAVE in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	/* Store playlist */
    	boolean saved = false;
    	// A null playlist, or a null or empty file name, skips straight to the error branch below
    	// without setting SAVING.
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
  			this.setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader field with one wrapping the playlist. onDestroy leaves a loader
        	// alone while status is SAVING, so a save in progress is not cancelled.
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
    			try {
	    			this.loader.save(this, fileName);
	    			this.setStatus(PlaylistStatus.SAVED);
	    			saved = true;
	    			// SAVED is committed before broadcastPlaylistSaved runs, so readStatus already
	    			// reports it by then.
	    			broadcastPlaylistSaved(fileName);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
    	}

    	/* Notify listeners of playlist not being saved */
		if (!saved) {
			// Also reached when save throws IOException. ERROR_SAVING is set first because
			// broadcastError puts the current status into its intent.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }

    
	/**
	 * Builds a PLAYLIST_SAVED intent with the file name only; no status or playlist id is
	 * attached.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(Audioplayer_1610735277_46cd458a6a_PlaylistManager.PLAYLIST_SAVED_ACTION);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(Audioplayer_1610735277_46cd458a6a_PlaylistManager.FILENAME_EXTRA, fileName);
		this.broadcastManager.a(loadedIntent);
	}
	
	
    /**
     * Carries the current name of the status field, so every caller sets the status first. The
     * file name and playlist id are added only when non-null, which lets LOAD failures pass a file
     * name and EXPAND failures pass a playlist id.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(Audioplayer_1610735277_46cd458a6a_PlaylistManager.ERROR_ACTION);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(Audioplayer_1610735277_46cd458a6a_PlaylistManager.STATUS_EXTRA, status.name());
		if (fileName != null) {
			loadedIntent.putExtra(Audioplayer_1610735277_46cd458a6a_PlaylistManager.FILENAME_EXTRA, fileName);
		}
		if (playlistId != null) {
			loadedIntent.putExtra(Audioplayer_1610735277_46cd458a6a_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		}
		this.broadcastManager.a(loadedIntent);
    	
    }
    

	/**
	 * All three queries read the persisted status, so a value stays until the next setStatus, even
	 * after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Keeps two copies in step: the field feeds broadcastError and the not-loaded intent, and the
	 * preferences copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_ATTRIBUTE, status);
	}

	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.garvalio.badbny.Audioplayer_1610735277_46cd458a6a.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously on the worker thread, so the new status is stored
				// before the next intent is built.
				editor.commit();
			}
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

    	if (intent != null) {
    		String action = intent.getAction();
    		Intent notificationIntent;


    		/* Load audio playlist */
    		if (Audioplayer_1610735277_46cd458a6a_PlaylistManager.ACTION_LOAD.equals(action)) {
    			// LOADING is committed first so isLoadingOrExpanding reports true for the whole
    			// load.
    			setStatus(PlaylistStatus.LOADING);

    			String fileName = intent.getStringExtra(FILENAME_EXTRA);
    			// A missing extra means a one-day limit; createLoadIntent passes 0 to turn the
    			// check off.
    			long maxAgeMillisecs	= intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
    					DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
    			// With no file name, the result is ERROR_LOADING and an error intent that has no
    			// file name extra when the name is null.
    			if (fileName == null || "".equals(fileName)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			} else {
	    			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
	    			// Any of three signs counts as cancelled: the flag from onStartCommand, a
	    			// cancelled loader, or a cancelled expander left from an earlier EXPAND in
	    			// this instance. Cancellation wins over the result, so even a loaded playlist
	    			// is not made current.
	    			if (cancelled
	    					|| (this.loader != null && this.loader.isCancelled())
	    					|| (this.expander != null && this.expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(fileName, null);
	    			} else {
	    				if (playlist != null) {
				    		if (playlist != null) {
				    			/* Notify listeners of newly loaded playlist */
				    			notificationIntent = new Intent();
				    			notificationIntent.setAction(PLAYLIST_LOADED_ACTION);
				    			notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The playlist becomes current before its intent is handed on, so
				    			// getCurrentPlaylist already returns it by then.
				    			Audioplayer_1610735277_46cd458a6a_PlaylistManager.setCurrentPlaylist(playlist);
								notificationIntent.putExtra(FILENAME_EXTRA, fileName);
				    			notificationIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				    			this.broadcastManager.a(notificationIntent);
				    		}
			    		} else {
					    	/* Notify listeners that no playlist was loaded */
						    notificationIntent = new Intent();
						    // The status carried here is STALE, NOT_FOUND or ERROR_LOADING,
						    // whichever loadPlaylist set.
						    notificationIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    notificationIntent.putExtra(Audioplayer_1610735277_46cd458a6a_PlaylistManager.STATUS_EXTRA,
						    		this.status.name());
						    notificationIntent.putExtra(Audioplayer_1610735277_46cd458a6a_PlaylistManager.FILENAME_EXTRA,
						    		fileName);
						    this.broadcastManager.a(notificationIntent);
			    		}
	    			}
    			}
    		
    			/* Add all the tracks in the segmented playlist to an expanded playlist */
    		} else if (Audioplayer_1610735277_46cd458a6a_PlaylistManager.ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);

    			Playlist expandedPlaylist = null;
    			// Expansion works only on a playlist already made current by a LOAD or an earlier
    			// EXPAND. Without one, it ends in ERROR_EXPANDING with no id.
    			Playlist segPlaylist = Audioplayer_1610735277_46cd458a6a_PlaylistManager.currentPlaylist;
    			String playlistId				= null;
    			if (segPlaylist != null) {
	    			playlistId				= segPlaylist.id;
	    			// The four resource ids default to 0. Each must name a string-array resource,
	    			// because getStringArray throws Resources.NotFoundException otherwise.
	    			int filesResId			= intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	    			int titlesResId			= intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	    			int descriptionsResId	= intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	    			int trackTypesResId		= intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	    			String fileName			= intent.getStringExtra(FILENAME_EXTRA);
			    	// "".equals(null) is false, so a missing file name still enables saving when
			    	// the flag is set; savePlaylist then rejects the null name and reports
			    	// ERROR_SAVING.
			    	boolean saveAfterExpanding = ! "".equals(fileName)
			    			&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
			    					false);
			
			    	/* Expand segmented audio playlist */
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, segPlaylist.id);
			    		return;
	    			} else {
			    		if (segPlaylist != null) {
			     			Resources resources = this.getResources();
			     			if (resources != null) {
				    			// The new expander keeps the segmented playlist's id and title,
				    			// and the lines below copy its description, album, artist and
				    			// genre.
				    			this.expander					= new Playlist.PlaylistExpander(
				    										segPlaylist.id,
				    										segPlaylist.title);
				    			if (this.expander != null) {
				     				String[] files					= resources.getStringArray(filesResId);
				     				String[] titles					= resources.getStringArray(titlesResId);
				     				String[] descriptions			= resources.getStringArray(descriptionsResId);
				     				String[] trackTypes				= resources.getStringArray(trackTypesResId);

				    				this.expander.description		= segPlaylist.description;
				    				this.expander.album		= segPlaylist.album;
				    				this.expander.artist		= segPlaylist.artist;
				    				this.expander.genre		= segPlaylist.genre;
				    				expandedPlaylist = this.expander.addTracks(files, titles,
				    								descriptions, trackTypes).build();
				    			}
			     			}
			    		}
	    			}

	    	    	// A cancel that lands while building discards the result, even when the build
	    	    	// finished.
	    	    	if (this.expander != null && this.expander.isCancelled()) {
	    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    		broadcastError(null, playlistId);
	    	    	} else {
		    			if (expandedPlaylist != null) {
		    				/* Notify listeners when expanding is finished */
		    				setStatus(PlaylistStatus.EXPANDED);
				        	
				        	// The segmented playlist is unregistered from AudioService once the
				        	// expanded one is built.
				        	AudioService.unregisterPlaylist(segPlaylist);
				        	
				        	if (expandedPlaylist != null) {
					        	/* Notify listeners of new expanded playlist */
				        		notificationIntent = new Intent();
				        		notificationIntent.setAction(PLAYLIST_EXPANDED_ACTION);
				        		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		Audioplayer_1610735277_46cd458a6a_PlaylistManager
				        					.setCurrentPlaylist(expandedPlaylist);
				        		notificationIntent.putExtra(PLAYLIST_ID_EXTRA,
				        				expandedPlaylist.id);
				        		this.broadcastManager.a(notificationIntent);
				        	}
			    			
			    			// Saving runs after the EXPANDED intent on the same worker thread, so
			    			// the save outcome follows the expand notice.
			    			if (saveAfterExpanding) {
			    				savePlaylist(expandedPlaylist, fileName);
			    			}
		    			} else {
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			broadcastError(null, playlistId);
		    			}
	    	    	}
    			} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
    			}
    			
    			
    		/* Save audio playlist to file */
    		} else if (Audioplayer_1610735277_46cd458a6a_PlaylistManager.ACTION_SAVE.equals(action)) {
    			// SAVING is set here and again inside savePlaylist when its inputs are valid.
    			setStatus(PlaylistStatus.SAVING);

	    		// Saves whatever is current at this point, whether loaded or expanded; a null
	    		// current playlist gives ERROR_SAVING.
	    		this.savePlaylist(Audioplayer_1610735277_46cd458a6a_PlaylistManager.currentPlaylist,
	    				intent.getStringExtra(FILENAME_EXTRA));
    		}
    	}
	}


	/**
	 * Prompt this service to cancel an in-progress creation or expansion
	 * of the playlist. Calling onDestroy() also causes the service to 
	 * cancel any in-progress creation or expansion.
	 */
	    @Override
		public int onStartCommand(Intent intent, int flags, int startId) {
	    	if (intent != null) {
	    		String action = intent.getAction();
	    		// This runs on the main thread as the intent arrives, so it can reach a job the
	    		// worker is already running.
	    		if (Audioplayer_1610735277_46cd458a6a_PlaylistManager.ACTION_CANCEL.equals(action)) {
	    			cancelled = true;
	    			if (loader != null) {
	    				// The loader is stopped by writing its state directly, while the expander
	    				// is stopped through its cancel method.
	    				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    			}
	    			if (expander != null) {
	    				expander.cancel();
	    			}
	    			// After stopSelf, onDestroy cancels any loader or expander that is still
	    			// running or pending.
	    			stopSelf();
	    		}
	    	}
	        return super.onStartCommand(intent, flags, startId);
		}
	    
	@Override
	public void onDestroy() {
		// A loader is left running while status is SAVING, so a save in progress is not cut short.
		// Loads that are running or pending are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
	    super.onDestroy();
	}



}
