/*
 * Shows a fixed radio playlist in a RecyclerView and plays it through a bound AudioService, with a
 * second bound AudioCacheService that tracks downloaded files. Playlists are built from resource
 * arrays, or loaded, expanded and saved by the Radio233849_PlaylistManager service, which hands
 * them over through its static last-playlist slot and reports back with local broadcasts. Each
 * bind and receiver is set up in onStart and torn down in onStop, so the screen follows the
 * service only while it is started. The playlist field, the audioService reference and the shuffle
 * and repeat modes kept in a shared preferences file are the state that ties the receivers, menus
 * and buttons together. Context menu rows set ringtone, notification or alarm sounds after
 * permission round trips, share a track, manage cached downloads or open a track-info lookup shown
 * through dialogs 3 and 2.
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

public class Radio233849 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * -1 means the name resource has not been looked up yet; onCreate fills it once, and the share
     * paths use it to build the fallback text when no track can be described.
     */
    int appNameId = -1;
    /**
     * Remembers which sound type (1, 2 or 3) is being set while permission requests and the system
     * settings screen are open; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this carries the playlist row index of the chosen track: the context menu
     * passes the row index in, and setRingtone later reads it as its itemIndex. -1 means nothing
     * is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Set when the player binding connects and cleared in onDestroy; nearly every use is guarded
     * by a null check because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown by the adapter. It can be replaced by the service's own playlist on connect,
     * or by a playlist handed over after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * One Toast is kept and its text replaced, so quick successive mode changes update a single
     * message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTheme; the control icons and the title and time texts are tinted
     * with this value.
     */
    private int themeColor = -536870913;
    /**
     * Recomputed from themeColor through the toolbar theme each time applyToolbarTheme runs.
     */
    private int tintColor = -536870913;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart does not bind a second time while a
     * connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * Holds bindService's return value, so it is true as soon as the bind is accepted, before
     * cacheConnection reports the connection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cachedPlaylistManager;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on groups 1 to 4.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the toolbar share action is kept in the options menu or removed.
     */
    private boolean shareActionEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is created on every cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The view fields below are looked up lazily with findViewById; onStop clears some of them so
     * the next access finds them again.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick; the tick applies the current value first, so the first tick
     * after start hides the time text.
     */
    private boolean textBlinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the activity, so posted work runs on the looper of the thread that built it;
     * track-info results and errors are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it is playing and writes the position into the seek
     * bar and time text. It reposts itself only while isPlaying is true, so the loop ends by
     * itself after a pause or stop; updateNowPlaying starts it again and onStop removes any
     * pending post from both views.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 from getPosition means the service has no position, which is shown as
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The loop is posted on the seek bar here, so onStop removes callbacks from
                    // both the seek bar and the time view to catch either case.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated and the loop is posted on
                    // timeCurrentView instead.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Swatch colour received in onToolbarSwatchReady and used as the music controls background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is removed; showRefreshProgress expands its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action stays in the options menu; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    private boolean progressWhenReady; // Used to turn on progress when loading playlist if refresh menu hasn't been created yet
    /**
     * Computed from the track type and file arrays. It picks the load path in onCreate, and gates
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Row to play once both the playlist and the service are available, read from the
     * AutoPlayTrack intent extra on a fresh start; -1 means none. Whichever of onServiceConnected
     * and setupAdapter sees both first consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of row 0 under the same conditions as autoPlayTrack; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Reconciles the activity's playlist with the service's when the player binding connects, then
     * runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's LocalBinder; the dereferenced service is checked for null
            // below before it is used.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // Title, time and buttons are refreshed first, from whatever the service is already
            // doing, before the playlists are reconciled.
            updateNowPlaying();

            // If the service is paused on this same playlist, the time starts blinking just as a
            // Paused broadcast would make it.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds a different non-empty playlist, which is left
                // alone; it holds one matching ours, which the activity adopts; or it holds none,
                // and ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist) == false) {
                        // Servicing is playing a different playlist, in which case we never replace it.
                    }
                    else {
                        // Service has playlist for same set of tracks (but with different attributes).
                        playlist = servicePlaylist;
                        // Adopting the service's object means both sides share one current index
                        // and play state, and the adapter must be pointed at it too.
                        audioService.playerType = 3;

                        // Autoplay is switched off whenever the activity adopts or hands over a
                        // playlist.
                        audioService.setAutoplay(false);

                        // Adapter is currently holding the Playlist that the Service previously
                        // had, make sure it gets updated.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // If service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                }

                // An explicit row from the intent wins over the generic pending flag; both are
                // cleared so the auto-play happens only once. playTrack still needs the adapter to
                // return an item for the row.
                if (autoPlayTrack >= 0) {
                    // If autoPlayTrack param was supplied from intent, play now and reset value and pending flag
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection, selects and merges the cache files and then starts a background sync of cache
     * records against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before this activity's own cache file is merged
            // in.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio233849_cache.dat");

            // The activity is assigned to the task before execute, because doInBackground reads
            // the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio233849.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bookkeeping is cleared; audioCacheService keeps its reference.
            cacheBound = false;
            cachedPlaylistManager = null;
        }
    };
    /**
     * The BlinkController runs this tick repeatedly while started. Callers that stop it also force
     * the time view visible, because the stop can land on a tick that left it hidden.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (textBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Inflated when dialog 2 is first created and filled by onPrepareDialog every time that dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and restored after
     * the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The row whose info is being fetched; non-null while the progress dialog (3) is waiting. It
     * is saved as a parcelable so a lookup survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile, since it is read and written from more than one thread. A live stream whose URL
     * equals this value is shown with empty info instead of being fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be on screen; both the OK button and a cancel clear it, and
     * onCreate treats it as a sign of recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set when the instance is retained across a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds the share text for one item. With a title, the album, artist and year that are
     * present are added in brackets: title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)". Remote items then get a space and their URI added. Without a title the URI alone
     * is used, and a null item leaves the text empty. The result always passes through the
     * listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            // Show the title first
            String title = item.title;

            // Album, artist and year are only looked at when a title exists; an untitled item
            // falls to the URI branch below.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Brackets appear only when at least one part exists, and the parts are joined by
                // ", " in album, artist, year order; a title alone has no brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo = title + " (";

                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", ";
                            listeningTo += artist;
                        }
                        if (hasYear) {
                            listeningTo += ", ";
                            listeningTo += year;
                        }
                    }
                    else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) {
                            listeningTo += ", ";
                            listeningTo += year;
                        }
                    }
                    else if (hasYear) {
                        listeningTo += year;
                    }

                    listeningTo += ")";
                }
                else {
                    listeningTo = title;
                }

                // Remote items also carry their address so the recipient can reach the stream.
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
            else {
                // Use URL if there's no title
                String url = item.uri;

                // Both a missing title and a missing URI leave the text empty before formatting.
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        // The assembled text is the format argument of the listening_to string resource.
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Tapping a row plays it through playTrack.
     */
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

    /**
     * Builds the per-row menu. Every entry's item id is the row position and its group id selects
     * the action, so onContextItemSelected reads the row back from getItemId. Menu.NONE is 0, so
     * the groups are 1 to 4 and 6.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an out-of-range row shows no menu at all.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            // No need to show a menu that will have no actions.
            return;
        }

        AudioItem item = playlist.getItem(position);

        // Track info is offered only when the row has an item; the header then shows its title,
        // otherwise a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs the device to report a phone type.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Receives the player service's local broadcasts for state, position, now-playing text, track
     * change and errors, all registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch below compares the action against one of the filter strings used in
            // onStart.
            String action = intent.getAction();

            // When the service is playing another playlist, none of these updates apply to this
            // screen's controls.
            if (isPlaybackActive() == false) {
                // All of these events have meaning only when playing out current playlist
                return;
            }

            if ("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name.
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 0);

                // Each state sets the title, the play and pause buttons, the time text and the
                // blinking of the time to match the service.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Playing ends any blink and forces the time visible, since the blink may have
                    // stopped on a hidden tick.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Keep title the same and just blink the time
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        // Clear title and time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no-track string.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and resets the progress to zero
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Also set track time
                        setTimeText("0:00");
                        break;
                }

                // Redraw the list rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Rows are redrawn after every state change so the list can mark the current row's
                // new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED".equals(action)) {
                // Service is posting play position updates
                if (seekBar != null) {
                    // The position comes in the SEEK_POSITION extra, defaulting to 0, and is shown
                    // in the same way as in progressUpdater.
                    int playPosition = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(playPosition);
                    setTimeText(TimeFormatter.format(playPosition));
                }
                else {
                    // Without a seek bar only the time text follows the position.
                    int playPosition = intent.getIntExtra("net.mivorio.dev260045.app804495.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(playPosition));
                }
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't show now playing text while stopped
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        // While stopped, new now-playing text is blanked unless the title
                        // currently shows the no-track string, in which case the new text is
                        // shown.
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("net.mivorio.dev260045.app804495.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // No-op
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions; both branches leave the screen
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No-op
            }
            else if ("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR".equals(action)) {
                // No-op
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expand, and an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action strings must match the filter built in onStart and the actions sent by
            // Radio233849_PlaylistManager.
            String action = intent.getAction();

            // The service check below runs before the playlist field is replaced, so it compares
            // the service's playlist with the old one; it is true when the service has no playlist
            // or its playlist matches the old one.
            if ("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Changes the adapter's dataset and reloads UI
                boolean isServicePlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                // Repeat comes from getRepeatMode() and shuffle from getPlaylistMode() on every
                // load and every expansion.
                Playlist.RepeatMode addedMode = getRepeatMode();
                // Both modes are read before the field is replaced, so when no shuffle preference
                // is stored, getPlaylistMode falls back to the old playlist's shuffle mode.
                Playlist.ShuffleMode addedShuffleMode = getPlaylistMode();
                // The loaded playlist is passed through the manager's static slot rather than
                // inside the broadcast; a null slot leaves everything unchanged.
                Playlist loadedPlaylist = Radio233849_PlaylistManager.getLastPlaylist();

                // The loaded playlist takes the stored modes, so preference changes win over what
                // was saved in the file.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = addedMode;
                    playlist.shuffleMode = addedShuffleMode;

                    // The service's current position is carried into the loaded playlist before
                    // the adapter shows it.
                    syncServicePlaylist(playlist);

                    // setupAdapter also restores the scroll position and may run a pending
                    // auto-play.
                    setupAdapter();
                    // The loaded playlist is written back with its new modes.
                    savePlaylist();

                    // When the service was on the old playlist or had none, it is given the new
                    // object again so its current index is recomputed against it.
                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist); // Reload to adjust current index
                        audioService.playerType = 3;
                    }

                    // Title, time and buttons are refreshed, and blinking resumes if the service
                    // is paused on this playlist.
                    updateNowPlaying();

                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Recreate the playlist from the default sources
                refreshPlaylist();
            }
            else if ("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Changes the adapter's dataset and reloads UI
                boolean isServicePlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode addedMode = getRepeatMode();
                Playlist.ShuffleMode addedShuffleMode = getPlaylistMode();
                // Handled like a loaded playlist, except that it is not saved here and the refresh
                // progress is hidden afterwards.
                Playlist expandedPlaylist = Radio233849_PlaylistManager.getLastPlaylist();

                // Overwrite old playlist with loaded one
                if (expandedPlaylist != null) {
                    // The expanded playlist takes the stored repeat and shuffle modes.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = addedMode;
                    playlist.shuffleMode = addedShuffleMode;

                    syncServicePlaylist(playlist);

                    // The adapter is reused if it exists and switched to the expanded playlist.
                    setupAdapter();

                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist); // Reload to adjust current index
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when no playlist came back.
                hideRefreshProgress();
                // Saving of the expanded playlist will be done in onStop
            }
            else if ("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No-op
            }
            else if ("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; valueOf throws if the name is unknown,
                // and a missing extra is skipped.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expand error changes the screen, by hiding the refresh progress.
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
     * Background pass that brings cache records in line with the files on disk and with the
     * player's current row; doInBackground returns a Boolean saying whether any record changed,
     * and onPostExecute redraws the list if so.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; doInBackground reads the playlist and both services through it on
         * the worker thread.
         */
        Radio233849 activity;

        /**
         * With the player bound, each tracked row is checked against its file and queue state, and
         * the current row takes its state from the player; without it, only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once, so a replacement during the pass is not seen until the
            // next sync.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing is synced without both a playlist and a bound cache service.
            if (playlist != null && activity.audioCacheService != null) {
                // When isCacheAvailable is false, every downloaded record counts as missing below;
                // when autoDownload is true, queued downloadable rows are started.
                boolean autoCache = CachePolicy.isCacheAvailable();
                boolean clearQueued = CachePolicy.autoDownload();

                // The player branch also marks the current row and moves stale playing rows back
                // to STOPPED.
                if (activity.audioService != null) {
                    // isPlaying here means the service is on this playlist, not that audio is
                    // running. When it is false, no row counts as current, because both uses of
                    // hasCurrent also require isPlaying.
                    boolean isPlaying = playlist.matches(activity.audioService.getPlaylist());
                    boolean hasCurrent;
                    // A placeholder item stands in when the service is on another playlist.
                    AudioItem current = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    String url;
                    boolean cachedState;
                    CacheItem cacheItem;
                    AudioItem item;

                    // The loop stops early once the task is cancelled, and null rows are skipped.
                    for (int i = 0; i < count && isCancelled() == false; ++i) {
                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        // hasCurrent marks the row the service is on, judged by
                        // AudioItem.isSameAs.
                        hasCurrent = item.isSameAs(current);

                        // Only rows the cache already tracks are checked against the disk.
                        if (activity.audioCacheService.isTracked(url)) {
                            cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A record marked downloaded keeps the mark only if caching is
                            // available and its file name is non-empty and exists; an empty file
                            // name, for example, clears the mark.
                            if (cacheItem.downloaded) {
                                // The same file test is repeated for the DOWNLOADED state below.
                                cachedState = (autoCache && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(cacheItem.fileName).exists());

                                // Only a cleared mark counts as a change here; a confirmed file
                                // changes nothing.
                                if (cachedState == false) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the mark either gains the mark or is
                                // reset to NONE, and both count as a change.
                                cachedState = (autoCache && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(cacheItem.fileName).exists());

                                // A file that exists makes the downloaded mark agree with the
                                // state.
                                if (cachedState) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                // Both outcomes of this branch count as a change.
                                changed = true;
                            }

                            // The state is read from the record fetched at the top of this row.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued rows are started only under the autoDownload policy, and only
                            // when they are downloadable and not a live stream.
                            if (clearQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                // Live streams are never downloaded.
                                if (item.isDownloadable() && item.source.isLiveStream() == false) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (isPlaying == false || hasCurrent == false)) {
                                // Return items that were playing before back to a more reasonable state
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                // A row left in PLAYING or STREAMING that is not the service's
                                // current row is moved back to STOPPED.
                                changed = true;
                            }
                        }

                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. This runs whether or not the cache
                        // already tracked the row.
                        if (isPlaying && hasCurrent) {
                            // isStreaming picks STREAMING over PLAYING for the current row.
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(url, ((activity.audioService.isStreaming())
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                // A paused service marks its current row PAUSED.
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No service - synchronize cache info based on cached file info only.
                    String url;
                    boolean cachedState;
                    CacheItem cacheItem;
                    AudioItem item;
                    int count = playlist.size();

                    // The same file checks as the player branch, without the queue and
                    // player-state steps.
                    for (int i = 0; i < count && isCancelled() == false; ++i) {
                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;

                        // Untracked rows are skipped.
                        if (activity.audioCacheService.isTracked(url)) {
                            cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A downloaded mark is cleared when caching is unavailable or the file
                            // is missing.
                            if (cacheItem.downloaded) {
                                cachedState = (autoCache && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(cacheItem.fileName).exists());

                                if (cachedState == false) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the mark gains the mark or is reset
                                // to NONE.
                                cachedState = (autoCache && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(cacheItem.fileName).exists());

                                if (cachedState) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag is boxed, and onPostExecute unboxes it again.
            return (Boolean) changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and only redraws when the pass was not cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Unboxing needs the Boolean that doInBackground returns.
            if (isCancelled() == false && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * One preferences file, shared by name, holds the shuffle and repeat modes; it is separate
     * from the activity's own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app804495.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode. An unknown stored name is treated like no name, and the
     * fallback order is the current playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        // A null preferences object is treated like a missing key.
        String modeName = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;

        // A bad name in the file is caught here, so it falls back instead of throwing.
        if (modeName != null) {
            try {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
            catch (IllegalArgumentException e) {
                mode = null;
            }
        }

        // The fallbacks apply only when the preference gave nothing usable.
        if (mode == null) {
            // The current playlist's mode wins over the service's.
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            // Default value
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Reads the stored repeat mode; a missing key gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        String modeName = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;

        // There is no catch here, so a stored name that is not a RepeatMode makes valueOf throw
        // IllegalArgumentException.
        if (modeName != null) {
            return Playlist.RepeatMode.valueOf(modeName);
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, stores it, and
     * shows the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service's playlist object is changed directly, which matters when it is a different
        // object from ours.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            // commit writes synchronously, so the mode is stored before this method returns.
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // The enum name is stored so getPlaylistMode can rebuild it with valueOf.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode through the service's setter, then to our playlist, then stores it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat goes through the service's own setter.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // The stored name is what getRepeatMode reads back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null and so stay silent; the indicator buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a bound service, and a null loaded playlist is ignored.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no service playlist, the loaded one is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.prepare();

                // The service playlist is compared with the activity's current playlist field, not
                // with the loaded one. When they are equal, only the play state is copied;
                // otherwise the current row is mapped into the loaded playlist.
                if (servicePlaylist.isEqual(playlist) == false) {
                    // A service on an unrelated set of tracks is left alone, and the loaded
                    // playlist is not handed to it.
                    if (servicePlaylist.matches(loadedPlaylist) == false) {
                        return;
                    }

                    // The service's index is reused only when the item at that index really is the
                    // service's current item.
                    int positionInAllTracks = servicePlaylist.getCurrentIndex();

                    // Otherwise the current item is looked up in the loaded playlist. If the
                    // service sits at index 2 but its current item is found at index 5 of the
                    // loaded list, the loaded list's current index becomes 5.
                    if (positionInAllTracks == -1 || AudioItem.areSame(servicePlaylist.getItem(positionInAllTracks), audioService.getCurrentItem()) == false) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // An exact item match is tried first.
                            positionInAllTracks = loadedPlaylist.indexOf(currentItem);

                            // A failed lookup returns -1 and falls back to the URI.
                            if (positionInAllTracks == -1) {
                                // Try URL in case titles/artwork are different
                                positionInAllTracks = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            // There is no current track
                            positionInAllTracks = -1;
                        }
                    }

                    // Set the new current track position in the loaded Playlist
                    if (loadedPlaylist.isValidIndex(positionInAllTracks)) {
                        // An index of -1 or out of range leaves the loaded playlist's own current
                        // index untouched.
                        loadedPlaylist.setCurrentIndex(positionInAllTracks);
                    }
                }

                // AudioService knows the current play state best
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, had this one, or matched the loaded
            // tracks.
            audioService.setPlaylist(loadedPlaylist);
            // Set every time a playlist is handed to the service, as elsewhere in this activity.
            audioService.playerType = 3;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. The player state and
     * current track are saved only when a playlist exists, and nothing is saved without a layout
     * manager. These go to the activity's own preferences, separate from getAudioPreferences.
     */
    private void savePreferences() {
        // Save list index
        if (layoutManager != null) {
            // The first fully visible row is what setupAdapter later scrolls back to.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // getPreferences is private to this activity, unlike getAudioPreferences.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The saved player state and current row come from the activity's
                        // playlist; the current row is -1 when there is none.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit is synchronous, so onPause returns only after the write.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service is on this playlist; otherwise play is
        // shown.
        boolean shouldShowPauseButton = (isPlaying && isPlaybackActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only while bound and while the service's playlist matches ours according to
     * Playlist.matches.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Reports whether this app may change system settings, which setting a ringtone needs.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before API 23 (M) this permission needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Verify we have permission
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Treats the device as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // getSystemService can return null, which the check below allows for.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Only an explicit no-phone type turns the ringtone options off.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Shows refresh progress, or defers it until onCreateOptionsMenu creates the menu item.
     */
    private void showRefreshProgress() {
        // The deferred flag is cleared once the progress is actually shown.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Hides the progress and always clears the deferred flag, so onCreateOptionsMenu will not show
     * it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Pulls title, time, buttons and the progress loop from the service; it does nothing unless
     * the service is on this playlist.
     */
    private void updateNowPlaying() {
        // audioService is checked here, and isPlaybackActive checks it again.
        if (audioService != null && isPlaybackActive()) {
            // Without a track only the time is reset; the buttons are still updated below.
            if (audioService.hasTrack()) {
                // The title is set only when the title view has not been looked up yet, as after
                // onStop or playTrack cleared it; setTrackTitle then finds the view, so later
                // calls skip this.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position, shown as 0:00.
                int time = audioService.getPosition();

                if (time != -1) {
                    setTimeText(TimeFormatter.format(time));
                }
                else {
                    setTimeText("0:00");
                }

                // The one-second loop is started only while playing and only when the time view
                // exists.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Button state follows the service's live playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to save the current playlist into the shared playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.action.SAVE", null,
                this, Radio233849_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233849_playlist.json");
        // The playlist goes into the manager's static slot before the service starts, because the
        // intent carries only the file name.
        Radio233849_PlaylistManager.setLastPlaylist(playlist);
        // The save result arrives later as a PLAYLIST_SAVED or ERROR broadcast.
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio233849_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the type name and adds a suffix: "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme checker reports the "material" theme.
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go straight to super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Successfully got permission to write settings
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    // With settings access granted, the pending request moves on to the storage
                    // permission step.
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                // Without the grant, the pending request is dropped.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // super runs for every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service as intents, while prev
     * and next either go to the service or just move the local index.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands our playlist to the service and starts it at the playlist's current index, or
        // at 0 with no playlist.
        if (id == R.id.play) {
            // Every control here except prev and next does nothing until the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The action string comes from the service, and the intent targets the bound
                // service's own class.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // A playlist's current index is -1 when nothing is selected.
                intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent regardless of which playlist the service is on.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist it moves itself; otherwise only the local index
            // moves and the rows are redrawn, so the next play starts from the new row.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                // Prep playlist state info for UI
                if (playlist != null) {
                    // The local move changes no audio.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                // Prep playlist state info for UI
                if (playlist != null) {
                    // advance uses the MANUAL reason, as if the user had skipped.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // With no playlist the stored mode is used; anything other than SEQUENTIAL switches
            // back to SEQUENTIAL.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // No playlist counts as repeat OFF.
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (currentMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * Handles the row menu. The item id is the row position from onCreateItemContextMenu and the
     * group id selects the action; groups that are handled return true even when their flag is off
     * or their inputs are missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is read as a playlist row.
        int index = item.getItemId();

        // Items with id -1 do not belong to a row and go to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 choose the sound type, and the same number is later used as the permission
        // request code.
        int groupId = item.getGroupId();

        switch (groupId) {
            // Setting a sound needs the write-settings grant first; setRingtoneWithPermission then
            // checks storage permission.
            case 1:
                if (ringtoneMenuEnabled) {
                    // Without the grant, the settings screen is offered and the flow resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        // Ask for WRITE_EXTERNAL_STORAGE, then do the save on callback
                        setRingtoneWithPermission(1, index);
                    }
                    else {
                        // The row index travels as the ringtone-type argument and ends up in
                        // pendingRingtoneType.
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // Ask for WRITE_EXTERNAL_STORAGE, then do the save on callback
                        setRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        // Ask for WRITE_EXTERNAL_STORAGE, then do the save on callback
                        setRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Share builds plain text with describeItem and hands it to a chooser-free
            // ACTION_SEND.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    // Missing playlists and missing rows show a toast instead of sharing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);

                            // An empty description falls back to the app's name.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info stores the row and shows the progress dialog; onPrepareDialog(3) starts
            // the actual fetch.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // The pending item must be set before showDialog, because onPrepareDialog
                        // reads it.
                        pendingTrackItem = audioItem;

                        // Fetch the track info while showing progress
                        showDialog(3);
                    }
                }

                // Returns true even when no playlist or row exists.
                return true;
            // Download-then-play: the play intent is wrapped in a PendingIntent and given to the
            // cache service, which fires it once the download finishes.
            case 11:
                // Download and then play by starting AudioService
                if (playlist != null) {
                    // Only downloadable rows that are not live streams qualify.
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && audioItem.source.isLiveStream() == false) {
                        // Each call takes fresh request codes. With flags 0, a PendingIntent equal
                        // in action and target to an earlier one, but with other extras, would
                        // otherwise be returned with the earlier extras.
                        int loadServiceRequestCode = RequestCodes.next();
                        Playlist originalPlaylist = playlist;
                        String title = audioItem.title;
                        // The PLAY action targets AudioService directly, since the bound reference
                        // may be missing.
                        Intent intent = new Intent("net.mivorio.dev260045.app804495.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);

                        if (originalPlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_ID", originalPlaylist.id);
                        }

                        intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_MANAGER_PREFIX", Radio233849_PlaylistManager.getActionPrefix());

                        // Explicitly add the title of the item
                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("net.mivorio.dev260045.app804495.extra.TITLE", title);
                        }

                        // A load intent for the playlist file is passed as a PendingIntent so the
                        // player can reload this playlist when it starts.
                        Intent activityLoadIntent = Radio233849_PlaylistManager.createLoadIntent(this, "Radio233849_playlist.json");
                        // The load PendingIntent takes its own fresh request code.
                        intent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), activityLoadIntent, 0));

                        // The play PendingIntent is what the cache service fires after the
                        // download.
                        PendingIntent startServiceIntent = PendingIntent.getService(this, loadServiceRequestCode, intent, 0);

                        if (startServiceIntent != null) {
                            // When bound, the cache service is called directly; otherwise it is
                            // started with a DOWNLOAD intent that carries the URI and the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        startServiceIntent);
                            }
                            else {
                                // Start cache service in background
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT", startServiceIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same eligibility test as download-then-play, without any
            // playback.
            case 12:
                // Download currently selected song
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && audioItem.source.isLiveStream() == false) {
                        // The bound cache service is used when present; otherwise a DOWNLOAD
                        // intent with autoplay off starts it.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            // Start cache service in background
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel an ongoing download for the currently selected track
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // The download is identified by the row's URI.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and this row is its
            // current one.
            case 16:
                // Pause if item is currently playing
                if (audioService != null && playlist != null) {
                    // playlist.isCurrentIndex ties the action to the service's current row.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop if item is currently playing
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset: on the current row the service is reset and the cached progress zeroed; on
            // any other row only the cached progress is zeroed, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean redraw = false;

                    // The current row also has its service state reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);

                        // The service resets before its cached progress is zeroed.
                        audioService.reset();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        redraw = true;
                    }
                    else {
                        // Other rows need the bound cache service to change anything.
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            redraw = true;
                        }
                    }

                    // Rows are redrawn only when a progress value was actually reset.
                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting a cached file uses the bound service or, failing that, a DELETE intent that
            // carries the URI.
            case 19:
                // Delete the cached file of the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // The bound cache service is preferred over starting it with an intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            // Start cache service in background
                            Intent intent = new Intent("net.mivorio.dev260045.app804495.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Groups not listed here go to super.
            default:
                // Pass up the call tree
                return super.onContextItemSelected(item);
        }

        // Every listed group reports the event as handled.
        return true;
    }

    /**
     * Sets up the screen in this order: toolbar, controls, button clicks, list, restored state,
     * auto-play extra, playlist load or build, volume stream, ad, display rotation and theme
     * colours. Services and receivers are left for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for every receiver registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio233849_activity_title);

        // The music controls stub is swapped for the radio controls layout.
        ViewStub contentStub = (ViewStub) findViewById(R.id.music_controls);
        if (contentStub != null) {
            // The layout must be set before inflate.
            contentStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking the stub's.
            contentStub.setInflatedId(View.NO_ID);

            View infStub = contentStub.inflate();
            if (infStub == null) {
                // Inflate didn't change the stub to a valid view - hide it
                contentStub.setVisibility(View.GONE);
            }
        }

        // The controls must be inflated before the buttons can be found and wired to onClick.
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

        // The list view is required; every later use of recyclerView relies on it being found
        // here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name id is looked up only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the activity is rebuilt with the track-info dialog showing or a lookup
        // pending; the playlist is then loaded with a max age of 0.
        boolean isAfterRotation = false;

        // Everything restored here was written in onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isAfterRotation = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending lookup survives recreation as a parcelable.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                isAfterRotation = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll key gives 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags let the menu and the refresh progress come back as they were.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for the trigger to auto-play a particular track from this activity
        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The pending flag always starts false here.
        autoPlayPending = false;

        // Load or build the playlist
        if (Radio233849_PlaylistManager.isLoading(this) == false) {
            // Reached when the manager is not already loading. Expandable playlists are loaded
            // from the saved file asynchronously; others are built at once from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio233849_track_types, R.array.Radio233849_track_files);

            // Expandable playlists also get the refresh action.
            if (playlistExpandable) {
                needRefresh = true;
                // A normal start accepts a saved file up to 86,400,000 ms (24 hours) old; after
                // recreation with track info, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !isAfterRotation ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, with the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path is used by refreshPlaylist.
                expander.path = "Radio233849/radio_playlist_804495_260045_233849";
                expander = expander.setTracks(this, R.array.Radio233849_track_files, R.array.Radio233849_track_titles, R.array.Radio233849_track_descriptions, R.array.Radio233849_track_types);
                expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id refreshPlaylist uses.
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                // The list appears at once, because no manager round trip is needed.
                setupAdapter();
            }
        }
        else {
            // When the manager is already busy, the result arrives by broadcast. On a fresh start
            // the expandable flags are computed here; after recreation the restored values stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio233849_track_types, R.array.Radio233849_track_files);
            }

            // An expand in progress shows the refresh progress, deferred if the menu does not
            // exist yet.
            if (Radio233849_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into the content ad layout; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read through the window manager.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Without a display the rotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the theme/text color
        applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows the track info and 3 is the indeterminate progress
     * dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Unknown ids go to super.
        switch (id) {
            // Dialog 2 is built once and its view kept in trackInfoView, which onPrepareDialog
            // fills each time it is shown.
            case 2:
                // Create the track info view
                LayoutInflater inflater = LayoutInflater.from(this);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // A null parent is passed because the dialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both the OK button and a cancel clear showingTrackInfo.
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // After this, saved state no longer reports the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Back or an outside touch clears the flag the same way as OK.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 waits for the lookup; cancelling it ends the lookup.
            case 3:
                // Create the progress dialog for track info
                ProgressDialog progress = new ProgressDialog(this);
                // Indeterminate, since the lookup reports no progress.
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling stops the task, drops the pending item and removes the dialog so a
                // later showDialog(3) builds it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, a cancel only closes the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            // removeDialog drops the cached instance, not just the visible window.
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            // Any other id is left to the base activity.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh actions, and shows
     * deferred refresh progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown on the toolbar with its icon; when sharing is off it is
        // removed.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for expandable playlists, and a deferred progress is
        // applied now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // progressWhenReady was set by showRefreshProgress before the menu existed, or was
            // restored from saved state.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            // The field is cleared so showRefreshProgress only sets the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // A base-class overload finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad again into the same layout after the base class's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; the unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        // The task is cancelled with interruption allowed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        // audioService is not cleared in onStop, only here.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items; items not marked handled go to super, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        // Shuffle items are not marked handled, so super is still asked about them after the mode
        // changes.
        switch (itemId) {
            // Refresh first saves the list position and then asks the manager to expand.
            case R.id.refresh:
                savePreferences();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Go to current track only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // The menu shuffle items change the mode without a toast.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items act only when a playlist exists.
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
            // Share prefers the service's now-playing text plus the URI for remote items, then the
            // playlist's current row, then the app name.
            case R.id.share: {
                String listeningTo = "";

                // The service is used whenever it has a track, whichever playlist it is on.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        // The no-track string is not shared as a title.
                        if (nowPlaying.equals(getString(R.string.no_track)) == false) {
                            listeningTo = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    // Remote items add their address after any title text.
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        // Append the URL to what may have already been a track title
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a playing service, the playlist's current row is described instead,
                    // when one is set.
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                // An empty text falls back to the app's name.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop sends the service's stop action and is marked handled even when not bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        // Unhandled items go to super.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // savePreferences writes the first visible row and, with a playlist, its state and current
        // index.
        savePreferences();
        // Each pause clears the retain flag.
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track-info fields, or for dialog 3 starts the lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            // Each section below is a heading, a line and a text view; all three are shown when
            // the value is non-empty and hidden with GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty title shows the no-title string.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream statistics and description follow the same
                // show-or-hide rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Only the description section restores the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the content height, so scrolling
                            // earlier could land short.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Without a pending item an error runnable is posted instead of starting a lookup.
            if (pendingTrackItem != null) {
                AudioItem trackItem = pendingTrackItem;

                // Live streams are looked up with ShoutcastInfoTask, assets with AssetInfoTask,
                // and other URIs with HttpInfoTask.
                if (trackItem.source.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml is not fetched again and is
                    // shown with empty info.
                    if (isNewUrl(trackItem.uri)) {
                        // A stream that was already marked in lastBadHtml skips the fetch.
                        pendingTrackItem = trackItem;

                        // The listener carries the activity and the item so the result can reach
                        // showTrackInfo.
                        Radio233849DialogListener shoutcastInfoCallback = new Radio233849DialogListener(this, trackItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastInfoCallback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        // A known URL goes straight to the dialog with empty info.
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                }
                else {
                    // Non-stream items keep the pending item set while their task runs.
                    pendingTrackItem = trackItem;

                    // Asset and HTTP lookups share one callback type.
                    TrackInfoCallback trackInfoCallback = new Radio233849TrackInfoCallback(this, trackItem);

                    // Asset items are read from the app's bundled assets through a file
                    // descriptor.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        metadataTask = assetTask;

                        try {
                            // The asset path is the item's URI, prefixed by the playlist folder
                            // when one is set.
                            String filename = trackItem.uri;

                            // With folder "radio" and URI "a.mp3" the asset opened is
                            // "radio/a.mp3"; an empty folder leaves the URI as it is.
                            if (playlist != null && playlist.folder != null && "".equals(playlist.folder) == false) {
                                filename = playlist.folder + "/" + filename;
                            }

                            // openFd throws an IOException, for example when the asset is missing,
                            // which is handled below.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // The lookup is abandoned and its state cleared.
                            e.printStackTrace();

                            // The task and item are cleared so a later request starts fresh.
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // The reset runnable is posted rather than run here, because
                                // onPrepareDialog is still inside the show of dialog 3.
                                handler.post(new Radio233849ResetRunnable(this, trackItem));
                            }
                        }
                    }
                    else {
                        // Anything else is fetched over HTTP.
                        HttpInfoTask httpTask = new HttpInfoTask(trackInfoCallback);
                        metadataTask = httpTask;
                        httpTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // Post the message asynchronously
                if (handler != null) {
                    // Posted rather than run here, because the dialog is still being prepared.
                    handler.post(new Radio233849ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request; codes 1 to 3 choose the sound type and
     * pendingRingtoneType holds the row to use.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A denied or empty result sets nothing.
        switch (requestCode) {
            // Code 1 sets the ringtone.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes go to super.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, whatever the code.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Coming back from another screen, an expandable playlist is brought up to date from the
     * manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed playlists have nothing to refresh.
        if (playlistExpandable) {
            AdHelper.refresh();

            // The manager's status is read without a broadcast round trip.
            PlaylistStatus status = Radio233849_PlaylistManager.readStatus(this);

            // EXPANDED leads to another expand; SAVED reloads the file with a 24-hour max age to
            // show the current track state; other statuses change nothing.
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload into UI to show the correct track state
                loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is keeping this instance's retained object; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup is saved only when one exists.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing; otherwise the key is left
        // out and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The field is updated as well, so onPrepareDialog can use it.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info fields are saved even when the dialog is closed.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The menu state is saved so refresh progress and the refresh action come back.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers for this started
     * period; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind that is already waiting for its connection is not repeated.
        if (serviceBound == false && serviceBindRequested == true) {
            // Binding already requested
        }
        else if (serviceBound == false) {
            // The flag is set before binding so a second onStart, or playTrack, does not bind
            // again.
            serviceBindRequested = true;

            // The START action and PLAYER_TYPE 3 go with the bind intent.
            Intent playerServiceIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
            playerServiceIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is true as soon as the bind is accepted.
        if (!cacheBound)
            cacheBound = bindService(new Intent("net.mivorio.dev260045.app804495.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered once per start, since onStop nulls them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app804495.broadcast.ERROR");
            // The filter includes CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone results are registered even though this screen does not act on them.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app804495.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results are registered here, so loads finished while stopped are not
        // delivered to this screen.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist, then cancels the sync task, unbinds both services, unregisters
     * the receivers and stops the time loop and blink.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Preferences and current track were saved in onPause
        if (playlistExpandable && Radio233849_PlaylistManager.isSaving(this) == false) {
            // The save is skipped while the manager is already saving.
            savePlaylist();
        }

        // The sync task is cancelled before the cache service it uses is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache binding is released only when bindService accepted it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A bind that never connected still registered the connection, so it is unbound as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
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

        // The progress loop may be posted on either view, so callbacks are removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The time is left visible after the blink stops.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // These views are cleared so they are looked up again, and updateNowPlaying sets the title
        // anew after the next start.
        trackTitleView = null;
        seekBar = null;

        // Progress is hidden and the deferred flag cleared.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 means no colour, which leaves the controls background unchanged; the theme
     * swatch is always passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeSwatch) {
        // The swatch is kept in toolbarColor and painted as the controls background.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout contentBar = (LinearLayout) findViewById(R.id.music_controls);

            if (contentBar != null) {
                contentBar.setBackgroundColor(toolbarColor);
            }
        }

        // applyToolbarTheme also treats -1 as no value.
        applyToolbarTheme(themeSwatch);
    }

    /**
     * Tints the controls. With -1 the colour is the toolbar theme's text colour when the attribute
     * resolves; if it does not, themeColor keeps its previous value.
     */
    private void applyToolbarTheme(int swatch) {
        // -1 means no swatch was given.
        if (swatch == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarThemeRes));
                themeColor = swatch;
            }
        }
        else {
            themeColor = swatch;
        }

        // tintColor starts from themeColor and is replaced by the theme's tint when the attribute
        // resolves.
        tintColor = themeColor;
        // The toolbar theme attribute is resolved again for the tint.
        int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeRes != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, toolbarThemeRes), themeColor);
        }

        // Tint the control icons and texts
        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            // SRC_IN keeps each icon's shape and replaces its colour.
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView status = (TextView) findViewById(R.id.track_title);

        if (status != null) {
            status.setTextColor(themeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);

        if (time != null) {
            time.setTextColor(themeColor);
        }

        icon = (ImageView) findViewById(R.id.stop);

        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Selects the audio_main layout for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the text and shows it when the title view exists.
     */
    private void setTrackTitle(String label) {
        // statusText is updated even when no view is found, so it is still saved and compared.
        statusText = label;

        // The view is looked up lazily, and updateNowPlaying treats a null view as a title not yet
        // shown.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(label);
        }
    }

    /**
     * Looks up the time view lazily and does nothing if the layout has none.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The single Toast is created on first use and reused afterwards.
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
     * Stores the pending request and sets the sound at once if storage permission is granted.
     * Otherwise it asks, with a rationale dialog when the platform suggests one, and the answer
     * comes back to onRequestPermissionsResult under the same code 1, 2 or 3.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int ringtoneType) {
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneType = ringtoneType;

        // A permission granted earlier needs no prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Permissions have previously been granted
            switch (permissionRequestCode) {
                // 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; the second
                // argument is the row.
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // A completed request clears the pending pair.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
        else {
            // The rationale dialog is shown when the platform suggests it, before the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener handles both buttons of the confirm dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused, so the result maps back to
                                // the same sound type.
                                ActivityCompat.requestPermissions(Radio233849.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending pair.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the dialog drops the pending pair too.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // Request permission from the user
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
            }
        }
    }

    /**
     * Stores the pending request and offers the system screen for changing settings; the answer
     * comes back to onActivityResult as code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // The confirm dialog sends both buttons to this listener.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened for this app's own package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app804495"));
                        // Code 50 is the request code onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The same callback receives BUTTON_POSITIVE or BUTTON_NEGATIVE, and back or an outside touch
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The OK and Cancel labels come from the platform's strings.
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Gives the label for a RingtoneManager type, used in the failure toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // The first value is replaced by every case that does not throw.
        int resId = net.mivorio.dev260045.app804495.R.string.ringtone;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = net.mivorio.dev260045.app804495.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = net.mivorio.dev260045.app804495.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = net.mivorio.dev260045.app804495.R.string.alarm_sound;
                break;
            default:
                // Any other type throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Sets the row's sound through SetRingtoneService once external storage is mounted, the row is
     * valid, it is not a live stream, and a ringtone is not wanted on a device without telephony;
     * each failure shows its own toast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // External storage must be in the MEDIA_MOUNTED state.
        String state = Environment.getExternalStorageState();

        // A read-only or absent storage shows the no-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // OK to write, external storage is available
            if (playlist != null) {
                // An invalid row yields null and the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;

                if (item != null) {
                    // Live streams cannot become a sound.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone on a device without telephony is refused; notification and
                        // alarm sounds are still allowed.
                        Toast.makeText(this, net.mivorio.dev260045.app804495.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set as ringtone/notification/alarm sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the type; its
                        // outcome comes back as a RINGTONE_SET or ERROR broadcast.
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // The sound is set in the service, off the UI path.
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, net.mivorio.dev260045.app804495.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, net.mivorio.dev260045.app804495.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The toast names the sound type through getRingtoneTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects a row and asks the service to play it, binding first if needed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index moves even when the service is missing, so the list still shows the
            // selection.
            playlist.setCurrentIndex(index);
        }

        // The adapter must exist, since the row's item is read from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        // Both an item and a bound service are needed; otherwise only the index changed.
        if (newItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoplay(false);

            // The intent targets the service's own class with its play action and the row index.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view makes updateNowPlaying set the title for the new track.
            trackTitleView = null;

            // When not yet bound, the play intent doubles as the bind intent, and the connection
            // callback then updates the screen.
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Update title, play icons and start update of track time
                updateNowPlaying();
            }
        }
    }

    /**
     * Creates the adapter or switches it to the current playlist, restores the scroll position,
     * and runs a pending auto-play when the service is bound.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and as both row listeners.
        if (recyclerView.getAdapter() == null) {
            // First call
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio233849));
        }
        else {
            // Reuse
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            // Later calls reuse the adapter and swap its playlist.
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list scroll position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        // The position saved by savePreferences is restored, or 0 when none is stored.
        if (preferences != null) {
            // scrollToPosition only brings the row into view.
            int listIndex = preferences.getInt("listIndex", 0);

            // This scrolls the position to be located at the top of the view (if possible)
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle pending auto-play
        if (playlist != null && audioService != null) {
            // An explicit row plays only when the service is stopped, or paused on another
            // playlist. If it is paused on this playlist, the row is not played, and autoPlayTrack
            // is cleared anyway.
            if (autoPlayTrack >= 0) {
                // If autoPlayTrack param was supplied from intent, play now and reset value and pending flag
                boolean isRelevantPlaylist = (playlist.matches(audioService.getPlaylist()));

                // A service playing anything keeps playing.
                if (audioService.isStopped() || (audioService.isPaused() && isRelevantPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is cleared whether or not it played.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // The generic request uses the same test as an explicit row, for row 0.
                boolean isRelevantPlaylist = (playlist.matches(audioService.getPlaylist()));

                // Row 0 plays under the same conditions.
                if (audioService.isStopped() || (audioService.isPaused() && isRelevantPlaylist == false)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, autoPlayPending is left as it is.
                return;
            }

            // The pending flag is cleared after either path.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to expand the track arrays into a full playlist, save it, and
     * report back through PlaylistManagerReceiver.
     */
    private void refreshPlaylist() {
        // Ask the PlaylistManager to expand the playlist; PlaylistManagerReceiver handles the result
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio233849_PlaylistManager.class);
        // The base playlist takes the path, fill mode, stored modes and id, but unlike onCreate
        // there is no setTracks call; the track arrays travel as resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio233849/radio_playlist_804495_260045_233849";
        expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        // The base playlist goes into the manager's static slot, which the receiver reads again
        // when the expand finishes.
        Radio233849_PlaylistManager.setLastPlaylist(expander.build());

        // The resource ids point at the same arrays used to build the playlist in onCreate.
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio233849_track_files);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio233849_track_titles);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio233849_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio233849_track_types);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233849_playlist.json");
        // The manager also saves after expanding, which is why the receiver's EXPANDED branch does
        // not save.
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context is used for the intent.
        startService(intent);

        // Progress shows until an EXPANDED or expand-ERROR broadcast hides it.
        showRefreshProgress();
    }

    /**
     * A null URL is never new, and a URL equal to lastBadHtml is not new.
     */
    private boolean isNewUrl(String url) {
        // equals is called on url, so a null lastBadHtml never matches a non-null URL.
        return (url != null && url.equals(lastBadHtml) == false);
    }

    /**
     * The track-info helpers' step after removeDialog(3): the lookup is over, so its task and
     * pending item are cleared, as showTrackInfo does.
     */
    void cancelTrackInfoTask() {
        // The same two fields are cleared as at the start of showTrackInfo.
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * The helpers' step after the fields are filled: the new dialog starts at the top.
     */
    void updateTrackInfoViews() {
        // Resetting here makes the next dialog open at the top.
        trackInfoScrollY = 0;
    }

    /**
     * The helpers' step before showDialog(2); the fields are all dialog 2 needs.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
     * fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task and item are cleared before the post, so a rotation in between saves no pending
        // lookup.
        metadataTask = null;
        pendingTrackItem = null;

        // Post the message asynchronously
        if (handler != null) {
            // The dialog work is posted to the handler's thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so a later lookup builds
                    // it again.
                    removeDialog(3);

                    String shoutcastString = "";

                    // TrackInfo2.empty() is compared by reference.
                    if (info != null && info != TrackInfo2.empty()) {
                        // The platform line separator joins the title lines and the statistics
                        // lines.
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title goes under the station title after a blank line:
                        // "Jazz" and "Tune" give "Jazz", an empty line, then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        StringBuilder builder = new StringBuilder();
                        // A non-zero status shows online, zero shows offline, followed by the
                        // current and unique listeners, the peak, the maximum and the bitrate, one
                        // per line.
                        builder.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcastString = builder.toString();
                    }
                    else {
                        // Without info, only the item's title is shown.
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are always blank for this dialog; the description
                    // comes from the item.
                    trackInfoShoutcast = shoutcastString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The item's description fills the description section.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag makes onPrepareDialog fill the view and lets the dialog state
                    // survive recreation.
                    showingTrackInfo = true;

                    // onPrepareDialog(2) fills the view from these fields.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than the given age; the
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.action.LOAD", null,
                this, Radio233849_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233849_playlist.json");
        // The age limit is sent to the manager in milliseconds.
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The load runs in the manager service, and the list stays as it is until its broadcast
        // arrives.
        startService(intent);
    }
}
