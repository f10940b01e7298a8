/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls, while playback itself happens in AudioService and download state
 * lives in AudioCacheService, both bound in onStart and unbound in onStop. The activity drives
 * those services with start intents and learns about state, position, now-playing text and errors
 * from local broadcasts handled by AudioServiceReceiver. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio233879_PlaylistManager, which hands it over through its static setCurrentPlaylist and
 * getCurrentPlaylist methods and announces the result to PlaylistManagerReceiver. Context menu
 * entries fetch track info into fields that the info dialog shows, set ringtone-type sounds after
 * permission checks, share, and drive the cache, and CacheSyncTask reconciles cache records each
 * time the cache service connects.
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

@SuppressWarnings({"UnnecessaryLocalVariable", "WeakerAccess", "FieldCanBeLocal"})
public class Radio233879 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    // Returned as the analytics activity type; getEventName lowercases it, giving "radio_event".
    private final static String ACTIVITY_TYPE = "Radio";

    // Playlist file name handed to Radio233879_PlaylistManager with every LOAD, SAVE and EXPAND
    // intent and to createLoadIntent when a cached track is queued for auto-play, so all of them
    // refer to the same saved file.
    private final static String PLAYLIST_FILENAME = "Radio233879_playlist.json";

    // Path given to both playlist builders, the direct one in onCreate and the template in
    // expandPlaylist, so either way the playlist carries the same key.
    private final static String PLAYLIST_KEY = "Radio233879/radio_playlist_804495_260045_233879";
    // Cache record file for this activity, merged into the cache service right after it connects,
    // on top of the shared "audio_cache.dat" file it selects first.
    private final static String CACHE_FILENAME = "Radio233879_cache.dat";

    // Request code for the system write-settings screen, matched in onActivityResult; it differs
    // from the values 1 to 3 that serve as runtime permission request codes.
    private final static int PERMISSION_WRITE_SETTINGS = 50;

    // Player type code sent to the audio service for this activity
    private final static int PLAYER_TYPE_RADIO = 3;

    // Maximum age of the saved playlist when it is loaded
    private final static long PLAYLIST_MAX_AGE = 86400000L;

    // Extra keys attached to intents for the audio, cache and playlist manager services;
    // EXTRA_PLAYER_TYPE is also read back from STATE_CHANGED broadcasts.
    private final static String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app804495.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app804495.extra.PLAYER_TYPE";
    private final static String EXTRA_FROM_URI = "net.mivorio.dev260045.app804495.extra.FROM_URI";
    private final static String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME";

    // Static, so one instance is shared by every instance of this activity; isParentReachable is
    // its only user here.
    private static ThemeChecker navigationHelper = new ThemeChecker();

    // Ids for the managed-dialog calls: showDialog creates each dialog once through onCreateDialog
    // and runs onPrepareDialog on every show, while removeDialog discards it so the next show
    // builds it anew.
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // Track info text shown by the info dialog: written by setTrackInfo or by the package helpers
    // that receive this activity, read in onPrepareDialog, and saved and restored through the
    // instance state so a recreated activity can rebuild the open dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Vertical scroll of the info dialog: captured in onSaveInstanceState only while the dialog
    // shows, reset to 0 whenever new info is displayed, and reapplied by a posted scrollTo in
    // onPrepareDialog.
    int trackInfoScrollY;
    // Item whose info lookup is under way; set before the progress dialog is shown, read by
    // onPrepareDialog to pick the lookup, and cleared when the lookup ends or is cancelled. A
    // restored non-null value makes onCreate load the playlist with max age 0.
    AudioItem pendingItem;
    // True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
    // the dialog only while it is true, and onSaveInstanceState stores it.
    boolean showingTrackInfo;
    private View trackInfoView;
    // Last title text passed to setTitleText, kept even when no title view exists yet, so onCreate
    // can reapply it after recreation and the Stopped handling can tell whether the no_track text
    // is showing.
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    // Cache reconciliation task started when the cache service connects and cancelled in onStop.
    private CacheSyncTask cacheTask;

    // PlaylistAdapter.OnItemClickListener interface implementation

    @Override public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped before they reach
        // the playlist.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.OnItemContextMenuListener interface implementation

    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid row. Every entry uses the row position as its item id
        // and a group constant as its group, so onContextItemSelected recovers both the track and
        // the action from the chosen MenuItem.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                // With an item the header shows its title and a track info entry is added; a
                // missing item gets the generic header and the optional entries below, but no
                // track info entry.
                menu.setHeaderTitle(item.title);

                // Show Track Info for all types of tracks
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // isNotPhone() is true when there is no TelephonyManager or it reports any phone type
            // other than PHONE_TYPE_NONE. With the flags as initialised, ringtone, notification
            // and alarm stay off and share is the only optional entry added.
            if (ringtoneEnabled && isNotPhone()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu groups; the ringtone, notification and alarm groups also serve as permission request codes
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;

    // Groups 11 to 19 name cache and playback actions handled in onContextItemSelected;
    // CONTEXT_MENU_GROUP_PLAYBACK + 1, which is 15, is handled exactly like 14.
    private static final int CONTEXT_MENU_GROUP_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAYBACK = 14;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_STOP_AND_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    private int toolbarColor;
    // Icon and primary colors start from fixed values and are replaced by applyToolbarTheme once a
    // theme color or swatch is known.
    private int toolbarIconColor = -536870913;
    private int primaryColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private TextView titleView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    // bindRequested is set when bindService is called and serviceBound when the connection
    // arrives; onStart binds only when both are false, so a second onStart before the connection
    // comes does not bind twice, and onStop unbinds when either is set.
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Overwritten in every onStart from PodcastPreferences; the STREAM value only holds before the
    // first onStart.
    private PlayerType playerType = PlayerType.STREAM;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView currentTimeView;
    // Visibility phase for the blink runnable; each tick applies it and then flips it.
    private boolean textBlinkOn = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private final Handler handler = new Handler();
    // Track index to start on first creation, read from the "AutoPlayTrack" extra; -1 means none.
    // Whichever of refreshAdapter and onServiceConnected first has both a playlist and a bound
    // service consumes it and resets it to -1.
    private int autoPlayTrack = -1;
    private int rotation = -1;

    // Refresh action from the options menu; null before the menu is built or when the refresh
    // entry was removed, in which case showRefreshItem records the request in progressWhenReady
    // instead.
    private MenuItem refreshItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;

    // needRefresh keeps the refresh entry in the menu, progressWhenReady remembers a progress
    // request made before the menu existed, and playlistExpandable routes the playlist through the
    // playlist manager; all three survive recreation through the instance state.
    private boolean needRefresh;
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    // When true, refreshAdapter and onServiceConnected start track 0 if the service is stopped or
    // paused on another list; onCreate resets it to false.
    private boolean autoPlayPending;
    // Set while a retain for configuration change is in progress and cleared again in onPause.
    private boolean retainingInstance;

    // Playlist shown by the adapter; it is replaced by the service's own instance when the two
    // match on connection, and by the manager's result on load or expand.
    private Playlist playlist;
    // Cleared when the cache service disconnects.
    private AudioCacheApi playlistHolder;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    // One reusable toast, so quick mode toggles replace its text instead of queuing several
    // toasts.
    private Toast toast = null;
    // Menu group and track index waiting on a permission result, -1 for none; the permission
    // handlers set both back to -1 once the request ends, granted or not.
    private int pendingType = -1;
    private int pendingTrack = -1;
    // App name resource id, looked up once and used for the fallback share text.
    int appNameId = -1;

    // Toggles the elapsed time on and off while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Runs on each BlinkController tick. Since textBlinkOn starts false, the first tick hides
        // the time and the next shows it; callers that stop the timer set the view visible again
        // so it does not stay hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    // MivorioActivity implementation

    @Override protected final boolean isToolbarEnabled() {
        return true;
    }
    @Override protected final String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio233879_activity_title);
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected final boolean isDetailActivity() { return false; }
    @Override protected final boolean isParentReachable() {
        // Parent navigation is allowed when ThemeChecker.check accepts this activity with the
        // string "material".
        return navigationHelper.check(this, "material");
    }
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Builds the analytics event name from ACTIVITY_TYPE, giving "radio_event".
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    // A swatch of -1 leaves the control bar background as it is; any other value recolors it. The
    // primary color is then handed to applyToolbarTheme, where -1 again means resolve it from the
    // theme.
    @Override protected final void onToolbarSwatchReady(int swatch, final int primary) {
        if (swatch != -1) {
            toolbarColor = swatch;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(primary);
    }

    // Picks the text color for the control bar and tints the play, pause and stop images and the
    // title and time texts with it. With primary -1 the color comes from the toolbar theme
    // attribute; if that attribute resolves to 0, primaryColor keeps its previous value.
    private void applyToolbarTheme(int primary) {
        if (primary == -1) {
            final int code = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (code != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, code));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        // The icon color starts as the primary color and becomes the theme's tint for it when the
        // theme attribute resolves.
        toolbarIconColor = primaryColor;
        int code = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (code != 0) {
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, code), primaryColor);
        }

        // Each view may be absent from the inflated controls layout, so each lookup is checked on
        // its own.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Order matters here: the controls stub is inflated before the buttons are looked up, the
    // RecyclerView and its layout manager exist before any refreshAdapter call, and saved state is
    // read before the playlist is loaded because it decides the max age.
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio233879_activity_title);

        // Replaces the music_controls stub with the radio controls layout. With View.NO_ID as
        // inflated id, the inflated root keeps whatever id its own layout gives it; a null result
        // hides the stub.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already set, then this activity becomes their click
        // listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the field keeps its value for the life of this instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // hasPosition is true when the restored state had the info dialog open or a lookup
        // pending; the playlist is then loaded with max age 0 instead of the usual one.
        boolean hasPosition = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasPosition = showingTrackInfo;
            // Restores the URL of the last failed stream lookup so a recreated activity does not
            // query it again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) hasPosition = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the last title text before any service state is known.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load auto play settings from intent, if present
        final Intent intent = getIntent();
        // Intent extras are read only on first creation, so recreating the activity does not start
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is already loading or expanding, no new request is sent and
        // the result is left to PlaylistManagerReceiver. Otherwise an expandable playlist goes
        // through the manager and any other is built here from the resource arrays.
        if (!Radio233879_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio233879_track_types, R.array.Radio233879_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Example: on a fresh start with no dialog, hasPosition and showingTrackInfo are
                // false and PLAYLIST_MAX_AGE, 86400000 ms or 24 hours, is passed; after recreation
                // with the info dialog open, 0 is passed.
                loadPlaylist(!showingTrackInfo && !hasPosition ? PLAYLIST_MAX_AGE : 0L);
            } else {
                // Non-expandable path: the playlist is built synchronously from the track arrays
                // with the stored shuffle and repeat modes, and the adapter is attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander tracks = expander.setTracks(this, R.array.Radio233879_track_files, R.array.Radio233879_track_titles, R.array.Radio233879_track_descriptions, R.array.Radio233879_track_types);
                tracks.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getCallerRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // Track whether expanding, so we can show the action when the activity is created
            if (savedInstanceState == null) needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio233879_track_types, R.array.Radio233879_track_files);
            // A running expansion shows the refresh progress now, or once the menu exists through
            // progressWhenReady.
            if (Radio233879_PlaylistManager.isExpanding(this)) showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // No swatch is known yet, so -1 makes the colors come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    // Writes the keys that onCreate reads back; a renamed key here must be renamed there too.
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Parcelled only while a lookup is pending, so onCreate gets null otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken from the live dialog only while it shows; otherwise no
        // scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Each onStart binds the audio and cache services and registers three local receivers, each
    // only if not already done; onStop undoes all of it, so a stop and start pair repeats the
    // setup.
    @Override protected final void onStart() {
        super.onStart();

        // Player type is reread every time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binds with the START action and the radio player type extra; BIND_AUTO_CREATE
            // creates the service if needed, and the result arrives in audioConnection.
            final Intent serviceIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBinding stores bindService's return value, so a failed bind leaves it false and the
        // next onStart tries again.
        if (!cacheBound && !cacheBinding)
            cacheBinding = bindService(new Intent("net.mivorio.dev260045.app804495.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Service broadcasts for state, now-playing text, position, track change and error,
        // registered with the local broadcast manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService; the receiver takes no action on them.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is already bound; before the connection it
        // does nothing and audioConnection calls it later.
        refreshPlaybackUi();
    }

    // Share is forced into the action bar with its icon when enabled and removed otherwise. The
    // refresh entry stays only when needRefresh is set; keeping a reference lets showRefreshItem
    // expand it, and a progress request recorded earlier through progressWhenReady is replayed
    // here.
    @Override public final boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the MivorioActivity variant that takes the inflater, passing false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView
    // for onPrepareDialog to fill; both OK and cancel clear showingTrackInfo so a recreation does
    // not reopen it.
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Indeterminate progress shown while onPrepareDialog runs a lookup; cancelling it
            // cancels that task, drops the pending item and discards the dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is set; once a lookup has finished,
                        // currentTask is null and nothing happens here.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            //noinspection deprecation
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    // Marks a retain for configuration change; onPause clears the flag again.
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Undoes onStart in this order: save the playlist while it is still set, stop the cache task
    // before unbinding the cache service it reads, unbind both services, unregister the receivers,
    // and stop the timers. Nulling each receiver and flag makes the next onStart redo the setup.
    @Override protected final void onStop() {
        super.onStop();

        // Save if anything changed, but only if we aren't saving or expanding a playlist
        if (playlistExpandable && !Radio233879_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is still pending, and clears both flags so onStart
        // binds anew.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Unbind when a bind was requested or completed, then reset bindRequested so onStart binds
        // anew.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressUpdater may be posted on either the time view or the seek bar, so it is removed
        // from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Stops blinking and leaves the time visible, so a paused state does not leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Nulling titleView makes refreshPlaybackUi take the title from the service again after
        // the next start; seekBar is looked up again on the next Stopped state.
        titleView = null;

        seekBar = null;
        // Collapses the refresh progress and clears any recorded progress request.
        hideRefreshItem();
    }


    @Override protected final void onPause() {
        super.onPause();

        // Stores the scroll position and the playlist's state and current track before the
        // activity can be killed.
        savePrefs();

        retainingInstance = false;
    }

    // Cancels a running info lookup and drops the references to it and to the service before the
    // activity goes away.
    @Override protected final void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    // Returning from the write-settings screen: if writing is now allowed and a request is
    // pending, the flow continues with the storage check in applyWithPermission; otherwise the
    // pending request is dropped.
    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        applyWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;

            default:
                // Nothing to do here
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Request codes here are the menu groups 1 to 3 passed by applyWithPermission. A grant sets
    // the pending track as ringtone, notification or alarm sound; any result, granted or not,
    // clears the pending values afterwards.
    @Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    // On return with an expandable playlist, reads the manager status: EXPANDED starts a new
    // expansion, SAVED reloads a saved file up to PLAYLIST_MAX_AGE old, and any other status does
    // nothing.
    @Override protected final void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Radio233879_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override protected final void onUserLeaveHint() {
    }

    @Override protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Menu item selected
    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for unknown ids and for the shuffle entries, so those also reach the
        // superclass; the repeat entries count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // No current track information
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves scroll and playback prefs, then asks the manager to expand the playlist again;
            // progress shows until the EXPANDED broadcast or an ERROR_EXPANDING status.
            case R.id.refresh:
                savePrefs();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Share text priority: the service's now-playing text, unless it is the no_track text,
            // plus the URI of a remote item; else a description of the playlist's current item;
            // else a line with the app name. Example: now-playing "Song" with a remote item gives
            // the listening_to text for "Song", a space, then the URI.
            case R.id.share:
                String message = "";
                Intent intent;

                if (audioService != null && audioService.hasTrack()) {
                    String currentValue = audioService.getNowPlayingText();

                    if (currentValue != null && currentValue.length() > 0 && !currentValue.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentValue);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            // Stop uses the service's own stop action; without a bound service nothing is sent but
            // the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // The item id is the track position set in onCreateItemContextMenu. Groups other than track
    // info go through the switch; unknown groups go to the superclass, and -1 skips all of this.
    @Override public final boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();

        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();

            if (groupId != TRACK_INFO_MENU_GROUP) {
                switch (groupId) {
                    // Ringtone, notification and alarm share one flow: write-settings permission
                    // first through the system screen, then storage permission and the actual
                    // setting in applyWithPermission.
                    case RINGTONE_MENU_GROUP:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                applyWithPermission(RINGTONE_MENU_GROUP, itemId);
                            } else {
                                requestWriteSettingsPermission(RINGTONE_MENU_GROUP, itemId);
                            }

                            return true;
                        }
                        break;
                    case NOTIFICATION_MENU_GROUP:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                applyWithPermission(NOTIFICATION_MENU_GROUP, itemId);
                            } else {
                                requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, itemId);
                            }

                            return true;
                        }
                        break;
                    case ALARM_MENU_GROUP:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                applyWithPermission(ALARM_MENU_GROUP, itemId);
                            } else {
                                requestWriteSettingsPermission(ALARM_MENU_GROUP, itemId);
                            }

                            return true;
                        }
                        break;
                    // Shares a description of the chosen track, or the app name line when the
                    // description is empty; a missing playlist or item shows a toast instead.
                    case SHARE_MENU_GROUP:
                        if (shareEnabled) {
                            Intent intent = null;

                            if (playlist != null) {
                                String message;

                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    message = describeTrack(item);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppInfo.getAppName(Radio233879.this, appNameId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Radio233879.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    // Downloads the track and plays it when ready: a PLAY intent for the audio
                    // service with index, player type, playlist id, manager prefix, title and a
                    // pending LOAD intent for the saved playlist is wrapped in a PendingIntent and
                    // handed to the cache service. Live streams and non-downloadable items fall
                    // through to break.
                    case CONTEXT_MENU_GROUP_CACHE: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                // Fresh request codes keep this PendingIntent and the load one
                                // apart, since PendingIntents whose intents differ only in extras
                                // and share a request code are treated as the same one.
                                final int requestCode = RequestCodes.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = item.title;

                                final Intent playIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                                playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_MANAGER_PREFIX", Radio233879_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TITLE", title);
                                }

                                final Intent loadIntent = Radio233879_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the service is started with a DOWNLOAD
                                    // intent carrying the URI, autoplay and the pending intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true, pendingIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }

                                // A null PendingIntent shows an error toast but still consumes the
                                // event.
                                Toast.makeText(Radio233879.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }

                    // Download only, with autoplay off; same split between the bound service and a
                    // DOWNLOAD intent as the cache case.
                    case CONTEXT_MENU_GROUP_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri);
                                } else {
                                    final Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    }

                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // without it the event falls through to break.
                    case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break;
                    }

                    // Both 14 and 15 play the track at this position.
                    case CONTEXT_MENU_GROUP_PLAYBACK:
                    case (CONTEXT_MENU_GROUP_PLAYBACK + 1): {
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    case CONTEXT_MENU_GROUP_PAUSE: {
                        // Pause and stop apply only when the service plays this playlist and the
                        // chosen row is its current track; autoplay is turned off first.
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }

                    case CONTEXT_MENU_GROUP_STOP: {
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }

                    // Stop and reset: for the service's current track it resets the service and
                    // zeroes the cached progress; for any other track it only zeroes the progress,
                    // which needs the cache service. The list is redrawn after either change.
                    case CONTEXT_MENU_GROUP_STOP_AND_RESET: {
                        if (audioService != null && playlist != null) {
                            boolean listNeedsUpdate = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoplay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                listNeedsUpdate = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                listNeedsUpdate = true;
                            }

                            if (listNeedsUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    // Deletes the cached file directly when bound, else through a DELETE intent to
                    // the cache service.
                    case CONTEXT_MENU_GROUP_DELETE: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item.uri);
                                } else {
                                    final Intent deleteIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                    startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                // Track info: the item is stored as pending and the progress dialog is shown;
                // onPrepareDialog of that dialog then starts the actual lookup.
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    pendingItem = item;
                    //noinspection deprecation
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            // Reached by the track info branch and by switch cases that broke out, so every path
            // here except the default case ends with true.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    // View.OnClickListener interface implementation

    @Override public void onClick(final View view) {
        // Dispatches the control bar buttons by view id; without a bound service the play, pause
        // and stop buttons do nothing.
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The service receives this playlist first so the PLAY intent's index refers
                    // to it; without a playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn to show it.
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
                    Toast.makeText(Radio233879.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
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
                    Toast.makeText(Radio233879.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle:
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, read
                // from the playlist or, without one, from getPlaylistMode.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // starts from OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    // Builds the "listening to" text for a track, used when sharing it
    private
    String describeTrack(final AudioItem item) {
        // Builds "title (artist, album, year)" leaving out empty parts, adds the URI for remote
        // items, and uses the URI alone when there is no title. Example: title "Morning", artist
        // "A", no album, year "1999", local item gives "Morning (A, 1999)". The result always goes
        // through the listening_to format, even when it is empty.
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String credits = item.title;

                if (item.artist != null && item.artist.length() > 0) {
                    credits += " (" + item.artist;
                    if (item.album != null && item.album.length() > 0) {
                        credits += ", " + item.album;
                    }
                    if (item.year != null && item.year.length() > 0) {
                        credits += ", " + item.year;
                    }
                    credits += ")";
                } else if (item.album != null && item.album.length() > 0) {
                    credits += " (" + item.album;
                    if (item.year != null && item.year.length() > 0) {
                        credits += ", " + item.year;
                    }
                    credits += ")";
                } else if (item.year != null && item.year.length() > 0) {
                    credits += " (" + item.year + ")";
                }

                if (item.isRemote()) {
                    if (credits.length() > 0) credits += " ";
                    credits += item.uri;
                }

                result = credits;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    // Sets a ringtone-type sound once storage permission is held. Without it, the request is made
    // with the menu group as request code, after an explanation dialog when the system asks for
    // one, and onRequestPermissionsResult finishes the job. With it, the sound is set at once.
    // Meanwhile type and index wait in pendingType and pendingTrack.
    private
    void applyWithPermission(int type, int index) {
        pendingType = type;
        pendingTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's OK requests the permission using pendingType as code; the
            // negative button or cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionPrompt(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio233879.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Result will be handled in a callback
        } else {
            // Already have permission
            switch (type) {
                // Maps each menu group to its RingtoneManager type; other values set nothing but
                // still clear the pending request.
                case RINGTONE_MENU_GROUP:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    // The info dialog is refilled from the fields on every show. The progress dialog starts the
    // lookup for pendingItem here, so each show of it launches one task.
    @Override protected final void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section, a heading, divider line and text, is shown only for a non-empty
                // field and hidden with GONE otherwise; setTrackInfo clears artist, album and
                // year, so those sections hide after its results.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the new text is not laid out yet; scrolling
                        // now would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copies the field, since the branches below may clear pendingItem.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Three lookups: live streams ask ShoutcastInfoTask, assets read the packaged file
                // through AssetInfoTask, and anything else goes to HttpInfoTask. Each reports to a
                // listener built from this activity and the item.
                if (item.source.isLiveStream()) {
                    // Live streams are queried only when the URL differs from lastBadHtml. A null URL
                    // or a repeated one shows an empty info dialog instead.
                    if (isNewTrackHtml(item.uri)) {
                        pendingItem = item;

                        // Records the url on a failed lookup, then shows what it got.
                        final ShoutcastInfoTask.DialogListener listener = new Radio233879DialogListener(this, item);

                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        // currentTask keeps the running lookup so the progress dialog's cancel and
                        // onDestroy can cancel it.
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        // A stream whose last lookup failed gets an empty result straight away,
                        // showing only its title and description.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    // Shows the tags found, or the title and description alone.
                    final TrackInfoCallback listener = new Radio233879TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;

                        try {
                            // Asset paths are relative to the playlist folder when it is set.
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            String path = item.uri;
                            String parentFolder = playlist != null ? playlist.folder : null;
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                path = parentFolder + "/" + path;
                            }

                            // AssetManager.openFd works only on uncompressed assets; a compressed
                            // or missing one raises IOException and takes the catch path.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // The lookup ends here without starting the task, so its state is
                            // cleared before the fallback runs.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            // Dismissal is posted, not done directly, because this runs while the
                            // dialog itself is being prepared. The info dialog then shows the
                            // title and description alone.
                            if (handler != null) {
                                handler.post(new Radio233879ResetRunnable(this, item));
                            }
                        }
                    } else {
                        // Any item that is neither a stream nor an asset is handed to HttpInfoTask
                        // by its URI.
                        final HttpInfoTask httpTask = new HttpInfoTask(listener);
                        currentTask = httpTask;
                        httpTask.execute(item.uri);
                    }
                }
            } else {
                // No item is pending, for example when the fetch was cancelled, so the progress
                // dialog closes again right away and a toast tells that no info could be had.
                if (handler != null) {
                    // The post lets the progress dialog finish its preparation before the error
                    // runnable closes it.
                    handler.post(new Radio233879ErrorRunnable(this));
                }
            }
        }
    }

    // Ends a lookup and shows its result: the task state is cleared now, while the dialog swap is
    // posted to the handler so it runs after the current callback, also when called from inside
    // onPrepareDialog.
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //noinspection deprecation
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Fields are filled before showDialog because the info dialog's
                    // onPrepareDialog reads them.
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    // Set before showDialog, since onPrepareDialog fills the view only while it is
                    // true.
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    // The steps of the tag and fallback helpers (Radio233879TrackInfoCallback and
    // Radio233879ResetRunnable) around their filling of the track info fields. The lookup is over: its task and pending item are cleared.
    void cancelTrackInfoTask() {
        currentTask = null;
        pendingItem = null;
    }

    // New info starts at the top of the scroll view.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Nothing more to do: onPrepareDialog fills the dialog from the fields.
    void prepareTrackInfoDialog() {
    }

    // With a real result, the title gains a blank line and the song title, and the stream section
    // lists status, current and unique listeners, peak, maximum and bitrate on separate lines.
    // Without one, only the title is kept and the stream section is empty. Artist, album and year
    // are cleared in both cases, and the description comes from the item.
    private void setTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        String shoutcast;
        // Compared by reference with the object TrackInfo2.empty() returns.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text and zero the offline text.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Gate for live stream lookups in onPrepareDialog; lastBadHtml is compared with equals, so the
    // same URL text counts as seen even when it comes from another item.
    private boolean isNewTrackHtml(final String nextUrl) {
        // A null URL is never new. Any non-null URL other than lastBadHtml is.
        if (nextUrl != null && !nextUrl.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    // Applies the repeat mode to the service, the local playlist and the shared prefs under
    // REPEAT_MODE by enum name; commit writes synchronously before returning. A null or empty
    // message shows no toast.
    private
    void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Playlist management

    private
    void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        // Same pattern for shuffle: the local playlist, the service's playlist object and
        // PLAYLIST_MODE in the shared prefs, which getPlaylistMode reads before anything else.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }


        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Ticks once a second while the service plays: updates the seek bar when one is set, or only
    // the time text, and posts itself again on that same view. A -1 position shows 0:00. When
    // playback stops it stops rescheduling, and refreshPlaybackUi starts it again.
    private Runnable progressUpdater = new Runnable() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Selects the index in the playlist, then starts it only when the adapter has an item there
    // and the service object is set. Clearing titleView lets refreshPlaybackUi take the title from
    // the service; if the connection is not current, the PLAY intent is also used to bind again.
    private void playTrack(final int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioItem currentItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            currentItem = (AudioItem)playlistAdapter.getItem(index);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoplay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Shared prefs file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences, which
    // holds this activity's scroll and playback state.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app804495.AudioActivity", Context.MODE_PRIVATE);
    }

    // Stores the first fully visible row, 0 when there is none (an empty list gives NO_POSITION),
    // and with a playlist its playback state name and current index.
    private void savePrefs() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Creates the adapter on first call and swaps its playlist later, restores the saved scroll
    // row, then handles auto-play. Auto-play needs both a playlist and a bound service; otherwise
    // autoPlayTrack and autoPlayPending stay for onServiceConnected.
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio233879));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scroll restore uses the row stored by savePrefs, 0 if none was stored.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            // An explicit track plays only if the service is stopped, or paused on another
            // playlist. Example: service paused on this same playlist with autoPlayTrack 3:
            // nothing plays, and autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a requested track, track 0 plays only when autoPlayPending is set, under
                // the same stopped-or-paused-elsewhere rule.
                if (!autoPlayPending) return;

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    // Text for the three RingtoneManager types used by setRingtone; any other type throws
    // IllegalArgumentException.
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    // True only when both exist and the service's playlist matches this one; the service receiver
    // and refreshPlaybackUi are gated on it.
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            return playlist.matches(currentPlaylist);
        }

        return false;
    }

    // Shows pause while playing and play otherwise; playback of another playlist counts as not
    // playing here.
    private void updatePlayPauseButtons(boolean playing) {
         playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // On connection: takes the service instance from the LocalBinder, updates the controls, starts
    // blinking if this playlist is paused, then reconciles playlists. An empty service gets this
    // playlist; a matching one replaces the local playlist so both sides share one object. Finally
    // a requested track or pending auto-play starts.
    private final ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Blink the elapsed time while paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                // If the current playlist and service playlist are the same, make sure we update the
                // service with any changes made while we weren't bound.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Allow switching to a new playlist if we don't have a current list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoplay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoplay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }

                // Serves auto-play requests that refreshAdapter could not handle because the
                // service was not bound when the playlist arrived.
                if (autoPlayTrack >= 0) {
                    // Auto-play requested after the service binding completed
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference.
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    // On connection, selects the shared cache file, merges this activity's cache file into it, and
    // starts CacheSyncTask to reconcile the records with the files on disk.
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio233879.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    // URL of the last stream whose info lookup failed, saved under "LastBad7Html"; volatile, so a
    // write is visible to whichever thread reads it next.
    volatile String lastBadHtml;

    // Expands the refresh action view as progress; before the menu exists it records the request
    // in progressWhenReady for onCreateOptionsMenu.
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Collapses the progress and also clears any recorded request.
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    // Updates title, time and buttons only while the service plays this playlist. The title is
    // taken from the service only when titleView is null, as after onStop or playTrack; the
    // progress ticker is scheduled while playing.
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Stores the text first, then finds and caches the title view on first use.
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Finds the time view lazily; this is also where currentTimeView gets set for the blink timer
    // and onStop.
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
    // true there.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Keeps the request pending while the system write-settings screen for this package is open;
    // onActivityResult resumes it under PERMISSION_WRITE_SETTINGS. The negative button or cancel
    // drops it.
    private void requestWriteSettingsPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        showPermissionPrompt(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app804495"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;

                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    // Both buttons share onClick, which tells them apart by its which argument; cancel goes to
    // onCancel.
    private void showPermissionPrompt(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);

        builder.create().show();
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and its text replaced on each call.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Asks the playlist manager to expand the track arrays into a new playlist and save it. A
    // template with path, modes and id is first published through setCurrentPlaylist, the same
    // slot savePlaylist fills and the receiver reads. Progress shows until PLAYLIST_EXPANDED or an
    // ERROR_EXPANDING status.
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio233879_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getCallerRepeatMode();
        expander.playlistId = getClass().getName();
        Radio233879_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids, not contents, are passed for files, titles, descriptions and types.
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio233879_track_files);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio233879_track_titles);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio233879_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio233879_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    // Priority: the stored PLAYLIST_MODE, then the playlist's mode, then the service's, then
    // SEQUENTIAL. An unknown stored name counts as absent. Example: a stored "SHUFFLE" wins even
    // when the playlist is sequential.
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            try {
                mode = Playlist.ShuffleMode.valueOf(storedMode);
            } catch (IllegalArgumentException e) {
                mode = null;
            }
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    // Unlike shuffle, the playlist's repeat mode comes first; then the stored REPEAT_MODE, and OFF
    // when none is stored or the name is unknown.
    private Playlist.RepeatMode getCallerRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) return playlist.repeatMode;
        final String storedMode = getPrefs().getString("REPEAT_MODE", null);
        if (storedMode != null) {
            try {
                return Playlist.RepeatMode.valueOf(storedMode);
            } catch (IllegalArgumentException e) {
                return Playlist.RepeatMode.OFF;
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    // Publishes the current playlist through the manager's static slot, then sends SAVE with the
    // file name.
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.action.SAVE", null, this, Radio233879_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Radio233879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Requests a load; the answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
    // triggers an expansion.
    private void loadPlaylist(final long maxAgeInMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.action.LOAD", null, this, Radio233879_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Works only with a bound service and a loaded list. When the service's list is not equal
        // to the current one but matches the loaded one, the service's current track is located in
        // the loaded list; the service's playback state is copied whenever it has a list, and the
        // loaded list is then handed to the service.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqual(playlist)) {
                    // A service playing an unrelated list keeps it, and the loaded list is not
                    // handed over.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Track the service current track index
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when its item there is the service's
                    // current item; otherwise the item is searched by item, then by URI. Example:
                    // service index 4 holds X but Y plays; Y found at 2 in the loaded list makes 2
                    // current.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Locate it in the loaded list, in case it moved.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's own index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) loadedPlaylist.setCurrentIndex(currentIndex);
                }

                // Retain the current player state from the service
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    // True only with a bound cache service, a non-empty path and an existing file.
    private boolean isCachedFilePresent(final String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    // Local broadcast receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no UI update here
        }
    }

    // Updates the controls from service broadcasts, ignoring all of them while the service plays a
    // different playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf needs the exact constant name; a missing or unknown state name
                // throws instead of being ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);

                // Preparing, Stopped and Playing stop the blink and show the time, Paused starts
                // it; Preparing and Playing show the pause button, Stopped and Paused the play
                // button.
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default: // Ignore
                }

                // Redrawn after every state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when present and always the time text; a
                // missing extra gives 0.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; real text is blanked while the service is stopped,
                // unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show the now playing text once playback has stopped
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            } else if ("net.mivorio.dev260045.app804495.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a null message leaves it.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no UI update here
        }
    }

    // Applies playlist manager results to the activity, its adapter and the service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            // Whether the service has no list or matches the old playlist is decided before the
            // swap, since afterwards playlist is the new list.
            if ("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save callers service status
                final boolean isPlayingCallersList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Retain the existing repeat and shuffle modes from the UI if any
                final Playlist.RepeatMode callerRepeatMode = getCallerRepeatMode();
                // Modes are read while the old playlist is still set, so the new list takes over
                // the modes the screen was using.
                final Playlist.ShuffleMode callerShuffleMode = getPlaylistMode();

                // The manager hands over the result through its static slot; a null there leaves
                // the screen unchanged.
                Playlist loadedPlaylist = Radio233879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = callerRepeatMode;
                    playlist.shuffleMode = callerShuffleMode;

                    // Synced first so the loaded list has the service's current track and state
                    // before the adapter shows it and before it is saved.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Writes the list, now with the modes and current track set above, back to the
                    // playlist file.
                    savePlaylist();

                    // A service that had no list, or was playing the old version of this one, gets
                    // the new list.
                    if (isPlayingCallersList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    refreshPlaybackUi();

                    // Blink the elapsed time while paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save callers service status
                final boolean isPlayingCallersList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Retain the existing repeat and shuffle modes from the UI if any
                final Playlist.RepeatMode callerRepeatMode = getCallerRepeatMode();
                final Playlist.ShuffleMode callerShuffleMode = getPlaylistMode();

                // Same steps as for a loaded list, but without saving, since expandPlaylist asked
                // the manager to save after expanding.
                Playlist loadedPlaylist = Radio233879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = callerRepeatMode;
                    playlist.shuffleMode = callerShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isPlayingCallersList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Expansion is over, so the progress is hidden whether or not a list arrived.
                hideRefreshItem();
            } else if ("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app804495.Radio233879.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf requires a known status name; only ERROR_EXPANDING changes the
                    // screen, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Problem expanding and saving playlist file
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    // Checks in order: external storage mounted, playlist present, valid index with an item, not a
    // live stream, and for the ringtone type a true isNotPhone(). Passing all, SetRingtoneService
    // gets the item, playlist folder and type; each failure shows its own toast.
    private void setRingtone(int index, int type) {
        String media_state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(media_state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isNotPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // True when the TelephonyManager is missing or reports a phone type other than
    // PHONE_TYPE_NONE.
    private boolean isNotPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Running info lookup, set in onPrepareDialog and cleared by showTrackInfo,
    // cancelTrackInfoTask, the progress dialog's cancel and onDestroy.
    TrackInfoTask currentTask;

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute; doInBackground reads the activity's playlist and both services from
         * the worker thread.
         */
        Radio233879 activity;

        /**
         * Returns whether any cache record changed. With the audio service bound it also marks the
         * playing item and stops stale playing states; without it only the downloaded flags are
         * checked against the files.
         */
        @Override protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a storage change during the loop is seen only by the next
                // run.
                boolean storageAvailable = CachePolicy.isCacheAvailable();
                boolean downloadAllowed = CachePolicy.autoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so no item
                    // here counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked before every item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag. A record in DOWNLOADED state
                                // without the flag gains it when the file exists, or drops to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when automatic download is
                                // allowed; PLAYING or STREAMING records that are not the service's
                                // current item become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its record is left and
                            // changed keeps its value.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only file presence is checked; records that need no
                    // change skip to the next item, and every other tracked item sets changed.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can cast and unbox it.
            return new Boolean(changed);
        }

        /**
         * Nothing is undone on cancel, and AsyncTask does not call onPostExecute for a cancelled
         * task, so no redraw happens either.
         */
        @Override protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when something changed and the list view
         * exists.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
