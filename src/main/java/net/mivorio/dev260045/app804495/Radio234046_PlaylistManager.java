/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than the requested maximum age, and on
 * success makes it the static current playlist. An expand builds a new playlist from resource
 * string arrays with Playlist.PlaylistExpander, starting from the current playlist, and can save
 * it afterward; a save writes the current playlist to a file. Each step records its PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can query progress through
 * the static helpers. A cancel intent is handled as soon as it arrives, by flagging the service
 * and stopping the active loader or expander.
 */
package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio234046_PlaylistManager extends IntentService {

    private static final String PACKAGE_LC =
            "net.mivorio.dev260045.app804495.Radio234046.PlaylistManager";

    private static final String PACKAGE_UC =
            "net.mivorio.dev260045.app804495.PlaylistManager";

    private static final String ACTION_PREFIX = PACKAGE_LC + ".action.";

    private static final String BROADCAST_PREFIX = PACKAGE_LC + ".broadcast.";

    private static final String EXTRA_PREFIX = PACKAGE_UC + ".extra.";

    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String FILENAME = "FILENAME";

    private static final String PLAYLIST_ID = "PLAYLIST_ID";

    private static final String STATUS = "STATUS";

    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + STATUS;

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + FILENAME;

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + PLAYLIST_ID;

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so getCurrentPlaylist returns it across service instances; set after a successful
     * load or expand, and read as the source for expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Held in fields so a cancel arriving on the main thread can reach the job the worker thread
     * is running; a new loader replaces this one on every load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and checked by the load and expand branches; it stays set for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    public Radio234046_PlaylistManager() {
        super("Radio234046_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit; an intent without this extra
     * would instead get a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio234046_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long defaultMaxAge = 0L;

        intent.putExtra(MAX_AGE_MILLISECS, defaultMaxAge);
        return intent;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component with a Context whether or not the service is running; a status left from an
     * earlier run is reported as is.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    public static String getActionPrefix() {
        return PACKAGE_LC + ".";
    }


    private static final String PREFERENCES_NAME = PACKAGE_LC;


    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            final String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    /**
     * Updates the field first, then commits synchronously so a readStatus call made right after
     * sees the new value; broadcastError and broadcastNotLoaded copy the field, so callers set the
     * status before broadcasting.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;

        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS, newValue.name());
                editor.commit();
            }
        }
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * A pending or running loader is cancelled unless a save is in progress, because savePlaylist
     * reuses the loader field for writing; any active expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents are processed one at a time in arrival order; an action matching no branch, such
        // as a cancel intent passed on by onStartCommand, does nothing here.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;

                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // then carries no filename extra if the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading because a cancel on the main thread
                    // can mark the loader while load runs; a cancelled run reports
                    // CANCELLED_LOADING, replacing the ERROR_LOADING that loadPlaylist may have
                    // set.
                    boolean playlistCancelled =
                            (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());

                    if (cancelled || playlistCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers stale, missing and failed files; the NOT_LOADED
                        // broadcast carries whichever status loadPlaylist set, for example STALE
                        // or NOT_FOUND.
                        if (playlist != null) {
                            broadcastLoadedPlaylist(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static playlist, so a later setCurrentPlaylist call does not
                // change the source of this expansion.
                Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename gives !"".equals(null) == true, so the boolean
                    // extra decides, and savePlaylist then rejects the null name with
                    // ERROR_SAVING; an empty filename skips the save.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel received before this point ends the request with
                    // CANCELLED_EXPANDING, reporting the original playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander currentExpander = expander;
                                // The expander gets the original playlist's metadata before
                                // expand, so the expanded playlist keeps it.
                                currentExpander.artist = originalPlaylist.artist;
                                currentExpander.album = originalPlaylist.album;
                                currentExpander.artwork = originalPlaylist.artwork;
                                currentExpander.genre = originalPlaylist.genre;
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled from the main thread while expand ran takes precedence
                    // over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. broadcastExpandedPlaylist
                        // then makes it current, before the optional save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            broadcastExpandedPlaylist(playlist);
                        }

                        // Saving comes after the expanded broadcast, so listeners learn of the new
                        // playlist before the SAVED or error broadcast for the file.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at this moment; a null one yields
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread rather than in onHandleIntent, because the worker
            // thread is busy with the job being cancelled and would reach a queued cancel only
            // afterward.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service to stop; onDestroy then cancels any still-active loader or
                // expander once more.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, which queues it; onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns null and sets the status on each failure path, so onHandleIntent needs only the null
     * check plus its own cancellation test.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before loading, so the file's age is measured against the time the request
                // began.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with maxAge of one day (86,400,000 ms) and a timestamp two days old,
                // age is 172,800,000 ms and the result is STALE; a timestamp later than now makes
                // age negative and is also stale; maxAge 0 skips this test.
                final long age = now - loader.timestamp;

                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist result = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the fresh playlist here, before onHandleIntent broadcasts
                // it and makes it current.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
     * through a loader wrapping the playlist and sends PLAYLIST_SAVED only if save did not throw.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            Intent doneIntent = null;

            // Replaces the loader field, so a cancel acts on this save loader, while onDestroy
            // leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

            // doneIntent stays null when save threw, so one of SAVED or ERROR is sent, not both.
            if (doneIntent != null) {
                broadcastManager.sendBroadcast(doneIntent);
            }
        }
    }


    /**
     * Makes the loaded playlist current before sending, so receivers calling getCurrentPlaylist
     * get it.
     */
    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        Intent doneIntent = null;

        if (playlist != null) {
            doneIntent = new Intent();
            doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            doneIntent.putExtra(EXTRA_FILENAME, filename);
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        if (doneIntent != null) {
            broadcastManager.sendBroadcast(doneIntent);
        }
    }


    /**
     * Status comes from the field at send time; the filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent doneIntent = new Intent();

        doneIntent.setAction(BROADCAST_ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            doneIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(doneIntent);
    }


    private void broadcastExpandedPlaylist(Playlist playlist) {
        Intent doneIntent = null;

        if (playlist != null) {
            doneIntent = new Intent();
            doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        if (doneIntent != null) {
            broadcastManager.sendBroadcast(doneIntent);
        }
    }


    /**
     * Unlike broadcastError, adds the filename extra even when it is null.
     */
    private void broadcastNotLoaded(String filename) {
        final Intent doneIntent = new Intent();

        doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_STATUS, status.name());
        doneIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(doneIntent);
    }
}
