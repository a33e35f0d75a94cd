/*
 * Runs as an IntentService that loads a playlist file, expands the loaded playlist with track data
 * from string-array resources, and saves it back to a file, one queued intent at a time on a
 * worker thread. Each step records its progress through setStatus, which writes the status both to
 * a volatile field and to SharedPreferences, so readStatus and the is… helpers can query it from
 * other components. Results reach listeners as LocalBroadcastManager broadcasts. The loaded or
 * expanded playlist itself is kept in the static currentPlaylist and handed to AudioService. An
 * expand needs an earlier successful load, or a setPlaylist call, to have filled currentPlaylist,
 * and a CANCEL intent is acted on in onStartCommand on the main thread rather than through the
 * queue.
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

public class Audioplayer_1610735277_2fd42724c2_PlaylistManager extends IntentService
{
	/*
	 * Intent Actions
	 */
	public static final String ACTION_LOAD = "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.action.CANCEL";
    /**
     * EXPAND works on whatever playlist currentPlaylist holds, not on a filename, so it must
     * follow a successful LOAD or a setPlaylist call.
     */
    public static final String ACTION_EXPAND = "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.action.SAVE";

    /*
     * Extra data fields for intent actions
     */
	public static final String EXTRA_FILENAME = "com.garvalio.badbny.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * missing, onHandleIntent uses 24 hours instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalio.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras name the string-array resources read by EXPAND, and each defaults
     * to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries a PlaylistStatus name, as produced by name(), on NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.garvalio.badbny.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalio.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID";
    
    /*
     * Broadcast the following action intents to inform of various important events
     */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent for cancelled, failed or invalid requests; the EXTRA_STATUS value tells which case
	 * occurred.
	 */
	public static final String BROADCAST_ERROR = "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /*
     * Loads, expands and saves a playlist in the background. Started by an intent; status
     * changes are broadcast as local Intent broadcasts and the current status is stored
     * in SharedPreferences.
     */
    
    private volatile Playlist.PlaylistLoader loader;
    /**
     * loader and expander are replaced by each job on the worker thread and read on the main
     * thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so any later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and is shared with callers of setPlaylist and
     * getPlaylist.
     */
    private static Playlist currentPlaylist;    // Only a single playlist may be loaded at the same time
  
    public Audioplayer_1610735277_2fd42724c2_PlaylistManager() {
        // The name passed to super labels the IntentService worker thread.
        super("Audioplayer_1610735277_2fd42724c2_PlaylistManager");
    }
        
    /*
	 * Make it easier for clients of startService to build valid Intents
	 */
    
    static Intent createLoadIntent(Context context, String filename) {
		// The explicit component class makes startService deliver the intent to this service; the
		// max age of 0 disables the staleness check, so a load built here never ends as STALE.
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1610735277_2fd42724c2_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return(result);
	}

    /*
     * Loads the provided playlist into memory
     */
    
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
		Playlist result = null;

        // The loader is stored in the field before load() runs so that onStartCommand or onDestroy
        // can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The start time is taken before loading, so the age is measured from when the
        		// request began.
        		long start = System.currentTimeMillis();
        		loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load returns null without changing status, and the caller
                    // checks the cancel flags; a failed one sets ERROR_LOADING.
                    result = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
    	            // Age is start minus the loader's timestamp: with start 100,000,000 and
    	            // timestamp 10,000,000 the age is 90,000,000 ms, above a maximum of 86,400,000
    	            // ms, so the result is STALE; a timestamp later than start gives a negative
    	            // age and is also STALE.
    	            long playlistAgeMillisecs = start - loader.timestamp;
    	            if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 ||
    	                								playlistAgeMillisecs > maxAgeMillisecs)) {
    	            	result = null;
    	            	setStatus(PlaylistStatus.STALE);
    	            } else {
    	                // This is the only branch that yields a non-null result; AudioService
    	                // learns of the playlist before onHandleIntent broadcasts it.
    	                result = loader.getPlaylist(this);
    	                setStatus(PlaylistStatus.FRESH);
    		            AudioService.onPlaylistLoaded(result);
                    }
                }
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException is caught before IOException because it is a subclass, so
        		// a missing file maps to NOT_FOUND instead of ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	} 
        }
        return(result);
    }

    /*
     * Reads the last recorded status stored by the Service in setStatus().
     */
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Returns UNKNOWN until a status has been stored; otherwise the stored name is turned back
    	// into the enum constant. The preferences file name must match the one used in
    	// storeStatus.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences("com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns the same string as the preferences file name, with a trailing dot added.
	 */
	public static String getPrefix() {
		return "com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager.";
	}

    /*
     * Allows other components in the application to get a reference to the loaded playlist.
     */
    
	static void setPlaylist(Playlist playlist) {
		// Replaces the static playlist directly, without changing the stored status or sending any
		// broadcast; a later EXPAND or SAVE then works on this playlist.
		currentPlaylist = playlist;
	}
    
    /*
     * Write the playlist to a file.
     */
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, falls through to ERROR_SAVING with an
    	// error broadcast, and so does an IOException from save().
    	if (playlist != null) {
	    	if (filename != null && !"".equals(filename)) {
	    		setStatus(PlaylistStatus.SAVING);
	    	    // The loader field is reused for saving, wrapping the given playlist.
	    	    loader = new Playlist.PlaylistLoader(playlist);
	        	if (loader == null) {
	        		return;
	        	}
	    		try {
	    	        loader.save(this, filename);
	    	        setStatus(PlaylistStatus.SAVED);
	    	        broadcastSaved(filename);
	    	        // Returning here keeps the success path from reaching the error status below.
	    	        return;
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	} 
	    	}	    		
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
      super.onCreate();

      // Obtained here because onCreate runs before any intent is handled, so every broadcast
      // helper can rely on it.
      broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Stop the loading if this Service is going away
     */
    
	@Override
	public void onDestroy()
	{
        // The SAVING check is needed because savePlaylist reuses the loader field; without it,
        // destroying the service mid-save would mark the save's loader cancelled.
        if ((status != PlaylistStatus.SAVING) &&
        	(loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
		super.onDestroy();
	}

    /*
     * The IntentService Intent is handled in a separate thread.
     * The Intent data is passed in the Intent argument.
     * Once it completes its work, the IntentService stops itself.
     * Note that this api method is called in the worker thread, not the main thread.
     */
    
	@Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null) {
    		String action = intent.getAction();
    		// LOADING is stored before the filename is checked, so a rejected request moves from
    		// LOADING to ERROR_LOADING.
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);

    			String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The default of 60 × 60 × 24 × 1000 = 86,400,000 ms applies only when the extra
        		// is absent; createLoadIntent always sends 0.
        		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 24L * 1000L);
        		if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        			// Cancellation is checked after loading returns, so a cancelled request ends
        			// as CANCELLED_LOADING with an error broadcast even if a playlist was read; an
        			// expander cancelled during an earlier EXPAND also counts.
        			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
        			} else {
	        			if (playlist != null) {
	        				if (playlist != null) {
	        					
	        		    		// Make the playlist available to other Activities
		        				Intent playlistLoadedIntent = new Intent();
		        				playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				// currentPlaylist is set before the broadcast, so receivers that
		        				// call getPlaylist see the new playlist.
		        				currentPlaylist = playlist;
		        				playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		        				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        				broadcaster.sendBroadcast(playlistLoadedIntent);
	        				}
	        			} else {
			        		Intent playlistNotLoadedIntent = new Intent();
			        		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// status already holds the reason set by loadPlaylist, such as STALE,
			        		// NOT_FOUND or ERROR_LOADING.
			        		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			        		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			        		broadcaster.sendBroadcast(playlistNotLoadedIntent);
	        			}
	        		}
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);

    			// Expand the loaded playlist, adding available data to each playlist item
    			
        		Playlist unexpandedPlaylist = currentPlaylist;

    			if (unexpandedPlaylist != null) {
    				String playlistId = unexpandedPlaylist.id; 
    				// Each id defaults to 0 when its extra is absent, so the caller must supply
    				// real string-array resource ids for the expand to proceed.
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackSoundTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Only a filename of "" turns saving off; any other value, null included,
            		// reads the flag, and a null filename then makes savePlaylist report
            		// ERROR_SAVING.
            		boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
    	
	        		Playlist expandedPlaylist = null;
	        		// A CANCEL that arrived earlier stops the expand before any resource is read.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, unexpandedPlaylist.id);
	                	return;
	    			} else {
	        			if (unexpandedPlaylist != null) {
	    	           		Resources resources = getResources();
				    		if (resources != null) {
	    				        // The expander is stored in the field before expand() runs so that
	    				        // a CANCEL on the main thread can stop it.
	    				        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.source);
	    	    				if (expander != null) {
	    	    					String[] urls = resources.getStringArray(filesResId);
	    	    					String[] titles = resources.getStringArray(titlesResId);
	    	    					String[] descriptions = resources.getStringArray(descriptionsResId);
	    	    					String[] trackSoundTypes = resources.getStringArray(trackSoundTypesResId);
	    				    		
	    	    					Playlist.PlaylistExpander playlistExpander = expander;
	    				    		playlistExpander.baseUrl = unexpandedPlaylist.baseUrl;
	    				    		playlistExpander.description = unexpandedPlaylist.description;
	    				    		playlistExpander.title = unexpandedPlaylist.title;
	    				    		playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
	    	    					// The value returned by expand() supplies getPlaylist(); a
	    	    					// null result leads to ERROR_EXPANDING below.
	    	    					expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackSoundTypes).getPlaylist();
	    	    				}
				    		}
		                }
	        		}
	    			// Checked after expand() returns, so a cancel during expansion discards the
	    			// result and reports CANCELLED_EXPANDING with the id captured before
	    			// expanding.
	    			if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	    			} else {

		            	if (expandedPlaylist != null) {
		        			// EXPANDED is stored and AudioService is notified before
		        			// currentPlaylist is replaced and the broadcast is sent.
		        			setStatus(PlaylistStatus.EXPANDED);
		        			
		        	        // Make the playlist available to other Activities
		                	AudioService.onPlaylistExpanded(expandedPlaylist);
		                	if (expandedPlaylist != null) {
		        				Intent playlistExpandedIntent = new Intent();
		        				playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				currentPlaylist = expandedPlaylist;
		        				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        				broadcaster.sendBroadcast(playlistExpandedIntent);
		                	}
		               		// Saving runs after the broadcast in the same worker call, so the
		               		// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
		               		if (saveAfterExpanding) {
			        	   		savePlaylist(expandedPlaylist, filename);
			        	   	}
	            		} else {
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, playlistId);
	            		}
	        		}
    			} else {
        			// No playlist has been loaded or set, so there is nothing to expand, and the
        			// error carries neither a filename nor an id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			// SAVE writes whatever currentPlaylist holds from the last load, expand or
    			// setPlaylist call.
    			setStatus(PlaylistStatus.SAVING);

        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(currentPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Cancelling is handled in onStartCommand()
    		}
    	}
    }

    /**
     * Every status change goes through here so that the field and the stored value stay equal;
     * other components see only the stored value, through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
		// Update status in current PlaylistManager instance ...
		status = newStatus;
		
		// ... and in SharedPreferences, available to other Contexts
		storeStatus("STATUS", newStatus);
	}

    /*
     * Broadcast that the playlist has been saved.
     */
    
    private void broadcastSaved(String filename) {
	    Intent playlistSavedIntent = new Intent();
	    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(playlistSavedIntent);
	}

    /*
     * Write the status of this component to the context's SharedPreferences
     */
	
	private void storeStatus(String name, PlaylistStatus value)
    {
		// commit() writes synchronously on the worker thread, so the new status is stored before
		// any broadcast that follows it.
		SharedPreferences sp = getSharedPreferences("com.garvalio.badbny.Audioplayer_1610735277_2fd42724c2.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

    /*
     * Broadcast any error we encounter.
     */

	private void broadcastError(String filename, String playlistId) {
	    // The status name comes from the field, so callers set the status first; the filename and
	    // id extras are added only when they are non-null.
	    Intent errorIntent = new Intent();
	    errorIntent.setAction(BROADCAST_ERROR);
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    errorIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
		    errorIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
		    errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcaster.sendBroadcast(errorIntent);
	}
	
    /*
     * Allows other components in the application to get a reference to the loaded playlist.
     */    
    
    static Playlist getPlaylist() {
		return currentPlaylist;
	}

    /**
     * These helpers read the stored status rather than the field, so any component can use them
     * without a reference to the service; they reflect only the last stored value.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /*
     * Handles Intents passed to Context.startService(Intent)
     */
    
    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so a CANCEL acts at once on the job the worker
        // is running instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// Cancel loading / expanding explicitly before stopping the service
                cancelled = true;
                // Marks the current loader cancelled; loadPlaylist checks isCancelled() after
                // load() returns.
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed to super, which queues it for onHandleIntent, where the
        // CANCEL branch does nothing.
        return(super.onStartCommand(intent, flags, startId));
    }

}
