/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * tracks for the current playlist from string-array resources, and SAVE writes the current
 * playlist back to a file. Each step records its progress in a PlaylistStatus that setStatus keeps
 * both in a field and in shared preferences, so other components can poll it through readStatus
 * and the isXxx helpers. Results and failures go out as local broadcasts whose action and extra
 * keys are built from fixed prefixes. The loaded or expanded playlist sits in a static field, so
 * EXPAND and SAVE depend on it having been set first. CANCEL is handled in onStartCommand on the
 * calling thread, which flags the service and cancels the live loader and expander while a queued
 * intent may still be running.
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

public class Radio234053_PlaylistManager extends IntentService {

	/**
	 * Extra keys are this prefix plus names such as "extra.FILENAME", so senders and receivers
	 * must build them the same way.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app804495.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the last status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app804495.Radio234053.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared by every instance and every intent the service handles, and survives
	 * the service being stopped while the process lives.
	 */
	private static Playlist currentPlaylist;

	public Radio234053_PlaylistManager() {
		super("Radio234053_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context caller, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, caller, Radio234053_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.";
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader is cancelled or has
	 * failed. The status says which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the load, so the age is measured from the start of the
				// read, not from its end.
				long systemTimeMillisAtStartOfLoad = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is now minus the file's timestamp; a negative value means the timestamp
					// lies in the future.
					long age = systemTimeMillisAtStartOfLoad - loader.timestamp;
					// max age of zero means just load regardless of file's date
					if ((0 < maxAgeMillis) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent checks for cancellation,
						// so it is notified even if a cancel then turns the result into
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads from shared preferences, so callers outside the service see the last value it
	 * committed; UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((null != prefs) && prefs.contains("STATUS")) {
    		String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
    		result = PlaylistStatus.valueOf(statusName);
    	}
		return result;
	}
	
	/**
	 * Sends ERROR with the current status name; filename and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent); // broadcast an error
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
	 * SAVING is recorded, then SAVED and PLAYLIST_SAVED after the write, or ERROR_SAVING and ERROR
	 * on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
			setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader, so a CANCEL during the write would set this loader's
            // state; onDestroy skips that while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
            	try {
	        		loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		Intent intent = new Intent();
	        		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	        		intent.addCategory(Intent.CATEGORY_DEFAULT);
	        		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
	        		broadcaster.sendBroadcast(intent); // broadcast saved playlist
            	} catch(IOException e) {
            		e.printStackTrace();
            		setStatus(PlaylistStatus.ERROR_SAVING);
            		broadcastError(filename, null);
            	}
            }
    	}
	}
    
    /**
     * commit blocks until the value is stored, so a readStatus right after sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (null != prefs) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
    		}
    	}
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper caller) {
		return (PlaylistStatus.EXPANDING == readStatus(caller));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus current = readStatus(caller);
		return ((PlaylistStatus.LOADING == current) || (PlaylistStatus.EXPANDING == current));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus current = readStatus(caller);
		return ((PlaylistStatus.SAVING == current) || (PlaylistStatus.EXPANDING == current));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left to finish. A pending or running expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (PlaylistStatus.SAVING != status) {
			if ((null != loader) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			// Each action is matched against the full prefixed string; an intent with any other
			// action does nothing.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {			
				setStatus(PlaylistStatus.LOADING);				
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// A missing extra falls back to 86400000 ms, one day; createLoadIntent always
				// supplies 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000l);
				if ((null != filename) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// only report the result if not cancelled
					if (this.cancelled || (null != loader && loader.isCancelled()) || (null != this.expander && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast goes out, so receivers that
						// call getCurrentPlaylist already see it.
						setCurrentPlaylist(playlist);
						intentBroadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						intentBroadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(intentBroadcast); // broadcast loaded playlist
					} else {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
						intentBroadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						broadcaster.sendBroadcast(intentBroadcast); // broadcast not loaded playlist
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist(); // use the stored playlist just loaded
				if (null != playlist) {
					String parentId = playlist.id;
					// Each resource id is 0 when its extra is absent, so callers must supply all
					// four arrays.
					int filesRsrcId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesRsrcId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsRsrcId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int typesRsrcId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// Saving is skipped only for an empty filename; a null filename still reads
					// the flag and then ends in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlistWithTracks = null;
					// A cancel that arrived before expansion started is reported without building
					// anything.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources = getResources();
						if (null != resources) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (null != this.expander) {
								String[] files = resources.getStringArray(filesRsrcId);
								String[] titles = resources.getStringArray(titlesRsrcId);
								String[] descriptions = resources.getStringArray(descriptionsRsrcId);
								String[] types = resources.getStringArray(typesRsrcId);
								// The local copy keeps this run on one expander even if the
								// volatile field is replaced meanwhile.
								Playlist.PlaylistExpander currentExpander = this.expander;
								// The expanded playlist keeps the parent's metadata. Only the
								// tracks come from the arrays.
								currentExpander.artist = playlist.artist;
								currentExpander.album = playlist.album;
								currentExpander.artwork = playlist.artwork;
								currentExpander.genre = playlist.genre;
								// builds an updated Playlist instance from the XML string array resources
								playlistWithTracks = currentExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// only save if not cancelled
					if (null != this.expander && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentId);
					} else if (null != playlistWithTracks) {
						// The expanded playlist replaces the current one before the broadcast, so
						// a later SAVE writes the expanded tracks.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistWithTracks);
						if (null != playlistWithTracks) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlistWithTracks);
							intentBroadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistWithTracks.id);
							broadcaster.sendBroadcast(intentBroadcast); // broadcast expanded playlist
						}
						if (saveAfterExpanding) {
							savePlaylist(playlistWithTracks, filename);
						}
					} else if (!this.cancelled) {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, parentId);
					}
				} else {
					// No current playlist is set, so the error carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current, which after an EXPAND is the expanded
				// one.
				Playlist playlist = getCurrentPlaylist(); // use the stored playlist just loaded				
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				savePlaylist(playlist, filename);				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation performed in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels again and ends the IntentService's
				// worker queue, so intents still waiting are not handled.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on, and onHandleIntent has nothing to do for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
