/*
 * Runs a screen that lists audio tracks in a RecyclerView, with play, pause and stop controls and
 * per-track context actions. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop saves state, unbinds and unregisters them, so the service
 * references can only be relied on between those calls. The playlist is either built at once from
 * resource arrays or requested from Radio233914_PlaylistManager, whose load, expand and save
 * results return as broadcasts that replace the playlist field and hand it to the audio service.
 * Track-info lookups run through progress dialog 3 into info dialog 2, and ringtone actions pass
 * through write-settings and storage permission steps carried by the pending fields.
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
import android.support.v7.app.AlertDialog;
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

public class Radio233914 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so a start that is not followed by a stop does
     * not register it a second time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Looked up in onCreate without a null check, and handlers such as the prev and next branches
     * of onClick call getAdapter on it directly, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter and handed to the audio service. It is replaced as a whole
     * when the playlist manager broadcasts a loaded or expanded list, and after onServiceConnected
     * adopts the service's matching copy it is the same object the service holds.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first bind completes, which is why most handlers test it before use.
     */
    private AudioService audioService;
    /**
     * cacheBinding holds the result of bindService until onStop, and cacheBound turns true once
     * the connection arrives; onStop unbinds when either one is set and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Null until cacheConnection fires; the download and delete context actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingLoader;
    private int pendingRequestCode = -1; // Used only for storage at time of permission request.
    /**
     * Holds the track index of the pending ringtone, notification or alarm action, paired with the
     * kind (1, 2 or 3) in pendingRequestCode. Both go back to -1 once the request finishes, is
     * refused or is cancelled.
     */
    private int pendingRingtoneType = -1;
    /**
     * Started each time the cache service connects and cancelled and dropped in onStop, so a sync
     * never outlives the cache binding that started it.
     */
    private CacheSyncTask infoTask;
    /**
     * -1 means not yet resolved; onCreate fills it once, and the share actions use it to name the
     * app when no track text is available.
     */
    int appNameId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * View inflated for dialog 2 in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; saved only while the dialog is showing,
     * reset to 0 for each new lookup, and reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in dialog 2. showTrackInfo fills them, onSaveInstanceState stores them and
     * onCreate restores them, so a recreated activity can draw the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up. A non-null value means a lookup is in flight; it
     * is saved as "GettingTrackInfo" and makes onCreate load the playlist without accepting a
     * cached copy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, assigned before execute so the progress dialog's cancel handler can
     * cancel it; showTrackInfo, cancelTrackInfoTask, onDestroy and that handler set it back to
     * null.
     */
    TrackInfoTask infoLoader;
	/**
	 * Compared with a live stream's uri by isNewBadHtml; when they are equal, onPrepareDialog
	 * skips the network lookup and shows empty info. Volatile because it is read and written from
	 * different call paths, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

    private static boolean ready = true;

    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" theme
     * key.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a player type chosen elsewhere takes
     * effect on return to this screen.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * serviceBinding is set before bindService is called and serviceBound when the connection
     * arrives; checking both keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate the context menu entries and their handlers. With the values as declared, the ringtone,
     * notification and alarm entries are left out and the share entries are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Non-null only while the options menu contains the refresh item; showRefreshProgress and
     * hideRefreshProgress fall back to the startProgressOnReady flag when it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the resource track lists have to be expanded by the playlist manager; it decides
     * whether the playlist is loaded from the cache, reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set when progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the progress once the item is created, and the flag survives
     * recreation through the saved state.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable on
     * a fresh start and comes from the saved state on recreation.
     */
    private boolean needRefreshAction;
    /**
     * autoPlayTrack holds the track index from the launching intent (-1 for none), and
     * autoPlayPending asks for track 0; both are consumed by onServiceConnected or
     * updatePlaylistAdapter, whichever can play first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * True while dialog 2 is meant to be on screen; its OK and cancel handlers clear it, and
     * onCreate restores it so a rotated activity reopens the dialog.
     */
    boolean showingTrackInfo;

    private int toolbarColor;
    /**
     * Color applied to the control icons and texts. The starting value stays in use unless
     * applyToolbarColor receives a color or resolves one from the toolbar theme.
     */
    private int statusColor = -536870913;
    private int toolbarTextColor = -536870913;

    // Set while the activity is being recreated for a configuration change.
    private boolean configChanging;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The result depends only on the shared ThemeChecker's answer for "material", not on any state
     * of this instance.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio233914.themeChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource, so changing the parent means
     * editing R.array.activity_000_classes rather than this code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio233914_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers the receivers with it and onStop unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio233914_activity_title);

        // Inflate the radio music controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub leaves the hierarchy once inflated, so findViewById can return null; the
        // check lets this block be skipped when there is no stub to inflate.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which keeps the id given inside radio_controls on the inflated
            // root instead of replacing it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Save a reference to each button in the inflated layout.
        if (playButton == null) {
            // The buttons live in the layout inflated just above, so the lookup has to come after
            // inflation; a missing button is tolerated and simply gets no listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Kept in a field because savePlaybackPosition reads the first visible row from it and
        // updatePlaylistAdapter scrolls it back to the stored row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            // Resolved only while the field still holds -1, so later calls to onCreate keep the
            // first value.
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when a lookup was pending at save time, which makes the playlist load below
        // pass maxAge 0.
        boolean fetchingInfo = false;

        // If there's saved state...
        if (savedInstanceState != null) {
            // Player state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");    // Default=false.
            // The keys read here must match the keys written in onSaveInstanceState,
            // "LastBad7Html" included, or the values come back as null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                fetchingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Falls back to 0 when the key is absent, which happens when the dialog was not
            // showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title text is written back into the title view, because views recreated
            // from the layout start out empty.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags carry the refresh menu state across recreation, so
            // onCreateOptionsMenu and onStop behave as they did before the activity was recreated.
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");    // Default=false.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); // Default=false.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); // Default=false.
        }

        // Get track information from the intent, if any.
        Intent intent = getIntent();
        // The launching intent is read only on a fresh start, so a rotation does not start the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, nothing is loading, so the list has to come from the
        // cache or from the resources; otherwise a broadcast will deliver it.
        if (!Radio233914_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist is loaded yet: load the cached one or build it from the resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio233914_track_types, R.array.Radio233914_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With an info dialog open or a lookup pending, maxAge 0 is passed instead of a
                // day; a day is 86400000 ms, being 24 × 60 × 60 × 1000.
                if (showingTrackInfo || fetchingInfo) {
                     loadPlaylist(0);
                } else {
                    // Accept a cached playlist up to a day old.
                    loadPlaylist(86400000L);
                }
            } else {
                // Always build the playlist from scratch.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio233914/radio_playlist_804495_260045_233914";
                Playlist.PlaylistExpander resourceBuilder = builder.setTracks(this, R.array.Radio233914_track_files,
                        R.array.Radio233914_track_titles, R.array.Radio233914_track_descriptions,
                        R.array.Radio233914_track_types);
                // The stored shuffle and repeat modes are applied, and the class name becomes the
                // playlist id, the same id expandPlaylist gives the expanded list.
                resourceBuilder.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                // Set it in the player.
                updatePlaylistAdapter();
            }
        } else {
            // A playlist is already loaded.
            if (savedInstanceState == null) {
                // On recreation the saved state already holds these flags, so they are recomputed
                // only on a fresh start.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio233914_track_types, R.array.Radio233914_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from an earlier instance shows progress again; with no
            // menu item yet, this only sets startProgressOnReady.
            if (Radio233914_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // So hardware volume buttons work.

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        Display display =  ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to resolve the color from the toolbar theme rather than from a
        // palette swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start rather than once, so a change made while the screen was hidden is
        // picked up.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // The flag is raised before bindService so a second onStart before the connection
            // arrives does not bind again; the intent asks the service for player type 3.
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns false when the bind cannot be made, so cacheBinding then stays false
        // and the next onStart tries again.
        if (!cacheBound && !cacheBinding)
            cacheBinding = bindService(new Intent("net.mivorio.dev260045.app804495.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.ERROR");
            // Local broadcasts are matched against these actions and the default category, so a
            // sender must use one of the listed action strings.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio233914.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio233914.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the first connection audioService is still null and this does nothing;
        // playerConnection calls it again once the service is bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the visible row and the playlist's current track so updatePlaylistAdapter can
        // scroll back to them.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist to the cache file.
        if (playlistExpandable && !Radio233914_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads audioCacheService, which is unbound a few lines down, so it is
        // cancelled first.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Unbinding is done whether the bind has completed or is still pending, and both flags are
        // cleared so onStart binds afresh.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // progressRunnable reposts itself on either the seek bar or the time view, so it is
        // removed from both to end the one-second loop.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Stopping the blink could leave the time hidden midway through a blink, so it is made
        // visible again.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Dropping these references makes setTrackTitle and refreshPlaybackUi look the views up
        // again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info load (a cancelled lookup hands over no result) and clears
        // pendingTrackItem.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarIconColor) {
        // -1 means no background color was found; the music controls are recolored only for a real
        // color, and the icon color always goes through applyToolbarColor, where -1 triggers the
        // theme lookup.
        if (toolbarBgColor != -1) {
            this.toolbarColor = toolbarBgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarIconColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is on, the share item is shown on the bar if there is room and given its
        // icon; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed. Progress that was
        // requested before this item existed is started now, which is what startProgressOnReady
        // records.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass overload receives the inflater as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The visible row is saved before expansion replaces the list, so
            // updatePlaylistAdapter can scroll back to it.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The stop action is sent to the service as a started-service intent rather than as a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,this, audioService.getClass()));
                }
                handled = true;
                break;
            // Share text is taken from the service's now-playing text unless it equals the
            // no_track string; a remote item then gets its uri appended after a space. Without a
            // service track it is built from the playlist's current item, and the app name is the
            // last fallback.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if (playlist != null) {
                    // getCurrentIndex returns -1 when no track is selected, in which case no text
                    // is built here and the app-name fallback below applies.
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getListeningText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
        }

        // Items not handled above, including the shuffle entries, are passed to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the listening_to text for one item. For example, title "Song", artist "Ann", no album
     * and year "1999" gives "Song (Ann, 1999)", and a remote item adds a space and its uri. An
     * empty title falls back to the uri with no brackets, and a null item gives listening_to with
     * an empty string.
     */
    private String getListeningText(AudioItem item) {
        String element = "";
        if (item != null) {
            element = item.title;
            if (element == null || element.length() <= 0) {
                element = item.uri;
                if (element == null || element.length() <= 0) {
                    element = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of artist, album or year is non-empty,
                // and the comma separators appear only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    element += " (";
                    if (hasArtist) {
                        element += artist;
                        if (hasAlbum) {
                            element += ", " + album;
                        }
                        if (hasYear) {
                            element += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            element += album;
                            if (hasYear) {
                                element += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                element += year;
                            }
                        }
                    }
                    element += ")";
                }

                if (item.isRemote()) {
                    if (element.length() > 0) {
                        element += " ";
                    }
                    element += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, element);
    }

    /**
     * True only when both are bound or loaded and the service's playlist matches this one; it
     * gates the UI updates, broadcast handling and prev/next behaviour.
     */
    private boolean isPlaybackForPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the current playlist to the service and starts the current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev is forwarded to it; otherwise
                // only the local selection moves and the list is redrawn to show it.
                if (isPlaybackForPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    // If we are paused and user hits prev or next, allow the selected track to be changed.
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackForPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // If we are paused and user hits prev or next, allow the selected track to be changed.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from the playlist, or from the stored preference when
                // there is none, and the toggle stores and announces the opposite mode.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses its group id for the action and the track position as its item id;
        // onContextItemSelected reads both back. Groups are 6 for info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, since a ringtone has no use on a device
            // without a phone.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the item cannot belong to this menu and
        // goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The chosen item is stored as pending and dialog 3 is shown; onPrepareDialog then starts
        // the lookup for it.
        if (groupId == 6) {
            // Track info.
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // The group id doubles as the kind passed on (1, 2 or 3). The write-settings
            // permission is checked first, then handleRingtonePermission deals with storage
            // permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // A share with no playlist or no item only shows a toast and falls out of the
                // switch to return true.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next();
                        // PendingIntents with the same code and equal intents would be treated as
                        // one and overwrite each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio233914_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TITLE", title);
                        }
                        // The load intent is passed along so the cache of
                        // "Radio233914_playlist.json" can be reloaded through the playlist manager
                        // when playback starts.
                        Intent loadIntent = Radio233914_PlaylistManager.createLoadIntent(this,
                                "Radio233914_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service is called directly; otherwise the same download is
                        // requested by starting AudioCacheService with the pending play intent
                        // attached.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    // The same download as group 11 but with AUTOPLAY false and no play intent, so
                    // the file is only cached.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with none bound, the action falls out
                // of the switch and still returns true.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the chosen track and log the same analytics values.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing, and they also turn autoplay off.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resets progress to 0. For the track the service is playing, the player itself is
                // reset too; for any other track only the cached progress changes. The list is
                // redrawn either way.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose action could not run break out of the switch and still report the item as
        // handled.
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen an expandable playlist is refreshed: status EXPANDED runs
        // expansion again and SAVED reloads the cache with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio233914_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here mirror those read in onCreate; a pending item is saved only when
        // present, so its absence restores as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only when the dialog
        // is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is about to be recreated for a configuration change before
        // handing back the superclass's retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info view is inflated once per dialog creation and kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState. OK or cancel clears showingTrackInfo, so a
            // later recreation does not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showingTrackInfo = false;
                                }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }})
                        .create();
                break;
            // An indeterminate progress dialog shown while a lookup runs; onPrepareDialog starts
            // the lookup each time it is shown.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task, drops the pending item and removes the
                        // dialog, so the next showDialog(3) builds a fresh one; without a running
                        // task nothing happens.
                        if (infoLoader != null) {
	                        infoLoader.cancel(true);
	                        infoLoader = null;
	                        pendingTrackItem = null;
	                        removeDialog(3);
 						}
                    }
                });
                dialog = progress;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, shoutcast and description) shows its heading,
                // line and text only when its text is non-empty, and is hidden otherwise; the
                // title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length()>0 ? 
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistBottomLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistItem = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistBottomLine != null) {
                            artistBottomLine.setVisibility(View.VISIBLE);
                        }

                        if (artistItem != null) {
                            artistItem.setText(trackInfoArtist);
                            artistItem.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistBottomLine != null) {
                            artistBottomLine.setVisibility(View.GONE);
                        }
                        if (artistItem != null) {
                            artistItem.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumBottomLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumItem = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumBottomLine != null) {
                            albumBottomLine.setVisibility(View.VISIBLE);
                        }
                        if (albumItem != null) {
                            albumItem.setText(trackInfoAlbum);
                            albumItem.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumBottomLine != null) {
                            albumBottomLine.setVisibility(View.GONE);
                        }
                        if (albumItem != null) {
                            albumItem.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearBottomLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearItem = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearBottomLine != null) {
                            yearBottomLine.setVisibility(View.VISIBLE);
                        }
                        if (yearItem != null) {
                            yearItem.setText(trackInfoYear);
                            yearItem.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearBottomLine != null) {
                            yearBottomLine.setVisibility(View.GONE);
                        }
                        if (yearItem != null) {
                            yearItem.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastBottomLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastItem = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastBottomLine != null) {
                            shoutcastBottomLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastItem != null) {
                            shoutcastItem.setText(trackInfoShoutcast);
                            shoutcastItem.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastBottomLine != null) {
                            shoutcastBottomLine.setVisibility(View.GONE);
                        }
                        if (shoutcastItem != null) {
                            shoutcastItem.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionBottomLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionItem = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionBottomLine != null) {
                            descriptionBottomLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionItem != null) {
                            descriptionItem.setText(trackInfoDescription);
                            descriptionItem.setVisibility(View.VISIBLE);
						    // The saved offset is restored in a posted runnable that runs after
						    // this prepare call returns; it is reapplied only when there is a
						    // description to show.
						    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						    if (scrollView != null) {
							    scrollView.post(new Runnable() {
								    @Override
								    public void run() {
									    scrollView.scrollTo(0, trackInfoScrollY);
								    }
							    });
						    }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionBottomLine != null) {
                            descriptionBottomLine.setVisibility(View.GONE);
                        }
                        if (descriptionItem != null) {
                            descriptionItem.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The pending item is copied to a final local so the anonymous and helper objects
                // below keep the item this lookup started with.
                final AudioItem pendingAudioItem = pendingTrackItem;
                if (pendingAudioItem != null) {
                    // Live streams use ShoutcastInfoTask unless the uri equals lastBadHtml, in
                    // which case empty info is shown without contacting the stream.
                    if (pendingAudioItem.source.isLiveStream()) {
						if (isNewBadHtml(pendingAudioItem.uri)) {
							pendingTrackItem = pendingAudioItem;
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio233914DialogListener(this, pendingAudioItem));
							infoLoader = shoutcastTask;
							shoutcastTask.execute(new String[]{pendingAudioItem.uri});
						} else {
							showTrackInfo(pendingAudioItem, TrackInfo2.empty());
						}
                    } else {
                        pendingTrackItem = pendingAudioItem;
                        TrackInfoCallback listener = new Radio233914TrackInfoCallback(this, pendingAudioItem);
                        // Asset items are opened through the AssetManager; with a playlist folder
                        // set, the path gets the folder in front, so folder "music" and uri
                        // "a.mp3" give "music/a.mp3".
                        if (pendingAudioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoLoader = assetTask;
							try {
								String trackPath = pendingAudioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									trackPath = folder + "/" + pendingAudioItem.uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(trackPath);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								infoLoader = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio233914ResetRunnable(this, pendingAudioItem));
								}
							}
                        } else {
							// Any other item is looked up over HTTP from its uri.
							HttpInfoTask httpTask = new HttpInfoTask(listener);
							infoLoader = httpTask;
							httpTask.execute(new String[]{pendingAudioItem.uri});
                        }
                    }
                } else {
                    // No item to look up: the progress dialog removes itself and a toast says so,
                    // posted so the removal runs after the current prepare call has finished.
                    if (handler != null) {
                        handler.post(new Radio233914ErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change these controls.
            if (!isPlaybackForPlaylist()) {
				return;
			}
            if ("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // Enum.valueOf throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
						}
                        break;
                    // While paused, the time text blinks; the other states stop the blink and
                    // leave the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the seek bar and the time to 0:00 and clears the title,
                    // unless the title already reads no_track.
                    case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // playback has started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
							seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown on the seek bar when one is known; the time text is
                // updated either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a new text is blanked while the service is stopped
                // and the title does not already read no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes.
            } else if ("net.mivorio.dev260045.app804495.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only for this screen's playlist, so another playlist's playback
        // still leaves the play button visible.
        playing = playing && isPlaybackForPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                // Exactly one of play and pause is visible when both buttons exist.
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The last text set on the title view; kept in a field so onSaveInstanceState can save it even
     * after onStop has dropped the view.
     */
    private String statusText;

    /**
     * The title view is looked up again when the field is null, as it is after onStop and
     * playTrack.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The same listener serves both buttons and must branch on the button id it receives; the
     * cancel listener handles back-press or outside-tap dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio233914.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int setWhat, int trackIndex) {
        // The kind and track index are stored before the dialog opens, because the answer arrives
        // later in onActivityResult.
        pendingRequestCode = setWhat;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult watches for.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app804495"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Declining or cancelling drops the pending request so a later
                                // onActivityResult cannot act on it.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not used; the permission is checked again because the
                // settings screen reports the outcome only through the setting itself.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        handleRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleRingtonePermission(int setWhat, int trackIndex) {
        pendingRequestCode = setWhat;
        pendingRingtoneType = trackIndex;
        // With storage permission granted the item is set at once; otherwise a rationale is shown
        // first when the system asks for one, then the permission is requested.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio233914.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, setWhat);
            }
        } else {
            // Kinds 1, 2 and 3 map to the ringtone, notification and alarm types; the pending
            // values are cleared after the attempt.
            switch (setWhat) {
                case 1:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

	/**
	 * True only for a non-null url that differs from lastBadHtml; a null url gives false, and a
	 * null lastBadHtml with any non-null url gives true.
	 */
	private boolean isNewBadHtml(String url) {
		String last = this.lastBadHtml;
		boolean isNew = false;
		if (url != null) {
			isNew = !url.equals(last);
		}
		return isNew;
	}

    /**
     * Connection to the audio player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, marks it bound and refreshes the
        // controls; a paused service playing this playlist restarts the blinking time.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();

            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaybackForPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // A service with no playlist or an empty one is given this one with autoplay off; one
            // that matches is adopted, so this screen and the service share a single Playlist
            // object.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An intent track takes priority over autoPlayPending; each is consumed once so a
                // later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; the audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file, merges this screen's own cache file into it, then
            // starts the sync task, which needs both the service and the merged data.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio233914_cache.dat");

            infoTask = new CacheSyncTask();
            // The activity field is set before execute because doInBackground reads the playlist
            // and services through it.
            infoTask.activity = Radio233914.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and PlaylistManagerReceiver handles both.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.action.LOAD", null,
                this, Radio233914_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233914_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.action.SAVE", null,
                this, Radio233914_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233914_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent is started.
        Radio233914_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a template playlist carrying path, modes and id, plus the four resource
     * array ids; SAVE_AFTER_EXPANDING asks it to write the result, and PLAYLIST_EXPANDED or ERROR
     * reports back. The application context is used for the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio233914_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio233914/radio_playlist_804495_260045_233914";
        builder.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Radio233914_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio233914_track_files);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio233914_track_titles);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio233914_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio233914_track_types);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233914_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown at once, or deferred through startProgressOnReady when the menu item
        // does not exist yet.
        showRefreshProgress();
    }

    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the list keeps its
        // adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,  this,
                    playlist, R.layout.audio_list_row_radio233914));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by savePlaybackPosition under "listIndex", or to row 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist,
            // so a paused session of this playlist is not restarted; the requested track is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here and autoPlayPending stays as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Needs mounted external storage and a valid item. Live streams are refused, and so is the
     * ringtone type on devices without telephony; otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names, and the callers in this class pass only
     * those; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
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

    /**
     * The runnable flips the time view between visible and invisible on each call and then flips
     * blinkState; BlinkController decides when it runs.
     */
    private boolean blinkState = false; // True=shown, false=hidden.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }});

    /**
     * Created with the activity on the main thread, so posted runnables touch views on the thread
     * that owns them.
     */
    private final Handler handler = new Handler();
    /**
     * Each run shows the service position, with -1 read as none and shown as 0:00, then reposts
     * itself a second later only while playing, so the loop ends on its own at pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar the loop continues on the time view, which is why onStop
                    // removes the runnable from both views.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    /**
     * Does nothing unless the service is playing this playlist. The title is filled only when its
     * view reference was dropped, and the progress loop starts one second later when playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackForPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text = "0:00";
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                setTimeText(text);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing flag even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 with no fully visible row, stored as 0. The
     * row, the playlist's playback state name and its current track go into the activity's private
     * preferences, and commit writes them before returning.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = 0;
            // Returns -1 if there's no views.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int newPos) {
        if (playlist != null) {
            // The selection moves first, so the item is taken from the adapter for the new index
            // and the list shows the chosen row.
            playlist.setCurrentIndex(newPos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(newPos) : null;
        // Playback starts only with both an item and a service; the play intent carries the index,
        // and autoplay is turned off.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", newPos);
            startService(intent);

            // Dropping the view reference makes refreshPlaybackUi rewrite the title with the new
            // now-playing text.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and refreshPlaybackUi then
            // runs from the connection callback.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A stored "PLAYLIST_MODE" wins; otherwise the playlist's mode, then the service's, then
     * SEQUENTIAL. The stored string must be a constant name, which setShuffleMode ensures by
     * writing name().
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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

    /**
     * A stored "REPEAT_MODE" wins and OFF is the default; setRepeatMode writes the constant's name
     * so valueOf can read it back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A named preferences file, separate from the per-activity file that getPreferences uses for
     * the list row and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app804495.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applied to the service, the playlist and the stored preference, so later playlists built by
     * onCreate or expandPlaylist take the same mode; the menu paths pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist is updated too, because before adoption in onServiceConnected it
        // can be a separate object from this one.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Toast toast = null;

    /**
     * A single Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app804495.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means take the text color of the toolbar theme. The tint derived from it goes to
     * toolbarTextColor, and statusColor is applied to the play, pause and stop icons with SRC_IN
     * and to the title and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
                statusColor = color;
            }
        } else {
            this.statusColor = color;
        }

        this.toolbarTextColor = statusColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, toolbarTheme), statusColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the fields of the same name, so the cached view references are left
        // unchanged here.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(statusColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(statusColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Runs in the background to bring cache records into line with files on disk and with
	 * playback, and returns whether any record changed so the list can be redrawn. Cancellation is
	 * checked before each track.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio233914 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Without a playlist or a bound cache service there is nothing to reconcile, and false
			// is returned.
			Playlist playlist = activity.playlist;
			if (playlist == null || activity.audioCacheService == null) {
				return false;
			}
			boolean changed = false;
			// With caching unavailable, no local file counts as present, so every downloaded
			// record is marked not downloaded.
			boolean keepDownloaded = CachePolicy.isCacheAvailable();
			boolean keepQueued = CachePolicy.autoDownload();
			if (activity.audioService != null) {
				boolean audioIsFromPlaylist = playlist.matches(activity.audioService.getPlaylist());
				// When the service plays another playlist, an empty item stands in for the current
				// track, so no track here is treated as current.
				AudioItem servicePlaylistCurrentTrack = audioIsFromPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
				int numTracks = playlist.size();
				for (int i=0; i<numTracks && !isCancelled(); ++i) {
					AudioItem track = playlist.getItem(i);
					if (track == null) {
						continue;
					}
					String uri = track.uri;
					boolean isPlaylistCurrentTrack = track.isSameAs(servicePlaylistCurrentTrack);
					if (activity.audioCacheService.isTracked(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						// A record flagged downloaded whose file is missing loses the flag; a
						// record in state DOWNLOADED without the flag gets the flag when the file
						// exists and state NONE when it does not.
						if (cacheItem.downloaded) {
							boolean localFileExists = keepDownloaded && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(cacheItem.fileName).exists());
							if (!localFileExists) {
								activity.audioCacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean localFileExists = keepDownloaded && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(cacheItem.fileName).exists());
							if (localFileExists) {
								activity.audioCacheService.setItemDownloaded(uri, true);
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// Queued downloads are resumed when automatic downloading is on and the
						// track can still be cached.
						if (keepQueued && state == CacheItem.CacheState.QUEUED) {
							// Resume the queued download if the item can still be cached.
							if (track.isDownloadable() && !track.source.isLiveStream()) {
								activity.audioCacheService.downloadFile(track.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) {
							if (!audioIsFromPlaylist || !isPlaylistCurrentTrack) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The current track's record follows the service: STREAMING or PLAYING while
					// playing, and PAUSED while paused.
					if (audioIsFromPlaylist && isPlaylistCurrentTrack) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							}
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without a service only the file checks run; tracks whose record needs no change
				// are skipped by continue and do not set the flag.
				int numTracks = playlist.size();
				for (int i=0; i<numTracks && !isCancelled(); ++i) {
					AudioItem track = playlist.getItem(i);
					if (track == null) {
						continue;
					}
					String uri = track.uri;
					if (activity.audioCacheService.isTracked(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						if (cacheItem.downloaded) {
							boolean localFileExists = keepDownloaded && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(cacheItem.fileName).exists());
							if (!localFileExists) {
								activity.audioCacheService.setItemDownloaded(uri, false);
							} else {
								continue;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean localFileExists = keepDownloaded && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(cacheItem.fileName).exists());
							if (localFileExists) {
								activity.audioCacheService.setItemDownloaded(uri, true);
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						} else {
							continue;
						}
						changed = true;
					}
				}
			}
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a result of true and only when the task was not
            // cancelled.
            Boolean flagObject = (Boolean) result;
            if (!isCancelled()) {
                if (flagObject.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

		@Override
		protected final void onCancelled() {

		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Callers set the playlist field to newPlaylist before calling, so the isEqual test
            // compares the service's copy with the new list; a different list that does not match
            // is left alone.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqual((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing; otherwise the item is searched for by identity and then by uri, and
                    // -1 means not found.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem servicePlaylistTrack = audioService.getCurrentItem();
                        if (servicePlaylistTrack != null) {
                            position = newPlaylist.indexOf(servicePlaylistTrack);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(servicePlaylistTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // The selection is moved only to a valid index, so a track that is not found
                    // leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied so the new list reports the same state as the
                // running player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is worked out before the playlist field is replaced, so it compares the
                // service's list with the old one.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				// A loaded playlist takes the stored repeat and shuffle modes from getRepeatMode and
				// getPlaylistMode, whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managerPlaylist = Radio233914_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null) {
                    // The loaded list replaces this one, takes the stored modes, is synced to the
                    // service and shown, then saved back to the cache.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    savePlaylist();
                    if (autoPlay) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service playing this playlist starts the blinking time again, as
                    // onServiceConnected does.
                    if (audioService != null && isPlaybackForPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No cached playlist found, so expand it from scratch.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled as a load, except that nothing is saved here, since expandPlaylist asked
                // the manager to save after expanding, and progress is hidden whether or not a
                // list arrived.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio233914_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (autoPlay) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name; only an expansion
                    // error hides the progress, as only expansion shows it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {

                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view; with no item yet, the flag makes onCreateOptionsMenu
     * do it once the menu exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            startProgressOnReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * The flag is cleared even with no menu item, so a deferred start is dropped too.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no runtime grant, so true is returned;
        // from M on, Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this) ? false : true;
    }

    /**
     * Clears the loader and pending item before anything else so the progress dialog's cancel
     * handler no longer finds a task to cancel.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        infoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so dialogs are swapped on the main thread
            // after the caller returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
					String description;
					// info is compared with TrackInfo2.empty() by identity. For example, item
					// title "Station" and song "Tune" give "Station", two line separators and
					// "Tune"; an empty song title leaves just "Station".
					if (info != null && info != TrackInfo2.empty()) {
						String crlf = System.getProperty("line.separator");
						String title;
						if (info.getSongTitle().length() > 0) {
							title = audioItem.title + crlf + crlf + info.getSongTitle();
						} else {
							title = audioItem.title;
						}
						trackInfoTitle = title;

						// A non-zero status reads as online; zero reads as offline. Each
						// listener line is appended on its own line after it.
						description = getString(info.status != 0 ?
									R.string.metadata_status_online : R.string.metadata_status_offline);
						description += crlf +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
							crlf + getString(R.string.metadata_peak_listeners, info.peakListeners) +
							crlf + getString(R.string.metadata_max_listeners, info.maxListeners) +
							crlf + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						description = "";
					}

					// The stream details go to the shoutcast section; artist, album and year are
					// blanked so onPrepareDialog hides their sections, and the description comes
					// from the item.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Create the dialog.
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
					// the views only while it is true.
					showDialog(2);

					isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** After removeDialog(3) in the track-info helpers: the lookup is over, as showTrackInfo does. */
    void cancelTrackInfoTask() {
        infoLoader = null;
        pendingTrackItem = null;
    }

    /** After the helpers fill the fields: a fresh info dialog opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing to prepare before dialog 2: onPrepareDialog fills its views. */
    void prepareTrackInfoDialog() {
    }
}
