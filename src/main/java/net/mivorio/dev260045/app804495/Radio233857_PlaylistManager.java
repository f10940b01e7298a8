/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The result lives in the static
 * currentPlaylist: a load sets it, an expand reads it and replaces it with the expanded copy, and
 * a save writes it out, so expand and save need an earlier successful load. Every status change
 * goes through setStatus, which updates the volatile field and commits it to SharedPreferences,
 * where the static isLoading, isSaving and isExpanding helpers read it. Cancel requests skip the
 * queue in onStartCommand and flag the running loader or expander.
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

public class Radio233857_PlaylistManager extends IntentService {
	// IntentService can perform, e.g. ACTION_LOAD in a separate worker thread
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Defaults for loading playlist
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String STORE_ID = "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager";
	private static final String STORE_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance and is reachable from the static accessors; the
	 * volatile fields below are written by onStartCommand on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;

	public Radio233857_PlaylistManager() {
		super("Radio233857_PlaylistManager");
	}

	/**
	 * Shared prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader seen while status is SAVING is the one savePlaylist created to write the file,
		// so it is left alone; any other pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handle start up intents
			String action = intent.getAction();
			// Handled here because onHandleIntent processes intents one after another, so a cancel
			// waiting in that queue would only run after the work it should stop. The flag is
			// never cleared, so later load or expand intents reaching this instance report
			// cancellation.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass and reaches the empty ACTION_CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of 0 or less turns off the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over any result: even a loaded playlist is discarded and
					// reported as CANCELLED_LOADING, with the filename but no playlist id.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentBC = new Intent();
							intentBC.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBC.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intentBC.putExtra(EXTRA_FILENAME, filename);
							intentBC.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentBC);
						}
					} else {
						Intent intentBC = new Intent();
						intentBC.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBC.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE for an old file
						// or NOT_FOUND for a missing one.
						intentBC.putExtra(EXTRA_STATUS, status.name());
						intentBC.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBC);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once; with no playlist from an earlier load, an ERROR_EXPANDING error is
				// broadcast without an id.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// The caller must supply all four ids; with the default 0, getStringArray
					// throws Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty filename; a null filename still passes this
					// test and is then rejected by savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

					Playlist playlist;
					// Checked before any work, so nothing is built or saved.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, source.id);
						playlist = null;
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel arriving through onStartCommand or
							// onDestroy can stop this expansion.
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits the source's album, artwork,
								// artist and genre.
								playlistExpander.album = source.album;
								playlistExpander.artwork = source.artwork;
								playlistExpander.artist = source.artist;
								playlistExpander.genre = source.genre;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Cancellation takes precedence over a built playlist, which is then dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which also replaces
						// currentPlaylist just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentBC = new Intent();
							intentBC.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBC.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intentBC.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentBC);
						}
						// Runs after the EXPANDED broadcast, so listeners see EXPANDED first, then
						// a SAVED broadcast or an ERROR_SAVING error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL implemented by onStartCommand
			}
		}
	}

	/**
	 * Returns the stored playlist only if it loaded, was not cancelled and is fresh enough;
	 * otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// The clock is read before loading, so load time does not add to the age. Example:
				// maxAgeMillis 86400000, currentTime 90000000, timestamp 10000000 gives age
				// 80000000, so FRESH; a timestamp of 1000000 gives 89000000, so STALE.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
				// A cancelled loader takes neither branch: status stays LOADING and null is
				// returned, leaving the caller to set CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTime - playlistLoader.timestamp;

					// A negative age means the stored timestamp is later than now; it counts as
					// stale unless the age check is off.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before the caller stores it as
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only error outcomes overwrite status, so FRESH or STALE set above stay in place.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name, and setStatus only writes name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(STORE_ID, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STORE_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STORE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus setStatus) {
		status = setStatus;
		SharedPreferences prefs = getSharedPreferences(STORE_ID, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STORE_STATUS, setStatus.name());
				// commit writes synchronously on this worker thread before returning.
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so call setStatus first; a null filename or id is simply
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBC = new Intent();
		intentBC.setAction(BROADCAST_ERROR);
		intentBC.addCategory(Intent.CATEGORY_DEFAULT);
		intentBC.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBC.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBC.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentBC);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false for a null playlist, a null or empty filename, or an IOException, each of
		// which ends in ERROR_SAVING plus an error broadcast.
		boolean called = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field while status is SAVING, which keeps onDestroy from
			// cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intentBC = new Intent();
					intentBC.setAction(BROADCAST_PLAYLIST_SAVED);
					intentBC.addCategory(Intent.CATEGORY_DEFAULT);
					intentBC.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentBC);
					called = true;
				} catch (IOException e) {
					called = false;
					e.printStackTrace();
				}
			}
		}
		if (!called) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio233857_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving, just as it counts as loading in isLoading.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio233857_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 turns off the freshness check, so a stored file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
