/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents (createLoadIntent for
 * loading) and start the service. onHandleIntent dispatches on the action to loadPlaylist,
 * savePlaylist or the inline expand steps. A cancel intent is caught earlier, in onStartCommand,
 * so it can interrupt work already in progress. Every state change goes through setStatus, which
 * keeps it in the instance field and persists it to shared preferences, where the static getStatus
 * helpers can read it from any context. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which the save and expand actions then take as their input.
 */
package com.garvalio.badbny;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610735277_14072ca626_PlaylistManager extends IntentService {

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	/**
	 * Shared by every instance and caller. It is set after a successful load or expand, or through
	 * setCurrentPlaylist. The save and expand actions read it, and both end in an error status
	 * when it is null.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	public static String getPreferenceName(){
		return PREFERENCE_NAME + ".";
	}
	
	/**
	 * Reads the status last persisted by setStatus, so code outside the service can check progress
	 * without a reference to it. With no stored value the result stays UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = 
        	context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS")){
        	status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c){
		PlaylistStatus status = getStatus(c); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c){
		PlaylistStatus status = getStatus(c); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c){
		PlaylistStatus status = getStatus(c); 
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is used only when a load
	 * intent carries no max-age extra, because createLoadIntent always puts 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 		
		24 * 60 * 60 * 1000L;
	private static final String PREFERENCE_NAME = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager";

	private static final String ACTION_LOAD = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager.action.LOAD";
	private static final String EXTRA_PARAM1 = 
		"com.garvalio.badbny.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM2 = 
		"com.garvalio.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_SAVE = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PLAYLIST_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_EXPAND = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.garvalio.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.garvalio.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = 
		"com.garvalio.badbny.Audioplayer_1610735277_14072ca626.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_STATUS =
		"com.garvalio.badbny.PlaylistManager.extra.STATUS";
	
	/**
	 * The worker thread assigns these while onStartCommand and onDestroy read them on the main
	 * thread, which is why they are volatile.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared. Every later load or expand handled by this
	 * instance therefore reports cancellation.
	 */
	volatile private boolean cancelled;

	static Intent createLoadIntent(
			Context context, 
			String filename){
		Intent intent = 
			new Intent(
					ACTION_LOAD, 
					null, 
					context, Audioplayer_1610735277_14072ca626_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM1, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_PARAM2, 0L);
		return intent;
	}

	public Audioplayer_1610735277_14072ca626_PlaylistManager() {
		super("Audioplayer_1610735277_14072ca626_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels an in-flight loader and a running expander. The loader is left alone while saving,
	 * because savePlaylist reuses the loader field for writing.
	 */
	@Override
	public void onDestroy() {
		if (	status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) ){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status goes to LOADING first. loadPlaylist then settles it to FRESH, STALE,
			// NOT_FOUND or ERROR_LOADING before one of three broadcasts is chosen: loaded, not
			// loaded or error.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM1);
				final long maxAge = 
						intent.getLongExtra(
								EXTRA_PARAM2, 
								DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING. When the filename was
				// null, the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result. A playlist loaded just before the cancel
					// arrived is discarded, and the status becomes CANCELLED_LOADING.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
							){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PARAM1, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING, and the status name lets
						// receivers tell them apart. For example, a file whose timestamp is 25
						// hours old, checked against the one-day default, arrives here as STALE.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PARAM1, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when the intent is handled, not what it
				// held when the intent was sent.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PARAM1);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String id = unexpandedPlaylist.id;
					// Each resource id defaults to 0 when absent. The four arrays are read from
					// resources and passed to expand in this same order.
					final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PARAM1);
					// An empty filename turns saving off. A null filename keeps the extra's value,
					// so a requested save then fails in savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = 
						"".equals(filename) ? false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// Catches a cancel that arrived before this expander was created, because
					// onStartCommand could only cancel an expander that already existed.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (	unexpandedPlaylist != null &&
								getResources() != null){
						// The expander gets the unexpanded playlist's id, title and metadata, so
						// the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(
								unexpandedPlaylist.id, 
								unexpandedPlaylist.title);
						if (expander != null){
							expander.artistId = unexpandedPlaylist.artistId;
							expander.albumId = unexpandedPlaylist.albumId;
							expander.baseName = unexpandedPlaylist.baseName;
							expander.comments = unexpandedPlaylist.comments;
							expandedPlaylist 
								= expander
									.expand(
											getResources().getStringArray(filesResId), 
											getResources().getStringArray(titlesResId), 
											getResources().getStringArray(descriptionsResId), 
											getResources().getStringArray(trackTypesResId))
									.toPlaylist();
						}
					}
					// Checked before the result, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if expand still returned a playlist.
					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast. Status therefore moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding){
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (	intent != null && 
				ACTION_CANCEL.equals(intent.getAction())){

			cancelled = true;
			if (loader != null){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * The clock is read before load, so time spent loading does not count toward the age. A max
	 * age of 0 or less accepts any age. Otherwise a future timestamp (negative age) or one older
	 * than the limit gives STALE and a null result. For example, with a max age of 86,400,000 and
	 * a timestamp 90,000,000 ms before now, the result is STALE.
	 */
	private Playlist loadPlaylist(
			String filename, 
			long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled()) &&
						!(loader.isFailed())
				){
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 
							|| (age >= 0 && age <= maxAgeMillis)){
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return playlist;
	}

	private void savePlaylist(
			Playlist playlist, 
			String filename) {
		// A null playlist (for example an empty currentPlaylist) or a null or empty filename ends
		// in ERROR_SAVING without touching the loader.
		if (playlist == null || 
			filename == null || 
			"".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, wrapping the playlist for writing. onDestroy checks for
			// SAVING so that it does not cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored value in step. commit writes synchronously, so getStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (p != null){
			SharedPreferences.Editor editor = p.edit();
			if (editor != null){
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM1, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always carries the current status name, so receivers read the kind of error from
	 * EXTRA_STATUS. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			broadcastIntent.putExtra(EXTRA_PARAM1, filename);
		}
		if (playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
