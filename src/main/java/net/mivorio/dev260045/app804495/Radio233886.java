/*
 * Shows a radio playlist in a RecyclerView, drives a bound AudioService through intents, and keeps
 * the control bar (play, pause and stop buttons, title, elapsed time and seek bar) in step with
 * that service's local broadcasts. onStart binds the player and cache services and registers three
 * local receivers, and onStop undoes all of it in the same order. The playlist is either built
 * straight from resource arrays or obtained from the playlist manager service, which loads,
 * expands and saves a JSON file and answers by broadcast; each new list reaches the player through
 * syncServicePlaylist. A background CacheSyncTask reconciles each item's cache record with the
 * files on disk and with the track now playing. Context-menu group ids route to track info,
 * ringtone setting, sharing, download and per-track playback commands.
 */
package net.mivorio.dev260045.app804495;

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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, which refreshAdapter builds with this activity
 * passed in three roles.
 */
public class Radio233886 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for five player actions and
     * unregistered in onStop, so the control bar is only updated while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist matches this activity's
            // playlist, so playback started from another list never changes this control bar.
            // isPlayingThisPlaylist is also false while audioService is still null, so broadcasts
            // that arrive before the player connects are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so the sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's now-playing text, shows pause instead of play,
                    // stops any paused blinking, and sets the position display back to zero before
                    // the new track reports its position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // stopBlinking also forces the time view visible, so a blink stopped
                        // halfway through its cycle cannot leave the elapsed time hidden.
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar, which is also the only place seekBar is looked
                    // up, shows the play button, and clears the title unless it already shows the
                    // "no track" text, so that placeholder survives a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title and time through updatePlaybackUi, which also
                    // schedules progressUpdater, then shows the pause button.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinkHelper, whose runnable toggles
                    // the elapsed-time view on and off until the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // All rows are rebound after any state change. recyclerView is used without a null
                // check, so it must already be assigned; onCreate assigns it before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int time = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    int time = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION",
                            0);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the "no track" string; a real text that
                // arrives while the player is stopped is blanked, following the same rule as the
                // Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, clear the text unless the status already shows "no track".
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app804495.broadcast.ERROR".equals(action)) {
                // A player error replaces the title with its message; a broadcast without a
                // message leaves the title as it was.
                String msg = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Runs off the UI thread once the cache service connects. For each playlist item with a cache
     * record, it makes the record's downloaded flag and state agree with the file on disk and with
     * the player's current track, and returns whether any record changed so that onPostExecute can
     * redraw. The host field must be set before execute, as cacheConnection does, because
     * doInBackground reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio233886 host;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist list = host.playlist;
            boolean changed = false;
            if (list != null && host.audioCacheService != null) {
                // When isCacheAvailable returns false, every fileExists below is false. Downloaded
                // records are then un-flagged, and records in state DOWNLOADED are reset to NONE.
                boolean deleteOld = CachePolicy.isCacheAvailable();
                // When autoDownload is true, records still QUEUED are passed to downloadFile
                // again, except for live streams and items that are not downloadable.
                boolean restartQueued = CachePolicy.autoDownload();

                // With the player bound, records are checked against files and against the track
                // now playing; the else branch further down checks files only.
                if (host.audioService != null) {
                    boolean servicePlaylistMatches = list.matches(host.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service holds a different playlist. Every
                    // later use of playingTrack is also guarded by servicePlaylistMatches, so in
                    // that case no item counts as the playing one.
                    AudioItem trackItem = servicePlaylistMatches ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        // isCancelled is polled once per item, so cancel(true) from onStop ends
                        // the loop early. Updates already sent to the cache service for earlier
                        // items are kept.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingTrack = item.isSameAs(trackItem);
                            if (host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is missing is un-flagged.
                                // For example, an empty fileName makes cachedFileExists false,
                                // which leads to setItemDownloaded(uri, false) and changed = true.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = deleteOld && host.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        host.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = deleteOld && host.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        host.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record is restarted only when autoDownload allows it;
                                // this step does not set changed, because the download reports on
                                // its own.
                                if (restartQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        host.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlaylistMatches || !playingTrack) {
                                        host.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Only the player's current track in the matching list goes past this
                            // point. It is marked STREAMING or PLAYING while the player plays,
                            // PAUSED while it is paused, and is left unchanged in any other state.
                            if (!servicePlaylistMatches || !playingTrack) {
                                continue;
                            }
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    host.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (host.audioService.isPaused()) {
                                host.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks run. The continue statements skip
                    // changed = true for records that are left as they are. For example,
                    // downloaded with the file present leads to continue; downloaded with the file
                    // missing is un-flagged and sets changed.
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (host.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = deleteOld && host.cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    host.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = deleteOld && host.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    host.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    host.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService cacheService = host.audioCacheService;
            }
            // The boxed flag is passed to onPostExecute, which runs on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only if the task was not cancelled and some record changed;
            // recyclerView is checked because the activity may have lost its views by the time the
            // task ends.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * this.playlist, takes on the saved repeat and shuffle modes, and is handed to the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            if ("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced. A service that holds
                // no playlist also counts as playing this one, so it receives the new list below.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Repeat comes from getRepeatMode and shuffle from getPlaylistMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The new list is read from the manager's static current playlist rather than from
                // the intent; when it is null, nothing is replaced.
                newPlaylist = Radio233886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist must run before refreshAdapter, because refreshAdapter
                    // may start auto-play through playTrack, and the service should already hold a
                    // list that carries over its current track.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // After a load, the list is written back through savePlaylist, which makes it
                    // the manager's current playlist again and starts a SAVE.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // updatePlaybackUi only sets time, title and buttons, so the paused blink has
                    // to be restarted here if the player is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays by an
                // EXPAND request.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // spinner stops even when no playlist came back.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio233886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect, which is stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean firstStart = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is in use.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo, and the share fallback text uses
     * it for the app name.
     */
    int appNameId = -1;
    private boolean alarmSoundEnabled;
    private AudioCacheService audioCacheService;
    /**
     * Set to true in onStart right after bindService, before the connection arrives, so that
     * onStop unbinds even when the connection never came through.
     */
    private boolean audioCacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text for the track info dialog (id 2). setTrackInfo fills
     * them, onPrepareDialog shows them, and they are saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private AudioCacheApi cacheLoader;
    /**
     * A new task is created on each cache service connection; onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Both colors start with the same constant and are replaced in applyToolbarColors, from the
     * toolbar theme or from the swatch text color.
     */
    private int controlColor;
    private ServiceConnection cacheConnection;
    private boolean configChanging;
    private int displayRotation;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 for none. It is
     * used once, by onServiceConnected or refreshAdapter, whichever sees both the playlist and the
     * service first, and then reset to -1.
     */
    private int autoPlayIndex;
    private boolean autoPlayPending;
    /**
     * The three sound flags and shareEnabled decide which context-menu entries are added and
     * whether the matching handlers act.
     */
    private boolean notificationSoundEnabled;
    private boolean ringtoneEnabled;
    /**
     * True when the resource arrays say the list must be built by the playlist manager; it chooses
     * between load and save through the manager and building the list in place. It is restored
     * from the saved state.
     */
    private boolean playlistIsExpandable;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceStarting marks a bind in
     * progress, so onStart does not bind twice and onStop still unbinds a bind that has not yet
     * connected.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private int playColor;
    private PlayerType playerType;
    private ImageButton playButton;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The pending request type (1 ringtone, 2 notification, 3 alarm) and track index are kept
     * across the permission dialogs and the write-settings screen; -1 in either means no request
     * is pending.
     */
    private int pendingPermRequestCode;
    private int pendingPermTrack;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    /**
     * refreshItem exists only while refreshNeeded keeps it in the menu. refreshSpinning records a
     * spin that was asked for before the menu was built, so that onCreateOptionsMenu can apply it.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;
    private boolean refreshSpinning;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean shareEnabled;
    private boolean shareShownAsAction;
    private ImageButton stopButton;

    /**
     * The last text given to setTrackTitle, including "" and error messages. It is saved across
     * recreation, and the receivers compare it with the "no track" string.
     */
    private String statusText;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast;
    private boolean timeVisible;
    private BlinkController blinkHelper;
    /**
     * Cached view lookup. playTrack and onStop set it to null so that the next setTrackTitle looks
     * it up again; updatePlaybackUi only writes the service's title while it is null.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread; dialog
     * changes from the lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    boolean showingTrackInfo;
    /**
     * The item whose info lookup is running. It is saved as a parcelable, so a lookup that was
     * interrupted by recreation starts again when dialog 3 is prepared.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; cancelling dialog 3 or onDestroy cancels it.
     */
    TrackInfoTask metadataTask;
    private Runnable progressUpdater;
    volatile String lastBadHtml;
    private int toolbarColor;

    /**
     * Sets the default values and builds the two service connections, the blink runnable and the
     * progress runnable. These read the activity's fields when they run, not when they are built,
     * so later changes are seen.
     */
    public Radio233886() {
        appNameId = -1;
        pendingPermRequestCode = -1;
        pendingPermTrack = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        playColor = -536870913;
        controlColor = -536870913;
        serviceBound = false;
        serviceStarting = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        shareShownAsAction = true;
        timeVisible = false;
        displayRotation = -1;
        autoPlayIndex = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder must be a LocalBinder. The result of serviceReference.get() can be
                // null, and the code that follows checks audioService before using it.
                audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
                serviceBound = true;
                updatePlaybackUi();
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // The service and the activity agree on one list. A service with no list or an
                // empty one gets ours, without autoplay. A service already holding a matching list
                // keeps it, and the activity and adapter switch to the service's object so that
                // the current index and state reflect what is playing. A service playing an
                // unrelated list is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Deferred auto-play runs once. The intent's index takes precedence over
                    // autoPlayPending, and both are cleared; for example, a launch with
                    // AutoPlayTrack = 2 plays track 2 on the first connection.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag drops; audioService keeps its last reference until onDestroy
                // clears it.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                audioCacheBound = true;
                // selectFile and mergeCacheFile run before the sync task starts, so the task reads
                // records after both calls.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Radio233886_cache.dat");

                // host is assigned before execute because doInBackground reads every field through
                // it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.host = Radio233886.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                audioCacheBound = false;
                cacheLoader = null;
            }
        };
        // Each tick flips the time view. With timeVisible starting false, the first tick hides it
        // and sets the flag to true, and the second tick shows it again.
        blinkHelper = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (timeVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    timeVisible = !timeVisible;
                }
            }
        });
        // Reads the player position on each run and schedules itself again after 1000 ms only
        // while the service is playing, so the chain ends on its own at pause or stop. A position
        // of -1 shows "0:00" as the text.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int time = audioService.getPosition();
                        if (time != -1) {
                            seekBar.setProgress(time);
                            setCurrentTimeText(TimeFormatter.format(time));
                        } else {
                            seekBar.setProgress(time);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Callbacks are posted on seekBar or on timeCurrentView; onStop
                            // removes progressUpdater from both views to end the chain.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int time = audioService.getPosition();
                        if (time != -1) {
                            setCurrentTimeText(TimeFormatter.format(time));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" text for an item. Artist, album and year go in parentheses in that
     * order, separated by ", ", and empty ones are skipped; a remote item also gets its URI
     * appended. For example, title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". An untitled item falls back to its URI, and a null item passes "" into the format
     * string.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                title = item.title;
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAuthor || hasAlbum || hasYear) {
                    title += " (";
                    if (hasAuthor) {
                        title += author;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private boolean differsFromLastHtml(String html) {
        // True only for a non-null value that differs from lastBadHtml; null never counts as
        // different. onPrepareDialog uses it to decide whether a Shoutcast lookup is started.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Requires the cache service to be bound and a non-empty name. fileName is used as a
        // java.io.File path, so a relative name resolves against the process working directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Moves the playlist cursor, then reads the item from the adapter rather than from the
     * playlist, so nothing is played before refreshAdapter has installed an adapter. The index
     * still moves when the service is missing.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this list before the play intent so that TRACK_INDEX refers to
                // it; autoplay is turned off.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoplay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updatePlaybackUi rewrite the title from the
                // service, since it only writes the title while this field is null.
                trackTitleView = null;
                // After a disconnect audioService can be non-null while serviceBound is false, so
                // the service is bound again with the play intent; serviceStarting keeps onStart
                // from binding a second time.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each menu entry carries the action in its group id and the track index in its item id,
        // and onContextItemSelected decodes both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on a device whose telephony reports a phone type
            // other than none.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio233886_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write-settings screen that showWriteSettingsPermission
        // opens. If permission was granted, the pending request continues with the storage check;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequestCode != -1 && pendingPermTrack != -1) {
                    checkPermissionThenSet(pendingPermRequestCode, pendingPermTrack);
                }
            } else {
                pendingPermRequestCode = -1;
                pendingPermTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
        } else {
            return;
        }
        // Play hands our list to the service and starts from the list's current index, or 0
        // without a list. Nothing happens until the player has connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, previous and next are sent to it. Otherwise
            // only the local cursor moves and the rows are redrawn, and without a playlist a toast
            // is shown.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current shuffle mode comes from the playlist, or from the saved preference when
            // there is no list; the tap switches to the other mode and shows a toast.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist it
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu, and -1 marks an item that
        // was not added there, so it goes to super.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and shows dialog 3; onPrepareDialog for that dialog starts the
            // metadata lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // On API 23 and later, changing a system sound needs the write-settings permission
            // first; checkPermissionThenSet then checks storage permission. Without
            // write-settings, the request is parked and the settings screen is offered.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, id);
                    } else {
                        showWriteSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, id);
                    } else {
                        showWriteSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, id);
                    } else {
                        showWriteSettingsPermission(3, id);
                    }
                }
                return true;
            // Share text comes from formatNowPlaying, with the app name as a fallback when it is
            // empty; an invalid index or a missing list only shows a toast.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int s;
                    int duration;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Set share text programmatically based upon item details.
                            String shareText = formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            s = R.string.error_could_not_get_selected_item;
                            duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, s, duration).show();
                        }
                    } else {
                        s = R.string.error_no_playlist;
                        duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, s, duration).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download then play. A PendingIntent that replays PLAY for this index, carrying the
            // playlist id and a load intent for the saved playlist file, is given to the cache
            // service, either directly when it is bound or through a DOWNLOAD intent with AUTOPLAY
            // set.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Two separate RequestCodes.next() calls give the play and load
                        // PendingIntents different request codes, so one cannot replace the other.
                        int reqCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app804495.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", id);
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio233886_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app804495.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio233886_PlaylistManager.createLoadIntent(this,
                                "Radio233886_playlist.json");
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent play = PendingIntent.getService(this, reqCode, intent, 0);

                        // When no play PendingIntent can be made, a toast is shown and no download
                        // starts.
                        if (play == null) {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    duration).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                                    play);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT",
                                    play);
                            startService(downloadIntent);
                        }
                        // break, rather than return, sends this case to the analytics calls after
                        // the switch.
                        break;
                    }
                }
                return true;
            // Download without playback; the same live-stream and downloadable checks apply as for
            // download-and-play.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent to fall back on.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the track and then fall out of the switch to the
            // analytics calls.
            case 14:
            case 15:
                playTrack(id);
                break;
            // Pause and stop apply only when the index is the current track of the list the
            // service holds, so an entry on another row does not affect playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets the saved progress to 0. For the current track of the list the service plays,
            // the player is reset as well; for any other track only the cache record changes. Rows
            // are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "net.mivorio.dev260045.app804495.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from the break statements of groups 11, 14 and 15.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restartTrackInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio233886_activity_title);

        // The radio controls are inflated into the stub. View.NO_ID (-1) as the inflated id keeps
        // the id from the inflated layout; an inflation that returns null hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and uses this activity as its click listener; onClick
        // tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used without a null check here and in
        // the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restores dialog and status state. A pending lookup item forces restartTrackInfo, so the
        // playlist load below uses a max age of 0; the restored status text is shown at once.
        if (savedInstanceState != null) {
            restartTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restartTrackInfo;
            // The keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restartTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its file with a max age of
        // 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 while the info dialog is showing or
        // being restored; a plain list is built from the resource arrays and shown at once.
        if (!Radio233886_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio233886_track_types, R.array.Radio233886_track_files);
            if (playlistIsExpandable) {
                refreshNeeded = true;
                long refreshPeriod = 86400000L;
                if (showingTrackInfo || restartTrackInfo) {
                    refreshPeriod = 0L;
                }
                startPlaylistLoad(refreshPeriod);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio233886/radio_playlist_804495_260045_233886";
                expander =
                        expander.setTracks(this, R.array.Radio233886_track_files, R.array.Radio233886_track_titles, R.array.Radio233886_track_descriptions, R.array.Radio233886_track_types);
                expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio233886_track_types, R.array.Radio233886_track_files);
                refreshNeeded = playlistIsExpandable;
            }

            if (Radio233886_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no text color is known yet, so the colors are taken from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info. OK and cancel both clear showingTrackInfo, so the dialog
            // is not restored after recreation once it has been dismissed.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is the progress dialog for a lookup. Cancelling it cancels the running
            // task, clears the pending item and removes the dialog, so the next showDialog(3)
            // builds a new one.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either forced into the action bar with its icon or removed from the
        // menu.
        if (shareShownAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while refreshNeeded; a spin requested before the menu
        // existed is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so that its callbacks do not show dialogs on a destroyed
        // activity; the service reference is dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and cursor, then rebuilds the list through the manager and
            // starts the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            // The shuffle entries do not set handled, so after changing the mode they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            }
            // With a track loaded in the service, the share text is its now-playing text (unless
            // that is the "no track" string) plus the URI for a remote item; otherwise the
            // playlist's current item is formatted. The app name is the last fallback.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackId = audioService.getNowPlayingText();
                    if (trackId != null && trackId.length() > 0 && !trackId.equals(
                            getString(R.string.no_track))) {
                        String listeningTo = getString(R.string.listening_to, trackId);
                        shareText = listeningTo;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = formatNowPlaying(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playlist cursor so that refreshAdapter can
        // scroll back on the next build.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills each section of dialog 2, and hides the heading, divider and text of any empty
        // section. setTrackInfo always leaves artist, album and year as "", so those three
        // sections are hidden after a lookup.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout; otherwise the
                            // ScrollView has no content height yet and the saved offset would be
                            // lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for dialog 3. A live stream uses a Shoutcast task unless its URI
            // equals lastBadHtml, in which case empty info is shown. A remote item uses an HTTP
            // task, and an asset uses an asset task on a file opened under the playlist folder;
            // for example, folder "radio" and URI "a.mp3" give "radio/a.mp3".
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio233886$ShoutcastListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Radio233886$TrackInfoLoadListener callback = new Radio233886$TrackInfoLoadListener(this, item);
                    if (!item.isAsset()) {
                        HttpInfoTask streamInfoTask =
                                new HttpInfoTask(callback);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog is shown through the handler without metadata.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio233886$ShowTrackInfo(this, item));
                            }
                        }
                    }
                }
            } else {
                // With no pending item, for example after the lookup was cancelled before a
                // restore, the progress dialog is removed once showDialog returns, with a toast.
                if (handler != null) {
                    handler.post(new Radio233886$TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping as in
     * checkPermissionThenSet. The pending request is cleared after every result, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int track;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermTrack;
                    setRingtoneFor(track, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermTrack;
                    setRingtoneFor(track, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermTrack;
                    setRingtoneFor(track, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequestCode = -1;
        pendingPermTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, a finished expansion is run again, and a saved list is loaded
        // again if its file is older than one day.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio233886_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause sets it back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running lookup's item is saved so the lookup can restart after recreation; the scroll
        // offset is read from the dialog on screen.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with START only when no bind is connected or in progress; binding, rather than
        // starting, keeps the service only as long as it has clients or was started by a play
        // intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The flag is set right away so that a second onStart before the connection arrives does
        // not bind again.
        if (!audioCacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app804495.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            audioCacheBound = true;
        }
        // Each receiver is registered only while its field is null, and onStop clears the fields,
        // so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app804495.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The UI is refreshed here for the case where the service is already connected; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved on stop unless the manager is already saving or expanding, so a
        // running job is not overlapped.
        if (playlistIsExpandable) {
            if (!Radio233886_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        // A bind still in progress is also unbound, because bindService has already registered the
        // connection.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Removes pending progress ticks from both views, since the chain may be posted on either.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        // View caches are cleared so that the next lookups go through findViewById again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch; the controls keep their background, but the text color is still
        // applied.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyToolbarColors(int textColor) {
        // -1 asks for the toolbar theme's text color; when the theme attribute does not resolve
        // (0), the previous playColor is kept. Play, pause and stop are tinted with SRC_IN, so
        // only the icon shapes take the color.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                playColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarThemeId));
            }
        } else {
            playColor = textColor;
        }

        controlColor = playColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            controlColor = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, toolbarThemeId), playColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(playColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(playColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request, then checks storage permission. If it is missing, the rationale dialog
     * or the system request follows, and the result comes back in onRequestPermissionsResult with
     * the same code. If it is granted, code 1, 2 or 3 becomes sound type 1, 2 or 4, the sound is
     * set, and the request is cleared.
     */
    private void checkPermissionThenSet(int requestCode, int track) {
        pendingPermRequestCode = requestCode;
        pendingPermTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio233886.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequestCode = -1;
                                pendingPermTrack = -1;
                                break;
                            default:
                                pendingPermRequestCode = -1;
                                pendingPermTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequestCode = -1;
                        pendingPermTrack = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        int type;
        switch (requestCode) {
            case 1:
                type = 1;
                setRingtoneFor(track, type);
                break;
            case 2:
                type = 2;
                setRingtoneFor(track, type);
                break;
            case 3:
                type = 4;
                setRingtoneFor(track, type);
                break;
            default:
                break;
        }
        pendingPermRequestCode = -1;
        pendingPermTrack = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 there is no runtime write-settings check, so it counts as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Builds an expander without tracks, makes it the manager's current playlist, and sends the
     * resource array ids so the manager fills the list. The manager answers with PLAYLIST_EXPANDED
     * or ERROR and saves afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio233886_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio233886/radio_playlist_804495_260045_233886";
        expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Radio233886_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio233886_track_files);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio233886_track_titles);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio233886_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio233886_track_types);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233886_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    private boolean isCellularPhone() {
        // Counts as a phone unless telephony reports PHONE_TYPE_NONE; a missing telephony service
        // also counts as a phone.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        if (telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current list, then
     * scrolls to the saved row.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio233886));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the player is stopped, or when
                // it is paused on a different list. For example, paused on this list leaves
                // playback alone, but the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                // Without pending auto-play this returns early and autoPlayPending is left
                // unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.action.SAVE", null,
                this, Radio233886_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME",
                "Radio233886_playlist.json");
        // The manager reads the list from its static current playlist, so it must be set before
        // the SAVE intent is sent.
        Radio233886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The saved preference wins; valueOf throws if it holds an unknown name. Without one, the
     * playlist's mode, then the service's, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Unlike shuffle, repeat has no fallback to the playlist or service: without a saved value
        // it is OFF.
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        return Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getPrefs() {
        // Holds the repeat and shuffle preferences; the scroll position and cursor go to
        // getPreferences(0) instead.
        return getSharedPreferences("net.mivorio.dev260045.app804495.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setRingtoneFor(int i, int ringtoneType) {
        // Nothing is set without external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks in order: a playlist, a valid index, not a live stream, and for type 1 a
            // phone. Only then is SetRingtoneService started; its result arrives through
            // SetRingtoneReceiver.
            if (playlist != null) {
                boolean isValidTrack = playlist.isValidIndex(i);
                AudioItem item = isValidTrack ? playlist.getItem(i) : null;
                if (item != null) {
                    String errorMessage;
                    if (item.source.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == 1) {
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are defined; any other type throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int res;
        switch (type) {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Updates the service, the playlist and the saved preference so that all three agree; a null
     * message from the options menu shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlist objects, which may be the same object after
     * onServiceConnected, and saves it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even without a view, so saved state and the receivers' "no track"
        // checks see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share the click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog 2 fields. With real info, the title is the item title, a blank line, then
     * the stream's song title, and the Shoutcast text lists status (offline when status is 0),
     * listeners, peak, max and bitrate on separate lines. empty() is compared by reference.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast = "";
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = "";
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += item.title + newline;
                trackInfoTitle += newline + info.getSongTitle();
            } else {
                trackInfoTitle += item.title;
            }
            int status = R.string.metadata_status_offline;
            if (info.status != 0) {
                status = R.string.metadata_status_online;
            }
            shoutcast += getString(status) + newline;
            shoutcast += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + newline;
            shoutcast += getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + newline;
            shoutcast += getString(R.string.metadata_max_listeners,
                    info.maxListeners) + newline;
            shoutcast += getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch to the handler so that
     * callbacks from background tasks change dialogs on the handler's thread; the info dialog
     * always opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The helpers' step right after removeDialog(3): the lookup has ended, so its task and
     * pending item are cleared.
     */
    void cancelTrackInfoTask() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * The helpers' step after the fields are filled: a new text starts at the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The helpers' step before dialog 2 shows: onPrepareDialog fills its views, so nothing is left
     * to do here.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Opens the system write-settings page for this package with request code 50; onActivityResult
     * continues from there.
     */
    private void showWriteSettingsPermission(int requestCode, int track) {
        pendingPermRequestCode = requestCode;
        pendingPermTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:net.mivorio.dev260045.app804495"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequestCode = -1;
                        pendingPermTrack = -1;
                        break;
                    default:
                        pendingPermRequestCode = -1;
                        pendingPermTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequestCode = -1;
                pendingPermTrack = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's current track and state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list nothing happens. A service without a list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the old list, it must match the new one or
                // the handover is skipped. When it equals the old list, only the state is copied
                // before the handover.
                if (!servicePlaylist.isEqual((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Finds the service's track in the new list. The service list's own index is
                    // used when it still points at the current item; otherwise the item is
                    // searched by identity, then by URI, with -1 when it is absent.
                    int servicePlaylistTrack = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrack),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlaylistTrack = newPlaylist.indexOf(serviceItem);
                            if (servicePlaylistTrack == -1) {
                                servicePlaylistTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistTrack = -1;
                        }
                    }
                    // An index the new list cannot hold leaves the new list's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistTrack)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist() {
        // False while the player is unbound or no list is loaded.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void startPlaylistLoad(long refreshPeriod) {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app804495.Radio233886.PlaylistManager.action.LOAD", null, this,
                Radio233886_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME",
                "Radio233886_playlist.json");
        // MAX_AGE is the age limit in milliseconds that onCreate and onRestart pass for the saved
        // playlist file.
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshPeriod);
        startService(intent);
    }

    /**
     * Collapses the refresh action and clears any spin still waiting for the menu.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Only acts once the time view has been looked up, and forces it visible so that blinking
        // cannot end with it hidden.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The only place seekBar is looked up; until it runs, position updates change only the time
     * text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing this activity's list; otherwise play is shown, even
        // while another list plays.
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Only acts for this list. The title is written only when the view cache is null, and the
        // progress chain starts when the player is playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                String currentTime = time != -1 ? TimeFormatter.format(time) : "0:00";
                setCurrentTimeText(currentTime);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Changes the action bar refresh item to indicate that it is refreshing.
     */
    private void updateRefreshItem() {
        // With the menu built, the action is expanded and the pending flag cleared; without it,
        // the flag tells onCreateOptionsMenu to expand later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }
}
