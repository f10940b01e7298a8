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

import net.mivorio.dev260045.app804495.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app804495.Playlist.PlaylistLoader;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio233864_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast paths can
	 * use it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance. EXPAND uses it as its template and
	 * SAVE writes it out, so both need an earlier LOAD or EXPAND to have set it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy only. setStatus also persists it, so the static readers work without a
	 * service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public Radio233864_PlaylistManager() {
		super("Radio233864_PlaylistManager");
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred. The filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		// Send the status broadcast
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null for a missing, unreadable, cancelled or stale file. Status ends as FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancellation, status is left
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			long now = System.currentTimeMillis();

			// Try loading from the local file
			loader.load(this, filename);

			// If we didn't get cancelled, set up a playlist
			// object with
			// the contents of the file.
			if (!loader.isCancelled() && !loader.hasFailed()) {

				// If the file is not too old, load it; a max age of
				// zero or less accepts any age
				long age = now - loader.timestamp;
                // Example: maxAge 86400000 and a file stamped 90000000 ms ago gives STALE. A
                // timestamp in the future gives a negative age, which is also STALE unless maxAge
                // <= 0.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

                    playlist = loader.getPlaylist(this);

                    // Set status in shared preferences
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and before currentPlaylist is replaced.
                    AudioService.onPlaylistLoaded(playlist);

                } else {

                    setStatus(PlaylistStatus.STALE);
                    playlist = null;

                }
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException e) {

			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();

			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;

	}

	/**
	 * Gives UNKNOWN when the preferences or the key are absent. A stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String name = "";

		// Try to get value from shared preferences
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"net.mivorio.dev260045.app804495.Radio233864.PlaylistManager", 0);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// Status setting is present, we'll convert it
		} else {
			return status; // Default is unknown unless it's listed in
			// the
			// prefs
		}

		// Get name from prefs
		name = sharedPrefs.getString("STATUS", status.name());

		// Get status from name
		status = PlaylistStatus.valueOf(name);

		return status;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Validate parameters
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Send the filename that was saved
				intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(intent);
				// Return here so the failure path below is skipped after a successful save.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If we got here, we didn't save
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so a later readStatus from another component sees this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Cache the status in the SharedPreferences as a string
		SharedPreferences sharedPrefs = getSharedPreferences(
				"net.mivorio.dev260045.app804495.Radio233864.PlaylistManager", 0);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); // Expand includes loading
	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); // Expand includes saving

	}

	@Override
    public void onCreate() {
        super.onCreate();

        // Fetch the LocalBroadcastManager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // Cancel loading and expanding still in progress; a running save
        // is left alone
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Creates an intent for loading a playlist file into a Playlist object,
     * accepting the file whatever its age.
     * 
     * @param context
     * @param filename
     * @return Intent to pass to context.startService().
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 accepts any file age. It overrides the one-day default applied in
        // onHandleIntent.
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.action.LOAD", null,
                context, Radio233864_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

	/**
	 * The IntentService calls this method on its worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Validate parameters
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME");
			// The default 86400000 ms (24 h) applies only when the caller omits this extra.
			final long maxAge = intent.getLongExtra(
					"net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// Validate parameters
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;

			}

			// Load the playlist
			Playlist playlist = loadPlaylist(filename, maxAge);

			// If we had any work cut out for us, don't do it because we've
			// been cancelled
			if (cancelled == true || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If we loaded the playlist successfully, we can broadcast
			if (playlist != null) {

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Save the playlist reference
					currentPlaylist = playlist;

					broadcastIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// No playlist was created
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// The current playlist serves as the template to expand
			Playlist oldPlaylist = currentPlaylist;
			String oldPlaylistId = null;
			if (oldPlaylist != null) {
				oldPlaylistId = oldPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Callers must supply all four array resource ids. The default of 0 is not a valid
			// resource id for getStringArray.
			int filesResId = intent.getIntExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME");
			// Saving needs the flag and a non-empty filename. A null filename passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			boolean save = "".equals(filename) == false && intent.getBooleanExtra(
					"net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.genre = oldPlaylist.genre;
						expander.album = oldPlaylist.album;
						expander.artist = oldPlaylist.artist;
						expander.artwork = oldPlaylist.artwork;

						// Expand the old playlist and get the playlist
						// object that was generated.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}

			if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				// Receives the expanded playlist, even though currentPlaylist is replaced only after
				// this call.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Save the playlist reference
					currentPlaylist = playlist;

					broadcastIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Execute target operation
				if (save) {
					// We didn't get cancelled, so save the playlist
					savePlaylist(playlist, filename);
				}

			} else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);

			}

		} else if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.action.SAVE".equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// With no current playlist, this ends in ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME"));

		} else if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.action.CANCEL".equals(action)) {

			// NOP
			return;

		}

	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
            if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.action.CANCEL".equals(action)) {

            	cancelled = true;
        
            	if (loader != null) {
                	loader.state = PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
                	expander.cancel();
            	}

                this.stopSelf();
            } 
            
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
