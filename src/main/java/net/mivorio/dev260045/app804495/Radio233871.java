/*
 * Loads a station playlist through Radio233871_PlaylistManager, shows it in a RecyclerView, plays
 * a tapped row through a bound AudioService, and shows per-row track info in two managed dialogs.
 * onCreate starts a load unless the manager is already busy. The receiver registered in onStart
 * then either takes the manager's current playlist and refreshes the list, or, when nothing was
 * loaded, asks for an expansion from resource arrays. For track info, the context menu stores
 * trackInfoItem and opens progress dialog 3. Preparing dialog 3 starts a lookup chosen by the
 * item's source, and the result fills the trackInfo* fields before dialog 2 copies them into its
 * views. These fields are saved and restored across recreation.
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
 * The Radio233871 screen: its station list through Radio233871_PlaylistManager, a tap plays the
 * row through AudioService, and a row's Track info runs the lookup through its own helpers
 * (Radio233871DialogListener, Radio233871TrackInfoCallback, Radio233871ResetRunnable,
 * Radio233871ErrorRunnable), which call back the static methods below with the screen.
 */
public class Radio233871 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * The same name goes both into the load intent and into the expand intent as the file to save
     * to after expanding.
     */
    private static final String PLAYLIST_FILENAME = "Radio233871_playlist.json";

    /**
     * Static, so one checker is shared by every instance; only isParentReachable uses it.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * An inner, non-static class, so onReceive writes the enclosing activity's playlist and calls
     * its methods.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Radio233871_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || Radio233871_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                // The list is taken from the manager's static current playlist, not from the
                // intent; a null playlist leaves the shown list unchanged.
                Playlist current = Radio233871_PlaylistManager.getCurrentPlaylist();
                if (current != null)
                {
                    playlist = current;
                    refreshList();
                }
            }
            else if (Radio233871_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                expandPlaylist();
            }
        }
    }

    /**
     * Non-null exactly while registered: onStart registers only when this is null, and onStop
     * unregisters and clears it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the connection arrives and cleared in onDestroy; playTrack does nothing while it is
     * null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so a second onStart
     * does not bind twice and onStop unbinds even if the connection never came.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a LocalBinder; any other binder type would throw
            // ClassCastException here.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Inflated only when dialog 2 is first created and null before that, which is why
     * onPrepareDialog and onSaveInstanceState test it.
     */
    private View trackInfoView;
    /**
     * True from the moment info is filled in until the OK button or a cancel closes dialog 2;
     * onPrepareDialog(2) fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the info scroll view; captured on save, restored by a posted scrollTo,
     * and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2; a null or empty value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose lookup is pending; onPrepareDialog(3) reads it, and it is parcelled on save
     * only when non-null.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /** The stream url whose status page last failed (codes -3 and -1); it is not asked again. */
    volatile String lastBadHtml;

    /**
     * Replaced only by the broadcast receiver; null until the first load or expansion arrives.
     */
    private Playlist playlist;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity, so every runnable posted to it runs on the activity's main
     * thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio233871_activity_title);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // These keys must match onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable yields null when the key is absent, which matches onSaveInstanceState
            // writing this key only for a non-null item.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // While the manager is already loading or expanding, its broadcast delivers the list.
        if (!Radio233871_PlaylistManager.isLoadingOrExpanding(this))
            startService(Radio233871_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the info is showing; otherwise the last
        // stored offset is written unchanged.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
                trackInfoScrollY = scroll.getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
            // Player type 3 here matches the type playTrack sets on the service.
            Intent messageIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
            messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(messageIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter(Radio233871_PlaylistManager.ACTION_PLAYLIST_LOADED);
            playlistIntentFilter.addAction(Radio233871_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
            playlistIntentFilter.addAction(Radio233871_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Keyed on bindRequested rather than serviceBound, so a bind still waiting for its
        // connection is released as well.
        if (bindRequested)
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
        // A lookup still running is cancelled, and the item and service reference are dropped
        // before the superclass tears down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The manager's current playlist is set to this screen's template (list key, id, modes) before
     * EXPAND is sent; the manager fills it from the four arrays, broadcasts PLAYLIST_EXPANDED and
     * saves it to the json file.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(Radio233871_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio233871_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The template's list key and id tie the expanded playlist to this screen; the id is the
        // activity's class name.
        expander.path = "Radio233871/radio_playlist_804495_260045_233871";
        expander.autoFillMode = Playlist.AutoFillMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();
        Radio233871_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids of the four arrays are sent; the manager reads the arrays itself.
        intent.putExtra(Radio233871_PlaylistManager.PlaylistMgrIntentExtras.FILES_RES_ID, R.array.Radio233871_track_files);
        intent.putExtra(Radio233871_PlaylistManager.PlaylistMgrIntentExtras.TITLES_RES_ID, R.array.Radio233871_track_titles);
        intent.putExtra(Radio233871_PlaylistManager.PlaylistMgrIntentExtras.DESCRIPTIONS_RES_ID, R.array.Radio233871_track_descriptions);
        intent.putExtra(Radio233871_PlaylistManager.PlaylistMgrIntentExtras.TRACK_TYPES_RES_ID, R.array.Radio233871_track_types);
        intent.putExtra(Radio233871_PlaylistManager.PlaylistMgrIntentExtras.FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Radio233871_PlaylistManager.PlaylistMgrIntentExtras.SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist.
     */
    private void refreshList()
    {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio233871, false));
        else
            adapter.setPlaylist(playlist);
    }

    /**
     * Sets the current index first, so the service receives the playlist already pointing at
     * position. Nothing is sent when there is no item at position or the service is not connected.
     */
    private void playTrack(int position)
    {
        // Example: with a 4-item playlist, position 7 fails isValidIndex and nothing is played or
        // sent.
        if (playlist == null || !playlist.isValidIndex(position) || audioService == null)
            return;

        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        // The action and class both come from the bound service, so the start intent reaches that
        // same service with the chosen index.
        Intent messageIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", position);
        startService(messageIntent);
        // Every row is rebound because the current index has just changed.
        recycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
            playTrack(position);
    }

    /**
     * Group 6 is Track info; the item id carries the list position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // A position outside the playlist, or no playlist yet, yields no item and so no menu at
        // all.
        AudioItem audioItem = playlist != null && playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
        if (audioItem == null)
            return;

        menu.setHeaderTitle(audioItem.title);
        menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu items of any other group, or a selection made while no playlist is loaded, go to
        // the superclass.
        if (item.getGroupId() == 6 && playlist != null)
        {
            trackInfoItem = playlist.getItem(item.getItemId());
            // Dialog 3 is the progress dialog, and onPrepareDialog starts the lookup for
            // trackInfoItem.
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
                // Dialog 2 is created once and then reused by showDialog, so this view stays the
                // one the other methods fill until the dialog is removed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so later saves and
                                // preparations treat the info as closed.
                                Radio233871.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio233871.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds it again and starts a new lookup.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The cleanup runs only while a lookup exists; with no task, dialog 3
                        // stays until a helper removes it.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title is replaced by the no-title string, so the title line is
                // never blank.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

                // Scrolling is posted so it runs after the text is laid out, restoring the saved
                // offset.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
        else if (id == 3)
        {
            // Each preparation of dialog 3 starts a lookup for trackInfoItem through this screen's
            // helpers. A live stream whose url equals lastBadHtml shows empty info at once.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem == null)
            {
                // With no item there is nothing to look up; the posted error runnable removes
                // dialog 3 and shows a failure toast.
                handler.post(new Radio233871ErrorRunnable(this));
            }
            else if (audioItem.source.isLiveStream())
            {
                // A null uri, or the uri recorded by an earlier failure, skips the network lookup.
                // Example: after a -3 error stored this station's uri, asking again goes straight
                // to empty info.
                if (audioItem.uri != null && !audioItem.uri.equals(lastBadHtml))
                {
                    // The task is stored before it executes, so the progress dialog's cancel can
                    // stop it.
                    infoTask = new ShoutcastInfoTask(new Radio233871DialogListener(this, audioItem));
                    ((ShoutcastInfoTask) infoTask).execute(audioItem.uri);
                }
                else
                {
                    // With the empty info, dialog 2 shows only the item's title and description.
                    showShoutcastTrackInfo(this, audioItem, TrackInfo2.empty());
                }
            }
            else if (audioItem.isAsset())
            {
                infoTask = new AssetInfoTask(new Radio233871TrackInfoCallback(this, audioItem));
                try
                {
                    // Asset paths are prefixed with the playlist folder when one is set.
                    String fileName = audioItem.uri;
                    // Example: folder "stations" and uri "a.mp3" give "stations/a.mp3"; a null or
                    // empty folder leaves "a.mp3".
                    String folderName = playlist != null ? playlist.folder : null;
                    if (folderName != null && !"".equals(folderName))
                        fileName = folderName + "/" + fileName;
                    // openFd throws IOException when the asset is missing or can't be opened as a
                    // file descriptor.
                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                    ((AssetInfoTask) infoTask).execute(assetFileDescriptor);
                }
                catch (IOException io)
                {
                    // An asset that can't be opened shows the item's own title and description.
                    io.printStackTrace();
                    // Task and item are cleared before the reset runnable is posted, so no stale
                    // lookup remains for this dialog.
                    infoTask = null;
                    trackInfoItem = null;
                    handler.post(new Radio233871ResetRunnable(this, audioItem));
                }
            }
            else
            {
                // Every item that is neither a live stream nor an asset is looked up over HTTP by
                // its uri.
                infoTask = new HttpInfoTask(new Radio233871TrackInfoCallback(this, audioItem));
                ((HttpInfoTask) infoTask).execute(audioItem.uri);
            }
        }
    }

    /**
     * A section's heading, line and value show together when the value is non-empty, and hide
     * together otherwise.
     */
    private void showSection(int headingId, int lineId, int textId, String value)
    {
        // Example: "" or null gives GONE for all three views; "1999" gives VISIBLE.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView valueText = (TextView) trackInfoView.findViewById(textId);
        valueText.setText(value);
        valueText.setVisibility(visibility);
    }

    /**
     * Shows station info for a live stream (Radio233871DialogListener's result). trackInfo is
     * compared by reference with TrackInfo2.empty(), so only that instance counts as no info. With
     * a song title, the title becomes the item title, two line separators, then the song title.
     * The station block lists status, current and unique listeners, peak, max and bitrate.
     */
    static void showShoutcastTrackInfo(final Radio233871 radio, final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // These two fields are cleared at once on the calling thread; all dialog and view work is
        // posted to the main-thread handler.
        radio.infoTask = null;
        radio.trackInfoItem = null;

        radio.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                radio.removeDialog(3);

                String shoutcast = "";
                radio.trackInfoTitle = audioItem.title;
                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0)
                        radio.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                    // A non-zero status reads as online and zero as offline; every station line
                    // except the bitrate ends with a line separator.
                    shoutcast = radio.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                    // Current and unique listener counts share one formatted line.
                    shoutcast += radio.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                    shoutcast += radio.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                    shoutcast += radio.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                    shoutcast += radio.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }

                // Without info this stays "", so the station section is hidden in dialog 2.
                radio.trackInfoShoutcast = shoutcast;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoDescription = audioItem.description;
                // Each new result opens dialog 2 at the top instead of at an offset saved earlier.
                radio.trackInfoScrollY = 0;
                radio.showingTrackInfo = true;
                // Because showingTrackInfo is already true, preparing dialog 2 copies all the
                // fields just set into its views.
                radio.showDialog(2);
            }
        });
    }

    /**
     * The steps the file helpers take around removeDialog(3) and the field filling, as
     * showShoutcastTrackInfo does them inline: the finished lookup and its item are dropped, and
     * the info dialog opens scrolled to the top. The inline flow has no step for the third.
     */
    static void progressDialogRemoved(Radio233871 radio)
    {
        radio.infoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Resets only the scroll offset, so the next dialog 2 opens at the top.
     */
    static void trackInfoUpdated(Radio233871 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The body is empty, so calling it changes no state.
     */
    static void prepareTrackInfoDialog(Radio233871 radio)
    {
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the recycler view that onCreate looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed type string, while the analytics title comes from this screen's title resource.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio233871_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the theme checker accepts this activity for
        // "material".
        return themeChecker.check(this, "material");
    }
}
