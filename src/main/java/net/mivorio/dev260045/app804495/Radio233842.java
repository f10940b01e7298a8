/*
 * On create, the screen asks its playlist manager to load the saved list unless a load or
 * expansion is already under way. The receiver answers PLAYLIST_NOT_LOADED by requesting an
 * expansion from the track arrays, and any other registered action by taking the manager's cached
 * list into the adapter. onStart binds AudioService and registers the receiver, and onStop undoes
 * both. A tap hands the list to the service through playTrack. Track info runs context menu, then
 * dialog 3 and onPrepareDialog's source-specific task, then showTrackInfo and dialog 2. It shares
 * trackInfoItem, infoTask and the trackInfo fields.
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
import android.widget.TextView;

import java.io.IOException;

/**
 * Radio233842: its station list comes through Radio233842_PlaylistManager, a tap plays a station
 * through AudioService, and a row's Track info runs the lookup through Radio233842DialogListener,
 * Radio233842TrackInfoCallback, Radio233842ResetRunnable and Radio233842ErrorRunnable.
 */
public class Radio233842 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * This checker is static, so all instances share it; isParentReachable consults it.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The receiver exists only between onStart and onStop, so a list delivered while the screen is
     * stopped is picked up from the cache on the next broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app804495.Radio233842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if (Radio233842_PlaylistManager.getCachedPlaylist() != null)
            {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager has set the list before sending.
                playlist = Radio233842_PlaylistManager.getCachedPlaylist();
                // The first delivery creates the adapter; later deliveries swap in the new list.
                refreshList();
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, before onServiceConnected arrives. This stops onStart from
     * binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // LocalBinder holds the service weakly, so get() can return null; playTrack returns
            // early in that case.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private View trackInfoView;
    /**
     * True while dialog 2 shows a result; onPrepareDialog(2) refills the views only when it is
     * set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * A live item whose uri equals this value gets the empty result instead of a station lookup.
     */
    String lastBadHtml;

    /**
     * Null until the receiver delivers a list; playTrack and both context menu methods return
     * early while it is null.
     */
    private Playlist playlist;

    protected RecyclerView recycler;

    private final Handler handler = new Handler();

    /**
     * One day: a saved list older than that is expanded again from the arrays.
     */
    private void loadPlaylist()
    {
        Intent intent = Radio233842_PlaylistManager.buildLoadIntent(this, "Radio233842_playlist.json");
        // 1000L * 60 * 60 * 24 = 86,400,000 ms, and the long literal keeps the product in long
        // arithmetic.
        intent.putExtra(Radio233842_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
        startService(intent);
    }

    /**
     * The manager expands the template it holds (this screen's id and list key) from the four
     * arrays, answers PLAYLIST_EXPANDED and saves the list to the same json file.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(Radio233842_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Radio233842_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // build() takes the part before the last '/', so the list's folder becomes "Radio233842".
        // onPrepareDialog prefixes asset uris with that folder.
        expander.path = "Radio233842/radio_playlist_804495_260045_233842";
        // Playlist.matches compares ids, so a reloaded or expanded copy counts as this screen's
        // list.
        expander.playlistId = this.getClass().getName();
        // The template is cached before startService, so it is in place when the manager handles
        // ACTION_EXPAND.
        Radio233842_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra(Radio233842_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio233842_track_files);
        intent.putExtra(Radio233842_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio233842_track_titles);
        intent.putExtra(Radio233842_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio233842_track_descriptions);
        intent.putExtra(Radio233842_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio233842_track_types);
        intent.putExtra(Radio233842_PlaylistManager.EXTRA_FILENAME, "Radio233842_playlist.json");
        intent.putExtra(Radio233842_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void refreshList()
    {
        // The adapter is created with controlsAndCache false, so rows get only this screen's Track
        // info entry.
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio233842, false));
        else
            ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
    }

    /**
     * The service gets this list pointing at position, then plays that track.
     */
    private void playTrack(int position)
    {
        // A tap can arrive before the list is delivered or before the service connects; both cases
        // do nothing.
        if (playlist == null || audioService == null || !playlist.isValidIndex(position))
            return;

        // The index is set before the list is handed over, so the service receives the list
        // already pointing at the tapped row.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        // This is the same player type value that the START intent in onStart sends.
        audioService.playerType = 3;

        Intent messageIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", position);
        startService(messageIntent);
        // Rebinding moves the bold marker to the new current row.
        recycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio233842_activity_title);

        // setContentView() has already run in the base onCreate, so the layout's recycler exists
        // by this point.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // While the manager is loading or expanding, its broadcast delivers the list.
        if (!Radio233842_PlaylistManager.isLoadingOrExpanding(this))
            loadPlaylist();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent messageIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
            messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service when needed. The connection arrives
            // asynchronously, so audioService may still be null for early taps.
            bindService(messageIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this process.
        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("net.mivorio.dev260045.app804495.Radio233842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app804495.Radio233842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app804495.Radio233842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The service is unbound whenever a bind was requested, even one that never connected, and
        // both flags are reset so the next onStart binds again.
        if (bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            // Clearing the field lets the next onStart register a fresh receiver.
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            // A lookup still running is cancelled with interruption, and its task and item
            // references are dropped.
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist == null || !playlist.isValidIndex(pos))
            return;

        menu.setHeaderTitle(playlist.getItem(pos).title);
        // Group 6 with the position as item id; onContextItemSelected decodes both.
        menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    /**
     * Group 6 is Track info; the item id carries the list position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is only a position, so it is checked against the current list before use.
        if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId()))
        {
            trackInfoItem = playlist.getItem(item.getItemId());
            // Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for trackInfoItem.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position)
    {
        playTrack(position);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // The inflated view is kept so updateTrackInfoViews can fill it; until this runs,
                // that method returns at once.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel keeps onPrepareDialog(2) from
                                // refilling views for a result that has already been dismissed.
                                Radio233842.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio233842.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // starts a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            stopRefreshProgress();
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
     * Dialog 3 starts the lookup for trackInfoItem: a live stream's station status unless its uri
     * is the one recorded as bad, an asset's or a web file's tags. The helpers end it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo)
                updateTrackInfoViews();
        }
        else if (id == 3)
        {
            // The item is read once so every branch uses the same item.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem == null)
            {
                // With no item to look up, the error runnable is posted.
                handler.post(new Radio233842ErrorRunnable(this));
            }
            else if (audioItem.source.isLiveStream())
            {
                // A null uri, or one equal to lastBadHtml, skips the station request.
                if (audioItem.uri != null && !audioItem.uri.equals(lastBadHtml))
                {
                    infoTask = new ShoutcastInfoTask(new Radio233842DialogListener(this, audioItem));
                    ((ShoutcastInfoTask) infoTask).execute(audioItem.uri);
                }
                else
                {
                    // The empty result shows only the item's title and description.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                }
            }
            else if (audioItem.isAsset())
            {
                try
                {
                    // Asset paths are prefixed with the playlist folder when one is set.
                    String fileName = audioItem.uri;
                    // With folder "Radio233842", a uri "a.mp3" opens "Radio233842/a.mp3"; a null
                    // or empty folder leaves the uri unchanged.
                    if (playlist.folder != null && !"".equals(playlist.folder))
                        fileName = playlist.folder + "/" + fileName;
                    // openFd throws IOException for a missing asset, and the catch below posts the
                    // reset runnable instead of starting a task.
                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                    infoTask = new AssetInfoTask(new Radio233842TrackInfoCallback(this, audioItem));
                    ((AssetInfoTask) infoTask).execute(assetFileDescriptor);
                }
                catch (IOException io)
                {
                    io.printStackTrace();
                    handler.post(new Radio233842ResetRunnable(this, audioItem));
                }
            }
            else
            {
                // Neither live nor asset: the uri is read as a web file's tags.
                infoTask = new HttpInfoTask(new Radio233842TrackInfoCallback(this, audioItem));
                ((HttpInfoTask) infoTask).execute(audioItem.uri);
            }
        }
    }

    /**
     * A live stream's result (from Radio233842DialogListener): with station info the title gets the song
     * after a blank line and the status lines are listed; TrackInfo2.empty() (compared by
     * identity) shows the item's title and description only.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // The progress dialog is removed and the lookup state cleared before the result is
                // shown.
                removeDialog(3);
                stopRefreshProgress();

                String shoutcast = "";
                trackInfoTitle = audioItem.title;
                // Compared by identity, so only the shared empty instance counts as no station
                // info.
                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");
                    // Two separators leave a blank line between the item title and the song.
                    // Without a song, the title is the item's alone.
                    if (trackInfo.getSongTitle().length() > 0)
                        trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                    // A status other than 0 reads as online.
                    shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                    shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                trackInfoShoutcast = shoutcast;
                // These are cleared so showSection hides their sections for a live stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;

                updateTrackInfoViews();
                // The flag is set before showDialog(2) so onPrepareDialog(2) fills the views. This
                // also covers the first show, when trackInfoView is null until onCreateDialog(2)
                // inflates it.
                showingTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    /**
     * The lookup has ended (its progress dialog is gone): the task and its item are dropped.
     */
    void stopRefreshProgress()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Fills dialog 2's views from the trackInfo fields: the title (or track_has_no_title), and
     * each section's heading, line and text shown only when its value is non-empty.
     */
    void updateTrackInfoViews()
    {
        // Null until dialog 2 is first created.
        if (trackInfoView == null)
            return;

        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showSection(int heading, int line, int text, String value)
    {
        // A null or empty value hides the heading, line and text together; any other value shows
        // all three.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView valueText = (TextView) trackInfoView.findViewById(text);
        valueText.setText(value);
        valueText.setVisibility(visibility);
    }

    /**
     * Dialog 2 is kept between lookups: it opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        if (trackInfoView != null)
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    @Override
    protected void setContentView()
    {
        // The base onCreate calls this before this class's onCreate looks up the recycler.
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
        return getString(R.string.Radio233842_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base Up handler opens the first class in this array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up is offered only when the "material" check passes, that is, when the theme resolves
        // colorPrimary.
        return themeChecker.check(this, "material");
    }
}
