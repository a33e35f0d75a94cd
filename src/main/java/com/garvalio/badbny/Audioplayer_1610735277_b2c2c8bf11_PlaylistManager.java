/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each request records its progress through
 * setStatus. setStatus keeps the volatile status field and a SharedPreferences entry in step, so
 * other components can poll it with readStatus and the is... helpers without binding. The static
 * currentPlaylist is where results are handed over: loading and expanding replace it, and saving
 * writes it out. Cancel intents are caught in onStartCommand on the main thread, so they reach a
 * loader or expander while onHandleIntent is still busy with an earlier request.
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

/**
 * This class manages playlists, that is loading, expanding and saving them.
 * Loading and saving playlists is done in a separate thread which is hosted
 * here.
 * 
 */
public class Audioplayer_1610735277_b2c2c8bf11_PlaylistManager extends IntentService
{
	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Only onStartCommand assigns it, and only to true. onHandleIntent reads it on the worker
	 * thread, and since nothing here resets it, a cancel affects every later request handled by
	 * the same instance.
	 */
	private volatile boolean cancelled;//使用volatile关键字可以保证，当线程调用到该变量时，获得的是被其他线程修改后的变量，因此volatile是线程同步的轻量级实现，所以volatile性能要好一点，volatile用来确保将变量的更新操作通知到其他线程（Synchronize是用来多线程的访问）
	
	/**
	 * Replaced by each load and each save. onStartCommand and onDestroy cancel it from the main
	 * thread by setting its state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced by each expand request. onStartCommand and onDestroy call cancel() on it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it is shared with callers of setCurrentPlaylist and getCurrentPlaylist. A SAVE
	 * request writes whatever it holds when that request runs.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status. The error and not-loaded broadcasts report its name, and
	 * onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * SharedPreferences file and key under which setStatus mirrors the status for readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	//=========== Public Constants ================================================================
	
	public static final String FILENAME = "com.garvalio.badbny.PlaylistManager.extra.FILENAME";
	/**
	 * Extra key for the oldest playlist age, in milliseconds, that a load accepts; zero or less
	 * turns the age check off in loadPlaylist.
	 */
	public static final String MAX_AGE_MILLISECS = "com.garvalio.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = 
		"com.garvalio.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS = 
		"com.garvalio.badbny.PlaylistManager.extra.STATUS";
	
	//=========== Public Constants ================================================================
	
	public Audioplayer_1610735277_b2c2c8bf11_PlaylistManager()
	{
		// The name given to IntentService names its worker thread.
		super(Audioplayer_1610735277_b2c2c8bf11_PlaylistManager.class.getSimpleName());
	}
	
	//==================== Loading ================================================
	
	private static final String LOAD_ACTION =
		"com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.action.LOAD";
	
	public static final String PLAYLIST_LOADED = 
		"com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = 
		"com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Builds a LOAD request with maxAge 0, so a playlist loaded this way is accepted whatever its
	 * timestamp. The one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		long maxAge = 0;
		
		Intent i = new Intent(LOAD_ACTION, null, c, Audioplayer_1610735277_b2c2c8bf11_PlaylistManager.class);
		i.putExtra(FILENAME, filename);
		i.putExtra(MAX_AGE_MILLISECS, maxAge);
		return i;
	}
	
	
	/**
	 * Opens the file, checks the age of its timestamp and reads it only if it is recent enough. It
	 * returns null for a stale, failed, cancelled or missing file, with the reason left in status.
	 * The loader is kept in the field so a cancel from the main thread can reach it during open or
	 * read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before open, so time spent opening the file does not count toward its age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				// A cancelled loader that did not fail sets no status here, leaving LOADING;
				// onHandleIntent then sees the cancel and reports CANCELLED_LOADING.
				if(!(loader.isCancelled() || loader.isFailed()))
				{
					long ageMillisecs = now - loader.timestamp;
					// Example: with maxAge 86400000 (one day) and a timestamp two hours old, the
					// age is 7200000, so the file is read. A timestamp in the future gives a
					// negative age and is STALE. A maxAge of 0 accepts any age.
					if (maxAge <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAge)
					{
						pl = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before onHandleIntent checks for a
						// cancel and broadcasts.
						AudioService.onPlaylistLoaded(pl);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	//=========== Public Methods ==================================================================
	
	static PlaylistStatus readStatus(ContextWrapper w)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = 
			w.getSharedPreferences(
					PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sp != null)
		{
			if (sp.contains(PREF_STATUS))
			{
				status = 
					PlaylistStatus.valueOf(sp.getString(PREF_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	/**
	 * Every action and broadcast string in this class starts with this text; the extra keys and
	 * the preferences name do not.
	 */
	public static String getActionPrefix()
	{
		String prefix = "com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.";
		return prefix;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/** True or false depending if the current status is EXPANDING or not */
	static boolean isExpanding(ContextWrapper w) 
	{
		return (readStatus(w) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, not the field, so any component with a
	 * ContextWrapper sees the last value setStatus committed.
	 */
	static boolean isSavingOrExpanding(ContextWrapper w) 
	{
		PlaylistStatus status = readStatus(w);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper w) 
	{
		PlaylistStatus status = readStatus(w);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	//=========== Public Methods ==================================================================
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent, so
	 * a cancel takes effect while the worker thread is still busy. The intent is still passed to
	 * super and later reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Once the service stops, onDestroy repeats the loader and expander cancellation
				// checks.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is left alone so shutdown does not interrupt the
		// write.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isReading() || loader.isWriting())
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
        
        if (this.expander != null)
        {
        	if (expander.isRunning() || expander.isPending())
        	{
        		expander.cancel();
        	}
        }
        
		super.onDestroy();
	}

	/**
	 * Requests run one after another on the worker thread, so loads, expands and saves never
	 * overlap each other; only cancels arriving through onStartCommand run alongside them.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action))
			{
				// LOADING is committed first so readStatus and isLoadingOrExpanding report it
				// during the read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(FILENAME);
				// The default is 1000*60*60*24 = 86400000 ms, one day.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				// A null or empty filename skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					
					// Any of the three cancel signals wins over a loaded playlist, which is then
					// neither stored nor broadcast as loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// find the new playlist.
							currentPlaylist = pl;
							i.putExtra(FILENAME, filename);
							i.putExtra(PLAYLIST_ID, pl.id);

							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// STATUS carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(STATUS, status.name());
						i.putExtra(FILENAME, filename);

						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			
			//=========== Expand ================================================================
			
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so the whole expansion works on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				Playlist currentPlaylist = 
					Audioplayer_1610735277_b2c2c8bf11_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					final String plId = currentPlaylist.id;
					
					// Resource ids of four string arrays, read below and passed to setTracks as
					// files, titles, descriptions and track types.
					final int filesResId = 
						intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
						intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(FILENAME);
					// Saving is off for an empty filename. A null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						"".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before this point aborts before any resource is read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources res = getResources();
						
						if (res != null)
						{
							expander = 
								new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copying these along with the id and title keeps the built
								// playlist's metadata equal to the current one.
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.author = currentPlaylist.author;
								expander.version = currentPlaylist.version;
								
								expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander can be cancelled from the main thread while it builds, so this
					// is checked before the result is used.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, plId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist. The static field is
						// replaced only afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast so receivers of PLAYLIST_EXPANDED read
							// the expanded playlist through getCurrentPlaylist.
							Audioplayer_1610735277_b2c2c8bf11_PlaylistManager.currentPlaylist = expandedPlaylist;
							i.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(i);
						}
						
						// Runs on the same worker thread before any queued request, moving status
						// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, plId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			//=========== Save ================================================================
			
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(FILENAME);
				
				// Saves whatever currentPlaylist holds right now; a null playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			
			else if (CANCEL_ACTION.equals(action))
			{
				// Nothing to do here; cancelling is handled in onStartCommand().
			}
		}
	}
	
	//==================== Expanding ================================================
	
	private static final String EXPAND_ACTION =
		"com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.action.EXPAND";
	private static final String CANCEL_ACTION =
		"com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_EXPANDED = 
		"com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	//==================== Saving ================================================
	
	private static final String SAVE_ACTION =
		"com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.action.SAVE";
	
	public static final String PLAYLIST_SAVED = 
		"com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.broadcast.PLAYLIST_SAVED";


	public static final String ERROR_ACTION = 
		"com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Writes pl through a new loader kept in the field, which onDestroy leaves running while
	 * status is SAVING. Success broadcasts PLAYLIST_SAVED; missing input or an IOException
	 * broadcasts an error.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// On the expand path this is the first time SAVING is set.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(pl);
		
		if (loader != null)
		{

			try
			{
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}
	

	//============= Status Code Broadcast ===========================
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, then the preferences. commit writes synchronously, so once
		// setStatus returns, readStatus already sees the new value.
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void writeStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences sp =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null)
			{
				// Stores the enum name, which readStatus turns back into a value with valueOf.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(FILENAME, filename);
		
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(final String filename, final String id)
	{
		Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reports the current field, so callers set the error status before calling.
		i.putExtra(STATUS, status.name());
		
		// Filename and id are added only when non-null, so receivers must treat both extras as
		// optional.
		if (filename != null) 
		{
			i.putExtra(FILENAME, filename);
		}
		
		if (id != null)
		{
			i.putExtra(PLAYLIST_ID, id);
		}
		
		broadcastManager.sendBroadcast(i);
	}
	
}
