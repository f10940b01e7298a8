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
     * Evaluates to "radio_event".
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

    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean
    isParentReachable()
    {
        // The parent activity can be reached only when the material theme is in use.
        return themeChecker.hasTheme(this, "material");
    }

    /**
     * Static, so it is shared by every instance of this activity in the process, not reset per
     * instance.
     */
    private static boolean firstRun = true;
    int appNameId = -1;
    private int toolbarColor;
    /**
     * An ARGB color: white with alpha 0xdf (223 of 255), so it is slightly translucent.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean configChanging;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheApi cacheLoader;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean blinkVisible = false;

    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // audio player members
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no permission request is pending. This field and pendingType are always reset
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;
    private Toast toast = null;
    private PlaybackMode streamType = PlaybackMode.STREAM;

    /**
     * Builds the share text as "title (artist, album, year)", leaving out empty parts and skipping
     * the parentheses when all three are empty. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". A URL item then gets a space and its uri appended. A missing
     * or empty title falls back to the uri, and otherwise the text is empty.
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

                if (item.isUrl()) {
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
     * Stores the request code and item index before checking the permission, so they can be
     * resumed after the permission flow. Codes 1, 2 and 3 set a ringtone, notification and alarm
     * sound. Any other code only clears the pending state.
     */
    private void setAsSoundWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingType = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Negative, cancel and any other dismissal clear the pending values. Only the
                // positive button asks for the permission.
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void
                    onClick(DialogInterface dialog, int which)
                    {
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
                                // Uses the stored pendingRequestCode because this runs later,
                                // after the dialog is answered, not inside the original call.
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
            // Pending values stay set while this request is outstanding.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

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
        // Cleared after a granted run, so a stale code cannot trigger a second sound change.
        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * The same listener is attached to both dialog buttons, so it must switch on the button id it
     * receives.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.c.a(this)).b(message).a(clickListener).b(clickListener).a(cancelListener).a().show();
    }

    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingItem;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on one thread is seen by other threads without extra locking.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Dialog ids. They must stay distinct from each other and from any other dialog ids this
     * activity uses.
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
}
