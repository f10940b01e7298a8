/*
 * An IntentService that loads, expands and saves one Playlist on its worker thread and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the LOAD, EXPAND and SAVE
 * actions. LOAD reads a file through PlaylistLoader and stores the result in the static
 * loadedPlaylist. EXPAND builds a new playlist from that one plus four string-array resources, and
 * SAVE writes loadedPlaylist to a file. Progress and results go through setStatus into both a
 * volatile field and SharedPreferences, so the static status helpers can answer from any
 * component, while CANCEL is caught in onStartCommand on the main thread to flag a loader or
 * expander that is still running.
 */
package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio233914_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives any one service instance. EXPAND and SAVE act on whatever
     * is stored here, and LOAD and EXPAND replace it on success. Other classes reach it through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Latest status of this instance, mirrored into SharedPreferences by setStatus. broadcastError
     * and the PLAYLIST_NOT_LOADED broadcast report this field, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread. Nothing here resets cancelled, so once it is true it
     * stays true for this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Builds a LOAD request for onHandleIntent. The max age is put as 0, which makes loadPlaylist
     * skip the staleness check; if the extra were absent, onHandleIntent would use 86400000 ms
     * instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        final Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.action.LOAD", null, context, Radio233914_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of this service's action and broadcast names. The extra keys use a different
     * prefix that lacks the Radio233914 segment.
     */
    public static String getPrefix()
    {
        return "net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.";
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
     * or failed. All but cancellation set a status here; the caller judges cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The start time is taken before loading, so ageMillis is measured up to when the
                // load began.
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A saved playlist older than the allowed age (or from the future) is stale
                    final long ageMillis = startTimeMillis - loader.timestamp;
                    // Worked example: with maxAgeMillis 86400000 and a timestamp 90000000 ms
                    // before the start, ageMillis is 90000000, so the playlist is STALE. A
                    // timestamp 5000 ms after the start gives -5000, which is also STALE. A
                    // maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        errorStatus = PlaylistStatus.STALE;
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled())
                {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (final FileNotFoundException e)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null)
                setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus for callers outside the service, and returns UNKNOWN
     * when nothing is stored. valueOf needs the stored text to be an exact PlaylistStatus name,
     * which setStatus provides by storing name().
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
            context.getSharedPreferences("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager",
            Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Reports the status field rather than a parameter, so callers run setStatus first. The file
     * name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName through a PlaylistLoader that wraps it. A null playlist, or a
     * null or empty name, fails at once. Success ends in SAVED plus a PLAYLIST_SAVED broadcast;
     * any failure ends in ERROR_SAVING plus an error broadcast that carries fileName.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        PlaylistStatus errorStatus = null;

        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field means a CANCEL now flags this save loader. onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    errorStatus = PlaylistStatus.ERROR_SAVING;
                }
            }
        }
        else
        {
            errorStatus = PlaylistStatus.ERROR_SAVING;
        }

        if (errorStatus != null)
        {
            setStatus(errorStatus);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory field and the shared preference together. commit writes synchronously,
     * so a getStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio233914_PlaylistManager()
    {
        super("Radio233914_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // On destroy, a loader is marked cancelled only when status is not SAVING. A pending or
        // running load is flagged this way, but a save is not.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports it while the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME");
                // Without this extra the age limit is 86400000 ms; createLoadIntent sends 0
                // instead.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                // This local status shadows the field. It is set only for outcomes decided here,
                // while the outcomes of loadPlaylist are kept in the field.
                PlaylistStatus status = null;
                Playlist playlist = null;

                if (fileName == null || "".equals(fileName))
                {
                    status = PlaylistStatus.ERROR_LOADING;
                }
                else
                {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading and overrides a loaded playlist. The
                    // result is dropped, loadedPlaylist keeps its old value, and CANCELLED_LOADING
                    // is broadcast as an error.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        status = PlaylistStatus.CANCELLED_LOADING;
                    }
                }

                if (status != null)
                {
                    setStatus(status);
                    broadcastError(fileName, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent newIntent = new Intent();
                        newIntent.setAction("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        newIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", fileName);
                        newIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
                else
                {
                    // Reached when loadPlaylist returned null without cancellation. The status
                    // field then holds what loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, and this broadcast reports it.
                    final Intent newIntent = new Intent();
                    newIntent.setAction("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS", this.status.name());
                    newIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            else if ("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist from an earlier LOAD, EXPAND or setLoadedPlaylist. With
                // none, it ends in ERROR_EXPANDING and an error broadcast that carries neither a
                // file name nor an id.
                final Playlist sourcePlaylist = loadedPlaylist;
                Playlist playlist = null;
                if (sourcePlaylist != null)
                {
                    final String playlistId = sourcePlaylist.id;
                    // All four resource ids default to 0, so the request must supply each one as
                    // the id of a string array that getStringArray can find.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing file name still passes this test.
                    // savePlaylist then rejects the name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived earlier skips expansion. The CANCELLED_EXPANDING
                    // status set here also keeps the ERROR_EXPANDING branch below from running.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.artist = sourcePlaylist.artist;
                                    expander.artwork = sourcePlaylist.artwork;
                                    expander.album = sourcePlaylist.album;
                                    expander.genre = sourcePlaylist.genre;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // An expander cancelled mid-run takes precedence over any playlist it
                    // produced.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which also goes into
                        // loadedPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            final Intent newIntent = new Intent();
                            newIntent.setAction("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in loadedPlaylist, so a
                            // later SAVE or EXPAND works on it.
                            loadedPlaylist = playlist;
                            newIntent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        // Saving runs after the EXPANDED broadcast on this same worker thread.
                        // Status therefore moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    final PlaylistStatus status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            }
            else if ("net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.action.SAVE".equals(action))
            {
                // The save acts on the static loadedPlaylist. If nothing has been loaded, expanded
                // or set, that is null, and savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, fileName);
            }
            else
            {
                final boolean cancel = "net.mivorio.dev260045.app804495.Radio233914.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
}
