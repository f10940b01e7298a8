/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome through local broadcasts. LOAD reads a saved playlist
 * through Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist
 * to a file. The static currentPlaylist links the jobs: a successful load or expand replaces it,
 * and expand and save read it, so a playlist must be loaded or set before either runs. Each status
 * change is persisted to shared preferences so the static helpers can query progress without a
 * service instance, while CANCEL is acted on in onStartCommand before the intent is queued.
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

public class Radio233900_PlaylistManager extends IntentService {

    /**
     * Written by onHandleIntent on the worker thread and cancelled from onStartCommand and
     * onDestroy on the main thread, hence volatile; a new loader or expander replaces the previous
     * one for each job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the latest status; setStatus also persists it so getStatus can read it
     * statically, and error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances and static callers; set by a successful load or expand or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND branches
     * between their steps.
     */
    private volatile boolean cancelled;

    public Radio233900_PlaylistManager() {
        super("Radio233900_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with max age 0, so the saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(LOAD, null, ctx, Radio233900_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.";
    }

    /**
     * Returns the saved playlist, or null when it is missing, unreadable, cancelled or too old,
     * after setting the matching status; on success it also sets FRESH and notifies AudioService
     * before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // Returns null; a cancel leaves the status as LOADING, which the caller set.
                if (loader.isCancelled() || loader.hasFailed()) return p;
                long age = now - loader.timestamp;
		
		// A max age of 0 or less means any saved playlist is accepted
		if (maxAgeMillis > 0) {
                    // A negative age, meaning a timestamp later than now, is treated like an old
                    // one; with a max age of 86,400,000, a playlist saved 90,000,000 ms ago is
                    // older than allowed and gives STALE.
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                p = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException e) {
                // Kept apart from other IO errors so the not-loaded broadcast can report
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the status last persisted by setStatus, returning UNKNOWN when none is stored; the
     * stored string must be a PlaylistStatus name, since valueOf throws on any other value.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sends an ERROR broadcast whose STATUS extra is the current status name, so receivers can
     * tell which step failed; callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING with an ERROR broadcast; only a completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously, so the stored status is current before the job
     * continues and getStatus callers see it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report UNKNOWN until some job has set a
     * status.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    // ================================================================================
    // Lifecycle
    // ================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result broadcast from this service goes through this local manager, so only
        // receivers inside the app process get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled; any pending or running expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (LOAD.equals(action)) {
                // Set before validation so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // When the extra is absent the max age defaults to 86,400,000 ms.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAge);

                // Checked after loading so a cancel that arrived mid-load takes precedence even if
                // a playlist came back, and currentPlaylist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {
					if (p != null) {
						Intent bcast = new Intent();
						bcast.setAction(PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so later EXPAND and SAVE jobs work on the
						// newly loaded playlist.
						currentPlaylist = p;
						bcast.putExtra(FILENAME, filename);
						bcast.putExtra(PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(bcast);
					}
                } else {
                    Intent bcast = new Intent();
                    bcast.setAction(Radio233900_PlaylistManager.PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    bcast.putExtra(Radio233900_PlaylistManager.STATUS, status.name());
                    bcast.putExtra(Radio233900_PlaylistManager.FILENAME, filename);
                    broadcastManager.sendBroadcast(bcast);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                // Kept so error broadcasts name the playlist being expanded, even after p is
                // cleared.
                String oldPlaylistId = p.id;

                // All four extras must name string-array resources, since each id is passed
                // straight to Resources.getStringArray.
                int filesId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // An empty filename disables saving; a null filename still honours the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean doSave = "".equals(filename)
                        ? false
                        : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Resources r;
                Playlist expandedPl = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, p.id);
                    p = null;
                    return;
                }

                if (p != null) {
                    r = getResources();
                    if (r != null) {
                        // The expander takes the source playlist's id and title, and the lines
                        // below copy its artist, artwork, album and genre, so only the track
                        // arrays come from resources.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander != null) {
                            files = r.getStringArray(filesId);
                            titles = r.getStringArray(titlesId);
                            descriptions = r.getStringArray(descriptionsId);
                            trackTypes = r.getStringArray(trackTypesId);
                            expander.artist = p.artist;
                            expander.artwork = p.artwork;
                            expander.album = p.album;
                            expander.genre = p.genre;
                            expandedPl = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrived during expansion returns here, before currentPlaylist is
                // replaced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, oldPlaylistId);
                    return;
                }

                if (p != null) {
                    if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPl);

                        if (expandedPl != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so
                            // receivers calling getCurrentPlaylist see it.
                            currentPlaylist = expandedPl;
                            bcast.putExtra(PLAYLIST_ID, expandedPl.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                        if (doSave) {
                            // Saving runs after the broadcast in the same job, moving the status
                            // on from EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPl, filename);
                        }
                        return;
                    }
                }

                // Reached when no expanded playlist was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, oldPlaylistId);
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel reaches the running
            // job at once instead of waiting behind it; the CANCEL intent is still queued and does
            // nothing in onHandleIntent.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Private, so code outside this class can build intents only through createLoadIntent.
     */
    private static final String LOAD = "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.action.LOAD";
    private static final String EXPAND = "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.action.EXPAND";
    private static final String SAVE = "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.action.SAVE";
    private static final String CANCEL = "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.action.CANCEL";
    private static final String ERROR = "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app804495.Radio233900.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String FILENAME = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "net.mivorio.dev260045.app804495.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "net.mivorio.dev260045.app804495.PlaylistManager.extra.PLAYLIST_ID";
}
