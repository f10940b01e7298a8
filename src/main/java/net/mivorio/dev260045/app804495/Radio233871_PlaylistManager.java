/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to private SharedPreferences, so other components can poll it
 * through the static readStatus helpers, and each outcome is sent as a local broadcast. A load
 * reads a file through a PlaylistLoader and rejects it as stale when it is older than the
 * requested max age; on success it becomes the static current playlist. An expand builds a new
 * playlist from four string-array resources with a PlaylistExpander, replaces the current playlist
 * and can then save it. Cancel intents are handled on the main thread in onStartCommand, and
 * onHandleIntent checks for them after the work returns.
 */
package net.mivorio.dev260045.app804495;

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
 * This service manages loading, expanding and saving of playlists using a worker thread.
 *
 * <p>
 * It broadcasts intents:
 * <ul><li>{@code net.mivorio.dev260045.app804495.Radio233871.PlaylistManager.broadcast.PLAYLIST_LOADED} - indicates the playlist has been loaded, with extras <b>{@code FILENAME}</b> and <b>{@code PLAYLIST_ID}</b>.</li>
 * <li>{@code net.mivorio.dev260045.app804495.Radio233871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED} - the playlist could not be loaded (e.g. it is not up to date or was not found), with extras <b>{@code STATUS}</b> and <b>{@code FILENAME}</b>.</li>
 * <li>{@code net.mivorio.dev260045.app804495.Radio233871.PlaylistManager.broadcast.PLAYLIST_EXPANDED} - indicates the playlist has been expanded, with extra <b>{@code PLAYLIST_ID}</b>.</li>
 * <li>{@code net.mivorio.dev260045.app804495.Radio233871.PlaylistManager.broadcast.PLAYLIST_SAVED} - indicates the current playlist has been saved with extra <b>{@code FILENAME}</b>.</li>
 * <li>{@code net.mivorio.dev260045.app804495.Radio233871.PlaylistManager.broadcast.ERROR} - indicates an error has occurred, with extra <b>{@code STATUS}</b> and, where known, <b>{@code FILENAME}</b> or <b>{@code PLAYLIST_ID}</b>.</li>
 * </ul></p>
 */
public class Radio233871_PlaylistManager extends IntentService {
	/**
	 * Get the persisted Playlist Manager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet; otherwise the name written by
		// setStatus is mapped back to its enum constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SAVED_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns <code>true</code> if the Playlist Manager status is 'expanding'.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if the Playlist Manager status is 'loading' or 'expanding'.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if the Playlist Manager status is 'saving' or 'expanding'.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an Intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// The explicit component targets this service, and onHandleIntent dispatches on the load
		// action.
		Intent loadPlaylistIntent = new Intent(Radio233871_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Radio233871_PlaylistManager.class);
		loadPlaylistIntent.putExtra(PlaylistMgrIntentExtras.FILENAME, playlistFilename);
		loadPlaylistIntent.putExtra(PlaylistMgrIntentExtras.MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
		return loadPlaylistIntent;
	}

	/**
	 * The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The field is static, so the playlist outlives any one service instance, and a later expand
	 * request works on whatever was set here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Prefix for custom intent action names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio233871_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(PLAYLIST_MANAGER);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below goes through this manager, which relies on onCreate running before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent cmdIntent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy with an
		// earlier intent, so a cancel takes effect at once instead of waiting in the queue. The
		// cancel intent is still passed to super and later reaches onHandleIntent, where it is
		// ignored.
		if (cmdIntent != null) {
			final String action = cmdIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(cmdIntent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saver created by savePlaylist, so it is left alone while
		// the status is SAVING and a save in progress is not cut off.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) { // LOAD
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(PlaylistMgrIntentExtras.FILENAME);
				// When the extra is absent, the limit defaults to 86400000 ms, which is 24 hours.
				// A value of 0 or less disables the staleness check.
				long maxAgeMillisecs = workIntent.getLongExtra(PlaylistMgrIntentExtras.MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading and is reported as ERROR_LOADING, and
				// broadcastError leaves out the null filename.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// if cancelled, report it as an error
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(PlaylistMgrIntentExtras.FILENAME, filename);
							playlistLoadedIntent.putExtra(PlaylistMgrIntentExtras.PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(PlaylistMgrIntentExtras.STATUS, status.name());
						playlistNotLoadedIntent.putExtra(PlaylistMgrIntentExtras.FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) { // EXPAND
				setStatus(PlaylistStatus.EXPANDING);

				// The static is copied once, so the rest of the expansion works on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				Playlist currentPlayList = currentPlaylist;

				if (currentPlayList != null) {
					String currentPlaylistId = currentPlayList.id;
					boolean addStringTracks = false;
					// Callers must supply all four resource ids. A missing id defaults to 0, which
					// is not a valid resource id.
					int filesResourceId = workIntent.getIntExtra(PlaylistMgrIntentExtras.FILES_RES_ID, 0);
					int titlesResourceId = workIntent.getIntExtra(PlaylistMgrIntentExtras.TITLES_RES_ID, 0);
					int descriptionsResourceId = workIntent.getIntExtra(PlaylistMgrIntentExtras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = workIntent.getIntExtra(PlaylistMgrIntentExtras.TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(PlaylistMgrIntentExtras.FILENAME);
					// The save flag is read only for a non-empty filename. A null filename still
					// passes this test, so with the flag set to true, savePlaylist gets null,
					// rejects it and reports ERROR_SAVING.
					if (!"".equals(filename)) addStringTracks = workIntent.getBooleanExtra(PlaylistMgrIntentExtras.SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;

					// A cancel that arrived before this point reports CANCELLED_EXPANDING without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlayList.id);
						return;
					} else if (currentPlayList != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so that onStartCommand and onDestroy
							// can cancel it from the main thread. It inherits its id, title and
							// metadata from the current playlist.
							expander = new Playlist.PlaylistExpander(currentPlayList.id, currentPlayList.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.artwork = currentPlayList.artwork;
								expander.artist = currentPlayList.artist;
								expander.album = currentPlayList.album;
								expander.genre = currentPlayList.genre;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// if cancelled, do not save anything
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					// EXPANDED is stored before AudioService and the broadcast are notified, so
					// anything they trigger reads the finished status.
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// notify audio service
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// for the same reason as after a load.
							currentPlaylist = newPlaylist;
							playlistExpandedIntent.putExtra(PlaylistMgrIntentExtras.PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Saving runs after the expanded broadcast, and its own status (SAVING,
						// then SAVED or ERROR_SAVING) overwrites EXPANDED.
						if (addStringTracks) savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) { // SAVE
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever the static current playlist is at this moment. A null
				// playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, workIntent.getStringExtra(PlaylistMgrIntentExtras.FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// ignored here, but handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist, or null. It leaves the status as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or as LOADING when the loader was cancelled without failing. The loader is
	 * stored in a field so that it can be cancelled from the main thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started and the load time itself does not count.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;                        // millisecs
					// Example: with a limit of 86400000 and a file timestamp 90000000 ms before
					// now, the age of 90000000 is over the limit, so the playlist is STALE. A
					// timestamp in the future gives a negative age and is also treated as STALE.
					if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);                                // only get playlist if it was loaded successfully
						setStatus(PlaylistStatus.FRESH);
						// notify audio service
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (loader.hasFailed()) {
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

	/**
	 * Wraps the playlist in a PlaylistLoader, writes it and broadcasts PLAYLIST_SAVED. A bad
	 * argument or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saver replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(PlaylistMgrIntentExtras.FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * STATUS is taken from the current status field, so every caller sets the error status first.
	 * A null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadCastErrorIntent = new Intent();
		broadCastErrorIntent.setAction(ACTION_ERROR);
		broadCastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastErrorIntent.putExtra(PlaylistMgrIntentExtras.STATUS, status.name());
		if (filename != null) broadCastErrorIntent.putExtra(PlaylistMgrIntentExtras.FILENAME, filename);
		if (currentPlaylistId != null)
			broadCastErrorIntent.putExtra(PlaylistMgrIntentExtras.PLAYLIST_ID, currentPlaylistId);
		broadcastManager.sendBroadcast(broadCastErrorIntent);
	}

	/**
	 * Persist the current Playlist Manager status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this instance. commit() writes synchronously, so the status is stored
		// before the next step or broadcast and readStatus in other components sees it at once.
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SAVED_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private static final String PLAYLIST_MANAGER = "Radio233871_PlaylistManager";
	/**
	 * One preferences file is shared by readStatus and setStatus, under the key SAVED_STATUS.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev260045.app804495.Radio233871.PlaylistManager";
	private static final String SAVED_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app804495.Radio233871.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app804495.PlaylistManager.";
	/**
	 * The action.* names are requests sent to this service, and the broadcast.* names are the
	 * replies it sends through the local broadcast manager.
	 */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Common intent extras for the {@link Radio233871_PlaylistManager} service.
	 *
	 * @see Radio233871_PlaylistManager
	 */
	public class PlaylistMgrIntentExtras {
		/*
		 * Extras used in Playlist Load Requests.
		 */
		public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		/**
		 * A value of 0 or less disables the age check. When the extra is absent, onHandleIntent
		 * uses 24 hours.
		 */
		public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		/*
		 * Extras returned by the Playlist Manager in broadcasts.
		 */
		public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
		/*
		 * Extras used in Playlist Expand Requests.
		 */
		public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		/**
		 * This takes effect only together with a non-empty FILENAME in the same expand request.
		 */
		public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	}
	/**
	 * It is static, so it is shared with callers through getCurrentPlaylist and kept across
	 * service instances.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written by onStartCommand or onDestroy on the main thread and read on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Local Broadcast Manager for the playlist manager internal broadcasts (loaded, not-loaded, saved, expanded, error).
	 */
	private LocalBroadcastManager broadcastManager;
}
