/*
 * Runs a radio-style playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * backed by a bound AudioService for playback and a bound AudioCacheService for downloaded copies.
 * The playlist is either built at once from resource arrays or requested from the
 * Radio234046_PlaylistManager service. That service's result comes back as a local broadcast, and
 * the playlist object itself is passed both ways through the manager's static current-playlist
 * slot. onStart binds both services and registers the three broadcast receivers, and onStop saves,
 * unbinds and unregisters them, so the service fields are only dependable between those two calls.
 * Context-menu entries per track cover ringtone setting, sharing, track info dialogs and cache
 * download, cancel or delete.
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
import android.content.res.Resources;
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
 * The activity serves as its own listener in three roles: button clicks for the controls, row taps
 * from PlaylistAdapter, and context-menu building for a row. refreshList passes this same object
 * for all three when it first creates the adapter.
 */
public class Radio234046 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Key in the getPrefs file holding the ShuffleMode enum name. setShuffleMode writes it and
     * getPlaylistMode reads it; the repeat mode sits in the same file under the literal key
     * "REPEAT_MODE".
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These three keys go to the activity's default preferences (getPreferences), not to
     * PREFS_NAME; savePlaybackState writes them and refreshList reads KEY_LIST_INDEX back to
     * restore the list scroll.
     */
    private static final String KEY_TRACK_INDEX   = "currentTrack";
    private static final String KEY_PLAYER_STATE  = "playerState";
    private static final String KEY_LIST_INDEX    = "listIndex";
    private static final String PREFS_NAME        = "net.mivorio.dev260045.app804495.AudioActivity";
    /**
     * Keys for the Bundle written in onSaveInstanceState and read in onCreate; together they let
     * the track info dialog and the toolbar status text survive recreation.
     */
    private static final String SHOWING_TRACK_INFO        = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO        = "GettingTrackInfo";
    /**
     * Holds lastBadHtml across recreation; the key text is used only as an identifier.
     */
    private static final String SHOUTCAST_TEXT            = "LastBad7Html";
    private static final String TRACK_INFO_TITLE          = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM          = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST         = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR           = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST      = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION    = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y       = "TrackInfoScrollY";

    /**
     * Refresh-action and expandability flags, plus the status text, also kept in the
     * instance-state Bundle.
     */
    private static final String KEY_NEED_REFRESH_ACTION         = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE      = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT                 = "StatusText";
    /**
     * Intent extras read only on a fresh start (no saved state), so rotating the screen does not
     * replay the autoplay request.
     */
    private static final String KEY_AUTOPLAY_TRACK              = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION           = "fromNotification";

    /**
     * Request codes for storage permission; the same values pick the ringtone type in
     * setRingtoneWithPermission and onRequestPermissionsResult, and the pending one is kept in
     * pendingPermissionRequest.
     */
    private static final int PERM_REQ_RINGTONE     = 1;
    private static final int PERM_REQ_NOTIFICATION = 2;
    private static final int PERM_REQ_ALARM        = 3;
    /**
     * Request code for the system write-settings screen; its return is handled in
     * onActivityResult.
     */
    private static final int PERM_REQ_WRITE_SETTINGS = 50;

    /**
     * Ringtone kinds sent to SetRingtoneService as the RINGTONE_TYPE extra and turned into display
     * names by getRingtoneTypeName, which throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE     = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM        = 4;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO   = 2;
    private static final int DLG_TRACK_FETCH_PROGRESS  = 3;

    /**
     * Context-menu group ids; onContextItemSelected dispatches on the group while the item id
     * carries the playlist index of the row.
     */
    private static final int MENU_GROUP_RINGTONE         = 1;
    private static final int MENU_GROUP_NOTIFICATION     = 2;
    private static final int MENU_GROUP_ALARM            = 3;
    private static final int MENU_GROUP_SHARE            = 4;
    private static final int MENU_GROUP_TRACK_INFO       = 6;

    private static final int MENU_GROUP_PLAY             = 14;
    private static final int MENU_GROUP_PLAY2            = 15;
    private static final int MENU_GROUP_PAUSE            = 16;
    private static final int MENU_GROUP_STOP             = 17;
    private static final int MENU_GROUP_RESET            = 18;
    private static final int MENU_GROUP_PRIORITY         = 11;
    private static final int MENU_GROUP_CACHE            = 12;
    private static final int MENU_GROUP_CACHE_CANCEL     = 13;
    private static final int MENU_GROUP_CACHE_DELETE     = 19;

    private static boolean defaultEnabled  = true;
    /**
     * Shared by all instances of this activity; only isParentReachable uses it.
     */
    private static ThemeChecker helper     = new ThemeChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks it for null because
     * binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service connection is held; onStart sets it from bindService's return
     * value and onStop clears it after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created once per cache-service connection and cancelled in onStop so it does not keep
     * running against a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo, saved and restored across
     * recreation and drawn by onPrepareDialog; a null or empty value hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task doing it. Both are cleared when the result
     * is shown or the fetch is cancelled; a saved pendingItem makes onCreate treat the screen as
     * expecting an update.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml to decide whether onPrepareDialog fetches
     * stream info or shows an empty result straight away.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; it decides between the
     * load/expand path and building the list directly, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Refresh action from the options menu; null until the menu is created or when the menu has no
     * refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu replays it and it is saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen; the dialog's OK and cancel clear it
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After a service connection or a load it may be the very same
     * object the service holds, so changes to its index or modes reach the service too.
     */
    private Playlist playlist;
    private AudioCacheApi cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
     */
    int appNameId                                = -1;
    /**
     * Permission flow in progress and the track it is for; -1 in either means nothing is pending,
     * and both are reset together whenever the flow ends.
     */
    private int pendingPermissionRequest          = -1;
    private int pendingTrackIndex                 = -1;
    private PlayerType playerType                 = PlayerType.STREAM;
    private Toast toast                           = null;
    /**
     * Placeholder colors, replaced by applyToolbarColor at the end of onCreate and again when the
     * toolbar swatch arrives.
     */
    private int toolbarTextColor                  = -536870913;
    private int tintColor                         = -536870913;
    /**
     * serviceBound follows the connection callbacks; serviceBinding marks a bind call that has
     * been made, so onStart and playTrack do not bind twice before the callback arrives.
     */
    private boolean serviceBound                  = false;
    private boolean serviceBinding                = false;
    private boolean ringtoneEnabled               = false;
    private boolean notificationEnabled           = false;
    private boolean alarmEnabled                  = false;
    private boolean shareEnabled                  = true;
    private boolean showShareAction               = true;
    private boolean titleBlinkVisible             = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it, such as those from showTrackInfo, run on the UI thread.
     */
    private final Handler handler                 = new Handler();
    /**
     * Display rotation taken in onCreate.
     */
    private int displayRotation                   = -1;
    /**
     * Track index asked for by the launching intent, -1 for none; it is cleared once acted on so
     * playback is started only once.
     */
    private int autoPlayTrack                     = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is this app's LocalBinder; the service comes from its serviceReference
            // and is null-checked below before use.
            LocalBinder localBinder = (LocalBinder)binder;
            audioService  = (AudioService)localBinder.serviceReference.get();
            serviceBound  = true;

            // Brings the title, time and buttons up to date now that the service is reachable; it
            // does nothing unless the service plays this playlist.
            updatePlaybackUi();

            // Blinking is a local UI effect, so a paused track found on connection has to restart
            // it here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startProgressBlink();

            AudioService svc = audioService;
            if (playlist != null && svc != null) {
                Playlist servicePlaylist = svc.getPlaylist();
                // A service with no tracks takes this activity's playlist, with autoplay switched
                // off so nothing starts merely because of binding.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    svc.setPlaylist(playlist);
                    svc.playerType = 3;
                    svc.setAutoplay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    svc.playerType = 3;
                    svc.setAutoplay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Autoplay can only run once both a playlist and the service exist; an explicit
                // track from the intent wins over playing from the first track, and both flags are
                // cleared so it happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack   = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            LocalBinder localBinder    = (LocalBinder)binder;
            audioCacheService          = (AudioCacheService)localBinder.serviceReference.get();
            cacheBound                 = true;
            // The cache file is selected and this activity's file merged into it before the sync
            // task starts reading cache state.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio234046_cache.dat");

            // The task needs audioCacheService, so it can only start once the service is bound;
            // its activity field is set before execute because doInBackground reads it straight
            // away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio234046.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound    = false;
            // A lost cache connection also drops the cache observer along with the bound flag.
            cacheObserver = null;
        }

    };

    // Makes the elapsed time text blink while playback is paused
    private BlinkController progressBlinker    = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so the time text alternates
            // between shown and hidden; nothing happens before the time view has been looked up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing; each run reschedules itself on
     * whichever view exists and stops rescheduling as soon as isPlaying returns false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            AudioService svc = audioService;
            if (svc == null)
                return;

            if (seekBar != null) {
                int pos = svc.getPosition();
                // A position of -1 means the service has none, which is shown as "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setNowTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setNowTimeText("0:00");
                }
                if (svc.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                int pos = svc.getPosition();
                if (pos != -1)
                    setNowTimeText(TimeFormatter.format(pos));
                else
                    setNowTimeText("0:00");
                if (svc.isPlaying())
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item. For title "Song", artist "A", no album and year "1999"
     * the inner text is "Song (A, 1999)"; with only album "B" and year "Y" it is "Song (B, Y)". A
     * remote item adds a space and its uri, an item with no title falls back to its uri alone, and
     * the result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title  = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum  = album != null && album.length() > 0;
                boolean hasYear   = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;

                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear)
                            title += ", " + year;

                    } else if (hasYear)
                        title += year;
                    title += ")";
                }

                if (item.isRemote())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Writing a ringtone needs external storage permission. If it is already granted the ringtone
     * is set at once and the pending state cleared. Otherwise the request is parked in the pending
     * fields and finished later in onRequestPermissionsResult, after an explanatory dialog when
     * the system asks for a rationale.
     */
    private void setRingtoneWithPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex        = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK in the rationale dialog asks for the permission under the
                                // parked request code; any other button or a cancel drops the
                                // pending request.
                                ActivityCompat.requestPermissions(Radio234046.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex   = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex   = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {

            // Maps request code to ringtone type: 1 gives RINGTONE_TYPE_RINGTONE (1), 2 gives
            // notification (2) and 3 gives alarm (4); any other code does nothing but still clears
            // the pending state.
            switch (permissionRequest) {
                case PERM_REQ_RINGTONE:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERM_REQ_NOTIFICATION:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERM_REQ_ALARM:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex        = -1;

        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds under its max-age extra; the outcome comes back later as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.action.LOAD", null, this, Radio234046_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio234046_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button code;
     * dismissing with back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Receives the outcome of a track-info fetch and shows it. The pending fields are cleared at
     * once so a recreation in between will not restart the fetch, and the dialog work is posted to
     * the UI-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        Handler localHandler = handler;
        if (localHandler != null) {
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so the next showDialog
                    // creates a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DLG_TRACK_FETCH_PROGRESS);

                    String html;
                    // TrackInfo2.empty() is a shared marker for no data and is compared by
                    // identity; it and null both give a title-only dialog.
                    if (info != null && info != TrackInfo2.empty()) {

                        String lineBreak = System.getProperty("line.separator");

                        // A non-empty song title from the stream is appended below the item title
                        // after a blank line.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Status text is assembled as plain lines: online or offline by whether
                        // status is non-zero, then current and unique listeners, peak, maximum and
                        // bitrate.
                        html = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                              lineBreak +
                              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                              lineBreak +
                              getString(R.string.metadata_peak_listeners, info.peakListeners) +
                              lineBreak +
                              getString(R.string.metadata_max_listeners, info.maxListeners) +
                              lineBreak +
                              getString(R.string.metadata_bitrate, info.bitrate);
                    } else {

                        trackInfoTitle = item.title;

                        html = "";
                    }

                    trackInfoShoutcast = html;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // only title, stream status and description can appear for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag has to be set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's one, which may be the same
     * object, then persists the enum name with a synchronous commit; a null or empty message, as
     * the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        AudioService svc = audioService;
        Playlist p = svc != null ? svc.getPlaylist() : null;

        if (p != null)
            p.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    /**
     * The service is told through its setter while the local playlist field is set directly, and
     * the choice is stored under the literal key "REPEAT_MODE" that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    /**
     * Pause is shown only when playing and the service holds this playlist; in every other case
     * play is shown, so another screen's playback never shows a pause button here. Buttons are
     * looked up lazily.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPauseControl = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseControl)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseControl)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null uri therefore gives
     * false, and onPrepareDialog then shows empty info instead of fetching.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The track-info helpers' steps around filling the fields, as showTrackInfo does them: the
     * fetch is over, so nothing is pending; a freshly filled dialog starts scrolled to the top;
     * nothing more is needed before it shows.
     */
    void removePendingCallback() {
        pendingTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Runs on the cache sync background thread; a file counts as cached only with the cache
     * service bound, a non-empty name and an existing file at that path.
     */
    private boolean isCachedOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Parks the request, then on OK opens the system screen for this package's write-settings
     * permission. The answer arrives in onActivityResult, which resumes the parked request; any
     * other button or a cancel clears it.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex        = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app804495"));
                        startActivityForResult(intent, PERM_REQ_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex   = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex   = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the one on screen
     * instead of queueing another; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Keeps the service's playlist in step with a freshly loaded one, carrying over the current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist this does nothing, and a service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is neither the activity's current one nor a match
                // for the new one, the method returns without handing anything over, leaving
                // unrelated playback alone.
                if (!servicePlaylist.isEqual((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's recorded index no longer points at its current item, the
                    // item is looked up in the new list, first by item and then by uri. Example:
                    // service list [a, b, c] with index 1 but current item c, and new list [x, a,
                    // c] gives index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new playlist before the service
                // is given it, so the rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A value of -1 means no swatch color: the text color then comes from the theme in the
     * toolbar_theme attribute, if that resolves. The result colors the control icons through an
     * SRC_IN filter and the title and time text, and tintColor is derived from the same theme.
     */
    private void applyToolbarColor(int swatchColor) {

        if (swatchColor == -1) {

            int themeId   = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
            }

        } else
            toolbarTextColor = swatchColor;

        tintColor = toolbarTextColor;
        int themeId   = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, themeId), toolbarTextColor);
        }

        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null)
            playBtn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null)
            pauseBtn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView trackNameText = (TextView)findViewById(R.id.track_title);
        if (trackNameText != null)
            trackNameText.setTextColor(toolbarTextColor);

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(toolbarTextColor);

        ImageView stopBtn = (ImageView)findViewById(R.id.stop);
        if (stopBtn != null)
            stopBtn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in this order, with a long toast for each failure: external storage mounted, a
     * playlist, a valid index, not a live stream, and a phone for the ringtone type. It then hands
     * item, folder and type to SetRingtoneService, whose result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {

        Radio234046 activity = this;

        String sdCardState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            Toast.makeText(activity, activity.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        Playlist listItems = activity.playlist;

        if (listItems != null) {

            boolean hasItem = listItems.isValidIndex(trackIndex);
            item = hasItem ? listItems.getItem(trackIndex) : null;

            if (item != null) {

                if (item.source.isLiveStream()) {
                    Toast.makeText(activity, activity.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone; notification and alarm sounds are still
                // allowed on devices without telephony.
                if (!hasPhoneService() && type == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(activity, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(activity, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", listItems.folder);
                intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", type);

                activity.startService(intent);

            } else Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else  Toast.makeText(activity, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

    }

    protected void setNowTimeText(String timeString) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    /**
     * The index is set on the activity's playlist first so the service receives the list already
     * pointing at the chosen track. Nothing happens unless the adapter returns an item for that
     * index and the service is bound.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter  = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item   = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoplay(false);

            // The play action and the TRACK_INDEX extra go through startService, so the service
            // starts even if it was only bound.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing the cached view makes updatePlaybackUi set the title again, since it only
            // writes the title while trackTitleView is null.
            trackTitleView = null;

            // Binding here covers a tap before the onStart bind has completed; onServiceConnected
            // then refreshes the UI, otherwise it is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and compared with the
     * no_track placeholder by the service receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Without a saved value the mode is OFF; valueOf throws IllegalArgumentException if the stored
     * name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null)
            return Playlist.RepeatMode.valueOf(name);
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The expander configuration is set as the manager's current playlist before the EXPAND intent
     * is sent, together with the ids of the four track resource arrays and a request to save after
     * expanding. The spinner shown here is hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234046_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234046/radio_playlist_804495_260045_234046";
        expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Radio234046_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234046_track_files);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234046_track_titles);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234046_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234046_track_types);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio234046_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards just swaps its playlist, then scrolls
     * to the saved first row, default 0. It may also start autoplay once both the playlist and the
     * service exist.
     */
    private void refreshList() {

        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234046));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (playlistLayoutManager != null)
                playlistLayoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                // Playback starts only when the service is stopped, or is paused on a
                // different playlist. Anything already playing is never interrupted.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (canPlay)
                    playTrack(autoPlayTrack);

                // The intent's track is cleared even when canPlay was false, so a later refresh
                // never starts it unexpectedly.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (canPlay)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        String name = prefs != null ? prefs.getString(KEY_PLAYLIST_MODE, null) : null;
        if (name != null)
            result = Playlist.ShuffleMode.valueOf(name);

        if (result == null) {

            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1). With a playlist
     * it also saves its playback state name and current index; commit writes synchronously because
     * this runs from onPause.
     */
    private void savePlaybackState() {
        if (playlistLayoutManager != null) {

            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * Gate used by the controls and the audio receiver: true only when the service holds a
     * playlist that matches this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The time view is made visible after stopping so it is not left hidden mid-blink; this does
     * nothing while timeCurrentView is still null.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 this is always true; from 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present its action view is expanded and the deferred flag cleared;
     * otherwise the flag records the request for onCreateOptionsMenu. Since the flag is false once
     * expanded, onCreate asks the manager whether an expansion is running to restore the spinner.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setNowTimeText("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Only acts when the service plays this playlist. The title is written only when
     * trackTitleView is null; the time is set from the service position, with -1 shown as "0:00";
     * polling is scheduled while playing, and the buttons follow isPlaying.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                setNowTimeText(pos != -1
                                          ? TimeFormatter.format(pos)
                                          : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000);

            } else
                setNowTimeText("0:00");

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager's static slot before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.action.SAVE", null, this, Radio234046_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio234046_playlist.json");
        Playlist p = playlist;
        Radio234046_PlaylistManager.setCurrentPlaylist(p);
        startService(intent);
    }

    private void startProgressBlink() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index, which onContextItemSelected reads back. The
     * track-info entry is added only when the item exists, and the ringtone entry also needs a
     * phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            final boolean showRingtone     = ringtoneEnabled && hasPhoneService();
            final boolean showNotification = notificationEnabled;
            final boolean showAlarm        = alarmEnabled;
            final boolean showShare        = shareEnabled;

            if (showRingtone)
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (showNotification)
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarm)
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

            if (showShare)
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234046_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen, the permission is checked again. If granted, the
     * parked request continues and may still have to ask for storage permission; otherwise it is
     * dropped. The base class is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERM_REQ_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex   = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        // Play gives the service this playlist and starts it at the playlist's current index, or 0
        // without a playlist.
        if (id == R.id.play) {
            AudioService svc = audioService;
            if (svc != null) {

                svc.setPlaylist(playlist);
                svc.playerType = 3;
                Intent intent = new Intent(svc.getPlayAction(), null, this, svc.getClass());

                if (playlist != null) {
                    intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", 0);
                }

                intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            AudioService svc = audioService;
            if (svc != null) {
                Intent intent = new Intent(svc.getPauseAction(), null, this, svc.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            AudioService svc = audioService;
            if (svc != null) {
                Intent intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next are sent to the service only while it plays this playlist;
            // otherwise the list's own cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {

            // The shuffle button toggles between the two modes; without a playlist the current
            // mode comes from the saved preference.
            Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getRepeatMode();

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index set in onCreateItemContextMenu; -1 belongs to some other
        // menu and goes to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // Setting a sound is a two-stage permission flow: write-settings first, through
                // the system screen, then external storage inside setRingtoneWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERM_REQ_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(PERM_REQ_RINGTONE, index);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERM_REQ_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(PERM_REQ_NOTIFICATION, index);
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERM_REQ_ALARM, index);
                    else
                        requestWriteSettingsPermission(PERM_REQ_ALARM, index);
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {

                        AudioItem items = playlist.getItem(index);
                        if (items != null) {
                            // Share text comes from buildNowPlayingText, with the app name as
                            // fallback, and goes out as a plain-text ACTION_SEND.
                            String text = buildNowPlayingText(items);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case MENU_GROUP_TRACK_INFO:

                if (playlist != null) {

                    AudioItem items = playlist.getItem(index);
                    if (items != null) {
                        items.source.isLiveStream();
                        // pendingItem must be set before showDialog; onPrepareDialog reads it to
                        // start the fetch for DLG_TRACK_FETCH_PROGRESS.
                        pendingItem = items;
                        showDialog(DLG_TRACK_FETCH_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_PLAY2:
            case MENU_GROUP_PLAY:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the service's current track of this playlist; a
                // request for any other row is ignored.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the service's current track of this playlist the service is reset and the saved
            // cache progress zeroed; for any other track only the cache progress is zeroed, which
            // needs the cache service bound. Rows are redrawn only if something changed.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean shouldRefresh = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        audioService.reset();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        shouldRefresh = true;
                    } else {

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            shouldRefresh = true;
                        }
                    }

                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case MENU_GROUP_PRIORITY:
                if (playlist != null) {

                    AudioItem items   = playlist.getItem(index);
                    if (items != null && items.isDownloadable() && !items.source.isLiveStream()) {

                        // A fresh request code for each PendingIntent keeps getService with flag 0
                        // from returning an earlier matching PendingIntent that still holds the
                        // old extras.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = items.title;
                        // The play intent names the track index, player type, playlist id and
                        // manager action prefix, plus a PendingIntent that re-sends this
                        // playlist's LOAD request; it is wrapped in a PendingIntent handed to the
                        // download so playback can follow it.
                        Intent playIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                        if (p != null)
                            playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_MANAGER_PREFIX", Radio234046_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app804495.extra.TITLE", title);
                        Intent loadIntent = Radio234046_PlaylistManager.createLoadIntent(this, "Radio234046_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent aborts the request with an error toast; the item
                        // still counts as handled.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                        // starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(items.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", items.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MENU_GROUP_CACHE:
                if (playlist != null) {

                    AudioItem items   = playlist.getItem(index);
                    // Only downloadable, non-live items are cached; without a bound cache service
                    // a DOWNLOAD intent with AUTOPLAY false is sent instead.
                    if (items != null && items.isDownloadable() && !items.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(items.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", items.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // download and delete.
                if (playlist != null && audioCacheService != null) {

                    AudioItem items   = playlist.getItem(index);
                    if (items != null) {
                        audioCacheService.cancelDownload(items.uri);
                    }
                }
                break;
            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {

                    AudioItem items   = playlist.getItem(index);
                    if (items != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(items.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", items.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager     = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio234046_activity_title);
        // The controls stub is filled with radio_controls; NO_ID as inflated id leaves the
        // inflated view with its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter content changes do not resize the RecyclerView.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean expectingUpdate = false;

        // On recreation the dialog fields, refresh flags, expandability and status text come back
        // from the Bundle; a saved pendingItem marks a fetch that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo   = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml        = savedInstanceState.getString(SHOUTCAST_TEXT);

            pendingItem        = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                expectingUpdate = true;

            trackInfoTitle         = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum         = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist        = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear          = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast     = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription   = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY        = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText         = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning            = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction          = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable          = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent         = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        // Always starts false here, so only the intent's autoPlayTrack can trigger autoplay.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Expandability is computed only on a fresh start because
        // otherwise it was restored from the Bundle.
        if (Radio234046_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio234046_track_types, R.array.Radio234046_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner again, since refreshSpinning is false
            // once the spinner was expanded before recreation.
            if (Radio234046_PlaylistManager.isExpanding(this))
                showRefreshProgress();

        } else {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234046_track_types, R.array.Radio234046_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Restored dialog state or a pending fetch gives 0; otherwise 86400000, which is
                // 24 hours in milliseconds.
                long maxAge = showingTrackInfo || expectingUpdate
                                ? 0L
                                : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Without expansion the playlist is built at once from the four resource arrays
                // with the saved modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio234046/radio_playlist_804495_260045_234046";
                Playlist.PlaylistExpander filled = expander.setTracks(this, R.array.Radio234046_track_files, R.array.Radio234046_track_titles, R.array.Radio234046_track_descriptions, R.array.Radio234046_track_types);
                filled.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = getRepeatMode();
                filled.playlistId = getClass().getName();
                playlist = filled.build();

                refreshList();
            }

        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Theme colors are applied until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColor(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag so it is not reshown after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DLG_TRACK_FETCH_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during a fetch stops the task with interruption, clears the
                        // pending state and removes the dialog so the next showDialog creates a
                        // new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DLG_TRACK_FETCH_PROGRESS);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed entirely when the
        // share action is off.
        if (showShareAction) {
            MenuItem i = menu.findItem(R.id.share);
            if (i != null) {
                i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (i != null) {
                    i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    i.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; a spinner request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {

        // A running fetch is cancelled and the service reference dropped; unbinding already
        // happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                              ).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position and state are saved before the playlist is replaced by the
                // reload.
                savePlaybackState();
                reloadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String text = "";
                AudioService svc = audioService;
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // appending the uri of a remote item. Without a service track it uses the
                // playlist's current item, and with nothing at all it uses the app name.
                if (svc != null && svc.hasTrack()) {
                    String nowPlaying = svc.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem itemps = svc.getCurrentItem();
                    if (itemps != null && itemps.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += itemps.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildNowPlayingText(playlist.getCurrentItem());

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(startIntent);
                }
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position even if the process is ended while in the
        // background.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each showDialog call lands here, so the track info views are refilled and a new fetch
        // starts every time the progress dialog is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = ((TextView)trackInfoView.findViewById(R.id.title_text));
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                              ? trackInfoTitle
                                              : getString(R.string.track_has_no_title) );
                    }

                    // Each section (heading, divider line and text) is shown only for a non-empty
                    // value; the same pattern repeats for album, year, stream status and
                    // description.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine    = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = ((TextView)trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine    = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = ((TextView)trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = ((TextView)trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                        } else {
                            // With a description but no description view, the method returns
                            // before the scroll position is restored.
                            return;
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog is laid out; before
                        // layout the ScrollView has no height to scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            case DLG_TRACK_FETCH_PROGRESS:
                final AudioItem pi = pendingItem;
                if (pi != null) {

                    // For a live stream a new uri starts a ShoutcastInfoTask whose listener calls
                    // back into this activity, while a uri equal to lastBadHtml shows empty info
                    // straight away.
                    if (pi.source.isLiveStream()) {

                        if (isNewBadHtml(pi.uri)) {

                            pendingItem = pi;
                            ShoutcastInfoTask shoutcast = new ShoutcastInfoTask(new Radio234046DialogListener(this, pi));
                            pendingTask = shoutcast;
                            shoutcast.execute(new String[]{pi.uri});

                        } else
                            showTrackInfo(pi, TrackInfo2.empty());
                    } else {
                        pendingItem = pi;
                        Radio234046TrackInfoCallback o = new Radio234046TrackInfoCallback(this, pi);

                        // Assets are opened under the playlist folder when it is set: folder
                        // "radio" and uri "a.mp3" give "radio/a.mp3". An IOException clears the
                        // pending state and posts a reset runnable for the item.
                        if (pi.isAsset()) {

                            AssetInfoTask asset = new AssetInfoTask(o);
                            pendingTask = asset;

                            try {
                                String key = pi.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    key = folder + "/" + key;
                                AssetFileDescriptor afd = getAssets().openFd(key);
                                asset.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio234046ResetRunnable(this, pi));
                                }
                            }

                        } else {
                            // Other non-live items are read over the network from their uri.
                            HttpInfoTask httpInfo = new HttpInfoTask(o);
                            pendingTask = httpInfo;
                            httpInfo.execute(new String[]{pi.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio234046ErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQ_RINGTONE:
                // The track comes from pendingTrackIndex set before the request; the pending
                // fields are cleared afterwards for every request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case PERM_REQ_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case PERM_REQ_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex   = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, a SAVED status a load with a 24-hour max age, and any other status nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio234046_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                reloadPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch is running; its presence makes onCreate load
        // with max age 0.
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);

        outState.putString(SHOUTCAST_TEXT, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept and saved.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }

        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        final String name         = statusText;
        outState.putString(KEY_STATUS_TEXT, name);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread from preferences on every start.
        PlayerType type    = PodcastPreferences.getPlayerType(this);
        playerType = type;

        // serviceBinding guards against a second bind before onServiceConnected arrives; the START
        // intent carries the player type extra.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "net.mivorio.dev260045.app804495.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            bindService(
                    startIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's return value, so a failed bind is retried on the next
        // onStart.
        if (!cacheBound)
            cacheBound = bindService(new Intent("net.mivorio.dev260045.app804495.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start and unregistered in onStop; the null checks
        // prevent a second registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver      = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver            = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver                = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // If the service is already held from a previous start, the UI is brought up to date
        // immediately.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Radio234046_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unbinds when bound or still binding. Both flags are reset, so the next onStart can bind
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound    = false;
            serviceBinding  = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress runnable may be posted on either view, so it is removed from both;
        // otherwise it would keep polling after the screen stops.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);
        stopProgressBlink();

        // Clearing these cached views makes the next updatePlaybackUi set the title again; the
        // seek bar is looked up anew when needed.
        trackTitleView = null;
        seekBar        = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleBarColor, int textColor) {

        // -1 means no title bar color; the text color is applied either way, where -1 again falls
        // back to the theme.
        if (titleBarColor != -1) {
            toolbarColor = titleBarColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one; the service is reassigned only if it had no list or
                // held that one.
                boolean shouldAssignPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio234046_PlaylistManager.getCurrentPlaylist();

                if (p != null) {

                    playlist = p;
                    // The saved repeat and shuffle preferences override whatever modes the loaded
                    // file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Saving right after loading writes the applied modes back to the JSON file.
                    savePlaylist();

                    if (shouldAssignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startProgressBlink();

                }

            } else if ("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or outdated saved playlist is rebuilt by expansion from the track
                // resources.
                reloadPlaylist();

            } else if ("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean shouldAssignPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio234046_PlaylistManager.getCurrentPlaylist();

                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (shouldAssignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // Expansion already saves because reloadPlaylist asked for it, so this branch only
                // hides the spinner.
                hideRefreshProgress();

            } else if ("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app804495.Radio234046.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status arrives as an enum name; valueOf throws on a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts about another playlist's playback are ignored, so this screen only
            // reflects its own list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED".equals(action)) {

                String stateName  = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the service's title and the pause button and resets progress
                    // to zero before any position arrives.
                    case Preparing:
                        AudioService svc = audioService;
                        if (svc != null)
                            setTrackTitle(svc.getNowPlayingText());
                        updatePlayControls(true);
                        stopProgressBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setNowTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopProgressBlink();

                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which also restarts the
                        // once-a-second position polling.
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopProgressBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so per-row indicators follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setNowTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);
                    setNowTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // text gives "" unless the title currently shows the placeholder; for example
                // "Song" with title "Song" gives "".
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app804495.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line in place of the track name.
                String message = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }

    }

    // Reconciles the cache state of every playlist entry with the files on disk and the current playback
    final class CacheSyncTask extends AsyncTask<Void, Object, Object> {

        /**
         * Set by the cache connection before execute; the background thread reads the playlist and
         * both services through it.
         */
        Radio234046 activity;

        @Override
        protected final Object doInBackground(Void... args) {

            Radio234046 activity = this.activity;
            Playlist h = activity.playlist;
            boolean more = false;

            if (h != null && activity.audioCacheService != null) {

                // Both policies are read once per run; without cache availability every downloaded
                // flag is cleared, because a file only counts when it is also on disk.
                boolean doKeepFile  = CachePolicy.isCacheAvailable();
                boolean doKeepQueue = CachePolicy.autoDownload();

                AudioService svc = activity.audioService;

                if (svc != null) {

                    boolean isThisPlaylist = h.matches(svc.getPlaylist());
                    // With another playlist playing, AudioItem.empty() stands in for the current
                    // item.
                    AudioItem currentItem = isThisPlaylist
                                          ? svc.getCurrentItem()
                                          : AudioItem.empty();
                    int count = h.size();

                    more = false;

                    for (int i = 0; i < count; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = h.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(uri);

                            // Downloaded flag and state are made consistent with the disk: a flag
                            // without a file is cleared, and a DOWNLOADED state without the flag
                            // either regains the flag or falls back to NONE.
                            if (cache.downloaded) {
                                if (!(doKeepFile && activity.isCachedOnDisk(cache.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    more = true;
                                }
                            } else {
                                if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doKeepFile && activity.isCachedOnDisk(cache.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    more = true;
                                }
                            }

                            CacheItem.CacheState state = cache.state;

                            // Queued items are restarted when auto download is on; items marked
                            // PLAYING or STREAMING that are not this playlist's current track
                            // become STOPPED.
                            if (doKeepQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isThisPlaylist || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    more = true;
                                }
                            }
                        }

                        // The current track's status is taken from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and left unchanged in any
                        // other state.
                        if (isThisPlaylist && isCurrent) {
                            CacheItem.CacheState state;
                            if (svc.isPlaying())
                                state = svc.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            else if (svc.isPaused())
                                state = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            activity.audioCacheService.setItemStatus(uri, state);
                            more = true;
                        }
                    }

                } else {

                    int count = h.size();

                    more = false;

                    for (int i = 0; i < count; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = h.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(uri);

                            if (cache.downloaded) {
                                if (!(doKeepFile && activity.isCachedOnDisk(cache.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    more = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (doKeepFile && activity.isCachedOnDisk(cache.fileName))
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                more = true;
                            }
                        }
                    }
                }

            }

            // more is true when any entry changed, which makes onPostExecute redraw the rows.
            return new Boolean(more);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // This is in the UI thread, so we can safely update activity UI
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
