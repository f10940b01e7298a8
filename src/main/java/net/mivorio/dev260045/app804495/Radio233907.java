/*
 * Shows a list of radio stations in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-item cache state. The playlist comes
 * from Radio233907_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * with local broadcasts; PlaylistManagerReceiver turns those into the playlist field, the list
 * adapter and the service's playlist, and AudioServiceReceiver mirrors playback state into the
 * controls. onStart binds both services and registers the receivers, and onStop undoes all of it,
 * so code that touches audioService or cacheService must cope with them being null. Shuffle and
 * repeat modes persist in a preferences file and are reapplied whenever a new playlist arrives.
 * Setting a track as a phone sound goes through write-settings and storage permission steps before
 * SetRingtoneService is started, and track info is fetched by a task behind a progress dialog,
 * then shown in a second dialog.
 */
package net.mivorio.dev260045.app804495;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Radio station list with playback controls.
 */
public class Radio233907 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material" key
	 * on each call.
	 */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	// UI constants
	private static final int ID_MUSIC_CONTROLS = R.id.music_controls;
	/**
	 * These ids serve twice: onClick compares the clicked view's id against them, and
	 * updatePlayPauseButtons and applyToolbarColor use them to find the same views.
	 */
	private static final int ID_PLAY_BUTTON = R.id.play;
	private static final int ID_PAUSE_BUTTON = R.id.pause;
	private static final int ID_PREVIOUS_BUTTON = R.id.prev;
	private static final int ID_NEXT_BUTTON = R.id.next;

	/**
	 * Ids for showDialog: showing DIALOG_TRACK_FETCH_PROGRESS is what starts a track info fetch in
	 * onPrepareDialog, and the fetch ends by showing DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_FETCH_PROGRESS = 3;

	/**
	 * Context menu actions travel as the group id of a menu item while its item id carries the
	 * track index; onCreateItemContextMenu writes them and onContextItemSelected reads them back
	 * in that order.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE = 19;

	/**
	 * Primary color from onToolbarSwatchReady, painted as the background of the music controls.
	 */
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state, and the Stopped handling compares it with the no_track string to decide
	 * whether to clear the title.
	 */
	private String statusText;
	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it when null,
	 * and onStop unregisters it and sets it back to null, so a start after a stop registers it
	 * again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started when the cache service connects and cancelled in onStop so it stops walking the
	 * playlist once the service is unbound.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// track info
	int trackInfoScrollY;
	/**
	 * Filled by applyTrackInfo and written to the instance state, so a recreated activity can
	 * prepare the info dialog again with the same text; trackInfoScrollY restores the
	 * description's scroll offset.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, and it is saved as
	 * "GettingTrackInfo" so onCreate knows a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task, cancelled with interruption in onDestroy or when the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri compared by isNewHtml: a live stream with this uri skips the Shoutcast fetch and shows
	 * empty info at once. Being volatile, a write here is visible to every thread that reads it
	 * afterwards.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable says the track resources must be expanded by the playlist manager, which
	 * decides whether the playlist is loaded from a file and saved on stop; retaining is set while
	 * a configuration change keeps the instance and cleared in onPause.
	 */
	private boolean playlistExpandable, autoPlayFirst, retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null while no menu exists or the menu dropped it; beginRefresh expands
	 * its action view to show progress.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that a refresh began before the menu existed, so onCreateOptionsMenu can replay
	 * beginRefresh once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set when the playlist is expandable and
	 * kept across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is open; both of its dismiss paths clear it, and onCreate
	 * restores it so the playlist load uses a zero max age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheLoader;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, -1 when none. It is consumed by
	 * whichever runs first with both a playlist and a service, refreshList or onServiceConnected,
	 * and reset to -1 so the track is not started twice.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Both colors are overwritten by applyToolbarColor, which onCreate calls before the user sees
	 * the controls.
	 */
	private int accentColor = -536870913;
	private int toolbarColor = -536870913;

	/**
	 * These flags decide both which context menu items are added and whether selecting one acts,
	 * so with these values only sharing and track info are offered.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the classes that count as this screen's parent, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker on every call, with the theme key "material".
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Brings the cache state of each playlist item in line with the cache service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Runs off the UI thread and returns whether any cache entry changed, so onPostExecute
		 * redraws the list at most once. With a bound audio service it also corrects play states
		 * against the item the service is playing; without one it only checks downloaded flags
		 * against the files on disk.
		 */
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			Playlist playlist = Radio233907.this.playlist;
			boolean dataChanged = false;
			if (playlist != null && cacheService != null)
			{
				// When the cache is not available every downloaded entry fails the check below and
				// is marked as not downloaded.
				boolean cacheOnDevice = CachePolicy.isCacheAvailable();
				boolean syncOnConnect = CachePolicy.autoDownload();
				if (audioService != null)
				{
					// The service's current item only counts when it plays this same playlist;
					// otherwise AudioItem.empty() is used, so no row is treated as current.
					boolean isSame = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();
					int nItems = playlist.size();
					dataChanged = false;
					// The loop checks isCancelled on every pass, so onStop's cancel ends it
					// between items.
					for (int i = 0; i < nItems && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.isTracked(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// Three cases: flagged as downloaded but the file is gone or the
								// cache is off, so the flag is cleared; not flagged but in
								// DOWNLOADED state, so the flag is set when the file exists or the
								// state falls back to NONE; anything else is left. For example, a
								// flagged entry whose file was deleted fails isInCache and is
								// cleared, with dataChanged true.
								if (cacheItem.downloaded)
								{
									if (!(cacheOnDevice && isInCache(cacheItem.fileName)))
									{
										cacheService.setItemDownloaded(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheOnDevice && isInCache(cacheItem.fileName))
									{
										cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								// The state is read from the cacheItem fetched before the updates
								// above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when the auto-download
								// policy is on, and then only for downloadable items that are not
								// live streams.
								if (syncOnConnect && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLiveStream())
									{
										cacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!isSame || !isCurrent)
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The current row gets the service's live state: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped current row keeps
							// whatever state it had.
							if (isSame && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service no row can be current, so only the downloaded
					// flags are reconciled, by the same rules as above.
					int nItems = playlist.size();
					dataChanged = false;
					for (int i = 0; i < nItems && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (cacheService.isTracked(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (!(cacheOnDevice && isInCache(cacheItem.fileName)))
									{
										cacheService.setItemDownloaded(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheOnDevice && isInCache(cacheItem.fileName))
									{
										cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(dataChanged);
		}

		/**
		 * Left empty: a cancelled task does not reach onPostExecute, so nothing is redrawn.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; redraws only when the walk changed something, was not cancelled
		 * and the list has an adapter.
		 */
		@Override
		protected final void onPostExecute(Object resultObj)
		{
			boolean dataChanged = ((Boolean)resultObj).booleanValue();
			if (!isCancelled() && dataChanged && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Gets a SharedPreferences object for saving and restoring the audio player's state.
	 *
	 * @return The preferences object; may be null, so always check the return value.
	 */
	private SharedPreferences getAudioPreferences()
	{
		// setPlaylistMode and setRepeatMode write this file, and getPlaylistMode and getRepeatMode
		// read it, under the keys PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("net.mivorio.dev260045.app804495.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Asks the playlist manager to build the playlist from the track resource arrays: a base
	 * playlist carrying the current modes is handed over through the manager's static slot, then
	 * the EXPAND action names the arrays. The manager answers with PLAYLIST_EXPANDED or ERROR, and
	 * both paths call endRefresh to close the progress that beginRefresh opens here.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio233907_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio233907/radio_playlist_804495_260045_233907";
		expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The manager reads the playlist from this static slot, so it must be set before
		// startService.
		Radio233907_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio233907_track_files);
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio233907_track_titles);
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio233907_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio233907_track_types);
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233907_playlist.json");
		// Saving after expansion writes the result to the same file name that loadPlaylist and
		// savePlaylist use.
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		beginRefresh();// ended by the PLAYLIST_EXPANDED broadcast
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	 * listIndex that savePlaybackState stored. Last, with both a playlist and a bound service, it
	 * carries out a pending autoplay: for example, started with AutoPlayTrack 2 while the service
	 * is stopped, it plays track 2 and resets autoPlayTrack to -1.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// Create the adapter or update it if it already exists
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio233907));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the list position
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// listIndex defaults to 0, so a first launch shows the top of the list.
		if (prefs != null)
		{
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.matches(audioService.getPlaylist());
				// Autoplay only takes over when nothing is playing: the service is stopped, or it
				// is paused on another playlist. Playing anything, or pausing this playlist, is
				// left alone, but the request is still used up below.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Updates the controls only while the service plays this playlist. The title is set only when
	 * trackTitleView is null, which onStop and playTrack force, so the next call after them
	 * rewrites it. A position of -1 shows 0:00, and while playing the progressUpdater is scheduled
	 * one second later.
	 */
	private void refreshNowPlaying()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? (TimeFormatter.format(position)) : ("0:00"));
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to write the
	 * same file that loadPlaylist reads; the manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.action.SAVE", null, this, Radio233907_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233907_playlist.json");
		Radio233907_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Handles the broadcasts sent by AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is dropped while the service is unbound, there is no playlist, or
			// the service plays another playlist, so this screen never shows another screen's
			// playback.
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED".equals(action))
			{
				String stateChange = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the extra is missing or names no PlaybackState.
				AudioService.PlaybackState stateCode = AudioService.PlaybackState.valueOf(stateChange);
				switch (stateCode)
				{
					case Preparing:
						// Preparing shows the pause button at once and zeroes the seek bar and
						// time before any position arrives.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// On Stopped the title is cleared unless it already shows the no_track text,
					// which then stays.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null)
						{
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack))
							{
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						refreshNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused keeps the position on screen but makes the time blink through the
					// BlinkController.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows draw their play state, so every state change redraws them.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text becomes the no_track placeholder. A non-empty text that
				// arrives while the service is stopped becomes empty unless the title already
				// shows no_track; for example, a stopped service sending its last station title
				// clears the title line.
				String text = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null)
					{
						String noTrack = getString(R.string.no_track);
						if (!statusText.equals(noTrack))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if (!"net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED".equals(action)
				&& "net.mivorio.dev260045.app804495.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev260045.app804495.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with the
			// stored modes, carry the service's position over through copyState and redraw; only
			// the loaded path saves again and refreshes the now-playing line, and only the
			// expanded path ends the refresh progress. PLAYLIST_NOT_LOADED falls back to expanding
			// from resources.
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's playlist
				// with the previous one: the service takes the new playlist only when it had none
				// or was playing the old one.
				final boolean hasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio233907_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					// A freshly loaded playlist gets the repeat mode from getRepeatMode and the
					// shuffle mode from getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// copyState runs before refreshList so the list is drawn with the service's
					// current track and state already set.
					copyState(playlist);
					refreshList();
					savePlaylist();
					if (hasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// After a reload the controls are redrawn and, when this playlist is paused in
					// the service, the time starts blinking again.
					refreshNowPlaying();
					if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The manager found no saved file or one older than the requested max age, so the
				// playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean hasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio233907_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					// Same installation as for PLAYLIST_LOADED but without savePlaylist, since the
					// expansion request already asked the manager to save its result.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					copyState(playlist);
					refreshList();
					if (hasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Closes the progress opened by beginRefresh in expandPlaylist, whether or not a
				// playlist came back.
				endRefresh();
			}
			else if (!"net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// PlaylistStatus.valueOf throws for an unknown name; of the error statuses
					// only ERROR_EXPANDING is acted on, by ending the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							endRefresh();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio233907_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
	{
		// 50 is the request code requestWriteSettings gives the system write-settings screen. When
		// access was granted the remembered sound request moves on to the storage step; otherwise
		// it is forgotten.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					handleStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Second step of setting a track as a sound, after write-settings access. The code (1
	 * ringtone, 2 notification, 3 alarm) and track index are kept in fields because the answer
	 * arrives later in a dialog callback or onRequestPermissionsResult. With storage permission
	 * already granted it calls setAsSound at once; otherwise it shows a rationale dialog or asks
	 * for the permission directly, using the same code as the request code.
	 */
	private void handleStoragePermission(int code, int trackIndex)
	{
		permissionRequestCode = code;
		permissionTrackIndex = trackIndex;
		boolean canWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!canWriteExternalStorage)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The field still holds the code passed in, since only the cancel
								// and negative paths reset it before this point.
								ActivityCompat.requestPermissions(Radio233907.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}

				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio233907.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			}
		}
		else
		{
			// For example, code 2 with permission granted sets the track as the notification
			// sound; the pending fields are then reset.
			switch (code)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * The manager loads the saved playlist file unless it is older than maxAgeMillisecs, and
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		final Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.action.LOAD", null, this, Radio233907_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233907_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Play hands the current playlist to the service and starts it at the playlist's current
	 * index, or 0 without a playlist. Previous and next go through the service only while it plays
	 * this playlist; otherwise they move the local index and redraw the rows, so the next play
	 * starts there.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId();
		if (id == ID_PLAY_BUTTON)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == ID_PAUSE_BUTTON)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == ID_PREVIOUS_BUTTON)
		{
			// isPlayingCurrentPlaylist is only true with a bound service, so audioService is
			// non-null inside this branch.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == ID_NEXT_BUTTON)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The current mode comes from the playlist, or from getPlaylistMode when there is
			// none, and the toggle writes the opposite one.
			if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
			// mode counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode in the playlists and stores it as a preference.
	 *
	 * @param mode    A playlist mode
	 * @param message Null or a message to show. An empty string is ignored.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// set the mode in the playlist
		if (playlist != null)
		{
			// The local playlist and the service's playlist can be separate objects, so both
			// receive the mode.
			playlist.shuffleMode = mode;
		}
		// set the mode in the audio service's playlist
		Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
		if (pl != null)
		{
			pl.shuffleMode = mode;
		}
		// Store the playlist mode as a preference.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getPlaylistMode sees the new mode right after
				// this returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode in the audio service and the playlist and stores it as a preference.
	 *
	 * @param mode    A repeat mode
	 * @param message Null or a message to show. An empty string is ignored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// set the mode in the audio service
		if (audioService != null)
		{
			// The service is told through its own setter, while only the local playlist's field is
			// set below.
			audioService.setRepeatMode(mode);
		}
		// set the mode in the playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		// Store the repeat mode as a preference.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order matters: super sets up the content, the controls stub is inflated before its
		// buttons are looked up, the list is built before refreshList can use it, and saved state
		// is restored before the playlist path is chosen.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio233907_activity_title);
		final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
			// taking one from the stub.
			controls.setInflatedId(-1);
			View inflated = controls.inflate();
			if (inflated == null)
			{
				controls.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when still null; updatePlayPauseButtons uses the same
		// pattern, so either place can find them first.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(ID_PLAY_BUTTON);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(ID_PAUSE_BUTTON);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean gettingTrackInfo = false;
		// A non-null trackInfoItem in the saved state means a fetch was running when the activity
		// was destroyed.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not start the track
		// again.
		if (startingIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is idle: an expandable playlist is loaded from its saved file,
		// otherwise the playlist is built directly from the resource arrays and shown. While the
		// manager is busy, only the flags are set and refresh progress is shown if it is
		// expanding; its broadcast delivers the playlist later.
		if (!Radio233907_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio233907_track_types, R.array.Radio233907_track_files);
			if (this.playlistExpandable)
			{
				// 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
				final int maxAge = 24 * 60 * 60 * 1000;// 24 hours in milliseconds
				needRefreshAction = true;
				// The max age drops to 0 when the info dialog is shown or being fetched.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : maxAge);
			}
			else
			{
				final Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.path = "Radio233907/radio_playlist_804495_260045_233907";
				final Playlist.PlaylistExpander resourceExpander = expander.setTracks(this, R.array.Radio233907_track_files, R.array.Radio233907_track_titles, R.array.Radio233907_track_descriptions, R.array.Radio233907_track_types);
				resourceExpander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// The chained assignment gives needRefreshAction and playlistExpandable the same
				// value.
				needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio233907_track_types, R.array.Radio233907_track_files);
			}
			if (Radio233907_PlaylistManager.isExpanding(this))
			{
				beginRefresh();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the accent from the toolbar theme's text color.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the request codes handleStoragePermission passed; a grant calls
		// setAsSound with the remembered track index, a denial does nothing. The pending fields
		// are reset after every answer, other codes included.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onDestroy()
	{
		// cancel(true) interrupts the fetch thread if it is running; the references to the pending
		// item and the service are dropped before super.onDestroy.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * When a new playlist object replaces the one the service holds, carries over the service's
	 * current track and playback state, then gives the service the new object. For example, if the
	 * old playlist's index 3 is still the service's current item, the new playlist also gets index
	 * 3; otherwise the service's item is looked up in the new playlist by equality, then by uri.
	 */
	private void copyState(Playlist playlist)
	{
		if (this.audioService != null && playlist != null)
		{
			Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				// Callers pass the field itself, so this compares the service's playlist with the
				// new one; when they are equal, only the playback state is copied.
				if (!oldPlaylist.isEqual((Object)this.playlist))
				{
					// A playlist that does not match the service's is not handed over, so the
					// service keeps its own.
					if (!oldPlaylist.matches(playlist))
					{
						return;
					}
					// Keep the current track if it is still the one the service plays,
					// otherwise look up the service's current item in the new playlist.
					int newIndex = oldPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), this.audioService.getCurrentItem()))
					{
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null)
						{
							newIndex = playlist.indexOf(item);
							if (newIndex == -1)
							{
								newIndex = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					// An index that was not found stays -1, which fails isValidIndex and leaves
					// the new playlist's current index as it was.
					if (playlist.isValidIndex(newIndex))
					{
						playlist.setCurrentIndex(newIndex);
					}
				}
				// The playback state is copied so the rows draw the service's state.
				playlist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * With a menu present, expands the refresh item's action view as a progress indicator; without
	 * one, sets startProgressWhenReady so onCreateOptionsMenu can repeat this call. The flag ends
	 * up true only in the deferred case.
	 */
	private void beginRefresh()
	{
		boolean doRefresh;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			doRefresh = false;
		}
		else
		{
			doRefresh = true;
		}
		startProgressWhenReady = doRefresh;
	}

	private void endRefresh()
	{
		// Also clears the deferred flag, so a later menu creation does not show progress for a
		// refresh that has already ended.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Every pause stores the list position and playback state, which refreshList reads back
		// later.
		savePlaybackState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Fills the info dialog from the trackInfo fields; each section (heading, divider
				// line and text) is hidden when its text is empty, and a missing title falls back
				// to the track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackTitle != null)
					{
						String title;
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}
						else
						{
							title = trackInfoTitle;
						}
						trackTitle.setText(title);
					}
					// artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					// album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					// year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					// shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					// description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has been laid out;
								// trackInfoScrollY is 0 for fresh info and the saved offset after
								// recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Preparing the progress dialog starts the fetch. Live streams use a Shoutcast task,
			// unless their uri equals lastBadHtml, in which case empty info is shown at once;
			// asset items are read through an AssetInfoTask from the asset file; anything else
			// uses an HttpInfoTask on the uri.
			case DIALOG_TRACK_FETCH_PROGRESS:
			{
				final AudioItem item = this.trackInfoItem;
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							this.trackInfoItem = item;
							ShoutcastInfoTask.DialogListener listener = new Radio233907DialogListener(this, item);
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[] { item.uri });
							return;
						}
						showTrackInfo(item, TrackInfo2.empty());
						return;
					}
					this.trackInfoItem = item;
					TrackInfoCallback listener = new Radio233907TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try
						{
							String filePath = item.uri;
							// For example, folder "audio" and uri "track.mp3" open
							// "audio/track.mp3"; a null or empty folder opens the uri as it is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								filePath = folder + "/" + filePath;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						}
						catch (IOException e)
						{
							// A file that cannot be opened still closes the progress dialog, by
							// posting the item's own title and description.
							e.printStackTrace();
							infoTask = null;
							this.trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio233907ResetRunnable(this, item));
							}
						}
						return;
					}
					HttpInfoTask httpTask = new HttpInfoTask(listener);
					infoTask = httpTask;
					httpTask.execute(new String[] { item.uri });
					return;
				}
				// Reached only with no pending item; the runnable is posted, so it runs after
				// onPrepareDialog returns.
				if (this.handler != null)
				{
					this.handler.post(new Radio233907ErrorRunnable(this));
				}
				break;
			}
		}
	}

	private boolean isNewHtml(String url)
	{
		// False for a null url and for the uri stored in lastBadHtml, true for any other.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isInCache(String path)
	{
		// An entry counts as cached only with a bound cache service, a non-empty path and a file
		// that exists at that path.
		return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Clears the pending fetch at once, then on the handler's thread, which is the one the
	 * activity was created on, removes the progress dialog, fills the info fields, resets the
	 * scroll and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		this.infoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the progress dialog, so the next fetch builds a fresh
					// one through onCreateDialog.
					removeDialog(DIALOG_TRACK_FETCH_PROGRESS);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * Clears the finished fetch and its pending item, as showTrackInfo does.
	 */
	void cancelTrackInfoTask()
	{
		this.infoTask = null;
		this.trackInfoItem = null;
	}

	void shareTrackInfoProvider()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing more is needed before the info dialog shows.
	 */
	void notifyShowingTrackInfo()
	{
	}

	private void applyTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcastData;
		// The check compares by reference with the shared empty() instance. With real info the
		// title gets the song title after a blank line, for example "Station", blank line, "Song",
		// and the Shoutcast section lists status, listeners, peak, maximum and bitrate on separate
		// lines; otherwise that section is empty and onPrepareDialog hides it.
		if (info != null && info != TrackInfo2.empty())
		{
			String lineBreak = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + lineBreak + lineBreak + info.getSongTitle()) : item.title;
			StringBuilder sb = new StringBuilder();
			// A status of 0 shows the offline text, and any other value shows the online text.
			sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineBreak);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineBreak);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineBreak);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcastData = sb.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastData = "";
		}
		trackInfoShoutcast = shoutcastData;
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections
		// for info set by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog fills it later and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both the OK button and cancelling clear showingTrackInfo, so the
							// dialog is not treated as open after recreation.
							showingTrackInfo = false;
						}

					};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}

					};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
				break;
			case DIALOG_TRACK_FETCH_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling cancels the running fetch and drops the dialog; with no task
						// the dialog only closes.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_FETCH_PROGRESS);
						}
					}

				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED manager status expands
		// again, SAVED reloads the file if it is under 86,400,000 ms old (the same 24 hours as
		// onCreate), and other statuses do nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio233907_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is either pinned to the toolbar with its icon or removed from the menu.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when needRefreshAction is set; a refresh that started before
		// the menu existed is shown now, since beginRefresh finds refreshItem non-null and clears
		// the deferred flag.
		if (this.needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				beginRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled;
		switch (id)
		{
			case R.id.refresh:
				// The list position is stored before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				// These set the shuffle mode but report the item as unhandled, so
				// super.onOptionsItemSelected still receives it.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items act only with a playlist; without one super.onOptionsItemSelected
				// gets them.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Share text comes first from the service's now-playing text plus the current
				// item's uri when that item is remote, then from the local current item, and
				// finally from the app name. For example, now playing "Song" from a remote item
				// gives the listening_to text for "Song", a space, and the uri.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildListeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		boolean result;
		// Unhandled items return whatever super.onOptionsItemSelected returns; handled ones return
		// true.
		if (!handled)
		{
			result = super.onOptionsItemSelected(item);
			if (!result)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * Formats "title (artist, album, year)" with only the parts that are present, appends the uri
	 * for remote items, falls back to the uri when there is no title, and wraps the result in the
	 * listening_to string. For example, title "T", artist "A" and year "Y" give "T (A, Y)".
	 */
	private String buildListeningText(AudioItem item)
	{
		String itemText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title = title + " (";
					String separator = "";
					if (hasArtist)
					{
						title = title + artist;
						separator = ", ";
						if (hasAlbum)
						{
							title = title + separator + album;
							separator = ", ";
						}
						if (hasYear)
						{
							title = title + separator + year;
						}
					}
					else if (hasAlbum)
					{
						title = title + album;
						separator = ", ";
						if (hasYear)
						{
							title = title + separator + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isRemote())
				{
					String urlSeparator = ((title.length() > 0) ? " " : "");
					title = title + urlSeparator + item.uri;
				}
				itemText = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					itemText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemText);
	}

	/**
	 * A stored mode wins; without one the mode comes from the playlist, then from the service,
	 * then SEQUENTIAL. Once setPlaylistMode has stored a mode the fallbacks are no longer used,
	 * and a stored name that matches no ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Unlike the shuffle mode, the repeat mode never falls back to the playlist or service:
	 * without a stored value it is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		if (storedMode != null)
		{
			return Playlist.RepeatMode.valueOf(storedMode);
		}
		return Playlist.RepeatMode.OFF;
	}

	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// listIndex is what refreshList scrolls back to; the player state and current
					// track are stored only when a playlist exists.
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and cleared in onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys must match the ones onCreate reads, "LastBad7Html" included. The pending item
		// is written only when non-null, so its absence means no fetch was running, and the scroll
		// offset is read live from the open dialog.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind the service if necessary.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBinding = true;
			bindService(new Intent("net.mivorio.dev260045.app804495.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register receiver for the audio service.
		if (audioServiceReceiver == null)
		{
			// The filter lists the five actions AudioServiceReceiver checks; the ringtone and
			// playlist filters below do the same for their receivers.
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app804495.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Register receiver for the set ringtone service.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Register receiver for the playlist manager service.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Acts only if audioService is still set from an earlier connection; on a first start
		// onServiceConnected calls it instead.
		refreshNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving.
		if (playlistExpandable && !Radio233907_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		// A service is unbound when it is bound or still binding, and both flags are reset so
		// onStart binds it again.
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregister receiver for the audio service.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister receiver for the set ringtone service.
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Unregister receiver for the playlist manager service.
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// progressUpdater reposts itself on either the seek bar or the time view, so callbacks are
		// removed from both.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		stopBlinking();
		// Dropping the cached views makes refreshNowPlaying rewrite the title, and resetProgress
		// look up the seek bar again, after the next start.
		trackTitleView = null;
		seekBar = null;
		endRefresh();
	}

	/**
	 * Reads the position once a second while playing, shows it in the seek bar and time text, and
	 * stops rescheduling itself once the service is not playing. It reposts on the seek bar when
	 * that exists and otherwise on the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Toggles the visibility of the current time while playback is paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the time's visibility; blinkState starts false, so the first run
			// hides the time.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}

	});

	/**
	 * Visibility the next blink run applies, flipped on each run.
	 */
	private boolean blinkState = false;

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Stops only when the time view exists, and leaves it visible so a stop never leaves the
		// time hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			// The only place the seek bar is found, so it stays null until a Stopped broadcast or
			// another call here after each onStop.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void setTimeText(String text)
	{
		// The time view is found on first use; a layout without it makes every call a no-op.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is recorded even when the title view is missing, so it still reaches the
		// instance state and the Stopped comparison.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName()
	{
		// Always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The item id of each entry is the track index and the group id is the action, which
		// onContextItemSelected reads back. Track info is offered only for non-null items, and the
		// ringtone entry also needs a phone service.
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (canSetRingtone && hasPhoneService())
		{
			menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound)
		{
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound)
		{
			menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare)
		{
			menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu items with item id -1 go straight to super.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		int menuItem = item.getGroupId();
		switch (menuItem)
		{
			// Sound types use codes 1 to 3: with write-settings access the storage step follows at
			// once, otherwise requestWriteSettings opens the system screen first and
			// onActivityResult resumes with the same code and track.
			case CONTEXT_MENU_RINGTONE:
				if (this.canSetRingtone)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(1, index);
						return true;
					}
					requestWriteSettings(1, index);
					return true;
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (this.canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(2, index);
						return true;
					}
					requestWriteSettings(2, index);
					return true;
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (this.canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(3, index);
						return true;
					}
					requestWriteSettings(3, index);
					return true;
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (this.canShare)
				{
					// The intent stays null when the playlist or item is missing, in which case a
					// toast explains and the method falls through to return true.
					Intent intent = null;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null)
						{
							String shareText = buildListeningText(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						selectedItem.source.isLiveStream();
						// Setting the pending item and showing the progress dialog starts the
						// fetch in onPrepareDialog.
						trackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_FETCH_PROGRESS);
					}
				}
				return true;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
					{
						// Separate RequestCodes.next() values give the play and load
						// PendingIntents different request codes, so they are not matched to each
						// other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						// The play intent carries the track, player type, playlist id, manager
						// prefix, an optional title and a pending intent that reloads the saved
						// playlist file; it is wrapped as a PendingIntent and handed to the cache
						// download as the autoplay action.
						Intent playIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", index);
						playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_MANAGER_PREFIX", Radio233907_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TITLE", title);
						}
						Intent loadIntent = Radio233907_PlaylistManager.createLoadIntent(this, "Radio233907_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								// The cache service is not bound: start it with the download request.
								final Intent queueIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
								queueIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", true);
								queueIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(queueIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri);
							return true;
						}
						// Without a bound cache service the download is queued by starting the
						// service with the uri and autoplay off.
						final Intent queueIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
						queueIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
						startService(queueIntent);
						return true;
					}
				}
				return true;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case CONTEXT_MENU_RESUME:
			case CONTEXT_MENU_PLAY:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only on the row that is current in the service's own
				// playlist; autoplay is switched off before the action is sent.
				if (audioService != null && this.playlist != null)
				{
					boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
					if (isSame && this.playlist.isCurrentIndex(index))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			case CONTEXT_MENU_STOP:
				if (audioService != null && this.playlist != null)
				{
					boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
					if (isSame && this.playlist.isCurrentIndex(index))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			case CONTEXT_MENU_RESET:
				if (audioService != null && this.playlist != null)
				{
					// The current row resets the service and zeroes its stored progress; any other
					// row only has its progress zeroed, which needs the cache service. The rows
					// are redrawn whenever something was reset.
					boolean resetPlaylist = false;
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoplay(false);
						this.audioService.reset();
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						resetPlaylist = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(index), 0);
						resetPlaylist = true;
					}
					if (resetPlaylist)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case CONTEXT_MENU_DELETE_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// A bound cache service deletes the file directly; otherwise the service
						// is started with a DELETE action and the uri.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						final Intent deleteIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the bound service holds a playlist matching this screen's; most UI
		// updates and broadcast handling depend on it.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Starts playing the track at the given index.
	 */
	private void playTrack(final int index)
	{
		// Sets the index, then takes the row through the adapter to confirm it exists before
		// handing the playlist to the service and sending play. trackTitleView is cleared so
		// refreshNowPlaying rewrites the title. With no service reference only the local index
		// changes; with a reference but no binding, the bind is started again and
		// onServiceConnected refreshes the controls.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoplay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", index);
			this.startService(intent);
			trackTitleView = null;
			// Bind the service if necessary.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshNowPlaying();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this screen's playlist, and exactly one of the
		// two buttons is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(ID_PLAY_BUTTON);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(ID_PAUSE_BUTTON);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Callers pass only the three RingtoneManager types handled above; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setAsSound(int index, int type)
	{
		// Checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, and a phone for ringtones; each failure shows a toast and stops. The item,
		// folder and type then go to SetRingtoneService.
		boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!externalStorageMounted)
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem itemToSet = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (itemToSet != null)
			{
				if (itemToSet.source.isLiveStream())
				{
					String typeName = getSoundTypeName(type);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					return;
				}
				boolean hasPhoneService = hasPhoneService();
				if (!hasPhoneService && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", itemToSet);
				intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhoneService()
	{
		boolean hasPhone;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts as having
		// one.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasPhone = false;
		}
		else
		{
			hasPhone = true;
		}
		return hasPhone;
	}

	private boolean canWriteSettings()
	{
		boolean result;
		// From API 23 the system write-settings grant is checked; earlier versions return true
		// without checking.
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result =  true;
		}
		return result;
	}

	private void requestWriteSettings(int code, int trackIndex)
	{
		// The code and track index are kept for onActivityResult, which reads them after the
		// settings screen opened with request code 50 returns; refusing or cancelling the dialog
		// clears them.
		permissionRequestCode = code;
		permissionTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app804495"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
					}
				}

			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}

			};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener receives both buttons, so callers switch on which.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show()
			;
	}

	private void applyToolbarColor(int newColor)
	{
		// -1 means take the accent from the toolbar theme's text color; when the theme attribute
		// resolves to 0 the previous accent is kept. The toolbar color is the theme's tint of the
		// accent, and the accent colors the play, pause and stop icons and the title and time
		// texts.
		if (newColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				newColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
				this.accentColor = newColor;
			}
		}
		else
		{
			this.accentColor = newColor;
		}
		this.toolbarColor = this.accentColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.toolbarColor = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, themeId), this.accentColor);
		}
		ImageView playIcon = (ImageView)findViewById(ID_PLAY_BUTTON);
		if (playIcon != null)
		{
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(ID_PAUSE_BUTTON);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(this.accentColor);
		}
		TextView nowPlayingView = (TextView)findViewById(R.id.time_current);
		if (nowPlayingView != null)
		{
			nowPlayingView.setTextColor(this.accentColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor)
	{
		// A primary color of -1 means no swatch, so the controls keep their background; the title
		// color is applied either way.
		boolean useSwatch = primaryColor != -1;
		if (useSwatch)
		{
			this.swatchColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(ID_MUSIC_CONTROLS);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	/**
	 * appNameId stays -1 until onCreate resolves it; the permission fields are -1 whenever no
	 * sound request is pending.
	 */
	int appNameId = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Created with the activity, so posted runnables run on the thread the activity was created
	 * on.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iservice)
		{
			LocalBinder binder = (LocalBinder)iservice;
			// The service comes from the binder's serviceReference. After updating the controls,
			// the playlists are reconciled: a non-empty matching service playlist is adopted so
			// both sides share one object, a non-empty other playlist is left to the service, and
			// an empty or missing one is replaced by this screen's.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshNowPlaying();
			if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0)
				{
					if (playlist.matches(pl))
					{
						playlist = pl;
						audioService.playerType = 3;
						audioService.setAutoplay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(pl);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoplay(false);
				}
				// Unlike refreshList, a pending autoplay here starts at once, whatever the service
				// was doing.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	private boolean cacheBound;
	private boolean cacheBinding;

	private AudioCacheService cacheService;

	/**
	 * Connection to the AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iservice)
		{
			LocalBinder binder = (LocalBinder)iservice;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected, this screen's own cache file is merged in, and
			// then the sync task brings the rows in line with the merged state.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio233907_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoader = null;
		}

	};

	private void showToast(String message)
	{
		// One Toast is reused, so quick mode changes replace its text instead of queueing several
		// toasts.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;
}
