/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, handling one intent at
 * a time on its worker thread and reporting each outcome through local broadcasts. Callers build
 * intents from the ACTION_ and EXTRA_ constants, with createLoadIntent used for loads.
 * onHandleIntent dispatches on the action. A successful load or expand replaces the static
 * currentPlaylist, which later SAVE and EXPAND requests read. Every status change goes through
 * setStatus, which also writes the status to SharedPreferences, so readStatus and the is...
 * helpers can query it from any context. Cancel requests are acted on in onStartCommand, which
 * sets the cancelled flag and marks the active loader and expander as cancelled.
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

public class Audioplayer_1610872721_555b4289c7_PlaylistManager extends IntentService {
	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast method can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request, this flag is never reset for this instance, so every later
	 * LOAD or EXPAND handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * The field is static, so the playlist outlives a single service instance and is shared with
	 * callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The string is the worker thread name. UNKNOWN is held only in memory and is not written to
	 * preferences until the first setStatus call.
	 */
	public Audioplayer_1610872721_555b4289c7_PlaylistManager() {
		super("Audioplayer_1610872721_555b4289c7_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610872721_555b4289c7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age. An intent without this
		// extra defaults to 86400000 ms (24 hours) in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the tracks only when the loader has neither failed nor been cancelled and its
	 * timestamp passes the age test. Otherwise it returns null and leaves the reason in status.
	 * Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before currentTime, age is
	 * 90000000, which exceeds the limit, so the status becomes STALE and the method returns null.
	 * A timestamp in the future gives a negative age, which is also STALE unless maxAgeMillis is 0
	 * or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.playlistStore = new Playlist.PlaylistLoader();
		PlaylistStatus status;
		if (this.playlistStore != null) {
			try {
				// The time is taken before load runs, so time spent loading does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// A loader that was cancelled but did not fail gets no status here. onHandleIntent
				// then sees isCancelled and records CANCELLED_LOADING.
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					long age = currentTime - this.playlistStore.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						Playlist tracks = this.playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(tracks);
						return tracks;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return null;
	}

	/**
	 * Reads the persisted status, so it works from other components even when the service is not
	 * running. It returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, 0);
		if (pref != null && pref.contains(PLAYLIST_STATUS_PREF_KEY)) {
			String statusName = pref.getString(PLAYLIST_STATUS_PREF_KEY, status.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/*
	 * Keys for SharedPreferences
	 */
	public static final String PG_KEY_PREFIX = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the status.
	 */
	private static final String PLAYLIST_MANAGER_PREF_KEY = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager";
	/**
	 * Key under which the status name is stored.
	 */
	private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

	public static String getKeyPrefix(){
		return PG_KEY_PREFIX;
	};

	/**
	 * Lets callers choose the playlist that later SAVE and EXPAND intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast, and the filename extra is omitted when it is null. On success the status becomes
	 * SAVED and PLAYLIST_SAVED is broadcast. An IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null) {
				return;
			}
			try {
				this.playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, (String) null);
	}

	/*
	 * Sets the status variable and saves the status in the SharedPreferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference write, so broadcastError, which reads
		// this.status, reports the new value.
		this.status = status;
		saveStatusPref(PLAYLIST_STATUS_PREF_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent responseIntent = new Intent();
		// Same action string as ACTION_PLAYLIST_SAVED.
		responseIntent.setAction("com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(responseIntent);
	}

	/**
	 * Mode 0 is MODE_PRIVATE. commit writes synchronously, and every caller of setStatus runs on
	 * the worker thread.
	 */
	private void saveStatusPref(String prefKey, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always attached. The filename and playlist id are attached only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		// Same action string as ACTION_ERROR.
		responseIntent.setAction("com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(responseIntent);
	}

	/**
	 * The four request actions below are read by onHandleIntent and onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent to local receivers to report each outcome.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.garvalio.badbny.Audioplayer_1610872721_555b4289c7.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.garvalio.badbny.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.garvalio.badbny.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalio.badbny.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.garvalio.badbny.PlaylistManager.extra.FILENAME";
	/**
	 * These extras carry resource ids of string arrays that the EXPAND action reads as parallel
	 * lists of track fields.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalio.badbny.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalio.badbny.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last value written, even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is skipped while the status is SAVING, so only load work is marked cancelled.
		// The expander is cancelled whenever it is running or pending.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null) {
			if (this.playlistStore.isRunning() || this.playlistStore.isPending()) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				PlaylistStatus errorLoading;
				// LOADING is persisted before any work starts, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist tracks = loadPlaylist(filename, maxAgeMillis);
					// The cancellation check comes first, so a cancelled request reports
					// CANCELLED_LOADING even if tracks were returned.
					if (this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						errorLoading = PlaylistStatus.CANCELLED_LOADING;
						setStatus(errorLoading);
						broadcastError(filename, (String) null);
					} else if (tracks != null) {
						if (tracks != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so a receiver that
							// calls getCurrentPlaylist sees the new tracks.
							currentPlaylist = tracks;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, tracks.id);
							this.broadcaster.sendBroadcast(responseIntent);
						}
					} else {
						// The broadcast carries the reason loadPlaylist recorded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(EXTRA_STATUS, this.status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(responseIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					errorLoading = PlaylistStatus.ERROR_LOADING;
					setStatus(errorLoading);
					broadcastError(filename, (String) null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				PlaylistStatus errorExpanding;
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must come
				// first. Without one, it ends with ERROR_EXPANDING and no ids.
				Playlist playlist = currentPlaylist;
				Playlist expandedTracks = null;
				if (playlist != null) {
					String origPlaylistId = playlist.id;
					// All four ids must name string array resources. getStringArray throws
					// Resources.NotFoundException for any id that doesn't, including the default
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (this.cancelled) {
						errorExpanding = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(errorExpanding);
						broadcastError((String) null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the original id and name and copies the
							// description, album, artist and image URL. Its tracks come from the
							// four parallel arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.album = playlist.album;
								this.expander.artist = playlist.artist;
								this.expander.imageUrl = playlist.imageUrl;
								expandedTracks = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build is reported with the
					// original playlist id.
					if (this.expander != null && this.expander.isCancelled()) {
						errorExpanding = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(errorExpanding);
						broadcastError((String) null, origPlaylistId);
					} else if (expandedTracks != null) {
						// The order is: record EXPANDED, notify AudioService, replace
						// currentPlaylist, then broadcast. The optional save comes last and moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedTracks);
						if (expandedTracks != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedTracks;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedTracks.id);
							this.broadcaster.sendBroadcast(responseIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedTracks, filename);
						}
					} else {
						errorExpanding = PlaylistStatus.ERROR_EXPANDING;
						setStatus(errorExpanding);
						broadcastError((String) null, origPlaylistId);
					}
				} else {
					errorExpanding = PlaylistStatus.ERROR_EXPANDING;
					setStatus(errorExpanding);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, which works on whatever
				// currentPlaylist holds.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Don't do anything. onStartCommand will handle this.
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so these flags affect work already in progress. super still queues the intent,
		// and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any running or pending expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
