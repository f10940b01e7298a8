/*
 * Drives a screen that lists one radio playlist and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks a cached copy of each item. Lifecycle order
 * matters: onCreate builds a static playlist from resource arrays or asks
 * Radio234053_PlaylistManager to load a saved one, onStart binds both services and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them again. The service
 * connections, receivers, click handlers and background task share the playlist, audioService and
 * the cached widget fields, and each re-checks them for null because they arrive and go away at
 * different times. Context-menu actions pass through permission and settings requests before a
 * track becomes a ringtone, notification or alarm sound. Track info chains a progress dialog (id
 * 3) to a background lookup and then to an info dialog (id 2).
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the play, pause and stop buttons and as both listeners of its own
 * PlaylistAdapter, so taps on the controls, taps on rows and long-presses on rows all end in
 * methods of this class.
 */
public class Radio234053 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Set to true by the static initializer when the class loads; nothing else in this class reads
     * or writes it.
     */
    private static boolean initialized;
    /**
     * Shared by all instances; created once in the static initializer and consulted by
     * isParentReachable with the "material" key.
     */
    private static MivorioActivity.ThemeChecker themeHelper;
    /**
     * Resource id of the app name, used as the fallback text when a share message would be empty;
     * -1 means not yet looked up, and onCreate fills it from AppInfo.getAppNameId.
     */
    int appNameId;

    /**
     * Last toolbar color from onToolbarSwatchReady, kept only when the swatch supplies a value
     * other than -1, and painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is saved and
     * restored across recreation and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;

    /**
     * Holds the sound request (1 ringtone, 2 notification, 3 alarm) while the user answers a
     * permission dialog or visits the write-settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist position that goes with pendingRequestCode; both are reset to -1 together on every
     * path that finishes or abandons the request.
     */
    private int pendingRequestArg;

    /**
     * Replaced in onStart with the value from PodcastPreferences; the constructor default only
     * lasts until the first start.
     */
    private PlayerType playerType;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the same
     * Toast object rather than creating another.
     */
    private Toast toast;

    /**
     * Color applied to the play, pause, stop, title and time views; applyToolbarColor overwrites
     * the constructor value once a theme or swatch color is known.
     */
    private int tintColor;
    /**
     * Tint derived from tintColor through the toolbar theme when one is set, otherwise equal to
     * tintColor.
     */
    private int toolbarTint;

    /**
     * True between onServiceConnected and onStop or a disconnect; together with serviceBinding it
     * keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBound;
    /**
     * Set before each bindService call, so a bind that has not yet connected still counts as
     * active and is unbound in onStop.
     */
    private boolean serviceBinding;

    /**
     * The ringtone, notification and alarm flags gate both adding the matching context-menu
     * entries and acting on them in onContextItemSelected.
     */
    private boolean ringtoneAllowed;

    private boolean notificationAllowed;

    private boolean alarmAllowed;

    /**
     * Gates the per-track share entry of the context menu and its handling.
     */
    private boolean shareAllowed;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar instead of pinning
     * it there.
     */
    private boolean shareVisible;

    /**
     * The list shown on screen. When the service already holds a matching playlist, this field is
     * switched to the service's object, so both share current index and playback state.
     */
    private Playlist playlist;
    /**
     * Reference taken from the binder on connection; onServiceDisconnected leaves it set, and only
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects; no other code in this class reads it.
     */
    private AudioCacheApi pendingCallback;
    /**
     * True while the cache service is connected; onStart binds again only when it is false.
     */
    private boolean cacheBound;
    /**
     * Holds the boolean that bindService returned, so onStop can unbind a bind that was accepted
     * but has not yet connected.
     */
    private boolean cacheBinding;
    /**
     * Bound cache service; when it is null, the context-menu cache actions fall back to starting
     * the service with an intent carrying the same data.
     */
    private AudioCacheService audioCacheService;


    /**
     * Found lazily when a Stopped broadcast arrives and cleared in onStop; progressTicker and the
     * position broadcast update it only when it is set.
     */
    private SeekBar progressBar;

    /**
     * Found lazily by setCurrentTimeText; the blinker toggles its visibility and the ticker posts
     * itself on it when there is no progress bar.
     */
    private TextView currentTimeView;

    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate; its adapter is created by refreshPlaylistView and redrawn after any change
     * to playback or cache state.
     */
    protected RecyclerView recyclerView;

    /**
     * Cached title view; set to null by playTrack and onStop so the next refreshPlaybackUi looks
     * it up again and rewrites the title.
     */
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Local broadcasts stay inside this app's process; obtained once in onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop, so it never runs past
     * the activity's visible span.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource tracks need expanding through the playlist manager. It picks the
     * loading path in onCreate, a reload in onRestart and a save in onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity is handing over state for a configuration change and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * True while the info dialog (id 2) is open; saved across recreation, and the dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, read from its ScrollView on save and reapplied after
     * layout in onPrepareDialog; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog(2) to show or hide each section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. If it is still set when state is saved, onCreate treats a
     * lookup as pending and loads the playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri before a lookup starts: when they are equal, the dialog is
     * filled with empty info and no task runs. Volatile because lookups can finish off the main
     * thread; saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index asked for by the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed when the service connects or when a loaded playlist reaches refreshPlaylistView.
     */
    private int autoPlayTrack;
    /**
     * Requests playback from track 0 when no specific track was asked for; onCreate sets it false,
     * and the auto-play paths clear it once used.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist is expandable, which keeps the refresh action in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean refreshInProgress;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; its action view is expanded to show work
     * in progress and collapsed when that work ends.
     */
    private MenuItem refreshItem;

    /**
     * Visibility the next blink will apply; flipped on every blinker callback.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks use it to reach
     * the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Each call flips the time view between visible and invisible. BlinkController decides when
     * the calls happen; it is started while playback is paused and stopped on stop, prepare, play
     * and in onStop.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the position display once and reschedules itself one second later while the service
     * is still playing, so it stops by itself after a pause or stop. It posts on the progress bar
     * when that exists and on the time view otherwise.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    // -1 marks a missing position: the text falls back to "0:00" and the bar is
                    // given -1 as its progress.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection for AudioService; after it connects, the screen is brought into line with
     * whatever the service is already doing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the code below checks audioService before use.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Redraws the title, time and buttons straight away in case the service is already
            // playing this playlist.
            refreshPlaybackUi();

            // Resumes the paused-state blink, which cannot be started before a service is known.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinking the current time control
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: a service without tracks receives this playlist, a service holding the
            // same playlist lends its object to the activity, and a service holding another
            // playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value this class sends as the PLAYER_TYPE extra in
                    // its play and start intents.
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // The service already has this playlist, so use its copy
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);

                    // Refresh the list with the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track wins over the generic auto-play; both markers are cleared so
                // that a later reconnection does not start playback again. Unlike
                // refreshPlaylistView, this path plays without checking whether the service is
                // stopped.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Connection for AudioCacheService; each connection selects the shared cache file, merges this
     * screen's own file into it and then starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before the merge so that the merge has a target.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeCacheFile("Radio234053_cache.dat");

            // A new task is created on each connection because an AsyncTask can only be executed
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio234053.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the cached callback together with the bound flag; audioCacheService keeps its
            // reference.
            cacheBound = false;
            pendingCallback = null;
        }
    };

    static {
        // Runs once per class load, before any instance exists.
        initialized = true;
        themeHelper = new MivorioActivity.ThemeChecker();
    }

    /**
     * Sets the -1 sentinels (no app name id, no pending request, no auto-play track, unknown
     * rotation) and the permission flags: share is allowed, the three sound types are not.
     */
    public Radio234053() {
        appNameId = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;

        tintColor = -536870913;
        toolbarTint = -536870913;
        serviceBound = false;
        serviceBinding = false;

        ringtoneAllowed = false;

        notificationAllowed = false;

        alarmAllowed = false;

        shareAllowed = true;
        shareVisible = true;
        blinkVisible = false;

        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Picks tintColor and applies it to the playback controls. -1 means no color was given: the
     * toolbar theme's text color is used if the theme attribute resolves, and otherwise tintColor
     * keeps its earlier value.
     */
    private void applyToolbarColor(int themeColorValue) {
        if (themeColorValue == -1) {
            // A specific color was not given, so try to use the toolbar theme's color
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColorValue = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarThemeResId));
                tintColor = themeColorValue;
            }
        }
        else {
            // Use the given color
            tintColor = themeColorValue;
        }

        // Derive the toolbar tint from the tint color
        toolbarTint = tintColor;
        // Resolved a second time because the first lookup only runs when no explicit color was
        // passed.
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, toolbarThemeResId), tintColor);
        }

        // Each view is looked up fresh and skipped when missing, because the controls come from an
        // inflated stub that may not contain all of them.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(tintColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(tintColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text for one item. For example, title "Song" with artist "A", no album and
     * year "1999" gives "Song (A, 1999)". A remote item also gets its uri appended after a space,
     * and an item without a title falls back to its uri. The result is the listening_to string
     * with this text filled in.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, and the parts present are joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // Without a title the uri is used, and a null or empty uri becomes "".
                nowPlaying = item.uri;
                nowPlaying = nowPlaying != null && nowPlaying.length() > 0 ? item.uri : "";
            }
        }
        else {
            nowPlaying = "";
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Writing system settings needs a separate grant from API 23 on, checked with
     * Settings.System.canWrite; on older versions the grant is assumed.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    private static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * Named preferences that hold the shuffle and repeat modes. They are separate from
     * getPreferences(MODE_PRIVATE), which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app804495.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode wins; otherwise the mode comes from the playlist, then from the service, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // Default to sequential order
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saved mode or OFF; like getPlaylistMode, a stored name that matches no constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Lower-cases the type word and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE means a device without a
        // phone, where a ringtone is refused.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stops the refresh spinner and clears the deferred request, so a later onCreateOptionsMenu
     * does not start it again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * A cached file counts only while the cache service is bound, the path is non-empty and the
     * file exists on disk.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml; onPrepareDialog uses it to skip
     * the stream lookup.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the service's playlist matches the one on screen. Button state, broadcast
     * handling and prev/next all depend on this test, so while another playlist plays, this screen
     * leaves the service alone.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. The skeleton playlist with the current modes and this class's name as id is
     * passed through setCurrentPlaylist, not the intent, and is set before the service starts; the
     * refresh spinner is then shown or deferred.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234053_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio234053/radio_playlist_804495_260045_234053";
        playlistExpander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Radio234053_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234053_track_files);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234053_track_titles);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234053_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234053_track_types);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio234053_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Asks the manager to read the saved playlist file. onCreate passes 86400000 ms (one day), or
     * 0 while track info is showing or pending, and onRestart passes one day. The answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.action.LOAD", null, this, Radio234053_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio234053_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Marks the chosen index as current, hands the playlist to the service and sends it a play
     * intent for that index. The item is taken from the adapter, so nothing is played when the
     * adapter or the service is missing, but the index change still sticks.
     */
    private void playTrack(int trackIndex) {
        // Remember the currently clicked track by making it the current track of the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start the audio service with the updated playlist
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force the title to be refreshed
            titleView = null;

            // Only bind if the service isn't bound
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. It writes the title only when
     * titleView is null, shows the position or "0:00", starts the one-second ticker while playing
     * and sets the play/pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Update the title
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? formatTime(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Update the playback buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time and reusing it
     * afterwards, and scrolls back to the position savePlaybackState stored (0 when none).
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Create an adapter if it doesn't exist already
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234053));
        }
        else {
            // Reuse the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // When the playlist arrives through the list refresh instead of the service
            // connection, auto-play starts a track only if the service is stopped, or is paused
            // on a different playlist. autoPlayTrack is cleared either way. autoPlayPending is
            // cleared only after one of the two auto-play branches has been looked at, because the
            // final else returns early.
            if (autoPlayTrack >= 0) {
                boolean mismatchedPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && mismatchedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean mismatchedPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && mismatchedPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }


    /**
     * Runs the storage-permission step before setting a sound. Request type 1, 2 or 3 becomes
     * sound type 1, 2 or 4; type 3 maps to 4 because getSoundTypeName and setAsSound treat 4 as
     * the alarm. The pending pair is stored first, because the rationale dialog and the permission
     * result read it later.
     */
    private void requestSetSound(int type, int itemId) {
        pendingRequestCode = type;
        pendingRequestArg = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code equals the type, so
                                        // onRequestPermissionsResult can map the result back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio234053.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system dialog is shown at once, again using the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsSound(itemId, 1);
                    break;
                case 2:
                    setAsSound(itemId, 2);
                    break;
                case 3:
                    setAsSound(itemId, 4);
                    break;
            }
            // Already granted, the sound is set at once and the pending pair is cleared, since no
            // callback will follow.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult resumes the stored request when the grant was given.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        // This permission has to be granted through a Settings Activity
        pendingRequestCode = type;
        pendingRequestArg = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "net.mivorio.dev260045.app804495"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, if a playlist exists,
     * its playback state name and current index. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == RecyclerView.NO_POSITION) {
                viewIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through the static setter, then starts the SAVE action for
     * the same file name loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.action.SAVE", null, this, Radio234053_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio234053_playlist.json");
        Radio234053_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Validates before handing the item to SetRingtoneService: storage must be mounted, a playlist
     * and a valid item must exist, live streams are refused, and a ringtone (type 1) also needs
     * telephony. Each failure shows its own long toast. ringtoneType must be 1, 2 or 4, because
     * getSoundTypeName throws for anything else.
     */
    private void setAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage is mounted, so we can write the sound file
            if (playlist != null) {
                // Get the selected item from the playlist
                AudioItem audioItem = playlist.isValidIndex(position) ? (AudioItem)playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.source.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != 1) {
                            // The item appears to be ok, so ask the service to set it as the chosen sound
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtone.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtone);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage isn't available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use, so calls made before the controls exist do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores it for getRepeatMode, and shows a
     * toast only when text is given; the options menu passes null to skip it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the mode to persistent storage
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both the screen's playlist and the service's playlist, which can be
     * different objects, then stores it for getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the mode to persistent storage
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the text first, so it survives in statusText and the saved state even when the title
     * view is not available.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The same click listener serves both buttons, and callers tell them apart by the which
     * argument; back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a lookup and opens the info dialog. Lookup callbacks may run off the main thread,
     * so the dialog work is posted to the handler; the progress dialog is removed before the info
     * dialog is filled and shown.
     */
    void showTrackInfo(final AudioItem requestedItem, final TrackInfo2 trackInfo) {
        pendingItem = null;
        pendingTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(requestedItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(requestedItem.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields from the lookup result. For example, item title "Radio X" with song
     * title "Hits" gives "Radio X", two line separators, then "Hits". The status block reads
     * online when status is non-zero and lists current, unique, peak and maximum listeners and the
     * bitrate. Artist, album and year are emptied so the dialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        }
        else {
            // Without info only the item title is shown and the status section is left empty, so
            // it is hidden.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The steps the track-info helpers take around removeDialog(3) and the field filling, as
     * showTrackInfo does them inline: the finished lookup and its item are dropped, and the
     * info dialog opens scrolled to the top. The inline flow has no step for the third.
     */
    void dismissProgress() {
        pendingItem = null;
        pendingTask = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoViews() {
    }

    /**
     * Ignores null or empty text; otherwise replaces the text on the shared toast and shows it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException, including 3, which is a request type rather than a sound type.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service's list equals the screen's
     * list, or it has none, only the state is copied. If it is different but matches the loaded
     * list, the current index follows the item the service is actually playing. If it matches
     * neither, the service is not touched.
     */
    private void syncServicePlaylist(Playlist mergedPlaylist) {
        if (audioService != null && mergedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqual(playlist)) {
                    if (servicePlaylist.matches(mergedPlaylist)) {
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only when it points at the item being
                        // played; otherwise that item is searched for in the loaded list, first as
                        // the same item and then by uri.
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = mergedPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = mergedPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                currentIndex = -1;
                            }
                        }
                        // An index of -1 (item not found) is invalid, so the loaded list keeps its
                        // own current index.
                        if (mergedPlaylist.isValidIndex(currentIndex)) {
                            mergedPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    else {
                        return;
                    }
                }
                // Copies the service's playback state so the list shows the right state for its
                // current item.
                mergedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(mergedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback is on and it is
     * this playlist that plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With the menu item available the spinner starts now; otherwise the flag asks
     * onCreateOptionsMenu to start it once the menu exists.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }


    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an unbound row, are ignored.
        if (position >= 0) {
            // Play the clicked track
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = (AudioItem)playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is added only when it is allowed and the device has telephony,
            // matching the check setAsSound makes later.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234053_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected final boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ThemeChecker, asked for the "material" key.
     */
    @Override
    protected final boolean isParentReachable() {
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (code 50). If the grant was given and a
     * request is pending, the storage step continues; otherwise the request is dropped.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestSetSound(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id; the pause, play and stop buttons send action intents
     * to the service and do nothing when it is not bound.
     */
    @Override
    public final void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Starts at the playlist's current index, or 0 when there is no playlist.
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist it moves the track; otherwise only the
                    // playlist's own pointer moves and the list is redrawn to show the new current
                    // row.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between two states: SEQUENTIAL turns shuffle on, any other mode
                    // turns it off.
                    Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode;
                    repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                    // cycle starts from OFF.
                    switch (repeatMode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position from onCreateItemContextMenu, and -1 goes to the superclass.
     * Group 6 starts a track-info lookup; groups 1 to 4 set sounds or share; groups 11 to 19 cover
     * cache downloads, playback and progress reset for the item.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                boolean logEvent = false;
                switch (groupId) {
                    case 1:
                        // If the settings grant is still missing, the settings screen is shown
                        // first and onActivityResult continues with requestSetSound.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSetSound(1, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestSetSound(2, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestSetSound(3, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    // Falls back to a message built around the app name when the
                                    // track text comes out empty.
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                    }
                                    sendIntent = new Intent("android.intent.action.SEND");
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Group 11 downloads the track and plays it when done, for
                            // downloadable items that are not live streams.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                // Separate request codes keep the play and load PendingIntents
                                // distinct from each other and from earlier ones.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_MANAGER_PREFIX", Radio234053_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TITLE", title);
                                }
                                // The pending load intent lets the player reload this playlist
                                // from its saved file when the play intent fires.
                                Intent loadIntent = Radio234053_PlaylistManager.createLoadIntent(this, "Radio234053_playlist.json");
                                PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // The bound service is called directly; otherwise the cache
                                    // service is started with a DOWNLOAD intent carrying the same
                                    // uri, autoplay flag and pending play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        // Ask the cache service to download and then play the track
                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    logEvent = true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Group 12 downloads without playing, under the same downloadable and
                            // non-live checks as group 11.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Group 13 cancels a download and does nothing while the cache service is
                        // not bound.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both simply play the row.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        logEvent = true;
                        break;
                    case 16:
                        if (audioService != null && playlist != null) {
                            // Pause (16) and stop (17) act only when the row is the current item
                            // of the playlist the service is playing, so long-pressing another row
                            // cannot pause unrelated playback.
                            boolean isPlayableItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (isPlayableItem) {
                                audioService.playerType = 3;
                                audioService.setAutoplay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean isPlayableItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (isPlayableItem) {
                                audioService.playerType = 3;
                                audioService.setAutoplay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean isPlayableItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            // Group 18 resets the service when the row is the one playing and sets
                            // the cached progress to 0; in either case the list is redrawn to show
                            // the reset.
                            boolean needRefresh = false;
                            if (isPlayableItem) {
                                audioService.playerType = 3;
                                audioService.setAutoplay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                needRefresh = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                needRefresh = true;
                            }

                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Group 19 deletes the cached file, directly or through a DELETE intent
                        // when the cache service is not bound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                                else {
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

                if (logEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // Remembers the item and opens the progress dialog; onPrepareDialog(3)
                        // then starts the lookup for it.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved state, then picks the playlist source. If the
     * manager is idle, an expandable playlist is loaded from its saved file and a static one is
     * built from resources at once; if the manager is busy, its broadcast will supply the list.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio234053_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(-1);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        // Restores the fields that onSaveInstanceState wrote, under the same keys; a saved pending
        // item counts as an open track-info request.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
                setTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Reads the auto-play extra only on a fresh launch, so recreating the activity does not
        // start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Radio234053_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234053_track_types, R.array.Radio234053_track_files);
            if (playlistExpandable) {
                // This is a dynamic playlist, so load it
                needRefreshAction = true;

                // Uses one day (86400000 ms) as the maximum age of the saved playlist, or 0 while
                // track info is showing or pending.
                long maxAgeMilliseconds = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Build the static playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio234053/radio_playlist_804495_260045_234053";
                expander = expander.setTracks(this, R.array.Radio234053_track_files, R.array.Radio234053_track_titles, R.array.Radio234053_track_descriptions, R.array.Radio234053_track_types);
                expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
                // Uses the same path, modes and class-name id as loadExpandedPlaylist, so both
                // routes produce playlists that match each other.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The playlist manager is already busy with this playlist
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed; after recreation the restored values
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio234053_track_types, R.array.Radio234053_track_files);
            }
            // Shows the spinner, or defers it, when the busy manager is expanding rather than
            // loading.
            if (Radio234053_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the theme's tint to the controls
        applyToolbarColor(-1);
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (lookup progress); the activity keeps them, and
     * onPrepareDialog fills them each time they are shown.
     */
    protected final Dialog onCreateDialog(int dialogId) {
        Dialog result = null;
        final Radio234053 activity = this;

        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(activity)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dismiss paths clear the flag, so a closed dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and forgets its
                        // item, so no info dialog follows.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                result = progressDialog;
                break;
        }

        // If we didn't handle the dialog, let the super-method do it
        if (result == null) {
            result = super.onCreateDialog(dialogId);
        }

        return result;
    }

    /**
     * Inflates the menu, pins or removes share, and keeps the refresh item only for expandable
     * playlists. A spinner deferred by updateRefreshMenu starts once the item exists.
     */
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshMenu();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass overload receives the inflater and the already-filled
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void onDestroy() {
        // Cancels any lookup so its callback does not run against a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Anything left unhandled goes to the superclass; the shuffle cases do not set handled, so
     * they reach the superclass too after changing the mode.
     */
    public final boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh so refreshPlaylistView can scroll
                // back to it after the expanded list arrives.
                savePlaybackState();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sequential, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                    setRepeatMode(off, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode singleTrack = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(singleTrack, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode allTracks = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(allTracks, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // The service's now-playing text is used unless it is empty or equals no_track,
                // and a remote item's uri is appended after a space; without a playing track, the
                // playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Persists the list position and playback state each time the activity leaves the foreground.
     */
    protected final void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For dialog 3, picks a lookup for pendingItem: ShoutcastInfoTask for live streams,
     * AssetInfoTask for bundled assets and HttpInfoTask for everything else. For dialog 2, copies
     * the trackInfo fields into the view.
     */
    protected final void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml skips the network lookup and shows
                        // empty info.
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Radio234053DialogListener callback = new Radio234053DialogListener(this, audioItem);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        Radio234053TrackInfoCallback callback = new Radio234053TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String url = audioItem.uri;
                                String audioFolder = this.playlist != null ? this.playlist.folder : null;
                                // Asset paths are relative to the playlist folder; for example,
                                // folder "f" and uri "a.mp3" give "f/a.mp3", while an empty or
                                // missing folder leaves the uri as is.
                                String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                                AssetManager assets = this.getAssets();
                                AssetFileDescriptor afd = assets.openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException ix) {
                                ix.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio234053ResetRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            HttpInfoTask task = new HttpInfoTask(callback);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // No item to look up, so an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Radio234053ErrorRunnable(this));
                    }
                }
                break;
            case 2:
                // Each section (artist, album, year, status, description) shows its heading,
                // divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            {
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                // Restore the saved scroll position once the view is laid out
                                if (scrollView != null) {
                                    // Posted so the scroll happens after layout, when the restored
                                    // offset can take effect.
                                    scrollView.post(new Runnable() {
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    else {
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
                break;
        }
    }

    public final boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes 1, 2 and 3 come from requestSetSound and map to sound types 1, 2 and 4; a
     * grant result of 0 is PERMISSION_GRANTED. The pending pair is cleared afterwards whatever the
     * outcome.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * On return to the foreground, an expandable playlist is reloaded according to the manager's
     * last status: reloaded from expansion if it was expanded, or read from file with a one-day
     * maximum age if it was saved.
     */
    protected final void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus state = Radio234053_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                long maxAgeMs = 86400000L;
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    protected final void onResume() {
        super.onResume();
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, with the same keys; the scroll offset is read
     * from the live view only while the info dialog is showing.
     */
    public final void onSaveInstanceState(Bundle outState) {
        View trackInfoScroll;

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services unless already bound or binding, registers the three
     * receivers, and refreshes the controls. The player type is read first so it is current before
     * any playback change.
     */
    protected final void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBinding = bindService(new Intent("net.mivorio.dev260045.app804495.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Covers the broadcasts AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Covers the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts for this screen's action prefix.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in order. An expandable playlist is saved unless the manager is already
     * saving or expanding it, the sync task is cancelled before the cache service it uses is
     * unbound, then both services are unbound, the receivers are removed and the ticker and
     * blinker are stopped with the time left visible.
     */
    protected final void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio234053_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressTicker);
        }
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clears the cached views so they are looked up afresh, and the title rewritten, after the
        // next start.
        titleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    /**
     * Paints the controls bar with the toolbar color when one is given, then reapplies the tint
     * with the theme color.
     */
    @Override
    protected final void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // Apply the swatch color to the UI
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(themeColor);
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    protected final void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and redraws
     * the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by the cache connection before execute; the background pass reads the activity's
         * playlist and services through it.
         */
        Radio234053 activity;

        protected final Object doInBackground(Object[] item) {
            return new Boolean(sync(activity));
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and the task was not cancelled.
         */
        protected final void onPostExecute(Object changed) {
            boolean refresh = ((Boolean)changed).booleanValue();
            if (!isCancelled() && refresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For each tracked item: a downloaded flag whose file is gone, or set while caching is
         * unavailable, is cleared; a DOWNLOADED state without the flag gets the flag back if the
         * file exists and is reset to NONE otherwise. With a service bound, queued items start
         * downloading when auto-download is on, playing or streaming items other than the current
         * track become STOPPED, and the current track mirrors the service's playing, streaming or
         * paused state.
         */
        private boolean sync(Radio234053 activity) {
            boolean result = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepAllCached = CachePolicy.isCacheAvailable();
                boolean autoDownload = CachePolicy.autoDownload();

                if (activity.audioService != null) {
                    boolean isCurrentList = playlist.matches(activity.audioService.getPlaylist());

                    AudioItem current;
                    // When the service plays another playlist, an empty item stands in as the
                    // current one.
                    if (isCurrentList) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }

                    // Walk the playlist and bring each cache entry up to date
                    int itemCount = playlist.size();
                    // Checks isCancelled on each step, so onStop can end a long pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.isTracked(itemKey)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(itemKey);

                                // Reset entries whose cached file is no longer usable
                                if (cachedItem.downloaded) {
                                    boolean keep = false;
                                    if (keepAllCached && activity.isCachedFile(cachedItem.fileName)) {
                                        keep = true;
                                    }

                                    if (!keep) {
                                        activity.audioCacheService.setItemDownloaded(itemKey, false);
                                        result = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCachedFile = false;
                                    if (keepAllCached && activity.isCachedFile(cachedItem.fileName)) {
                                        hasCachedFile = true;
                                    }

                                    if (hasCachedFile) {
                                        activity.audioCacheService.setItemDownloaded(itemKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;

                                // Start queued downloads, and stop items that are no longer playing
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Playing and streaming marks belong to the current track
                                    // only, so any other item carrying one is set to STOPPED.
                                    if (!isCurrentList || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Mirror the service's state on the current track
                            if (isCurrentList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Walk the playlist and bring each cache entry up to date
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (activity.audioCacheService.isTracked(itemKey)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(itemKey);
                                if (cachedItem.downloaded) {
                                    boolean keep = false;
                                    if (keepAllCached && activity.isCachedFile(cachedItem.fileName)) {
                                        keep = true;
                                    }

                                    if (!keep) {
                                        activity.audioCacheService.setItemDownloaded(itemKey, false);
                                        result = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCachedFile = false;
                                    if (keepAllCached && activity.isCachedFile(cachedItem.fileName)) {
                                        hasCachedFile = true;
                                    }

                                    if (hasCachedFile) {
                                        activity.audioCacheService.setItemDownloaded(itemKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return result;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts and ignores all of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only watch for the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing already shows the pause button and the new title, and resets the
                    // position to zero before the first position update arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state change redraws the list so the row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped, a new text is blanked
                // unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's
     * current playlist, reapply the saved modes and push it to the service; a failed load falls
     * back to expanding the list; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Playlist mergedPlaylist;
            boolean isCurrentList;
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: a service with no
                // playlist, or one matching the screen's, counts as current and is given the new
                // list.
                isCurrentList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode loadRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadShuffleMode = getPlaylistMode();

                mergedPlaylist = Radio234053_PlaylistManager.getCurrentPlaylist();
                if (mergedPlaylist != null) {
                    // A reloaded list always starts with the modes from getRepeatMode and
                    // getPlaylistMode, whatever the file held.
                    playlist = mergedPlaylist;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;
                    syncServicePlaylist(playlist);

                    // The new list is shown and written back to the file before the controls are
                    // refreshed.
                    refreshPlaylistView();
                    Radio234053.this.savePlaylist();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Check again if we're currently playing
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking the current time control
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else {
                if ("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // With no usable saved file, the list is rebuilt from the resource arrays.
                    loadExpandedPlaylist();
                }
                else if ("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    isCurrentList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                    Playlist.RepeatMode loadRepeatMode = getRepeatMode();
                    Playlist.ShuffleMode loadShuffleMode = getPlaylistMode();

                    mergedPlaylist = Radio234053_PlaylistManager.getCurrentPlaylist();
                    if (mergedPlaylist != null) {
                        playlist = mergedPlaylist;
                        playlist.repeatMode = loadRepeatMode;
                        playlist.shuffleMode = loadShuffleMode;
                        syncServicePlaylist(playlist);

                        refreshPlaylistView();

                        if (isCurrentList) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    // Stops the refresh spinner once the expansion has been applied.
                    hideRefreshProgress();
                }
                else {
                    if ("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        // Ignore
                    }
                    else if ("net.mivorio.dev260045.app804495.Radio234053.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusText = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS");

                        if (statusText != null) {
                            // valueOf throws for a status name that matches no constant; only
                            // ERROR_EXPANDING changes the screen.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    hideRefreshProgress();
                                    break;
                                case ERROR_LOADING:
                                case ERROR_SAVING:
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app804495.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
