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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so every button and row event comes back into
 * this one instance.
 */
public class Radio233864 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker is shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentResolver = new MivorioActivity.ThemeChecker();

    // Context menu groups; the ringtone, notification and alarm groups double as permission request codes
    private final static int CM_RINGTONE = 1;
    /**
     * Because these three values are also passed to requestPermissions, onRequestPermissionsResult
     * switches on them directly and forwards any other request code to the base class, so they
     * must not collide with codes the base activity requests.
     */
    private final static int CM_NOTIFICATION = 2;
    private final static int CM_ALARM = 3;
    private final static int CM_SHARE = 4;
    /**
     * Checked before the switch in onContextItemSelected, so this group needs no case there.
     */
    private final static int CM_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 pick download, cache and playback actions for one row in
     * onContextItemSelected; the row position itself travels as the menu item id.
     */
    private final static int CM_PLAY = 11;
    private final static int CM_DOWNLOAD = 12;
    private final static int CM_CANCEL_DOWNLOAD = 13;
    private final static int CM_START = 14;
    private final static int CM_RESTART = 15;
    private final static int CM_PAUSE = 16;
    private final static int CM_STOP = 17;
    private final static int CM_REMOVE_DOWNLOAD = 18;
    private final static int CM_DELETE = 19;
    // End context menu groups

    private static final String AUDIO_ACTIVITY_PREFS = "net.mivorio.dev260045.app804495.AudioActivity";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues the pending tone request. It is kept apart from the values 1 to 3 that are used as
     * runtime permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Preferences Keys
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both keys live in the AUDIO_ACTIVITY_PREFS file and store enum names, which getShuffleMode
     * and getRepeatMode turn back into values with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    // End Preferences Keys

    private static final String AUDIO_PLAYLIST_FILENAME = "Radio233864_playlist.json";
    /**
     * AUDIO_PLAYLIST_FILENAME names the file in every load, save and expand request to the
     * playlist manager; this path is given to the PlaylistExpander as its path.
     */
    private static final String AUDIO_PLAYLIST = "Radio233864/radio_playlist_804495_260045_233864";

    /**
     * Read back by the audio service from the play intents; playTrack, the play button and CM_PLAY
     * all put the row index here.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app804495.extra.TRACK_INDEX";
    /**
     * Every intent here sends the same player type value, 3, which is also assigned to
     * audioService.playerType.
     */
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app804495.extra.PLAYER_TYPE";

    /**
     * Ids for the managed dialogs of showDialog and removeDialog; the framework calls
     * onCreateDialog once per id and onPrepareDialog before each showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this id is what starts a track info fetch, because onPrepareDialog launches the
     * background task for pendingItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** One day, in milliseconds. */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /** The label for this activity. */
    final private static String title = "Radio";

    /**
     * Background color of the control bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int tintBarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the title should
     * be cleared.
     */
    private String statusText;
    /**
     * Filled in by playbackConnection and cleared in onDestroy; it is null before the first bind,
     * which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a cache connection and its disconnect or onStop.
     */
    private boolean cacheBound;
    /**
     * Holds the result of bindService in onStart, so a failed bind leaves both flags false and the
     * next onStart tries again.
     */
    private boolean cacheBinding;
    /**
     * Set from the binder in cacheConnection; read on the background thread by CacheSyncTask.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /** Scroll position of the track info dialog. */
    int trackInfoScrollY;
    /** Text for the track info dialog title. */
    String trackInfoTitle;
    /** Text for the track info dialog album line. */
    String trackInfoAlbum;
    /** Text for the track info dialog artist line. */
    String trackInfoArtist;
    /** Text for the track info dialog year line. */
    String trackInfoYear;
    /** Text for the track info dialog (Shoutcast) info line. */
    String trackInfoShoutcast;
    /** Text for the track description line. */
    String trackInfoDescription;
    /** The item whose track info is being fetched. */
    AudioItem pendingItem;
    /** The instance of the task to load track info. */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved to the instance state under "LastBad7Html"; a live-stream item whose
     * uri equals it skips the Shoutcast fetch and gets empty track info.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded through the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit track is waiting, onServiceConnected and refreshAdapter start track
     * 0 and then clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Found in onCreate; playTrack and several handlers read its adapter without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Non-null only while needRefresh keeps the refresh entry in the menu; expanding its action
     * view is how refresh progress is shown.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress should show but the menu is not built yet; onCreateOptionsMenu applies it,
     * and it is kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist comes from the playlist
     * manager.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be visible; saved so a recreated activity shows it
     * again, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /** The playlist for this activity. */
    private Playlist playlist;
    private AudioCacheApi playbackHelper;
    /**
     * The seek bar and the title view are looked up lazily and reset to null in onStop, so the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it once.
     */
    int appNameId = -1;
    /**
     * Request code of a tone request waiting on a permission, or -1 when none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the row index handed to setItemAsTone, not a ringtone type; -1 when no request waits.
     */
    private int pendingTrackType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Replaced in applyToolbarTint by the value passed in or by the toolbar theme's text color.
     */
    private int tintColor = 0xdfffffff;
    private int textColor = 0xdfffffff;
    /**
     * serviceBound is true once the playback connection has fired; serviceBinding marks a bind
     * call in flight, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their handlers; as initialized, share is
     * offered and the ringtone, notification and alarm entries are not.
     */
    private boolean ringtoneEnabled = (0 == 1);
    private boolean notificationEnabled = (0 == 1);
    private boolean alarmEnabled = (0 == 1);
    private boolean shareEnabled = (0 == 0);
    private boolean shareActionEnabled = (0 == 0);
    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Handler() binds to the looper of the thread that constructs the activity; dialog work from
     * track info loading is posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1; it is played once and
     * then reset.
     */
    private int autoPlayTrack = -1;

    /** The connection that allows us to manage the audio service life-cycle. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's LocalBinder, and the service is taken from its
            // serviceReference, so audioService can still be null here and is checked below.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            isRadioPlayer();
            syncPlaybackUi();
            // After a rebind onto a paused service that plays this playlist, the elapsed time
            // starts blinking again.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            // Either the activity adopts the service's playlist or the service gets the
            // activity's, so both point at one playlist afterwards.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Synchronize the UI to the playback service if the service has a playlist
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Make sure the activity is using this same playlist
                    if (playlist.matches(servicePlaylist)) {
                        // The activity takes the service's own instance, so its current index and
                        // playback state are shared with the player.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // refreshBlinkSafe returns false, so autoplay is switched off for the
                        // service here.
                        audioService.setAutoplay(refreshBlinkSafe());
                        refreshBlinkSafe();
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is handed the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoplay(refreshBlinkSafe());
                }
                refreshBlinkSafe();
                // A track named by the launching intent wins over autoPlayPending; the early
                // return keeps track 0 from being started as well.
                if (autoPlayTrack >= 0) {
                    // Track was specified; play that track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding stays as it was, so onStop still unbinds this connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, which cacheService takes; from here
            // on CacheSyncTask and the menu actions can call it directly.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own cache file is merged
            // into it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio233864_cache.dat");

            // The task is created after cacheService is set because its background loop reads
            // activity.cacheService and returns without work when it is null.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio233864.this;
            cacheSyncTask.execute();
            refreshBlinkSafe();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackHelper = null;
            refreshBlinkSafe();
        }
    };

    /**
     * BlinkController runs this runnable while blinking; startBlink and stopBlink drive it, and
     * stopBlink leaves the time visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // With blinkVisible false at the first tick the time is hidden and the flag turns
                // true, so the second tick shows it again and so on.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and elapsed time while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so pausing
            // or stopping ends the loop; onStop removes any pending run from both views.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the player has none, and the label then reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when there is one, and on the time view
                        // otherwise; onStop removes callbacks from both.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated.
                isRadioPlayer();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** Builds the share text for the given item. */
    private String item_text(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty; title "A",
        // album "X", year "2001" gives "A (X, 2001)", and year alone gives "A (2001)".
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Empty and null strings count as missing alike.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = itemTitle + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        // No album and no artist: only the year goes inside the brackets.
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    itemTitle = details + ")";
                }
                // Remote items get their uri after a space, so "A (B)" with uri U becomes "A (B)
                // U"; local items keep just the title.
                text = item.isRemote() ? (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri : itemTitle;
            } else {
                String uri = item.uri;
                // An item with no title falls back to its uri; with neither, the text stays empty.
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is placed into the listening_to format string, so the result is a full
        // sentence.
        return getString(R.string.listening_to, text);
    }

    /** Sets the item with the given index as a tone once external storage may be written. */
    private void handleStoragePermission(int requestCode, int index) {
        // The request code and row index are kept so the permission callbacks can finish the
        // request after the system dialog.
        pendingRequestCode = requestCode;
        pendingTrackType = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while storage writing is not
        // yet allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android asks for a rationale, the user sees it first; the positive button then
            // makes the system request, and the result arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining clears the pending request so a later permission
                                // result cannot set a tone for an old row.
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent is the pending code, one of the CM tone
                                // groups, which onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio233864.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system request is made directly, and this method returns
            // with the request still pending.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: the tone is set now, with the group turned into the
        // RingtoneManager type.
        switch (requestCode) {
            case CM_RINGTONE:
                setItemAsTone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CM_NOTIFICATION:
                setItemAsTone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CM_ALARM:
                setItemAsTone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Whatever the outcome, nothing is pending after the tone was handled on this path.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /** Loads the playlist in the background from cached files or remote URLs. */
    private void loadPlaylist(long maxAgeMsecs) {
        // The playlist manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles; the loaded list is read back with getCurrentPlaylist.
        final Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.action.LOAD", null, this, Radio233864_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /** Shows the track info dialog for the given item and its stream metadata. */
    void loadTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The fetch counts as finished at once, so the pending item is no longer saved in the
        // instance state.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog swap is posted to a later pass of the main loop, so it also works when
            // this is called from inside onPrepareDialog for the progress dialog.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog, so the next request creates
                    // it anew and starts a fresh fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    // Newly loaded info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /** After the progress dialog is removed: the fetch is over, so its task and item are cleared. */
    void cancelTrackInfoTask() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** After the fields are filled: newly loaded info starts at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing to prepare: onPrepareDialog fills the dialog from the fields. */
    void prepareTrackInfoDialog() {
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // The activity's playlist and the service's playlist are both updated, as they need not be
        // the same instance.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Null when the service is not bound or has no playlist, in which case only the activity's
        // playlist and the preference change.
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on the next
                // read.
                editor.commit();
            }
        }
        // The options menu paths pass null to change the mode without a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // The service gets the mode through its setter, and the activity's playlist field is set
        // directly.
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
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /** Fills the track info dialog texts from the item and its stream metadata. */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // The metadata is compared by reference with TrackInfo2.empty(), and only other instances
        // fill the Shoutcast section.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String crlf = System.getProperty("line.separator");
            // The song title follows the station title after a blank line, for example "Station"
            // and "Tune" give "Station", an empty line, then "Tune".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + crlf + crlf + trackInfo.getSongTitle() : item.title;
            // A status other than 0 reads as online; listener counts and bitrate follow, one per
            // line.
            shoutcast = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + crlf
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + crlf
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + crlf
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those three sections for
        // every item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button only shows when the service plays and its playlist is this activity's;
        // in every other case the play button shows.
        boolean show = (playing && isPlayingThisPlaylist());

        // Each button is looked up once and then cached, so this method can run before the views
        // have been found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null uri returns false, so an item without uri never starts the Shoutcast fetch.
        return (html != null && !html.equals(lastBadHtml));
    }

    /** Whether the cached file for the given name exists on disk. */
    private boolean isCachedFileAvailable(String fileName) {
        // A file only counts while the cache service is bound; a null or empty name returns false
        // without touching the disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The pending code and row index are kept across the trip to the system settings screen,
        // where onActivityResult picks them up.
        pendingRequestCode = requestCode;
        pendingTrackType = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The system screen where the user allows this app to modify system
                        // settings; it returns through onActivityResult with
                        // REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri points the settings screen at this app instead of a list
                        // of apps.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app804495"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    /** Shows a toast with the given text. Subsequent calls reuse the existing toast. */
    protected void showToast(String text) {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Synchronizes the given playlist and the playlist in the audio service. */
    private void syncServicePlaylistToUi(Playlist newPlaylist) {
        // Both the service and the new playlist must exist, or nothing changes at all.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already uses a playlist equal to the activity's, the new one
                // keeps its own current index and only takes over the playback state.
                if (!servicePlaylist.isEqual((Object) playlist)) {
                    // A service playlist that does not match the new one belongs to something
                    // else, so the service keeps it and nothing is replaced.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept only if it points at the item
                    // the service plays; otherwise the item is searched in the new list.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup goes by item first, then by uri; if the playing item sits at
                            // index 4 of the old list and its uri at index 2 of the new one, the
                            // current index becomes 2.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state carries over, so the new list reports the player as playing
                // or paused just like the old one.
                newPlaylist.playbackState = audioService.getState();
            }
            // From here on the service plays from the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isRadioPlayer() {
        return true;
    }

    private void applyToolbarTint(int tintC) {
        // -1 asks for the text color of the toolbar theme; if that theme attribute does not
        // resolve, tintColor keeps its earlier value.
        if (tintC == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintC = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
                tintColor = tintC;
            }
        } else {
            tintColor = tintC;
        }
        // textColor starts as the tint and is refined from the toolbar theme when the theme
        // resolves.
        textColor = tintColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, themeId), tintColor);
        }
        // SRC_IN colors only the opaque pixels of each icon, so the play, pause and stop glyphs
        // take the tint without a background.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Sets the item with the given index as a tone of the given ringtone type.
        The permission to write to external storage must be granted before this
        is called. If Android version is Marshmallow or later, the permission
        to write system settings must be granted beforehand as well.
    */
    private void setItemAsTone(int index, final int toneType) {
        // The checks run in order: storage mounted, playlist present, a valid item, not a live
        // stream, telephony for ringtones; each failure ends with its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams have no file to set as a tone, so they are refused for every
                    // tone type.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead on devices without it.
                    if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, its playlist folder and the type;
                    // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", toneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
    }

    /** Sets the time text in available views. */
    public void setTimeText(String text) {
        // The time view is found once and cached; if the layout lacks it, the text is dropped
        // silently.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean showsNowPlaying() {
        return true;
    }

    /** Plays the song at the given index. */
    private void playTrack(int index) {
        // The activity's cursor moves even if the service cannot be reached yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter rather than the playlist; a missing adapter or item
        // makes the whole call a no-op apart from the cursor move.
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is turned off before the explicit play request.
            audioService.setAutoplay(false);

            // The play action and class come from the service itself, and the intent carries the
            // row index.
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(serviceIntent);
            // Reset UI
            trackTitleView = null;
            // Until the connection fires, the title refresh waits for onServiceConnected, which
            // calls syncPlaybackUi; bindService reuses the same play intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Refresh the track title as soon as possible
            syncPlaybackUi();
        }
    }

    public void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so a later recreation can still
        // restore the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static boolean refreshBlinkSafe() {
        return false;
    }

    /**
     * Only the three RingtoneManager types have names; every caller passes one of them, and any
     * other value throws IllegalArgumentException.
     */
    public String getToneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    private static String getEventName() {
        // With title "Radio" this yields "radio_event".
        return title.toLowerCase() + "_event";
    }

    /** Expands the playlist resources into a playlist in the background. */
    private void expandPlaylist() {
        // The intent carries only resource ids and the file name. The refresh progress started
        // below ends on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        final Intent expandIntent = new Intent("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio233864_PlaylistManager.class);
        // The expander gets the activity's path, autofill mode, stored shuffle and repeat modes
        // and its class name as playlist id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = AUDIO_PLAYLIST;
        expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The built playlist is published before the service is started, and PLAYLIST_EXPANDED
        // reads the result back with getCurrentPlaylist.
        Radio233864_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio233864_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio233864_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio233864_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio233864_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshItem();
    }

    /** Refreshes and updates list data. */
    private void refreshAdapter() {
        // Without the list view there is nothing to fill, and autoplay is not tried either.
        if (trackList == null) {
            return;
        }
        // The adapter is created once with this activity as both listeners; later calls only swap
        // in the current playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio233864));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row saved by savePlaylistState in this activity's own preferences file is scrolled
        // into view again, or row 0 when none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and a bound service; otherwise the requests stay for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameSource = playlist.matches(audioService.getPlaylist());
                // && binds before ||, so a play starts when the service is stopped, or when it is
                // paused on another playlist; paused on this playlist leaves the pause in place.
                if (audioService.isStopped() || audioService.isPaused() && !sameSource) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played, so it cannot start
                // again later.
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more happens and autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameSource = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameSource) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /** Gets the shared preferences for audio activities. */
    private SharedPreferences getPrefs() {
        // The file name is the same for every audio activity, so the shuffle and repeat modes
        // stored here are shared with them.
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // A stored name wins; valueOf throws IllegalArgumentException if the stored name is not a
        // ShuffleMode.
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // Without a stored mode, the playlist's mode is used, then the service's, then SEQUENTIAL.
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
        // Without a stored name the repeat mode is OFF.
        String savedMode = getPrefs().getString(PREF_REPEAT_MODE, null);
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        return Playlist.RepeatMode.OFF;
    }

    private void savePlaylistState() {
        if (listLayoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int pos = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            // getPreferences uses a file private to this activity class, apart from the shared
            // AUDIO_ACTIVITY_PREFS file.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The playback state is stored by enum name, together with the current
                        // index, -1 when there is none.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Whether this playlist is currently assigned to the audio service. */
    private boolean isPlayingThisPlaylist() {
        // The playlist is compared with matches, not by reference, so an equivalent reloaded list
        // still counts as playing.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /** Stops blinking and leaves the elapsed time visible. */
    private void stopBlink() {
        // Needs the time view; stopping also makes the time visible, even if the last tick had
        // hidden it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Shows the refresh progress, or remembers to once the menu item exists. */
    private void updateRefreshItem() {
        // Expanding the refresh item's action view is what shows the progress indicator.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up on demand because onStop resets the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void hideRefreshProgress() {
        // progressWhenReady is cleared as well, so a menu built later does not show progress
        // again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void syncPlaybackUi() {
        // Only runs while the service plays this activity's playlist; otherwise the controls are
        // left as they are.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only refetched while trackTitleView is null, that is after onStop
                // or playTrack reset it, so newer broadcast titles are not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // One delayed run of progressUpdater is enough, because it keeps rescheduling
                // itself while playing.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Saves the playlist to cache. */
    private void savePlaylist() {
        // The playlist manager answers with PLAYLIST_SAVED, which needs no UI, or with ERROR.
        final Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.action.SAVE", null, this, Radio233864_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        // The manager saves the playlist published here, so it must be set before the service
        // starts.
        Radio233864_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu; each entry's group is the action and its item id is the row
        // position read back in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered for any real item, live streams included.
                menu.add(CM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setItemAsTone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is used for the toolbar in onCreate.
        return getString(R.string.Radio233864_activity_title);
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
        // The class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used: the grant is read back through canWriteSettings after the
        // settings screen closes.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With write settings allowed, the request continues to the storage permission
                // step with the saved group and row.
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackType);
                }
            } else {
                // Write settings still not allowed: the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // The play, pause and stop buttons are wired in onCreate; the other ids are handled
            // here for layouts that contain them.
            int id = v.getId();

            Intent intent;

            // Play hands the activity's playlist to the service and starts the current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With this playlist in the service, the service moves to the previous track;
                // otherwise only the activity's cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service skips when it plays this list, otherwise the
                // local cursor advances with reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // With no playlist the stored mode decides; the toggle only knows SEQUENTIAL and
                // SHUFFLE.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu put the row position in the item id.
        int position = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info is checked before the switch; the progress dialog it opens starts the fetch
        // in onPrepareDialog.
        if (groupId == CM_TRACK_INFO) {
            if (playlist != null) {
                AudioItem pItem = playlist.getItem(position);
                if (pItem != null) {
                    pItem.source.isLiveStream();
                    // pendingItem is what onPrepareDialog fetches for and what onSaveInstanceState
                    // saves while the fetch runs.
                    pendingItem = pItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // A case that breaks out reaches the final return true, so a disabled or unavailable
        // action still counts as handled.
        switch (groupId) {
            case CM_RINGTONE: {
                if (!ringtoneEnabled) {
                    break;
                }
                // Write settings come first when they are missing; the storage step follows from
                // onActivityResult.
                if (canWriteSettings()) {
                    handleStoragePermission(CM_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(CM_RINGTONE, position);
                }
                return true;
            }
            case CM_NOTIFICATION: {
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    handleStoragePermission(CM_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(CM_NOTIFICATION, position);
                }
                return true;
            }
            case CM_ALARM: {
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    handleStoragePermission(CM_ALARM, position);
                } else {
                    requestWriteSettingsPermission(CM_ALARM, position);
                }
                return true;
            }
            case CM_SHARE: {
                if (!shareEnabled) {
                    break;
                }
                // The intent stays null when the playlist or item is missing, and then the case
                // breaks after a toast.
                Intent intent = null;
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(position);
                    if (pItem != null) {
                        String title = item_text(pItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            }
            case CM_PLAY: {
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are downloaded and then
                    // played.
                    if (pItem != null && pItem.isDownloadable() && !pItem.source.isLiveStream()) {
                        // Fresh request codes keep getService from handing back an earlier
                        // PendingIntent with equal action and class, whose extras such as the row
                        // index would otherwise stand in place of these.
                        final int requestCode = RequestCodes.next();

                        // The playlist is held in a final local for the extras below.
                        final Playlist playlist = this.playlist;
                        final String title = pItem.title;

                        final Intent intent = new Intent("net.mivorio.dev260045.app804495.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 3);

                        if (playlist != null) {
                            intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_MANAGER_PREFIX", Radio233864_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app804495.extra.TITLE", title);
                        }

                        // Lets the audio service reload the playlist when the downloaded track auto-plays
                        final Intent loadIntent = Radio233864_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flags 0 create a new PendingIntent for this request code; the cache
                        // service fires it to start playback once the download is done.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download
                            // request goes as a DOWNLOAD intent with the autoplay PendingIntent
                            // attached.
                            if (cacheService != null) {
                                cacheService.download(pItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", pItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Without a PendingIntent there is nothing to start playback, so the user
                        // gets an error toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case CM_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem pItem = playlist.getItem(position);
                    if (pItem != null && pItem.isDownloadable() && !pItem.source.isLiveStream()) {
                        // Plain download without autoplay, by direct call or by DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(pItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", pItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case CM_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    final AudioItem pItem = playlist.getItem(position);
                    if (pItem != null) {
                        cacheService.cancelDownload(pItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Start and restart both play the row from scratch through playTrack.
            case CM_START:
            case CM_RESTART: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case CM_PAUSE: {
                // Pause and stop only act on the row the service is playing from this playlist; on
                // any other row they fall through.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case CM_STOP: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case CM_REMOVE_DOWNLOAD: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // For the playing row the player is reset first, then the cache progress is
                    // cleared if the cache service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    // Rows are redrawn so the cleared progress shows.
                    if (handled) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case CM_DELETE: {
                if (playlist != null) {
                    final AudioItem pItem = playlist.getItem(position);
                    // Deletion goes to the bound cache service directly, or as a DELETE intent
                    // that starts it.
                    if (pItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(pItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", pItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so the content view and toolbar exist before the views below
        // are looked up.
        super.onCreate(savedInstanceState);

        // The manager is needed before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio233864_activity_title);

        // The stub is swapped for the radio control layout; with NO_ID as inflated id the inflated
        // root keeps the id from its layout.
        ViewStub playStub = (ViewStub) findViewById(R.id.music_controls);
        if (playStub != null) {
            playStub.setLayoutResource(R.layout.radio_controls);
            playStub.setInflatedId(View.NO_ID);
            if (playStub.inflate() == null) {
                playStub.setVisibility(View.GONE);
            }
        }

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

        // findViewById is not checked here, so the layout must contain R.id.recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // The app name id is looked up once and then kept.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean handled;
        // Restoring a showing info dialog or a running fetch sets handled, which makes the
        // playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            // Each key read here is written by onSaveInstanceState under the same name.
            handled = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = handled;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running; the restored progress dialog starts
            // it again in onPrepareDialog.
            if (pendingItem != null) {
                handled = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            handled = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing autoplays track 0 unless something sets this flag later.
        autoPlayPending = false;

        // When the manager is not already loading, this activity starts the load or builds the
        // list itself; otherwise it waits for the running request's broadcast.
        if (!Radio233864_PlaylistManager.isLoading(this)) {
            // Whether the four resource arrays must be expanded is decided from the track types
            // and files.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio233864_track_types, R.array.Radio233864_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Expandable playlists come from the manager; its answer arrives in
                // PlaylistManagerReceiver, and the refresh entry stays in the menu.
                loadPlaylist(!showingTrackInfo && !handled ? PLAYLIST_MAX_AGE : 0L);
            } else {
                // Not expandable: the playlist is built here from files, titles, descriptions and
                // types, with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = AUDIO_PLAYLIST;
                Playlist.PlaylistExpander filled = expander.setTracks(this, R.array.Radio233864_track_files, R.array.Radio233864_track_titles, R.array.Radio233864_track_descriptions, R.array.Radio233864_track_types);
                filled.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.playlistId = getClass().getName();
                playlist = filled.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a running load the flags are computed here, since no saved
            // state supplies them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio233864_track_types, R.array.Radio233864_track_files);
            }
            // A running expansion shows refresh progress until PLAYLIST_EXPANDED or
            // ERROR_EXPANDING arrives.
            if (Radio233864_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The theme colors are applied first; onToolbarSwatchReady may apply a swatch color later.
        applyToolbarTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and prepared on each show, so the content is
        // filled in onPrepareDialog, not here.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState need
                // it after creation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops a recreated activity from reopening the
                                // dialog.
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the fetch and removes the dialog, so the next
                        // request starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, the share entry is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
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

        // The refresh entry is kept only for manager-loaded playlists, and a progress request made
        // before the menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            // Clearing the field keeps updateRefreshItem and hideRefreshProgress from touching an
            // item that is not in the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any running fetch is cancelled with interruption allowed; the services were already
        // unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // handled false sends the item on to the base class below.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, then the playlist is rebuilt from the
                // resources with refresh progress showing.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String title = "";
                // A bound service with a track supplies the text; otherwise the current row of the
                // playlist is used.
                if (audioService != null && audioService.hasTrack()) {
                    String description = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, description);
                    }
                    // Remote items add their uri, after a space when there is text before it.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = item_text(playlist.getCurrentItem());
                }

                // With nothing else to share, the message names the app.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries set the mode and still report unhandled, so the base class also
            // sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class, whose answer is returned.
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
        // The list position and playback state are saved each time the activity leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before every showing of a managed dialog, including the ones restored after
        // recreation.
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to show and its view has been inflated.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title shows the track_has_no_title text instead.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each of the five sections shows heading, separator and text when its string is
            // non-empty, and hides all three otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistSeparator != null) {
                    artistSeparator.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistSeparator != null) {
                    artistSeparator.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumSeparator = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumSeparator != null) {
                    albumSeparator.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumSeparator != null) {
                    albumSeparator.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearSeparator = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearSeparator != null) {
                    yearSeparator.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearSeparator != null) {
                    yearSeparator.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastSeparator != null) {
                    shoutcastSeparator.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastSeparator != null) {
                    shoutcastSeparator.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descSeparator = trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descSeparator != null) {
                    descSeparator.setVisibility(View.VISIBLE);
                }
                if (descTextView != null) {
                    descTextView.setText(trackInfoDescription);
                    descTextView.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The saved scroll position is applied in a posted runnable so it runs
                        // after the new text has been laid out; it only happens when a description
                        // exists.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descSeparator != null) {
                    descSeparator.setVisibility(View.GONE);
                }
                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item comes from the context menu or from the restored instance state.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get Shoutcast metadata, assets are read from the package, and
                // anything else is fetched over HTTP.
                if (item.source.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the network and shows the dialog with empty
                    // metadata through loadTrackInfo.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        final DialogResultListener callback = new DialogResultListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // loadTrackInfo posts its work, so the progress dialog is removed after this
                    // prepare call returns.
                    loadTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                // The listener is given the activity and item, and the task is kept in
                // trackInfoTask so cancelling the progress dialog or onDestroy can stop it.
                final TrackInfoListener callback = new TrackInfoListener(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set: folder "music" and uri "a.mp3"
                        // give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the fetch state is cleared and the item is posted to the
                        // handler with a TrackRetryRunnable rather than handled inside this
                        // prepare call.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackRetryRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is fetched over HTTP by its
                // uri.
                final HttpInfoTask task = new HttpInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a fetch finished before recreation, the
            // progress dialog is removed on a later handler pass rather than inside this prepare
            // call, with a toast that no track info could be had.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the three tone groups were sent as permission request codes; other codes belong to
        // the base class.
        switch (requestCode) {
            case CM_RINGTONE:
                // An empty grantResults array means the request was interrupted; 0 is
                // PERMISSION_GRANTED. pendingTrackType holds the row index.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsTone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsTone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsTone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-loaded playlists are refreshed when the activity comes back from being
        // stopped.
        if (playlistExpandable) {
            AdHelper.refresh();
            // The manager's last status decides: EXPANDED expands again, SAVED loads the file with
            // a one-day maximum age, and other statuses do nothing.
            final PlaylistStatus status = Radio233864_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A running fetch is saved so onCreate can restore the progress dialog and refetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies after returning to the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is already in flight; the START action
        // carries the same player type as the play intents.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            // bindService returns false when binding fails, leaving cacheBinding false so the next
            // onStart tries again.
            cacheBinding = bindService(new Intent("net.mivorio.dev260045.app804495.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered once per start; onStop unregisters them and sets the fields
        // to null.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With a service left from an earlier bind, the UI catches up now instead of waiting for
        // broadcasts.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Radio233864_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled between rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // cacheBinding is true whenever bindService succeeded, so the connection is unbound even
        // if it never fired.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // serviceBinding stays true from onStart until here, so this branch also unbinds a
        // connection that has not fired yet.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Pending progress updates are removed from both views they may be posted on.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopBlink();
        // The cached views are cleared so the next onStart finds them again, and the null title
        // view makes syncPlaybackUi set the title.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is hidden; a running expansion shows it again only through onCreate
        // or expandPlaylist.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int c, int tintC) {
        // -1 means no bar color; the control bar keeps its background and only the tint changes.
        if (c != -1) {
            this.tintBarColor = c;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(tintBarColor);
            }
        }
        // A tintC of -1 makes applyToolbarTint fall back to the toolbar theme color.
        applyToolbarTint(tintC);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The main audio layout holds the recycler, the control stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Setting as a ringtone requires WRITE_EXTERNAL_STORAGE, and possibly
     * WRITE_SETTINGS if the device is running Marshmallow or later.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app804495.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's
                // playlist with the old list; a service without a playlist also counts.
                final boolean preservePosition = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored modes are read before the swap, so the fallbacks in getShuffleMode
                // still see the old playlist.
                final Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                final Playlist pl = Radio233864_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The loaded list gets the stored repeat and current shuffle modes, not whatever
                    // it was saved with.
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    // The service's playback state and current index move to the new list before
                    // the adapter shows it.
                    syncServicePlaylistToUi(playlist);
                    refreshAdapter();
                    // The loaded list is saved back with the applied modes.
                    savePlaylist();
                    // The service also gets the new list when it had none or played the old one.
                    if (preservePosition) {
                        // replace the playlist but keep the same position
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                    isRadioPlayer();
                    syncPlaybackUi();
                    // A paused service on this playlist starts the elapsed time blinking again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    refreshBlinkSafe();
                }
            } else if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built from the resources instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED but without a save, because the expand request
                // already asked the manager to save.
                final boolean preservePosition = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                final Playlist pl = Radio233864_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylistToUi(playlist);
                    refreshAdapter();
                    if (preservePosition) {
                        // replace the playlist but keep the same position
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshBlinkSafe();
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We show no UI for a successful save
            } else if ("net.mivorio.dev260045.app804495.Radio233864.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name parsed with valueOf; an unknown name throws
                // IllegalArgumentException.
                final String status = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expanding shows refresh progress, so only its error hides it.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBlinkSafe();
        }
    }

    /**
     * Receives the playback service's broadcasts for state, position, now-playing text, track
     * change and errors, registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore actions when this playlist is not playing
            if (!isPlayingThisPlaylist()) {
                // Broadcasts about another activity's playlist must not change this screen.
                return;
            }

            // Each state sets the button pair and blinking; the rows are redrawn after every state
            // change.
            if ("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and starts the time from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // syncPlaybackUi also posts the once-a-second progress updates.
                    case Playing:
                        isCachingEnabled();
                        isRadioPlayer();
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows reflect the new state, for example which one is marked as playing.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives as an extra, 0 when missing, and is shown on the seek bar
                // when there is one and always as time text.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                    return;
                }
                isRadioPlayer();
                int pos = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(pos));
            } else if ("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlaying();
                String text = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.NOW_PLAYING_TEXT");
                // A non-empty text while the service is stopped clears the title, unless the title
                // already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    // Null or empty text shows the no_track string.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("net.mivorio.dev260045.app804495.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Synchronizes the cache states of the playlist items with the files on disk and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background loop reads the playlist and both services straight
         * from this activity.
         */
        Radio233864 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isCacheAvailable();
                boolean canDownload = CachePolicy.autoDownload();
                // With the playback service bound, the current item's play state is also synced;
                // without it only the downloaded flags are.
                if (activity.audioService != null) {
                    // Only when the service plays this playlist is its current item compared;
                    // otherwise AudioItem.empty() is compared.
                    boolean isQueue = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, and the partial result is
                    // returned.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag without a readable file is cleared, and a
                                // DOWNLOADED state without the flag gets the flag set or falls
                                // back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, queued rows that can be downloaded
                                // start downloading.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isQueue || !isCurrent)) {
                                    // Only the current row may stay playing or streaming; any
                                    // other row marked so becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the player: streaming, playing or
                            // paused.
                            if (isQueue && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player neither playing nor paused leaves the row's status
                                    // as it is and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                // Any row that reaches this point is reported as changed, even if
                                // its status was already the same.
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are reconciled.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded row whose file is still there needs no change.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Rows in any state other than DOWNLOADED are left alone when
                                    // the flag is not set.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result tells onPostExecute whether any row's cache status was changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, where the adapter may be touched.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the rows as they are.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
