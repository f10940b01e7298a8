/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through getStatus and
 * the is… helpers. A successful load or expansion fills a static cache, which ACTION_EXPAND and
 * ACTION_SAVE then read, so a load or setCachedPlaylist must come before them. ACTION_CANCEL is
 * acted on in onStartCommand on the calling thread, through volatile fields that point at the
 * running loader or expander.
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

public class Radio233842_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use this prefix, but extras use EXTRA_PREFIX, which lacks the
     * Radio233842 segment, so senders and receivers must use these constants rather than rebuild
     * the strings.
     */
    static final String PREFIX = "net.mivorio.dev260045.app804495.Radio233842." + "PlaylistManager" + ".";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app804495.Radio233842.PlaylistManager";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app804495.PlaylistManager.";
    /**
     * Key in the PREFS_NAME file that holds the name() of the last PlaylistStatus set.
     */
    private static final String STATUS_PREF = "STATUS";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * These four fields are written on the worker thread and read by onStartCommand and onDestroy
     * on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance for the life of the process; EXPAND and SAVE
     * read it.
     */
    private static Playlist cachedPlaylist;

    public Radio233842_PlaylistManager() {
        super("Radio233842_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
     * accepted; an intent without this extra gets one day instead.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Radio233842_PlaylistManager.ACTION_LOAD, null, context, Radio233842_PlaylistManager.class);
        intent.putExtra(Radio233842_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Radio233842_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader field also holds the saver during savePlaylist, so it is left unflagged while the
     * status is SAVING; a load or expansion is flagged as cancelled.
     */
    @Override
    public void onDestroy() {

        // Tell loader to stop.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Tell expander to stop.
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; the stored string is always
     * written by setStatus from name(), so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(Radio233842_PlaylistManager.STATUS_PREF)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Whatever is set here is the playlist that the next EXPAND or SAVE request works on.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so pollers see LOADING while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails at once; broadcastError adds the file name extra for
                // "" but omits it for null.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Was the service cancelled while we were running?
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            // The playlist is null but nothing was cancelled. EXTRA_STATUS says
                            // why: NOT_FOUND, STALE or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCachedPlaylist call during expansion cannot swap
                // the playlist midway.
                final Playlist playlistToExpand = cachedPlaylist;
                Playlist playlist = null;
                String playlistId;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // All four array ids are needed: a missing extra gives 0, which is not a valid
                    // resource id, so getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name (null) is not "" and passes this test; savePlaylist then
                    // rejects it and ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Was the service cancelled before we could start expanding?
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Album, artwork, artist and genre come from the cached playlist,
                                // so the expanded one keeps them.
                                expander.album = playlistToExpand.album;
                                expander.artwork = playlistToExpand.artwork;
                                expander.artist = playlistToExpand.artist;
                                expander.genre = playlistToExpand.genre;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // Was the service cancelled while we were running?
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        // We expanded the playlist OK.
                    } else if (playlist != null) {
                        // Status is set first so anything that polls getStatus while handling the
                        // callback or broadcast already sees EXPANDED; the broadcast also replaces
                        // the cached playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        // Save the expanded playlist.
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status to SAVED or ERROR_SAVING, so after an
                            // expand-and-save the stored status is never left at EXPANDED.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No cached playlist, so the error broadcast carries neither a file name nor a
                    // playlist id.
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the cached playlist; if nothing has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = cachedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh, else null with the status set to say why; the
     * local name shadows the static cache, which is filled later by broadcastPlaylistLoaded, not
     * here.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist cachedPlaylist = null;
        // A new loader per call, kept in the field so a cancel can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // If loading wasn't cancelled, check that playlist is not too old.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Cancelled or failed loads skip this block; a cancel returns null, status
                    // left at LOADING. For example, with maxAge = 86,400,000 and a timestamp two
                    // days old, timeAdded = 172,800,000, which is over the limit, so the result is
                    // STALE. A timestamp in the future gives a negative value and is also STALE.
                    long timeAdded = now - loader.timestamp;
                    // With maxAge 0 or below the whole test is false and any timestamp is
                    // accepted, which is what buildLoadIntent relies on.
                    if (!((maxAge > 0) && (timeAdded < 0 || timeAdded > maxAge))) {
                        cachedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, never stale or failed
                        // ones.
                        AudioService.onPlaylistLoaded(cachedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        cachedPlaylist = null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return cachedPlaylist;
    }


    /**
     * Succeeds only with a non-null playlist and a non-empty file name, then broadcasts
     * PLAYLIST_SAVED; bad input or an IOException from save ends in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean errorOccurred = false;
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            // Set again because the expand path calls this while the status is still EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a cancel from onStartCommand marks this saver too.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorOccurred = true;
                }
            }
        } else {
            errorOccurred = true;
        }

        // One exit for both bad input and a failed write, so each gets the same status and
        // broadcast.
        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Besides broadcasting, this is where a successful load fills the static cache used by EXPAND
     * and SAVE.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            cachedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            cachedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so every caller sets the status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * usually follows, and getStatus readers see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Tell loader to stop.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Tell expander to stop.
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
