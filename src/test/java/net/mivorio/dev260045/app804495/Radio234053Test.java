package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio234053 opened from the home screen: its list, playback, track info through its helpers, the cache entries. */
@RunWith(RobolectricTestRunner.class)
public class Radio234053Test {

    private StationServer server;
    private HttpServer silent;
    private Radio234053 screen;

    @Before
    public void open() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        Activity home = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        int position = 0;
        while (!home.getString(R.string.Radio234053_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        screen = Robolectric.buildActivity(Radio234053.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Host.run();
    }

    @After
    public void close() {
        if (server != null) {
            server.stop();
        }
        if (silent != null) {
            silent.stop(0);
        }
        DataSource.reset();
    }

    /**
     * The stub station the live stream and the web files of the arrays point at, or in its place a
     * server that answers every page with 404. The port is shared with other test runs: wait for it.
     */
    private void station(boolean answering) throws Exception {
        for (int tries = 0; server == null && silent == null; tries++) {
            try {
                if (answering) {
                    server = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
                } else {
                    silent = HttpServer.create(new InetSocketAddress("localhost", StationServer.PORT), 0);
                    silent.start();
                }
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private View row(int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the entry of its context menu with this title. */
    private void pick(int position, int title) throws Exception {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(title).equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, i);
                Host.run();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title));
    }

    /** Waits for the track-info lookup (it reads on a background thread) to open its dialog. */
    private Dialog trackInfo() throws Exception {
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            Host.run();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsItsStationsThroughItsManager() {
        String[] titles = screen.getResources().getStringArray(R.array.Radio234053_track_titles);
        assertEquals(PlaylistStatus.SAVED, Radio234053_PlaylistManager.readStatus(screen));
        assertEquals(4, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    @Test
    public void tapPlaysThroughAudioServicePauseBlinksStopClears() throws Exception {
        AudioService audio = Host.service(AudioService.class);
        row(1).performClick();
        Host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Morning Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        Host.run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void liveStreamInfoShowsTheStationStatusPage() throws Exception {
        station(true);
        pick(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(text(dialog, R.id.title_text).startsWith("Summit Radio Live"));
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor chime = screen.getAssets().openFd("Radio234053/chime.ogg")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Summit Choir");
        }

        pick(1, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Summit Choir", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aStationThatDoesNotAnswerIsRecordedAndNothingPendingToasts() throws Exception {
        station(false);
        pick(0, R.string.audio_context_menu_track_info);
        trackInfo();
        assertEquals("http://localhost:8765/stream", screen.lastBadHtml);

        screen.showDialog(3);
        Host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheEntriesOfADownloadableRowRunThroughAudioCacheService() throws Exception {
        station(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String track = "http://localhost:8765/files/track2.ogg";
        pick(3, R.string.audio_context_menu_download);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        for (int i = 0; i < 500 && !cache.isInCache(track); i++) {
            Thread.sleep(10);
            Host.run();
        }
        // In the app's index, where AudioService looks for a downloaded copy to play.
        File downloaded = new File(AudioCacheService.getCacheMap("audio_cache.dat").getPath(track));
        assertTrue(downloaded.exists());

        pick(3, R.string.audio_context_menu_delete_download);
        for (int i = 0; i < 500 && downloaded.exists(); i++) {
            Thread.sleep(10);
            Host.run();
        }
        assertFalse(cache.isInCache(track));
    }
}
