/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static helpers can check progress from other components
 * without a service instance. A successful load or expand replaces the static currentPlaylist and
 * notifies AudioService. Expand and save then work on that shared playlist, so an expand needs an
 * earlier successful load. Cancellation arrives through onStartCommand on the main thread, which
 * flags the running loader or expander while onHandleIntent is still busy.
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

public class Radio233835_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds only the last status under KEY_STATUS, so the status outlives
	 * the service instance.
	 */
	private static final String PREFS_NAME                 = "net.mivorio.dev260045.app804495.Radio233835.PlaylistManager";
	private static final String KEY_STATUS                 = "STATUS";

	/**
	 * Intent actions and broadcast actions both start with this prefix; each broadcast is sent as
	 * ACTION_PREFIX plus one of the BROADCAST_ names below.
	 */
	private static final String ACTION_PREFIX              = "net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.";
	private static final String ACTION_LOAD                = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND              = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL              = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR            = "broadcast.ERROR";
	private static final String BROADCAST_SAVED            = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_LOADED           = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED       = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED         = "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys use their own prefix, separate from ACTION_PREFIX, so receivers must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME             = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS    = "net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS               = "net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID          = "net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID         = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; the
	 * static queries read the copy stored in preferences instead.
	 */
	private volatile PlaylistStatus	status 			= PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for both loading and saving; onStartCommand and onDestroy cancel whichever
	 * task it holds by setting its state.
	 */
	private volatile Playlist.PlaylistLoader loader			= null;
	private volatile Playlist.PlaylistExpander expander 		= null;
	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and
	 * before expanding.
	 */
	private volatile boolean		cancelled		= false;

	/**
	 * Static, so it persists across service instances; EXPAND and SAVE both operate on it.
	 */
	private static Playlist		   	currentPlaylist = null;

	private LocalBroadcastManager 	broadcastManager;

	
	public Radio233835_PlaylistManager ()
	{
		super("Radio233835_PlaylistManager");		
	}
	
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio233835_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	
	/**
     * Get the prefix of this service's action names.
     */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	
	/**
	 * Returns the playlist only when the load finishes, is not cancelled and is fresh enough.
	 * Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * unchanged after a cancel, and onHandleIntent turns that null into a cancel or NOT_LOADED
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePermitted)
	{
		Playlist list = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The clock is read before load(), so the age is measured from the moment the load
				// started.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled()) { return list; } // user cancelled
				
				if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return list; }
			
				// A positive limit marks the list stale when its age exceeds the limit or is
				// negative, meaning the timestamp is ahead of the clock. Example: now 10,000 and
				// timestamp 4,000 give an age of 6,000, so a limit of 5,000 sets STALE and returns
				// null, while a limit of 0 is ignored.
				long ageOfPlaylistInMilliSecs = currentTime - loader.timestamp;
				
				if ((maxAgePermitted > 0) && ((ageOfPlaylistInMilliSecs < 0) || (ageOfPlaylistInMilliSecs > maxAgePermitted)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					list = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the new playlist here, before onHandleIntent stores it
					// in currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(list);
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
		
		return list;
	}
	
	
	/**
	 * Reads the stored status, so it reflects the last step of any instance of this service, even
	 * one that has stopped; returns UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	
		return status;
	}
	
	
	/**
	 * The status name tells receivers which failure or cancel happened; filename and playlist ID
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)   intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
	   currentPlaylist = playlist;
	}
		
	
	/**
	 * Requires a non-null playlist and a non-empty filename, otherwise it reports ERROR_SAVING
	 * without touching the loader. On success the status goes from SAVING to SAVED and a SAVED
	 * broadcast names the file.
	 */
	private void savePlaylist(Playlist list, String filename)
	{ 
		if ((list != null) && ((filename != null) && ("".equals(filename) == false)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a later cancel or onDestroy sees this saving loader;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(list); // For saving.
			
			if (loader != null)
			{  								
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);					
									
					Intent intent = new Intent();

					intent.setAction(ACTION_PREFIX + BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}	
	
	
	/**
	 * commit writes synchronously, so the stored status is on disk before this returns and before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Keep track of the latest status.
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if ((prefs != null) && ((editor = prefs.edit()) != null))
		{
			editor.putString(KEY_STATUS, status.name());
			editor.commit();			
		}
	}
	

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper ctxt)
	{
		return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper ctxt)
	{
		PlaylistStatus status = readStatus(ctxt);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isSaving(ContextWrapper ctxt)
	{
		PlaylistStatus status = readStatus(ctxt);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));		
	}
		
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy ()
	{
		// Stop the loader unless a save is in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * IntentService hands requests to this method one at a time, in arrival order. A CANCEL queued
	 * behind a busy request has already done its work in onStartCommand, which is why its branch
	 * here is empty.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// This runs in a worker thread.
		
		if (intent != null)
		{
			String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86,400,000 ms (1440 × 60 × 1000); createLoadIntent
				// always passes 0 instead.
				final long maxAgePermitted = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1440L * 60L * 1000L); // default 1 day
				
				setStatus(PlaylistStatus.LOADING);
				
				if ((filename != null) && ("".equals(filename) == false))
				{
					Playlist list = loadPlaylist(filename, maxAgePermitted);
										
					// Cancellation wins over a result: any of the three cancel signals gives
					// CANCELLED_LOADING, even if a list came back.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{ 						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (list != null)
					{
						if (list != null)
						{ 									
							Intent bintent = new Intent();

							bintent.setAction(ACTION_PREFIX + BROADCAST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new list.
							currentPlaylist = list;
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							
							broadcastManager.sendBroadcast(bintent);
						}
					}
					else
					{									
						Intent bintent = new Intent();

						bintent.setAction(ACTION_PREFIX + BROADCAST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(bintent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) // Playlist must already be loaded into memory.
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist source = currentPlaylist;
				
				if (source != null)
				{
					final String masterPlaylistID = source.id;
					boolean      saveAfterwards   = false;

					// All four extras must name string-array resources, since each is read with
					// getStringArray; a missing extra leaves its ID at 0.
					int      filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int     titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int     trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
					// for it.
					if (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterwards = true;
					}

					Playlist expandedPlaylist = null;
					Resources resources      = null;

					// A cancel that arrives before expansion starts ends the request here, without
					// creating an expander.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if ((source != null) && ((resources = getResources()) != null))
					{
						expander = new Playlist.PlaylistExpander(source.id, source.title);

						if (expander != null)
						{
							String[]   files = resources.getStringArray(filesResID);
							String[]  titles = resources.getStringArray(titlesResID);
							String[]  descs  = resources.getStringArray(descriptionsResID);
							String[]  types  = resources.getStringArray(trackTypesResID);

							// Album-level fields are copied from the loaded playlist so that the
							// expanded playlist keeps them.
							expander.artist                   = source.artist;
							expander.album                    = source.album;
							expander.artwork                  = source.artwork;
							expander.genre                    = source.genre;

							expandedPlaylist = expander.expand(files, titles, descs, types).build();
						}
					}
					
					// onStartCommand or onDestroy may cancel the expander during expand(); its
					// result is then dropped and currentPlaylist keeps the source.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterPlaylistID);

						return;
					}

					// Order: EXPANDED status and AudioService first, then currentPlaylist and the
					// broadcast, and only then the optional save, which moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent bintent = new Intent();

							bintent.setAction(ACTION_PREFIX + BROADCAST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(bintent);
						}

						if (saveAfterwards)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, masterPlaylistID);
					}
				}
				else // source == null
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds, so a SAVE before any load or expand
				// reports ERROR_SAVING.
				final String 
				filename = intent.getStringExtra(EXTRA_FILENAME);

				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing here
			}
		}
	}
	
	
	/**
	 * Runs on the main thread for every start request, before the intent is queued. This lets a
	 * cancel reach the loader or expander while onHandleIntent is busy. The CANCEL intent is still
	 * passed to super and reaches the empty branch later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Can get command to cancel request.	
		if (intent != null)
		{
			String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; } // cancel loader
				
				if (expander != null) { expander.cancel(); } // cancel expander
				
				stopSelf();			
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
