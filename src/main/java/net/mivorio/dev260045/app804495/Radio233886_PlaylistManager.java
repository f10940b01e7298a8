/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can query it through the static getStatus helpers. Results go out as
 * LocalBroadcastManager broadcasts that carry a file name, playlist id or status name. The static
 * currentPlaylist is shared state: a successful load sets it, an expansion reads it and replaces
 * it with the expanded copy, and a save writes it out, so expand and save need an earlier load or
 * a setCurrentPlaylist call. Cancel intents skip the queue in onStartCommand, cancelling the
 * running loader or expander and setting a flag that the load and expand branches check.
 */
package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.mivorio.dev260045.app804495.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app804495.Playlist.PlaylistLoader;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio233886_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and stays readable through getCurrentPlaylist
	 * between requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel request. The load branch checks it after loading, and the expand branch
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;

	public Radio233886_PlaylistManager() {
		super("Radio233886_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist skip its freshness check, so a playlist of any age is
	 * accepted. If the extra were absent, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) 
	{
		Intent intent = new Intent(ACTION_LOAD,
						null,
						context,
						Radio233886_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string is written by
	 * setStatus as an enum name, which valueOf turns back into a PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus aReturn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				aReturn = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return aReturn;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio233886_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is not cancelled while a save is in progress, so a save that is still writing can
	 * finish. A running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isRunning() 
						|| playlistLoader.isPending()))
		{
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() 
						|| playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME =
			"net.mivorio.dev260045.app804495.Radio233886.PlaylistManager";
	private static final String ACTION_PREFIX =
			"net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.";

	// Commands
	private static final String ACTION_LOAD 
				= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND
				= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE
				= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL
				= ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	private static final String ACTION_PLAYLIST_LOADED
				= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED
				= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED
				= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED
				= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR
				= ACTION_PREFIX + "broadcast.ERROR";
	
	// Extra data
	private static final String EXTRA_PREFIX =
			"net.mivorio.dev260045.app804495.PlaylistManager.";
	private static final String EXTRA_FILENAME 
				= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS 
				= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID
				= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
				= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
				= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
				= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
				= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS
				= EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID
				= EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Cancel requests are acted on here, as soon as they arrive, instead
	 * of waiting in the queue behind the task that is currently running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent != null)
			&& ACTION_CANCEL.equals(intent.getAction()))
		{
			// The flag also covers requests that have not created a loader or expander yet, such
			// as a load still waiting in the queue.
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// Calling stopSelf() without a start id asks the system to stop the service even if
			// other requests are still queued, and onDestroy then cancels any task that is still
			// running.
			stopSelf();
		}
		// The cancel intent is still passed to the superclass, so it is queued and later reaches
		// onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param intent The intent that started the service.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away; see
	 *             {@link android.app.Service#onStartCommand}
	 *             for details.
	 */
	@Override
	protected void onHandleIntent(
				Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName 
						= intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing, and createLoadIntent
				// always supplies 0.
				final long maxAgeMilliseconds 
						= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);
				// A null or empty file name skips loading and is reported as ERROR_LOADING.
				if ((fileName != null) && !"".equals(fileName)) {
					final Playlist playlist =
							loadPlaylist(
									fileName,
									maxAgeMilliseconds);
					
					// A cancel request that arrived during the load
					// is reported as an error.
					if (cancelled
							|| ((playlistLoader != null)
								&& playlistLoader.isCancelled())
							|| ((playlistExpander != null)
								&& playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// On success the playlist becomes currentPlaylist and its id is broadcast. On
					// failure, NOT_LOADED carries whatever status loadPlaylist left. For example,
					// a file two days old with a one-day max age leaves status STALE.
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(
											Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_FILENAME,
									fileName);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever currentPlaylist holds at this moment. If it is null,
				// the request ends in ERROR_EXPANDING with no playlist id.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null)
				{
					String fileName = null;
					// All four array resource ids must be supplied, because 0 is never a valid
					// resource id and getStringArray would throw Resources.NotFoundException.
					final int filesResId = 
						intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test when the flag is true. savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					playlistId = playlist.id;
					// A cancel that arrived before expansion started stops here, before any
					// expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
									new PlaylistExpander(
											playlist.id,
											playlist.title);
							if (playlistExpander != null) {
								final String[] files = 
									resources.getStringArray(filesResId);
								final String[] titles = 
									resources.getStringArray(titlesResId);
								final String[] descriptions = 
										resources
												.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										resources
												.getStringArray(trackTypesResId);
								// These copies carry the source playlist's metadata into the
								// expander so that the built playlist keeps it.
								playlistExpander.artist = playlist.artist;
								playlistExpander.album = playlist.album;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.genre = playlist.genre;
								expandedPlaylist =
										playlistExpander
												.expand(files,
														titles,
														descriptions,
														trackTypes)
												.build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion is reported as an
					// error even if build() returned a playlist.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist =
									expandedPlaylist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs inside the same request, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING here stops onDestroy from cancelling the loader during the save.
				// savePlaylist sets it again for its own callers.
				setStatus(PlaylistStatus.SAVING);
				final String fileName 
						= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value. This is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private Playlist loadPlaylist(
					final String fileName,
					long maxAgeMilliseconds) 
	{
		Playlist aReturn = null;
		// A new loader is made for each load and stored in the field, so onStartCommand and
		// onDestroy can cancel it.
		this.playlistLoader = new PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				long start = System.currentTimeMillis();
				playlistLoader.load(
						this, 
						fileName);
				if (!playlistLoader.isCancelled()
					&& !playlistLoader.hasFailed())
				{
					// Age is the request start time minus the loader's timestamp. For example,
					// with start 100000000 and timestamp 13600000, the age is 86400000, exactly
					// one day, which the default max age accepts because the check uses <=. A
					// negative age is rejected unless maxAge is 0 or less.
					final long playlistAge = start - playlistLoader.timestamp;
					if ((maxAgeMilliseconds <= 0)
							|| ((playlistAge >= 0) 
								&& (playlistAge <= maxAgeMilliseconds))) {
						aReturn = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads.
						AudioService.onPlaylistLoaded(aReturn);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return aReturn;
	}

	/**
	 * A null playlist, or a null or empty name, fails at once with ERROR_SAVING. Otherwise a
	 * loader wrapping the playlist replaces the field and does the write.
	 */
	private void savePlaylist(final Playlist playlist,
			final String fileName) 
	{
		if ((playlist == null) 
				|| (fileName == null) 
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader =
					new PlaylistLoader(
							playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this,
							fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME,
							fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Carries the current status name, which each caller sets just before calling, plus the file
	 * name or playlist id when given.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME,fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
