/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and saves a PlaylistStatus to private shared
 * preferences, where other components can poll it through readStatus and the is* helpers. A load
 * reads a named file through a PlaylistLoader, treats it as STALE when it is older than the
 * requested age, and keeps the result in the process-wide lastPlaylist. Expand and save both work
 * on that stored playlist, so a load or setLastPlaylist must come first. Cancellation arrives
 * through onStartCommand on the main thread, which sets volatile fields that the worker checks
 * after its loader or expander returns.
 */
package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for managing Playlist loading.
 */
public class Radio233849_PlaylistManager  extends IntentService {

    /**
     * Action strings are built from getActionPrefix when the class is initialised, so all actions
     * share one prefix; onHandleIntent and onStartCommand compare against them with equals.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Parameters for ACTION_EXPAND
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Parameter for ACTION_LOAD
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Broadcast intents
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Parameters shared by actions and broadcast intents
    static final String EXTRA_FILENAME = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME";
    /**
     * Broadcasts carry status.name() under this key, so receivers can tell, for example, NOT_FOUND
     * from STALE without reading preferences.
     */
    static final String EXTRA_STATUS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The preferences file that setStatus writes and readStatus reads; it holds a single key,
     * "STATUS".
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app804495.Radio233849.PlaylistManager";

    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this LocalBroadcastManager, so only
        // receivers registered in the same process see them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
     * check; a load intent without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio233849_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app804495.Radio233849.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives any single service instance and is shared with callers of
     * getLastPlaylist and setLastPlaylist in the same process; expand and save both read it.
     */
    private static Playlist lastPlaylist;
    /**
     * Holds either the loader of a running load or the one that savePlaylist creates to write a
     * file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never cleared on this instance, so every later load or expand
     * this instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    public Radio233849_PlaylistManager() {
        super("Radio233849_PlaylistManager");
    }

    @Override
    public void onDestroy() {
        // Cancel loading but don't cancel saving
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist stores its writer in the same loader field, so the status check above
            // is the only thing that keeps a save in progress from being marked cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Every error broadcast carries the current status name, so callers set the status first.
     * Filename and playlist id are added only when non-null, so receivers must expect either to be
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while onHandleIntent would see it only after the current request
        // finishes; the volatile fields let the worker notice the change.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel loading or expansion of playlist
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to the superclass, so it is queued and later reaches
        // onHandleIntent, where nothing happens for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the max age defaults to one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // Null and empty names both fail without creating a loader; when the name was
                // null, the error broadcast has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes precedence over a result: even a non-null playlist is
                    // dropped if the flag was set or either worker was cancelled meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Loaded playlist successfully
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getLastPlaylist sees the new playlist.
                            setLastPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Failed to load playlist
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the static field, so a setLastPlaylist call from elsewhere
                // cannot swap the playlist partway through this branch.
                final Playlist lastPlaylist = Radio233849_PlaylistManager.lastPlaylist;
                if (lastPlaylist != null) {
                    String id = lastPlaylist.id;
                    Playlist newPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a non-empty name; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived while this
                    // intent waited in the queue skips the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    } else if (lastPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descrs = resources.getStringArray(descrsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Id and title go to the constructor and these four fields are
                                // copied from the last playlist, while files, titles, descriptions
                                // and track types come from the resource arrays.
                                expander.artist = lastPlaylist.artist;
                                expander.artwork = lastPlaylist.artwork;
                                expander.album = lastPlaylist.album;
                                expander.genre = lastPlaylist.genre;
                                newPlaylist = expander.expand(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy can arrive during expand, so the
                    // result is thrown away here even when newPlaylist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the new playlist before the broadcast
                        // and before lastPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist means a later ACTION_SAVE writes the expanded
                            // playlist rather than the loaded one.
                            setLastPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED before any saved or error broadcast from the save.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds at this moment; with no earlier load or expand
                // it is null, and savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    static void setLastPlaylist(Playlist lastPlaylist) {
        Radio233849_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Writes the file through a PlaylistLoader built around the playlist and stores that loader in
     * the loader field. On success it returns early after the saved broadcast; a rejected argument
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            final Playlist.PlaylistLoader finalLoader = loader;
            if (finalLoader == null) {
                return;
            }
            try {
                finalLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the load succeeds, is not cancelled and passes the age test;
     * otherwise it returns null and the status says why. A cancelled load that did not fail leaves
     * the status at LOADING, and onHandleIntent then replaces it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader finalLoader = loader;
        if (finalLoader != null) {
            try {
                // Taken before load so that time spent reading does not count toward the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();
                finalLoader.load(this, filename);
                if (finalLoader.isCancelled() || finalLoader.hasFailed()) {
                    if (finalLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long itemAgeMillis = nowMillis - finalLoader.timestamp;
                // The age test applies only when maxAgeMilliSecs is positive. With one day
                // allowed, a file stamped 90,000,000 ms ago is STALE, and a timestamp in the
                // future gives a negative age and is STALE too.
                if (maxAgeMilliSecs > 0L && (itemAgeMillis < 0L || itemAgeMillis > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = finalLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only fresh playlists reach the audio service; a stale one is never built
                    // from the loader.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates both the field and the preferences copy. commit writes synchronously, so a
     * readStatus call made after this returns sees the new value. Mode 0 is Context.MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Falls back to UNKNOWN when the key is absent; a stored string that is not a
            // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving here, while isExpanding matches EXPANDING alone.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
