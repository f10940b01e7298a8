/*
 * Shows one radio station list in a RecyclerView, plays a tapped row through the bound
 * AudioService, and offers a Track info dialog per row. The list comes from
 * Radio233900_PlaylistManager: onCreate asks it to load a cached json file. The local broadcast
 * receiver registered in onStart then either asks it to expand the list from resource arrays or
 * takes its current playlist and refreshes the adapter. Track info uses two managed dialogs: the
 * context item stores trackInfoItem and shows progress dialog 3, whose onPrepareDialog starts a
 * lookup chosen by the item's source, and the result fills the trackInfo fields that dialog 2
 * displays. Those fields, showingTrackInfo and lastBadHtml are kept across recreation through the
 * instance state bundle.
 */
package net.mivorio.dev260045.app804495;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Radio 233900: its station list through Radio233900_PlaylistManager, a tap plays the station
 * through AudioService, and a row's Track info runs the lookup through this screen's helpers
 * (Radio233900DialogListener, Radio233900TrackInfoCallback, Radio233900ResetRunnable and
 * Radio233900ErrorRunnable).
 */
public class Radio233900 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance; only isParentReachable reads it.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    /**
     * Obtained in onCreate, which must run before onStart registers the receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inner class, so it writes the enclosing activity's playlist and adapter directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When the manager reports that no list was loaded, the screen asks it to build one
            // from resource arrays; the result arrives again through this receiver.
            if ((Radio233900_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                expandPlaylist();
            }
            else
            {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the list now.
                Playlist current = Radio233900_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen's list and adapter as they were.
                if (current != null)
                {
                    playlist = current;
                    refreshList();
                }
            }
        }
    }

    /**
     * Non-null exactly while registered: onStart registers only when it is null, and onStop
     * unregisters and clears it, so the receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder on connection and cleared in onDestroy; playTrack does nothing while it
     * is null.
     */
    private AudioService audioService;
    /**
     * True only after the connection callback has run.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind again while a connection is
     * still pending.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is this app's LocalBinder, whose serviceReference yields the AudioService
            // instance.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Inflated when dialog 2 is created and read by onPrepareDialog and showSection; it stays null
     * until then.
     */
    private View trackInfoView;
    /**
     * Set just before dialog 2 is shown and cleared by its OK button or by cancelling;
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset restored in the description's scroll view; each new live-stream result
     * resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose lookup is pending: set before dialog 3 is shown and cleared when the lookup
     * ends, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write from another thread is seen here. A live stream whose uri equals this
     * value is shown without asking its server.
     */
    volatile String lastBadHtml;

    /**
     * Null until the first playlist broadcast, so the handlers check it before use.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    /**
     * Created with the activity, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * One day's max age (86,400,000 ms); the receiver answers PLAYLIST_NOT_LOADED by expanding.
     */
    private void loadPlaylist()
    {
        // An explicit intent to the manager service; its answer comes back later as one of the
        // broadcasts the receiver listens for.
        Intent intent = new Intent(Radio233900_PlaylistManager.getPrefix() + "action.LOAD", null, this, Radio233900_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233900_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
        startService(intent);
    }

    /**
     * The manager expands the list it holds, so this screen's template is set first; the result
     * comes back as PLAYLIST_EXPANDED and is saved to the same json file.
     */
    private void expandPlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio233900/radio_playlist_804495_260045_233900";
        expander.playlistId = this.getClass().getName();
        Radio233900_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Radio233900_PlaylistManager.getPrefix() + "action.EXPAND", null, getApplicationContext(), Radio233900_PlaylistManager.class);
        // The four resource arrays are passed by id for the service to read: files, titles,
        // descriptions and track types.
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio233900_track_files);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio233900_track_titles);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio233900_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio233900_track_types);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233900_playlist.json");
        // With this flag and the same file name as loadPlaylist, the next load can find the
        // expanded list.
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void refreshList()
    {
        // The adapter is built once, with this activity as context and both listeners. Later lists
        // are swapped in with setPlaylist, so the recycler keeps its adapter.
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio233900, false));
        else
            ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
    }

    /**
     * The service gets this list pointing at position, then a PLAY for it.
     */
    private void playTrack(int position)
    {
        // A tap does nothing when there is no list yet, the position has no item, or the service
        // is not bound.
        if (playlist == null || playlist.getItem(position) == null || audioService == null)
            return;

        // The current index is set before the list is handed over, so the service receives it
        // already pointing at this row.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        // Player type 3 matches the PLAYER_TYPE extra sent with the bind intent in onStart.
        audioService.playerType = 3;
        audioService.setAutoplay(false);

        // The PLAY intent goes to the bound service's own class and carries the same position that
        // was set as the current index.
        Intent messageIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", position);
        startService(messageIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fetched before anything else, because onStart needs it for the receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio233900_activity_title);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout when only the rows change.
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // These keys must match onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key is absent, which happens whenever no lookup
            // was pending at save time.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        // A load or expansion already running delivers the list through its broadcast.
        if (!Radio233900_PlaylistManager.isLoadingOrExpanding(this))
            loadPlaylist();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is pending, so a restored screen has a non-null
        // trackInfoItem only in that case.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // Saved even when null; onCreate reads it back under the same key.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent messageIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
            messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            bindService(messageIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (playlistReceiver == null)
        {
            String prefix = Radio233900_PlaylistManager.getPrefix() + "broadcast.";
            // The filter takes the three playlist broadcasts plus the default category.
            IntentFilter playlistIntentFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            playlistIntentFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(prefix + "PLAYLIST_EXPANDED");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // bindRequested also covers a bind whose connection has not arrived yet, so the unbind
        // happens even before serviceBound is set.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // The running lookup is cancelled and its reference dropped before the activity is torn
        // down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; playTrack does the remaining range checks.
        if (position >= 0)
            playTrack(position);
    }

    /**
     * Group 6 is Track info; the item id carries the list position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // With no list, or no item at this position, the menu gets no entries.
        AudioItem audioItem = playlist != null ? playlist.getItem(pos) : null;
        if (audioItem == null)
            return;

        // The header shows the row's title above the single Track info entry.
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The position is checked again against the current list, so a list replaced meanwhile
        // with fewer items falls through to the superclass.
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null)
        {
            // Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for trackInfoItem.
            trackInfoItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // Dialog 2 is created once and reused while it is cached; its view is kept so each
                // onPrepareDialog can refill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a later prepare does not
                                // refill the closed dialog.
                                Radio233900.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio233900.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate: the lookup reports no progress, only its end.
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup, so the next showDialog(3) starts a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A cancel that comes after the lookup has ended finds infoTask already
                        // null and does nothing.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog drops it from the cache, so the next
                            // showDialog(3) creates it anew and prepares a fresh lookup.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String uri)
    {
        // With lastBadHtml null, any non-null uri gives true; once a uri is stored there, that
        // same uri gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // The views are filled only while the flag is set and the view has been inflated.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the no-title string instead.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                // For a live stream, artist, album and year are empty strings, so these sections
                // are hidden and only the station block and description can show.
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription))
                {
                    // Posted so it runs after the text is laid out, restoring the offset.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Restores the stored offset; it is 0 after each new live-stream
                            // result.
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == 3)
        {
            // Live streams ask their server unless their uri is the last bad one; assets and web
            // files have their tags read. The helpers bring the result to dialog 2.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                // The source decides the task: live streams query their server, assets read the
                // packaged file, and any other item is read by uri through HttpInfoTask.
                if (audioItem.source.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoLoadListener(this, audioItem));
                        // The task is stored before it starts, so a cancel of dialog 3 can stop
                        // it.
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else
                    {
                        // Passes the shared empty marker, so the dialog shows only the item's
                        // title and description, with no station block.
                        handleLoadedTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else if (audioItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(new TrackInfoReadyCallback(this, audioItem));
                    infoTask = task;
                    try
                    {
                        // Asset paths are prefixed with the playlist folder when one is set.
                        Playlist source = playlist != null ? playlist : Radio233900_PlaylistManager.getCurrentPlaylist();
                        String folderName = source != null ? source.folder : null;
                        // For example, folder "rock" and uri "a.mp3" open "rock/a.mp3"; a null or
                        // empty folder opens "a.mp3" itself.
                        String fileName = folderName != null && !"".equals(folderName) ? folderName + "/" + audioItem.uri : audioItem.uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which leads to the catch block below.
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                        task.execute(assetFileDescriptor);
                    }
                    catch (IOException io)
                    {
                        io.printStackTrace();
                        // The pending state is cleared before the fallback is posted, so a cancel
                        // in between finds no task.
                        infoTask = null;
                        trackInfoItem = null;
                        // Posted rather than run here, so it executes after this prepare call has
                        // returned.
                        handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                    }
                }
                else
                {
                    HttpInfoTask task = new HttpInfoTask(new TrackInfoReadyCallback(this, audioItem));
                    infoTask = task;
                    task.execute(audioItem.uri);
                }
            }
            else
            {
                // With no pending item, an error runnable is posted so it runs after this prepare
                // call.
                handler.post(new Radio233900ErrorRunnable(this));
            }
        }
    }

    /**
     * Shows a section's heading, line and text when the value is non-empty, else hides them.
     */
    private boolean showSection(int headingId, int lineId, int textId, String value)
    {
        // For example, null or "" hides all three views and returns false, while "1999" shows them
        // and returns true.
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView valueText = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when the section is hidden, so no stale value stays in the view.
        valueText.setText(value);
        valueText.setVisibility(visibility);
        return shown;
    }

    /**
     * Shows a live stream's station info, as Radio233835's showTrackInfo: TrackInfo2.empty()
     * (compared by reference) means none. The UI work is posted, because the lookup's callback
     * may arrive off this thread.
     */
    void handleLoadedTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // Cleared at once on the calling thread, so a cancel of dialog 3 that arrives before the
        // post runs finds no task to stop.
        infoTask = null;
        trackInfoItem = null;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Radio233900.this.removeDialog(3);

                String shoutcast;
                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");
                    // For example, station "Jazz FM" with song "Tune" gives "Jazz FM", a blank
                    // line, then "Tune"; an empty song title leaves only the station name.
                    if (trackInfo.getSongTitle().length() > 0)
                        trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                    else
                        trackInfoTitle = audioItem.title;
                    // A non-zero status counts as online and zero as offline; each line of the
                    // station block ends with the platform line separator, except the bitrate
                    // line.
                    shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                    shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                else
                {
                    trackInfoTitle = audioItem.title;
                    shoutcast = "";
                }

                trackInfoShoutcast = shoutcast;
                // Live streams carry no tag data, so any artist, album and year from an earlier
                // item are cleared.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // Each new result starts its description scroll at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * The helpers' step after removeDialog(3): the lookup is over, so its task and pending item
     * are cleared, as handleLoadedTrackInfo does.
     */
    void removePendingCallback()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * The helpers' step after the fields are filled: the new dialog starts at the top.
     */
    void createTrackInfoData()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The helpers' step before showDialog(2); the fields are all dialog 2 needs.
     */
    void removePendingHandler()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout that contains the R.id.recycler view onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio233900_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is offered only when the theme checker accepts "material" for this
        // activity.
        return themeChecker.check(this, "material");
    }
}
