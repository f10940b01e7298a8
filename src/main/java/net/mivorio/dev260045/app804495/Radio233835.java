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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter rows, so a tapped row goes to playTrack and a long-pressed row goes to
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio233835 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme applies to
     * decide whether the parent screen is reachable.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    /**
     * Last toolbar swatch color, copied to the music controls bar; onToolbarSwatchReady stores it
     * only when the color is not -1.
     */
    private int toolbarColor;
    /**
     * Resource id of the app name, looked up once in onCreate and used for the share text
     * fallback; -1 means not looked up yet.
     */
    int appNameId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Ringtone request kind carried across permission dialogs: 1 ringtone, 2 notification sound, 3
     * alarm sound, -1 none. The same number is passed as the permission request code, which lets
     * onRequestPermissionsResult map a result back to the RingtoneManager type.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row index paired with pendingRequestType; -1 when no ringtone request is pending.
     * Both fields are cleared together on every outcome of the permission flow.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * One Toast object reused by showToast, so a new shuffle or repeat message replaces the text
     * of the one on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Color applied to the play, pause and stop icons and to the title and time text; keeps this
     * default until applyColors finds a theme color or is given one.
     */
    private int baseColor = 0xdfffffff;
    /**
     * Derived from baseColor in applyColors through the toolbar theme; starts equal to the
     * baseColor default.
     */
    private int tintColor = 0xdfffffff;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies audio service broadcasts to the controls; each branch checks the views for null
         * because onStop clears seekBar and trackTitle and the broadcasts can arrive before they
         * are found again.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is bound and holds a playlist that matches
            // this screen's, so a service playing some other list never changes these controls.
            if (!isPlaylistPlaying())
                return;

            if ("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 0);
                // The extra must hold the exact name of a PlaybackState constant; any other name
                // makes valueOf throw IllegalArgumentException.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        // A new track is starting: take its now-playing text from the service,
                        // show the pause button and reset position and time to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        // Stopping the blinker can leave the time text hidden mid-blink, so it is
                        // forced visible again each time blinking stops.
                        if (blinkTimer != null && timeCurrent != null)
                        {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updateControls reads position and buttons from the service, and the
                        // explicit updatePlayButtons(true) then shows the pause button for this
                        // list.
                        updateControls();
                        updatePlayButtons(true);

                        if (blinkTimer != null && timeCurrent != null)
                        {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time text; the
                        // blink keeps running until a Preparing, Playing or Stopped state, or
                        // onStop, stops it.
                        updatePlayButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Stopped:
                    {
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinkTimer != null && timeCurrent != null)
                        {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked after a stop, except when it already shows the
                        // no-track text, which is left in place.
                        String stopText = Radio233835.this.getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(stopText))
                            setTrackTitle("");
                    }
                    break;

                    default:
                        break;
                }

                // Row indicators depend on the playback state, so every state change redraws the
                // whole list; recycler is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and feeds both the seek bar and the
                    // formatted time text; without a seek bar only the text is updated.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // when the service has stopped, unless the title currently shows the no-track
                // string, so a stopped player does not keep showing a stale track name.
                String newStatusText = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.NOW_PLAYING_TEXT");
                if (newStatusText == null || newStatusText.length() == 0)
                {
                    newStatusText = Radio233835.this.getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        String stopText = Radio233835.this.getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(stopText))
                            newStatusText = "";
                    }
                }

                setTrackTitle(newStatusText);
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a broadcast without the message extra
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's playlist, a missing saved playlist triggers an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, because matches compares the
                // service's list against the old playlist; true only when the service is bound and
                // either has no playlist or already follows this screen's list.
                boolean syncPlaylist;
                if (audioService == null)
                    syncPlaylist = false;
                else if (audioService.getPlaylist() == null)
                    syncPlaylist = true;
                else if (audioService.getPlaylist().matches(playlist))
                    syncPlaylist = true;
                else
                    syncPlaylist = false;

                // Read before the field is replaced: getShuffleMode falls back to the current
                // playlist's mode when no mode is stored, so reading it later would return the new
                // list's mode instead.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded playlist through a static holder rather than
                // in the broadcast extras.
                Playlist current = Radio233835_PlaylistManager.getCurrentPlaylist();
                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service move to the new playlist object while keeping its current
                    // track selected, before the list view switches to it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the freshly loaded list back through a SAVE request, which also
                    // places this playlist in the manager's static holder.
                    savePlaylistState();

                    if (syncPlaylist)
                    {
                        // syncPlaylist is true only when audioService was non-null, so this call
                        // cannot reach a null service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();
                    // A service paused on this list restores the blinking time text, since the
                    // receiver missed the Paused broadcast while the list was loading.
                    if (audioService != null && (isPlaylistPlaying()) && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was available, so the list is rebuilt from the resource
                // arrays; the manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED except that no SAVE request is sent here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean syncPlaylist;
                if (audioService == null)
                    syncPlaylist = false;
                else if (audioService.getPlaylist() == null)
                    syncPlaylist = true;
                else if (audioService.getPlaylist().matches(playlist))
                    syncPlaylist = true;
                else
                    syncPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Radio233835_PlaylistManager.getCurrentPlaylist();
                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (syncPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped even when the manager holds no playlist, so a failed expansion does not
                // leave the refresh indicator spinning.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with valueOf and must be an exact PlaylistStatus
                // name; only ERROR_EXPANDING changes the screen, by stopping the refresh
                // animation.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone results are received and ignored; registration in onStart and removal
            // in onStop keep this receiver paired with the others.
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onServiceConnected from the binder's reference and set to null in onDestroy; every
     * use checks for null because calls can arrive before binding completes.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to LocalBinder. The reference may yield null, and the steps
            // below check audioService before using it.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // Syncs the controls as soon as the service is known, before the playlists are
            // reconciled.
            updateControls();

            // A service already paused on this list resumes the blinking time text.
            if (audioService != null && (isPlaylistPlaying()))
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a non-empty playlist keeps it; the activity adopts that object
                // only when the two match, and otherwise both lists are left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // The service and the activity are using the same playlist, so assign the service's playlist object.
                        playlist = servicePlaylist;
                        // Player type 3 is stamped on the service at every handover in this class,
                        // and autoplay is switched off so the service does not start by itself.
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Attach our playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                }

                // A track number from the launching intent wins over playFirstTrack; both requests
                // are cleared once one runs, so a later reconnection does not replay them.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service bound in onStart; tracks per-track download and playback state for the list
     * rows.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set before bindService so a second onStart does not bind again while the first bind is
     * pending; onStop unbinds when either flag is set.
     */
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache file is selected before a second file is merged into it, and only then
            // does the update task start, because the task reads cacheService from the activity.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio233835_cache.dat");

            // A new task runs on every connection; onStop cancels the running one.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Radio233835.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Only the flag and cacheLoader are cleared here; cacheService keeps its reference.
            cacheLoader = null;
        }
    };

    /**
     * Assigned nowhere in this class; set to null when the cache service disconnects.
     */
    private AudioCacheApi cacheLoader;
    private CacheUpdateTask cacheUpdateTask;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Context menu switches: ringtone, notification and alarm entries start off, the share entry
     * starts on; onContextItemSelected checks the same flags again before acting.
     */
    private boolean showRingtone = false;
    private boolean showNotificationSound = false;
    private boolean showAlarmSound = false;
    private boolean showShareItem = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown as a toolbar action or
     * removed.
     */
    private boolean showShareOption = true;

    private static String getEventName()
    {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info dialog state; these fields are written to the saved instance state and read back
     * in onCreate so the dialog content survives a configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; saved under "GettingTrackInfo", and when
     * restored non-null onCreate loads the playlist with a zero age limit.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; set to null when its result arrives or the progress dialog is
     * cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info fetch came back empty; isNewBadHtml compares against
     * it so the same stream is not fetched again and empty info is shown at once.
     */
    volatile String lastBadHtml;

    private Playlist playlist;

    /**
     * Set in onCreate and read by the receivers, the cache task and every playback helper, which
     * assume it is non-null.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * May be null: onStop clears it and only the Stopped branch of the state receiver looks it up
     * again.
     */
    private SeekBar seekBar;

    /**
     * Time text view, found lazily by setTimeText; positionUpdater and the blink runnable both act
     * on it.
     */
    private TextView timeCurrent;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitle;
    /**
     * Last text passed to setTrackTitle; saved in instance state and compared with the no-track
     * string before a stop blanks the title.
     */
    private String statusText;

    /**
     * True when the track arrays need the playlist manager; decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, a bound service with this playlist starts the first track; cleared after each
     * check in refreshList and onServiceConnected.
     */
    private boolean playFirstTrack;
    /**
     * Refresh menu item; null until the options menu is created and also null when the menu drops
     * the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved across
     * configuration changes.
     */
    private boolean refreshNeeded;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the thread that builds the activity, so callbacks from the info tasks are
     * posted through it to dismiss and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Visibility for the next blink tick; flips on each run of the blink runnable.
     */
    private boolean blinkOn = false;
    /**
     * Each tick shows or hides the time text by blinkOn and then flips it, making the time blink
     * while paused; the tick rate is set by BlinkController.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position, shows it on the seek bar and time text, and posts itself again
     * after 1000 ms while the service is playing, so it stops by itself when playback ends; a
     * position of -1 shows "0:00".
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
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

                    // It reposts on whichever view it used, which is why onStop removes the
                    // callback from both seekBar and timeCurrent.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrent.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
     * age in milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. For
     * example 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.action.LOAD", null, this, Radio233835_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233835_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds a playlist shell with the current modes and places it in the manager's static holder
     * before starting EXPAND with the resource array ids, so the manager fills that object; the
     * result arrives as PLAYLIST_EXPANDED or ERROR and is saved to the JSON file afterwards.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio233835_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio233835/radio_playlist_804495_260045_233835";
        expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The playlist id is the activity's class name, the same id the non-expandable path in
        // onCreate uses.
        expander.playlistId = this.getClass().getName();
        Playlist playlist = expander.build();
        Radio233835_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio233835_track_files);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio233835_track_titles);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio233835_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio233835_track_types);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233835_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh animation now, or marks it to start when the options menu is created.
        updateRefreshItem();
    }

    /**
     * Attaches the current playlist to the list view, restores the saved scroll position, and may
     * start a pending autoplay once the service is bound.
     */
    private void refreshList()
    {
        if (recycler == null)
            return;

        // The adapter is created on the first call and only given the new playlist on later calls,
        // so its listeners stay wired to this activity.
        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio233835);
            recycler.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore previous scroll position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The index is written by saveListIndex into the activity's own preferences, not the
            // shared "AudioActivity" file; it defaults to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay here needs both a playlist and a bound service; without the service it waits
        // for onServiceConnected. A pending track plays only if the service is stopped, or paused
        // on a different list; a service paused on this same list keeps its position. Both pending
        // flags are cleared whether or not playback starts.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (playFirstTrack)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            playFirstTrack = false;
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens when the service is unbound or the new playlist is null, since there is
        // no one to hand the list to.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The track index is carried over only when the service holds some other object
                // for the same list; with a non-matching list the method returns before
                // setPlaylist, so the service keeps playing its own list.
                if (!servicePlaylist.isEqual((Object) playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it points at the item the service is
                    // playing; otherwise the playing item is looked up in the new list, first by
                    // item and then by uri. For example a playing item at index 4 that sits at
                    // index 6 in the new list moves the new list to 6.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // A lookup that found nothing leaves -1, which isValidIndex rejects, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Copies the service's playback state onto the new list whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds "title (album, artist, year)" using only non-empty parts, adds the uri for remote
     * items, and falls back to the uri alone when the title is empty. For example title "Song",
     * album "A", no artist, year "1999" gives "Song (A, 1999)". The result is wrapped in the
     * listening_to string.
     */
    private String getTrackDescription(AudioItem audioItem)
    {
        String description = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", ";
                            title += artist;
                        }

                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                description = title;

                if (audioItem.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += audioItem.uri;
                }
            }
            else
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    description = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request, then checks storage permission: if granted it sets the sound right away
     * and clears the pending fields; if not, it asks for the permission directly or after an
     * explanation dialog, and onRequestPermissionsResult finishes the job.
     */
    private void requestStorageAndSet(int type, int itemIndex)
    {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request type doubles as the permission request code, so the
                                // result handler can tell ringtone, notification and alarm
                                // requests apart.
                                ActivityCompat.requestPermissions(Radio233835.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the explanation clears the pending
                                // request so a later permission result cannot act on it.
                                Radio233835.this.pendingRequestType = -1;
                                Radio233835.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio233835.this.pendingRequestType = -1;
                        Radio233835.this.pendingItemIndex = -1;
                    }
                });
                return;
            }

            // The request type is passed as the request code; the pending fields stay set until
            // onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission already held: maps request type 1, 2 or 3 to the RingtoneManager ringtone,
        // notification or alarm type; any other type does nothing.
        switch (type)
        {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Shows a message with OK and Cancel that share one click listener, which tells them apart by
     * the button value; back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
     * preferences that hold the list scroll index.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app804495.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode used to seed new playlists: the one stored under PLAYLIST_MODE, else the
     * playlist's or the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        if (savedMode != null)
            shuffle = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffle == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * The repeat mode used to seed new playlists: the one stored under REPEAT_MODE, else OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        if (name != null)
            return Playlist.RepeatMode.valueOf(name);
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist (these may be
     * one object), stores its name synchronously with commit, and shows the message when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    /**
     * The service gets the repeat mode through its setter while the activity's playlist gets the
     * field directly; the name is committed so getRepeatMode reads it back on the next launch.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message)
    {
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

    /**
     * statusText is updated even when the view is missing, so the title can still be saved in
     * instance state and checked by the receivers.
     */
    private void setTrackTitle(String currentTrackTitle)
    {
        this.statusText = currentTrackTitle;

        // The view is found again whenever the reference was cleared, which onStop and playTrack
        // do.
        if (trackTitle == null)
            trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setText(currentTrackTitle);
    }

    private void setTimeText(String time)
    {
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
            timeCurrent.setText(time);
    }

    /**
     * Marks the position as current, gives the playlist to the service and sends its play action
     * with TRACK_INDEX. Setting trackTitle to null makes the next updateControls read the new
     * now-playing text. If the service is not bound yet it is bound, and onServiceConnected
     * refreshes the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Without an adapter item or a bound service nothing is sent, although the playlist's
        // current index was already moved.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoplay(false);

            Intent messageIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", position);
            startService(messageIntent);
            trackTitle = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(messageIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Shows pause only when the caller says playback just began and the service follows this list;
     * otherwise shows play. When both buttons exist exactly one of them is visible.
     */
    private void updatePlayButtons(boolean justPlayed)
    {
        boolean isPlaying = justPlayed && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the device reports a phone type or when no TelephonyManager is available at all;
     * setRingtone and the context menu use it to hold back ringtone setting on devices without a
     * phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Despite its name this checks only that the service is bound and holds a playlist matching
     * this one; it is true while that list is paused or stopped too.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * With the menu item available it expands the item's action view at once; otherwise
     * startProgressWhenReady stays true until onCreateOptionsMenu picks it up.
     */
    private void updateRefreshItem()
    {
        boolean startAnimation = true;
        if (refreshItem != null)
        {
            startAnimation = false;
            MenuItemCompat.expandActionView(refreshItem);
        }

        startProgressWhenReady = startAnimation;
    }

    /**
     * Collapses the refresh action and clears the pending flag so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Track to play on launch, read from the "AutoPlayTrack" extra; -1 means none. It waits until
     * both the playlist and the service are ready and is then cleared.
     */
    private int autoPlayTrack = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager is fetched first because onStart registers the receivers through
        // it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio233835_activity_title);

        // Replace the default view stub with our custom controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // Set the custom layout and make note of the inflated view.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps its own root id instead of taking
            // a new one from the stub.
            viewStub.setInflatedId(-1);

            // Inflate the custom layout.
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The layout is expected to contain the recycler; many methods later read
        // recycler.getAdapter() without a null check.
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // A track info dialog that was open or loading before a configuration change makes the
        // playlist load with an age limit of 0 instead of one day.
        boolean trackInfoItemWasNotNull = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // key "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoItemWasNotNull = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // When the manager is not already loading, an expandable list goes through the manager and
        // any other list is built right here from the resource arrays and shown.
        if (!Radio233835_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio233835_track_types,
                    R.array.Radio233835_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // For example a normal launch passes 1000 * 60 * 60 * 24 = 86,400,000 ms, so a
                // saved list up to one day old is reused.
                loadPlaylist(showingTrackInfo || trackInfoItemWasNotNull ? 0 : 1000 * 60 * 60 * 24);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio233835/radio_playlist_804495_260045_233835";
                // setTracks returns the expander that is used from here on, so its result is
                // assigned back.
                expander = expander.setTracks(this,
                        R.array.Radio233835_track_files,
                        R.array.Radio233835_track_titles,
                        R.array.Radio233835_track_descriptions,
                        R.array.Radio233835_track_types);
                expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // With a load already running, a fresh start works out expandability again while a
            // restored instance keeps the saved value; the running load's broadcast will deliver
            // the playlist.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio233835_track_types,
                        R.array.Radio233835_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation again.
            if (Radio233835_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // Let the volume keys control the music stream.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create an ad view if necessary.
        //
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Writes the track info dialog fields, refresh flags and title under the keys onCreate reads.
     * The scroll offset is written only while the info dialog is showing, read from its scroll
     * view at that moment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services unless they are already bound or a bind is pending,
     * registers the three receivers, and refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start, so changes made elsewhere apply
        // on return.
        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            // The flag is set before binding so repeated starts cannot issue a second bind while
            // the first is pending.
            bindRequested = true;
            Intent messageIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 3, the same value written to
            // audioService.playerType throughout this class.
            messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            bindService(messageIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent("net.mivorio.dev260045.app804495.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null, so each one is registered at most
        // once between onStop calls.
        if (audioReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app804495.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        // Reflect our current playing/paused states on the playback
        // controls.
        //
        updateControls();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the list scroll position and current track on every pause so refreshList can restore
     * it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the playlist when it comes from the manager, then cancels the cache task, unbinds both
     * services, unregisters the receivers and stops all timers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is still saving so two saves of the same file do
        // not overlap.
        if (playlistExpandable)
        {
            if (!Radio233835_PlaylistManager.isSaving(this))
                savePlaylistState();
        }

        // The task is cancelled before the cache service is unbound, since its loop keeps calling
        // into cacheService.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding also happens when only a bind request is pending, and both flags are reset so
        // the next onStart binds again.
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unbind the connection with the service.
        //
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the broadcast receivers or we will leak.
        //
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The position updater may be queued on either view, so it is removed from both.
        if (timeCurrent != null)
            timeCurrent.removeCallbacks(positionUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(positionUpdater);
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }

        // Clearing the view references makes the next start find them again and makes
        // updateControls read the title anew.
        trackTitle = null;
        seekBar = null;

        // The animation is stopped and its pending flag cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track info fetch so its callback does not show dialogs for a
        // destroyed activity.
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
     * Dispatches the control buttons. Next and previous go to the service when it follows this
     * list; otherwise only the local playlist's current index moves and the list is redrawn. Play,
     * pause and stop are sent as service intents.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.next:
                if (isPlaylistPlaying())
                {
                    Intent messageIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(messageIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.prev:
                if (isPlaylistPlaying())
                {
                    Intent messageIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(messageIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent messageIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when no playlist exists.
                    messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                    startService(messageIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent messageIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(messageIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent messageIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(messageIntent);
                }
                break;

            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
            // playlist's mode or the stored one, and toasts the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without
                // a playlist the start is OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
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
                break;
        }
    }

    /**
     * Updates the track title, position and play buttons from the audio service.
     */
    private void updateControls()
    {
        // Does nothing unless the service follows this list. The title is read from the service
        // only when no title view is cached, and the position updater is scheduled after 1000 ms
        // only while playing.
        boolean isPlaylistPlaying = isPlaylistPlaying();
        if (audioService != null && isPlaylistPlaying)
        {
            if (audioService.hasTrack())
            {
                if (trackTitle == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int nowPlayingTime = audioService.getPosition();
                // A position of -1 means no position and shows "0:00".
                setTimeText(nowPlayingTime != -1 ? TimeFormatter.format(nowPlayingTime) : "0:00");

                if (audioService.isPlaying() && timeCurrent != null)
                {
                    timeCurrent.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds the row menu. Each entry's item id is the row position and its group id names the
     * action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected decodes the same pair.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist == null)
            return;

        int index = pos;
        // Positions outside the playlist get no menu.
        if (!playlist.isValidIndex(index))
            return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone, as reported by hasPhone.
        if (showRingtone)
            if (hasPhone())
                menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (showNotificationSound)
            menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (showAlarmSound)
            menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (showShareItem)
            menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * The item id is the row index and the group id picks the action; handled groups return true
     * and unknown groups, or an id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Track info stores the item and opens progress dialog 3; onPrepareDialog starts
                // the fetch for trackInfoItem.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioItem.source.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 1 to 3 first need the write-settings permission; without it
                // requestWriteSettings opens the system screen and onActivityResult continues with
                // the storage permission step.
                case 1:
                    if (showRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(1, itemIndex);
                        }
                        else
                        {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(2, itemIndex);
                        }
                        else
                        {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(3, itemIndex);
                        }
                        else
                        {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;

                // Shares the track description as plain text through ACTION_SEND, falling back to
                // the app name when the description is empty.
                case 4:
                    if (showShareItem)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null)
                            {
                                String description = getTrackDescription(audioItem);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                                intent = sendIntent;
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads the track with autoplay. The play request is wrapped in a
                // PendingIntent handed to the cache service, together with a second PendingIntent
                // built from the playlist load intent for the json file. Each PendingIntent gets a
                // fresh request code from RequestCodes, so it is not matched to an existing one.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            // Taken before the load PendingIntent's code so the two intents get
                            // different request codes.
                            int playRequestCode = RequestCodes.next();

                            String title = audioItem.title;

                            Intent playIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_MANAGER_PREFIX", Radio233835_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TITLE", title);

                            Intent playlistLoadIntent = Radio233835_PlaylistManager.createLoadIntent(this, "Radio233835_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            // A play intent that could not be created ends the action with a toast
                            // while still reporting the menu item as handled.
                            if (playPendingIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the cache service with the same
                            // play PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Downloads without autoplay; live streams and items that are not downloadable are
                // skipped.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Both groups play the chosen row through playTrack.
                case 15:
                case 14:
                    playTrack(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause.
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            // Pause and stop act only when the service follows this list and the
                            // row is its current track; any other row leaves playback alone.
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (playlist.isCurrentIndex(itemIndex))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoplay(false);

                                    Intent messageIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(messageIntent);
                                }
                            }
                        }
                    }
                    break;

                case 17:
                    // Stop.
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (playlist.isCurrentIndex(itemIndex))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoplay(false);

                                    Intent messageIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(messageIntent);
                                }
                            }
                        }
                    }
                    break;

                case 18:
                    // Clear.
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            // Clear resets the service when the row is the current track of the
                            // shared list, and sets the row's cached progress to 0 whenever the
                            // cache service is bound; the list is redrawn only if something
                            // changed.
                            boolean canClear = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoplay(false);
                                audioService.reset();
                                if (cacheService != null)
                                    cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                canClear = true;
                            }
                            else
                            {
                                if (cacheService != null)
                                {
                                    cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                    canClear = true;
                                }
                            }

                            if (canClear)
                            {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            // Deletes the cached file directly through a bound cache service,
                            // otherwise by starting the service with a DELETE intent.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflate the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action is shown always or removed; the refresh item is kept only when
        // refreshNeeded and picks up any animation requested before the menu existed.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareOption)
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
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass's three-argument overload rather than the framework
        // method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle click of an option menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; the shuffle items set consumed to false, so the superclass
        // also receives them after the mode changes.
        boolean consumed = false;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one the click goes to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                String shareText = "";
                // The share text comes from the service's now-playing text (skipping the no-track
                // string) plus the uri of a remote item; otherwise from the playlist's current
                // item; and finally from the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getTrackDescription(currentItem);
                    }
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                consumed = true;
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent messageIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(messageIntent);
                }
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before re-expanding so refreshList can restore it
                // once the expanded list arrives.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
        }

        if (consumed)
        {
            return true;
        }

        return super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * The playlist goes into the manager's static holder before the SAVE intent starts, because
     * the manager saves whatever that holder contains.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233835.PlaylistManager.action.SAVE", null, this, Radio233835_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233835_playlist.json");
        Radio233835_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is) plus the playlist's playback state and
     * current index in the activity's own preferences.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            // save the index so we can scroll to it later
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 shows fetched track info and dialog 3 is the progress dialog shown during the
     * fetch. Closing dialog 2 by OK or cancel clears showingTrackInfo, so a recreated activity
     * does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Radio233835.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio233835.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // but only while a fetch is running.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * True for a non-null uri that differs from the last stream whose info came back empty. For
     * example, after one empty fetch for a stream, the same uri returns false and empty info is
     * shown without fetching.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Dialog 2 is refilled from the saved fields on each show; dialog 3 starts the fetch that
     * later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Title falls back to a placeholder; the artist, album, year, stream and description
            // sections are each hidden, heading and line included, when their value is empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View headingText = trackInfoView.findViewById(R.id.artist_heading);
                View lineText = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingText != null)
                        headingText.setVisibility(View.VISIBLE);
                    if (lineText != null)
                        lineText.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingText != null)
                        headingText.setVisibility(View.GONE);
                    if (lineText != null)
                        lineText.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                headingText = trackInfoView.findViewById(R.id.album_heading);
                lineText = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingText != null)
                        headingText.setVisibility(View.VISIBLE);
                    if (lineText != null)
                        lineText.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingText != null)
                        headingText.setVisibility(View.GONE);
                    if (lineText != null)
                        lineText.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                headingText = trackInfoView.findViewById(R.id.year_heading);
                lineText = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingText != null)
                        headingText.setVisibility(View.VISIBLE);
                    if (lineText != null)
                        lineText.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingText != null)
                        headingText.setVisibility(View.GONE);
                    if (lineText != null)
                        lineText.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineText = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingText != null)
                        headingText.setVisibility(View.VISIBLE);
                    if (lineText != null)
                        lineText.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingText != null)
                        headingText.setVisibility(View.GONE);
                    if (lineText != null)
                        lineText.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                headingText = trackInfoView.findViewById(R.id.description_heading);
                lineText = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingText != null)
                        headingText.setVisibility(View.VISIBLE);
                    if (lineText != null)
                        lineText.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; trackInfoScrollY is 0 for new info and the saved offset after
                            // a restore.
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
                    if (headingText != null)
                        headingText.setVisibility(View.GONE);
                    if (lineText != null)
                        lineText.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Live streams get stream info through ShoutcastInfoTask unless this uri already
            // failed, in which case empty info is shown at once; other items get tag info from an
            // asset or over HTTP.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.source.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoReceived(final TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        infoTask = new ShoutcastInfoTask(callback);
                        ((ShoutcastInfoTask) infoTask).execute(audioItem.uri);
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    trackInfoItem = audioItem;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoReceived(final TrackInfo2 trackInfo)
                        {
                            // The callback clears the task fields and then posts the dialog
                            // changes through the handler.
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Radio233835.this.removeDialog(3);

                                        if (trackInfo != null)
                                        {
                                            Radio233835.this.trackInfoTitle = audioItem.title;
                                            Radio233835.this.trackInfoAlbum = trackInfo.getAlbum();
                                            Radio233835.this.trackInfoArtist = trackInfo.getArtist();
                                            Radio233835.this.trackInfoYear = trackInfo.getYear();
                                            Radio233835.this.trackInfoShoutcast = "";
                                            Radio233835.this.trackInfoDescription = trackInfo.getComments();
                                            // Empty comments fall back to the playlist item's own
                                            // description.
                                            if (Radio233835.this.trackInfoDescription.length() == 0)
                                            {
                                                Radio233835.this.trackInfoDescription = audioItem.description;
                                            }
                                            Radio233835.this.trackInfoScrollY = 0;
                                            Radio233835.this.showingTrackInfo = true;
                                            Radio233835.this.showDialog(2);
                                        }
                                        else
                                        {
                                            Toast.makeText(
                                                    Radio233835.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        infoTask = new AssetInfoTask(callback);
                        try
                        {
                            // Asset files are opened inside the playlist folder when one is set;
                            // for example folder "clips" and uri "a.mp3" open "clips/a.mp3".
                            String fileName = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName))
                            {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            ((AssetInfoTask) infoTask).execute(assetFileDescriptor);
                        }
                        catch (IOException io)
                        {
                            // A missing asset clears the fetch state and posts removal of the
                            // progress dialog with an error toast.
                            io.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Radio233835.this.removeDialog(3);
                                        Toast.makeText(
                                                Radio233835.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        infoTask = new HttpInfoTask(callback);
                        ((HttpInfoTask) infoTask).execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // Without an item to look up, the progress dialog is removed and an error is
                // shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Radio233835.this.removeDialog(3);
                            Toast.makeText(
                                    Radio233835.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the info fields for a live stream and opens dialog 2. With stream info the title gains
     * the current song after a blank line, for example "Station", two line separators, then
     * "Song", and the stream section lists status, listeners, peak, maximum and bitrate. Empty
     * info records the uri as lastBadHtml.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio233835.this.removeDialog(3);

                    String shoutcast;
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        // station info
                        //
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // A status of 0 is shown as offline and any other value as online.
                        shoutcast = Radio233835.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += Radio233835.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                        shoutcast += Radio233835.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                        shoutcast += Radio233835.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                        shoutcast += Radio233835.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        Radio233835.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    Radio233835.this.trackInfoShoutcast = shoutcast;
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and hidden.
                    Radio233835.this.trackInfoArtist = "";
                    Radio233835.this.trackInfoAlbum = "";
                    Radio233835.this.trackInfoYear = "";
                    Radio233835.this.trackInfoDescription = audioItem.description;
                    Radio233835.this.trackInfoScrollY = 0;
                    Radio233835.this.showingTrackInfo = true;
                    Radio233835.this.showDialog(2);

                    if ((trackInfo == null || trackInfo == TrackInfo2.empty()) && isNewBadHtml(audioItem.uri))
                        lastBadHtml = audioItem.uri;
                }
            });
        }
    }

    /**
     * From API 23 on, changing system sounds needs the write-settings grant; older versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request and, on OK, opens the system write-settings screen for this
     * package with request code 50, which onActivityResult checks when the user returns.
     */
    private void requestWriteSettings(int type, int itemIndex)
    {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app804495"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio233835.this.pendingRequestType = -1;
                        Radio233835.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Radio233835.this.pendingRequestType = -1;
                Radio233835.this.pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Returning from the system's write settings screen.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The pending request resumes with the storage permission step only when both the
                // type and the index are still set.
                if (pendingRequestType != -1 && pendingItemIndex != -1)
                {
                    requestStorageAndSet(pendingRequestType, pendingItemIndex);
                }
            }
            else
            {
                // Still no write-settings grant, so the pending request is dropped.
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs mounted external storage, a valid row and an item that is not a live stream; a
     * ringtone also needs a phone. When all hold, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int itemIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for error messages; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        final int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 match the pending types, so a grant sets the matching sound for the
        // stored row; a denial does nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again after the superclass's delayed ad load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For manager-backed playlists, the ad is refreshed and the manager's last status decides what
     * to do: EXPANDED re-expands from resources, SAVED reloads the file with a one-day limit, and
     * other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio233835_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is playing, then redraws the list if anything changed. activity must be set before
     * execute, and doInBackground reads the activity's fields from a background thread.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio233835 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            // Becomes true as soon as any cache record is changed, which tells onPostExecute to
            // redraw the list.
            boolean result = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null)
            {
                // We'll keep files if we've been told to.
                //
                boolean keepDownloads = CachePolicy.isCacheAvailable();

                // We'll download files if we've been told to.
                //
                boolean autoDownload = CachePolicy.autoDownload();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays some other list, the rows are compared against an
                    // empty item, so no row is treated as the current track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            final boolean sameTrack = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded keeps the mark only when downloads
                                // are kept and its file exists; with keepDownloads false every
                                // downloaded record is unmarked.
                                if (cacheItem.downloaded)
                                {
                                    // This track has already been downloaded.
                                    //
                                    boolean hasFile = false;
                                    if (keepDownloads &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(cacheItem.fileName);
                                        hasFile = file.exists();
                                    }

                                    // A missing file turns off the downloaded mark.
                                    if (!hasFile)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The state says downloaded but the downloaded flag isn't set,
                                    // so fix it now.
                                    //
                                    boolean hasFile = false;
                                    if (keepDownloads &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(cacheItem.fileName);
                                        hasFile = file.exists();
                                    }

                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, otherwise it is reset to NONE; either way the
                                    // record changed.
                                    if (hasFile)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // The track has been marked as playing or streaming, so
                                    // make sure it is actually playing or streaming.
                                    //
                                    if (!samePlaylist || !sameTrack)
                                    {
                                        // A record left as playing or streaming that is not the
                                        // service's current track on this list is set to STOPPED.
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track gets its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; playback states are
                    // left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // This track has already been downloaded.
                                    //
                                    boolean hasFile = false;
                                    if (keepDownloads &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(cacheItem.fileName);
                                        hasFile = file.exists();
                                    }

                                    if (!hasFile)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The state says downloaded but the downloaded flag isn't set,
                                    // so fix it now.
                                    //
                                    boolean hasFile = false;
                                    if (keepDownloads &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(cacheItem.fileName);
                                        hasFile = file.exists();
                                    }

                                    if (hasFile)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Boolean propertiesChanged)
        {
            // A cancelled task does not touch the list.
            if (this.isCancelled())
                return;

            // Refresh the list if any properties changed.
            //
            if (propertiesChanged && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio233835_activity_title);
    }

    /**
     * The parent screen is reachable only when the shared theme checker accepts the "material"
     * theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.check(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A color of -1 leaves the controls bar background unchanged; the tint color is then passed to
     * applyColors as the base color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            // Give the music controls bar the toolbar color.
            //
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyColors(tintColor);
    }

    /**
     * With -1 the base color is the toolbar theme's text color, or the previous base color when
     * the theme attribute does not resolve; any other value is used directly. The play, pause and
     * stop icons and the title and time text all take the base color.
     */
    private void applyColors(int defaultColor)
    {
        if (defaultColor == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, resId));
            }
        }
        else
        {
            baseColor = defaultColor;
        }
        tintColor = baseColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            // The tint color is derived from the toolbar theme and the base color; the views below
            // use only the base color.
            tintColor = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, resId), baseColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(baseColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(baseColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
}
