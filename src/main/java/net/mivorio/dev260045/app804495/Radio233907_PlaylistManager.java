/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: queued Intents are
 * handled one at a time on a worker thread by onHandleIntent, which calls loadPlaylist,
 * savePlaylist or an inline expansion and reports each outcome through local broadcasts. Load,
 * expand and save record their PlaylistStatus both in a field and in private SharedPreferences, so
 * the static getStatus, isLoading, isExpanding and isSaving helpers can read progress without a
 * service instance. The static currentPlaylist is shared: a successful load or expansion replaces
 * it, and expand and save read it. Cancel requests skip the queue in onStartCommand and flag the
 * active loader or expander.
 */
package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app804495.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app804495.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app804495.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio233907_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the last status under the key "STATUS"; setStatus writes
     * it and getStatus reads it.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager";

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand; the other three request actions are handled in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts sent through LocalBroadcastManager; ERROR carries the current status name
     * plus whichever of filename and playlist id are known.
     */
    private static final String ACTION_BROADCAST_ERROR = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix than the actions, without the class segment.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the staleness limit used when a load Intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance and is shared with every caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Radio233907_PlaylistManager() {
        super("Radio233907_PlaylistManager");
    }

    /**
     * Matches the start of every ACTION_ constant, both requests and broadcasts.
     */
    public static String getActionPrefix() {
    	return "net.mivorio.dev260045.app804495.Radio233907.PlaylistManager.";
    }
    
    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so a saved
     * playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio233907_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Stores the new PlaylistLoader in the loader field so a cancel arriving meanwhile can flag
     * it. Returns null on cancel, failure, staleness or an exception, setting the matching status
     * in every case but cancel; on success it sets FRESH and notifies AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new PlaylistLoader();
        if (loader == null) return null;
        try {
            // The clock is read before loading, so the time spent reading the file does not count
            // toward the age.
            long curTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
            	// Loading was canceled.
                return playlist;
            }
            // A failed loader returns null with status set to ERROR_LOADING.
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
            // exceeds the limit and the result is STALE. A timestamp in the future gives a
            // negative age and is also stale. A maxAgeMillis of 0 skips the check.
            long ageMillis = curTimeMillis - loader.timestamp;
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);           
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);           
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted value, not a field, so callers without the service instance see the last
     * status any instance wrote. The result is UNKNOWN until the first setStatus, and a stored
     * string must be a PlaylistStatus constant name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expansion in progress
     * makes both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends whatever the status field holds, so callers must set the error status first. A null
     * filename or playlist id is left out of the message.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(ACTION_BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }
    
    /**
     * onHandleIntent also assigns the shared playlist directly after a successful load or
     * expansion.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a PlaylistLoader built around it. A null playlist or a null or
     * empty filename fails at once with ERROR_SAVING. An IOException leads to the same error
     * broadcast, and success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing loader lets a cancel reach the save, while onDestroy leaves it alone as long
        // as the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) return;
        boolean error = false;
        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so receivers that call getStatus see the final
            // state.
            setStatus(PlaylistStatus.SAVED);
            Intent message = new Intent();
            message.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            message.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(message);
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
    }
    
    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled unless a save is under way, which lets the
        // save finish. A running or pending expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();

        // A load needs a non-empty filename; without one the request ends as ERROR_LOADING.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any flag set by onStartCommand wins over the result, so a playlist returned just as
            // a cancel arrived is discarded. cancelled stays true for the rest of this instance,
            // so later loads in it end the same way.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent message = new Intent();
                    message.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers can fetch it
                    // with getCurrentPlaylist.
                    currentPlaylist = playlist;
                    message.putExtra(EXTRA_FILENAME, filename);
                    message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(message);
                }
            } else {
                // Without cancellation, a null result reports the status loadPlaylist left, such
                // as STALE, NOT_FOUND or ERROR_LOADING.
                Intent message = new Intent();
                message.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra(EXTRA_STATUS, status.name());
                message.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(message);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the current playlist, so a load must have succeeded first;
            // otherwise it ends as ERROR_EXPANDING with no ids.
            final Playlist origPlaylist = currentPlaylist;
            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String origPlaylistId = origPlaylist.id;
            // Each id must name a string-array resource; the four arrays give the expander its
            // paths, titles, descriptions and track types.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off. A missing filename does not, and the later
            // save then fails with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            
            Playlist newPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylist.id);
                return;
            } else {
                Resources r = getResources();
                if (r != null) {
                    expander = new PlaylistExpander(origPlaylist.id, origPlaylist.title);
                    if (expander != null) {
                        String[] realPaths = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        PlaylistExpander playlistExpander = expander;
                        // The metadata is copied so the expanded playlist keeps it.
                        playlistExpander.artist = origPlaylist.artist;
                        playlistExpander.album = origPlaylist.album;
                        playlistExpander.artwork = origPlaylist.artwork;
                        playlistExpander.genre = origPlaylist.genre;
                        Playlist playlist = playlistExpander.expand(realPaths, titles, descriptions, trackTypes).build();
                        newPlaylist = playlist;
                    }
                }
            }

            // onStartCommand or onDestroy can cancel the expander while expand runs, so its result
            // is dropped if that happened.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylistId);
                return;
            }
            
            // On success the status becomes EXPANDED, AudioService is told, currentPlaylist is
            // replaced and PLAYLIST_EXPANDED is sent. Only after that does the optional save run,
            // moving the status on to SAVED or ERROR_SAVING.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent message = new Intent();
                    message.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    message.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(message);
                }
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, origPlaylistId);
                return;
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the last load or expansion left in currentPlaylist; if nothing is
            // there, the result is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before its Intent is queued, so a
     * cancel takes effect while onHandleIntent is still busy with an earlier request. The cancel
     * Intent still goes to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

}
