/*
 * Drives Radio234053 with the real services. The station is not started in setup: each test that
 * needs it calls station, which either starts the stub station or binds a bare server in its
 * place. Because the port is shared, station retries the bind until it is free. Track-info tests
 * pick the row-menu entry and wait for the screen's showingTrackInfo flag, since the lookup reads
 * on a background thread, and then take the latest dialog. After each test both servers are
 * stopped if they were started, and the DataSource transform is reset.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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
        screen = (Radio234053) Host.open("Radio234053").get();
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
        // The loop ends as soon as either server is set. Each failed bind sleeps 100 ms, and the
        // 601st failure, at tries == 600, rethrows after about 60 s of waiting.
        for (int tries = 0; server == null && silent == null; tries++) {
            try {
                if (answering) {
                    server = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
                } else {
                    // A backlog of 0 leaves the queue length to the system default.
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

    /** Waits for the track-info lookup (it reads on a background thread) to open its dialog. */
    private Dialog trackInfo() throws Exception {
        // showingTrackInfo is read through Host.await, so the wait ends once the lookup has opened
        // its dialog.
        Host.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsItsStationsThroughItsManager() {
        // Each row's title must match the string array in the same order, so the list built by the
        // manager follows the array.
        String[] titles = screen.getResources().getStringArray(R.array.Radio234053_track_titles);
        assertEquals(PlaylistStatus.SAVED, Radio234053_PlaylistManager.readStatus(screen));
        assertEquals(4, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], Host.text(Host.row(screen, i), R.id.row_title));
        }
    }

    @Test
    public void tapPlaysThroughAudioServicePauseBlinksStopClears() throws Exception {
        AudioService audio = Host.service(AudioService.class);
        Host.row(screen, 1).performClick();
        Host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Morning Chime", Host.text(screen.getWindow().getDecorView(), R.id.track_title));
        // While playing, the pause button is the one shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        Host.run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        Host.run();
        // The state is compared directly to confirm the service reached Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals("", Host.text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playFromTheRowMenuDialog() throws Exception {
        // Row 3 is played through its menu, and its title is read from the player rather than from
        // the view.
        Host.pick(screen, 3, R.string.audio_context_menu_play);
        Host.await(() -> Host.player().isPlaying());
        assertEquals("Summit Radio Session Two", Host.player().getNowPlayingText());
    }

    @Test
    public void liveStreamInfoShowsTheStationStatusPage() throws Exception {
        station(true);
        Host.pick(screen, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        String status = Host.text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        // The title starts with the station's name, followed by the song it reports.
        assertTrue(Host.text(dialog, R.id.title_text).startsWith("Summit Radio Live"));
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        // Maps each file descriptor to a key made from its offset, so the tag registered below
        // matches the source the screen builds for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The descriptor is closed once its key is registered. The key is the transformed string,
        // not the open descriptor.
        try (AssetFileDescriptor chime = screen.getAssets().openFd("Radio234053/chime.ogg")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Summit Choir");
        }

        Host.pick(screen, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Summit Choir", Host.text(dialog, R.id.artist_text));
        // Only the artist tag is registered, so the empty album line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aStationThatDoesNotAnswerIsRecordedAndNothingPendingToasts() throws Exception {
        // The bare server answers the status request with 404, so the lookup fails and the stream
        // is recorded.
        station(false);
        Host.pick(screen, 0, R.string.audio_context_menu_track_info);
        trackInfo();
        assertEquals("http://localhost:8765/stream", screen.lastBadHtml);

        // Showing that dialog id with no track info at hand ends in the toast.
        screen.showDialog(3);
        Host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheEntriesOfADownloadableRowRunThroughAudioCacheService() throws Exception {
        // The download needs the station to serve the file.
        station(true);
        String track = "http://localhost:8765/files/track2.ogg";
        Host.pick(screen, 3, R.string.audio_context_menu_download);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        Host.await(() -> cache.isInCache(track));
        // In the app's index, where AudioService looks for a downloaded copy to play.
        File downloaded = new File(AudioCacheService.getCacheMap("audio_cache.dat").getPath(track));
        assertTrue(downloaded.exists());

        Host.pick(screen, 3, R.string.audio_context_menu_delete_download);
        // The delete is awaited because the file may be removed after the pick returns.
        Host.await(() -> !downloaded.exists());
        assertFalse(cache.isInCache(track));
    }
}
