/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist and rejects it
 * when it is older than a maximum age. An expand builds a new playlist from the current one plus
 * four string-array resources, and a save writes a playlist to a named file. The process-wide
 * current playlist lives in a static field that successful loads and expansions replace and that
 * saves read. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can poll it through the static read helpers, while cancel requests bypass the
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
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio233879_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it equal to the persisted preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and checked by the worker after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * These two hold the loader or expander of the running operation so that a cancel or onDestroy
	 * on the main thread can reach it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; loads and expansions replace it only on success.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * a stored playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio233879_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the text that every ACTION_ and BROADCAST_ constant starts with.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.";
	}

	public Radio233879_PlaylistManager() {
		super("Radio233879_PlaylistManager");
	}

	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach a load or expansion the worker thread is still running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on to the queue, where onHandleIntent takes no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist from file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day, 86,400,000 ms.
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxage);
					// A cancel during the load wins over its result: the status becomes
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist != null) {
						handlePlaylistLoaded(filename, playlist);
					} else {
						// Reached for a stale, missing or unreadable file; the broadcast carries
						// the status loadPlaylist set, so receivers can tell these cases apart.
						handlePlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand current playlist using the track resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String currentId = null;
				// A local copy, so the whole expansion works on one playlist even if the static
				// field is replaced meanwhile.
				Playlist currentPlaylist = Radio233879_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					currentId = currentPlaylist.id;
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both the flag and a filename other than the empty
					// string.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String)null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						// Expand current playlist
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								// Each array comes from a resource id carried in the request, and
								// all four go to expand in this order.
								final String[] tracks = resources.getStringArray(filesRes);
								final String[] titles = resources.getStringArray(titlesRes);
								final String[] descs = resources.getStringArray(descriptionsRes);
								final String[] trackTypes = resources.getStringArray(trackTypesRes);
								expander.artist = currentPlaylist.artist;
								expander.album = currentPlaylist.album;
								expander.artwork = currentPlaylist.artwork;
								expander.genre = currentPlaylist.genre;
								playlist = expander.expand(tracks, titles, descs, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over any result expand produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String)null, currentId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the newly expanded playlist. The static is
						// set to the expanded playlist only in handlePlaylistExpanded.
						AudioService.onPlaylistExpanded(playlist);
						handlePlaylistExpanded(filename, playlist, saveAfterExpanding);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError((String)null, currentId);
					}
				} else {
					// No playlist has been loaded or expanded yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError((String)null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when the request is handled, not when it was
				// sent.
				savePlaylist(Radio233879_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand()
			}
		}
	}

	/**
	 * Makes the playlist current before broadcasting, so receivers calling getCurrentPlaylist on
	 * the broadcast find the loaded one.
	 */
	private void handlePlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void handlePlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Publishes the expanded playlist as current and broadcasts its id, then saves it when asked;
	 * that save sends its own saved or error broadcast.
	 */
	private void handlePlaylistExpanded(final String filename, final Playlist playlist, final boolean save) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
			if (save) {
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Broadcasts PLAYLIST_SAVED only when the write succeeds; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader stays in storage during the write, and onDestroy leaves it running while
			// the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null)
				return;
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Returns the playlist only when it was read and is fresh; otherwise it returns null and
	 * leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		if ((storage = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before reading, so the age is measured from when the load
				// began.
				final long now =  System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long age = now - storage.timestamp;
					// With maxage of one day (86,400,000 ms) and a timestamp 25 hours old, age is
					// 90,000,000 and the playlist is STALE; a future timestamp (negative age) is
					// also stale, and maxage 0 or less skips the check.
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before the caller checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Always carries the current status name; the filename and playlist id are added only when not
	 * null.
	 */
	private void sendError(final String filename, final String formerPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (formerPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, formerPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// save status to shared preferences
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PREF_STATUS, newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored, otherwise the last status that setStatus
	 * stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, 0); 
		if (sp != null && sp.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio233879_PlaylistManager.currentPlaylist = playlist;
	}
}
