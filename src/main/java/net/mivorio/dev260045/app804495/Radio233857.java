/*
 * Shows a radio playlist in a RecyclerView and plays its rows through a bound AudioService.
 * onCreate asks the playlist manager service to load a saved list. The manager's local broadcasts
 * either hand over the list, which refreshList shows, or report it not loaded, which starts
 * expandPlaylist. onStart binds the player and registers both receivers, and onStop undoes each
 * step, so broadcasts only reach the screen while it is started. A row tap gives the list to the
 * service and sends a PLAY; the context menu opens a track-info lookup (progress dialog 3, then
 * info dialog 2) or a permission-gated setAsSound.
 */
package net.mivorio.dev260045.app804495;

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

public class Radio233857 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{

    /**
     * Lowercases the type name and appends the suffix, so the result is "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean
    isDetailActivity()
    {
        return false;
    }

    @Override
    protected String
    getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio233857_activity_title);
    }

    @Override
    protected String
    getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The parent class names come from a string array resource, not from code.
     */
    @Override
    public String[]
    getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean
    isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean
    getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Static, so every instance of the screen shares one checker.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Parent navigation is allowed only when the checker accepts this activity for the "material"
     * theme name.
     */
    @Override
    protected boolean
    isParentReachable()
    {
        return themeChecker.check(this, "material");
    }

    private static boolean firstRun = true;
    /**
     * -1 means the name id has not been looked up yet; onCreate fills it once, and share reads it
     * for its last fallback text.
     */
    int appNameId = -1;
    private int toolbarColor;
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean configChanging;

    /**
     * Set in onServiceConnected; onItemClick and share check it for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheApi cacheLoader;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean blinkVisible = false;

    /**
     * serviceBound is true from the connection callback until a disconnect or onStop;
     * bindRequested is true from the bindService call until onStop, so onStart binds at most once
     * per start.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // audio player members
    private SeekBar seekBar;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister both receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 in both means nothing is pending; otherwise they keep the request code (1 to 3) and the
     * row index across the rationale dialog and the permission request.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;
    private Toast toast = null;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item then appends a space and its uri, while a local item keeps just the title. With no
     * title, only the uri is used, when it is non-empty. A null item gives an empty text, and the
     * result always goes through the listening_to string.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one detail is present, and ", " goes
                // only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, because the rationale buttons and onRequestPermissionsResult read
     * the pending fields instead of this method's arguments. Without the permission it either
     * shows the rationale or requests the permission directly, and returns in both cases; the
     * sound is then set when onRequestPermissionsResult calls this method again. With the
     * permission it maps the code to a RingtoneManager type and clears the pending values.
     */
    private void setAsSoundWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingType = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void
                    onClick(DialogInterface dialog, int which)
                    {
                        // Both buttons share this listener. Only the positive button asks for the
                        // permission; the others clear the pending values, so a later result
                        // cannot match them.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Passes the stored code so that onRequestPermissionsResult can
                                // compare the answer with pendingRequestCode.
                                ActivityCompat.requestPermissions(Radio233857.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void
                    onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Example: code 2 with index 4 sets row 4 as the notification sound. Any code outside 1 to
        // 3 sets nothing but still clears the pending values.
        switch(requestCode)
        {
            case 1:
            {
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * The positive and negative buttons share clickListener, which tells them apart by its which
     * argument. Dismissing the dialog without a button goes to cancelListener.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Filled by showTrackInfo and by the tag helpers, and read by onPrepareDialog when dialog 2 is
     * shown.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * onPrepareDialog scrolls dialog 2 to this offset each time it is filled.
     */
    int trackInfoScrollY;
    /**
     * The item the running lookup is for. The dialog cancel, a finished lookup and onDestroy all
     * set it back to null.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * The running lookup; it is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream url equal to this skips the station lookup and shows empty info. volatile
     * makes a write from another thread visible to the main thread's check.
     */
    volatile String lastBadHtml;
    /**
     * Gates the filling of dialog 2; it is set just before showDialog(2) and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    // music controls
    private Playlist playlist;
    private TextView timeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private CacueUpdateTaskHolder unusedHolderPlaceholder;

    /**
     * The type of the field above: it names no task and holds nothing.
     */
    private static class CacueUpdateTaskHolder
    {
    }

    protected RecyclerView recycler;
    /**
     * Created with the activity, so it belongs to the main thread's looper, and everything posted
     * to it runs on the main thread.
     */
    private final Handler handler = new Handler();
    // The ringtone, notification and alarm row entries are off, as in every screen.
    private boolean showRingtone = false;
    private boolean showNotificationSound = false;
    private boolean showAlarmSound = false;

    /**
     * Registered only for the manager's three actions, so any action other than NOT_LOADED is
     * LOADED or EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
            {
                // When the saved list is missing or older than the maximum age, it is rebuilt from
                // resources.
                expandPlaylist();
            }
            else if (Radio233857_PlaylistManager.getCurrentPlaylist() != null)
            {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the list.
                playlist = Radio233857_PlaylistManager.getCurrentPlaylist();
                refreshList();
            }
        }
    }

    /**
     * Registered for STATE_CHANGED only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * A new playback state may come with a new current track, which the list shows in bold.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The adapter exists only after the first playlist arrives, so a state change before
            // then redraws nothing.
            if (recycler.getAdapter() != null)
                recycler.getAdapter().notifyDataSetChanged();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * As in every screen, SetRingtoneService's answers (RINGTONE_SET, ERROR) need nothing here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * The cast expects the bound service to return a LocalBinder whose reference holds an
     * AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The recycler gets its layout manager here, but it has no adapter until a playlist broadcast
     * reaches refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio233857_activity_title);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // While the manager is already loading, its broadcast delivers the list.
        if (!Radio233857_PlaylistManager.isLoading(this))
            loadPlaylist();
    }

    /**
     * Binding, not starting, creates the service (BIND_AUTO_CREATE). The bind intent carries the
     * START action and player type 3, the same type that onItemClick sets on the service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent messageIntent = new Intent("net.mivorio.dev260045.app804495.audio.action.START", null, this, AudioService.class);
            messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.PLAYER_TYPE", 3);
            bindService(messageIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev260045.app804495.broadcast.STATE_CHANGED");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }
    }

    /**
     * Unbinds only when a bind was requested, then resets both flags so the next onStart binds
     * again. Receivers are dropped, so broadcasts sent while stopped do not reach this screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) may interrupt the lookup thread; the item is dropped so no later step
        // refers to it.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        super.onDestroy();
    }

    /**
     * A saved list older than one day (86,400,000 ms) is not loaded; the receiver answers
     * PLAYLIST_NOT_LOADED by expanding the list.
     */
    private void loadPlaylist()
    {
        // An explicit component, so the intent goes only to this screen's manager.
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.action.LOAD", null, this, Radio233857_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233857_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
        startService(intent);
    }

    /**
     * The manager expands the current playlist it holds (this screen's path and id) from the four
     * track arrays, answers PLAYLIST_EXPANDED and saves the result to the same json file.
     */
    private void expandPlaylist()
    {
        // The playlist is set on the manager before the service starts, so the EXPAND action finds
        // a list to work on. Its id is this class's fully qualified name.
        Intent intent = new Intent("net.mivorio.dev260045.app804495.Radio233857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio233857_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio233857/radio_playlist_804495_260045_233857";
        expander.playlistId = this.getClass().getName();
        Radio233857_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILES_RES_ID", R.array.Radio233857_track_files);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio233857_track_titles);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio233857_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio233857_track_types);
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.FILENAME", "Radio233857_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app804495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist.
     */
    private void refreshList()
    {
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio233857, false));
        else
            ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
    }

    /**
     * The controls bar is not among this screen's parts: its stub is not inflated, so no view
     * calls this.
     */
    @Override
    public void onClick(View v)
    {
    }

    /**
     * Plays the tapped row: the service gets this list, pointing at the row, and a PLAY for it.
     */
    @Override
    public final void onItemClick(int position)
    {
        // A tap before the list arrives, before the service connects, or on a stale position is
        // ignored.
        if (playlist == null || audioService == null || !playlist.isValidIndex(position))
            return;

        // The current index is set before the list is handed over, so the service starts from the
        // tapped row. The extra repeats the index in the PLAY intent.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        // The action and the component come from the service itself, so the intent reaches the
        // instance this screen is bound to.
        Intent messageIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        messageIntent.putExtra("net.mivorio.dev260045.app804495.extra.TRACK_INDEX", position);
        startService(messageIntent);
    }

    /**
     * Each entry's group is its action (6 info, 1 ringtone, 2 notification, 3 alarm), and its item
     * id the list position; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist == null || !playlist.isValidIndex(pos))
            return;

        menu.setHeaderTitle(playlist.getItem(pos).title);
        menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
        if (showRingtone)
            menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (showNotificationSound)
            menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (showAlarmSound)
            menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position set in onCreateItemContextMenu.
        int itemIndex = item.getItemId();
        switch (item.getGroupId())
        {
            case 6:
                // Nothing is shown for a missing list or row, but the selection is still reported
                // as handled.
                if (playlist != null && playlist.getItem(itemIndex) != null)
                {
                    // Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for
                    // pendingItem.
                    pendingItem = playlist.getItem(itemIndex);
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                return true;

            // The groups are setAsSoundWithPermission's request codes.
            case 1:
            case 2:
            case 3:
                setAsSoundWithPermission(item.getGroupId(), itemIndex);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The answer to setAsSoundWithPermission's request (codes 1 to 3): granted, it runs again and
     * goes through to setAsSound for the pending row. The pending values are cleared in any case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request can arrive with empty results, and the length check treats that
        // as a refusal. When granted, the second call finds the permission and goes straight to
        // setAsSound.
        if (requestCode == pendingRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAsSoundWithPermission(pendingRequestCode, pendingType);

        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * Sets the row's track as the sound of the RingtoneManager type through SetRingtoneService,
     * which copies the item (an asset from the list's folder) and answers with a broadcast. A live
     * stream cannot be set.
     */
    private void setAsSound(int index, int type)
    {
        // An invalid index gives null and only shows the error toast.
        AudioItem audioItem = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else if (audioItem.source.isLiveStream())
        {
            // The toast names the sound: ringtone, notification sound, or alarm sound for any
            // other type.
            String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_ITEM", audioItem);
            // The list's folder goes with the item so that the service can locate the asset.
            setRingtoneIntent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("net.mivorio.dev260045.app804495.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is added before the base menu and is always shown as an action.
        MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.menu_share);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Share prefers the service's current track (a title equal to the no-track text is not used;
     * remote items add their uri), then the list's current item through buildShareText, and the
     * app name last.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != R.id.share)
            return super.onOptionsItemSelected(item);

        String shareText = "";
        // Example: a remote stream whose now-playing text is "X" gives the listening_to text with
        // "X", then a space and the uri. If the text is empty or equals no_track, only the uri is
        // shared.
        if (audioService != null && audioService.hasTrack())
        {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                shareText = getString(R.string.listening_to, title);
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.isRemote())
                shareText += (shareText.length() > 0 ? " " : "") + current.uri;
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            shareText = buildShareText(playlist.getCurrentItem());
        }
        // Neither source gave text, so the app name is used.
        if (shareText.length() == 0)
            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is kept for onPrepareDialog, which fills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag keeps a later dialog 2 from being filled with
                                // old fields until showTrackInfo sets it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // An indeterminate spinner, since a lookup gives no progress.
            case DIALOG_GETTING_TRACK_INFO:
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
                        // Acts only while a lookup is running; once showTrackInfo has cleared the
                        // task, a cancel leaves the dialog to removeDialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the track-info fields. Each preparation of dialog 3 starts a lookup for
     * pendingItem through this screen's helpers: a live stream's station status (unless its url
     * is lastBadHtml, which shows empty info at once), else a file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Filled only when showTrackInfo has marked fresh data and the view from onCreateDialog
        // exists.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty title is replaced by the no-title text, so the title line is never blank.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

            // The dialog is built once, so it is scrolled back, after the texts are laid out.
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
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Read once here; the branches below pass this copy on, not the field.
            final AudioItem audioItem = pendingItem;
            if (audioItem == null)
            {
                // With no item to look up, the error task is posted instead of being run from
                // inside the dialog callback.
                handler.post(new TrackInfoErrorTask(this));
            }
            else if (audioItem.source.isLiveStream())
            {
                if (audioItem.uri != null && !audioItem.uri.equals(lastBadHtml))
                {
                    trackInfoTask = new ShoutcastInfoTask(new TrackInfoDialogListener(this, audioItem));
                    ((ShoutcastInfoTask) trackInfoTask).execute(audioItem.uri);
                }
                else
                {
                    // An empty info object makes showTrackInfo show only the item's own title and
                    // description.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                }
            }
            else if (audioItem.isAsset())
            {
                trackInfoTask = new AssetInfoTask(new TrackInfoLoadedCallback(this, audioItem));
                try
                {
                    // Assets sit in the list's folder, e.g. Radio233857/chime.ogg.
                    String fileName = audioItem.uri;
                    if (playlist.folder != null && playlist.folder.length() > 0)
                        fileName = playlist.folder + "/" + fileName;
                    ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(fileName));
                }
                catch (IOException io)
                {
                    // An asset that can't be opened shows the item's own title and description.
                    trackInfoTask = null;
                    pendingItem = null;
                    handler.post(new TrackInfoFallbackTask(this, audioItem));
                }
            }
            else
            {
                // An item that is neither a live stream nor an asset is looked up by its uri over
                // HTTP.
                trackInfoTask = new HttpInfoTask(new TrackInfoLoadedCallback(this, audioItem));
                ((HttpInfoTask) trackInfoTask).execute(audioItem.uri);
            }
        }
    }

    /**
     * A section's heading, line and text show only when its value is non-empty.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value)
    {
        // Example: an empty album hides its heading, divider line and text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so a value from an earlier lookup does not remain.
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Shows a live stream's station info, posted, since it may be called off the main thread.
     * Only the TrackInfo2.empty() instance (or null) counts as no info. With a song title, the
     * title is the item title, two line separators, then the song title. The status lines are
     * online/offline, current and unique listeners, peak, max and bitrate.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // Cleared at once on the calling thread, so a cancel of dialog 3 after this point finds no
        // task.
        trackInfoTask = null;
        pendingItem = null;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Removing dialog 3, not just dismissing it, makes the next showDialog(3) create
                // and prepare it again and start a new lookup.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String shoutcast = "";
                trackInfoTitle = audioItem.title;
                // An identity check: only the shared empty() instance is skipped, so an object
                // with the same contents still fills the status.
                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0)
                        trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                    // Any non-zero status counts as online.
                    shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                    shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }

                trackInfoShoutcast = shoutcast;
                // The artist, album and year are blanked so sections left from an earlier file
                // lookup are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // Station info always opens at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /*
     * The steps the tag and fallback helpers (TrackInfoLoadedCallback, TrackInfoFallbackTask) take
     * around removeDialog(3) and their filling of the fields. Other screens give these names to
     * their refresh-indicator and state methods; here they stand in the helpers' slots and do
     * what the other screens' twins of those slots do.
     */

    /**
     * The lookup is over: its task and item are dropped.
     */
    void stopRefreshAnimation()
    {
        // Called by the helpers when a lookup ends, so the next lookup starts without an old task
        // or item.
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Resets the scroll so that the next dialog 2 opens at the top.
     */
    void savePlaybackState()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing more to do: onPrepareDialog fills dialog 2 from the fields.
     */
    void showRefreshProgress()
    {
    }
}
