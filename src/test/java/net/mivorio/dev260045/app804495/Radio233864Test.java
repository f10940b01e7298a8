/*
 * Exercises the Radio233864 screen with its services: the list through its manager and a refresh,
 * the player controls and repeat indicator, Track info for the live stream, a web file and an
 * asset, and the cache entries of the row menu. A local station server runs for every test. Each
 * test waits for four rows, drives clicks and menu choices, and polls the resulting state with
 * Host.await.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio233864's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233864Test {

    /**
     * Row 1's file URL, the key for metadata and cache checks.
     */
    private static final String TRACK1 = "http://localhost:8765/files/track1.ogg";

    private StationServer station;
    private ActivityController<Radio233864> controller;
    private Radio233864 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        controller = Host.open("Radio233864");
        screen = controller.get();
        Host.await(() -> Host.rows(screen) == 4);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    public void theStationListComesThroughItsManagerAndRefreshRebuildsIt() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233864_PlaylistManager.readStatus(screen));
        // The item is looked up once before the click, and that same MenuItem is polled for its
        // busy action view.
        MenuItem refresh = Host.option(screen, R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.await(() -> !refresh.isActionViewExpanded());
        assertEquals(4, Host.rows(screen));
    }

    @Test
    public void playPauseStopNextPreviousAndTheRepeatIndicator() throws Exception {
        Host.row(screen, 1).performClick();
        Host.await(() -> Host.player().isPlaying());
        assertEquals("Valley Classics Session One", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.await(() -> Host.player().isPaused());
        // Advances the main clock 500 ms so the paused screen's timed posts run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        // Title and playing are awaited together so a track still preparing does not pass.
        Host.await(() -> "Valley Classics Session Two".equals(Host.player().getNowPlayingText()) && Host.player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        Host.await(() -> "Valley Classics Session One".equals(Host.player().getNowPlayingText()) && Host.player().isPlaying());

        // Setting ALL_TRACKS first makes the indicator's next step known: OFF.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, Host.player().getPlaylist().repeatMode);

        screen.findViewById(R.id.stop).performClick();
        Host.await(() -> Host.player().isStopped());
        assertEquals("0:00", Host.text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatusAndSurvivesRotation() throws Exception {
        assertTrue(Host.choose(screen, 0, 6));
        // shownDialog waits for title_text, and the status is read from that same dialog.
        String status = Host.text(Host.shownDialog(R.id.title_text), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));

        controller.recreate();
        screen = controller.get();
        Host.run();
        assertTrue(Host.dialogShows(R.id.title_text));
        // After rotation the shown dialog carries the same status text as before.
        assertEquals(status, Host.text(Host.dialogView(), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfFilesShowsTheirTagsAndWithoutAnItemAToast() throws Exception {
        DataSource web = DataSource.toDataSource(TRACK1, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        assertTrue(Host.choose(screen, 1, 6));
        assertEquals("The Test Band", Host.text(Host.shownDialog(R.id.title_text), R.id.artist_text));
        // Robolectric prepares a managed dialog only when it builds it; a fresh one shows the next lookup
        screen.removeDialog(2);

        assertTrue(Host.choose(screen, 3, 6));
        // The bundled file's dialog shows its title.
        assertEquals("Morning Chime", Host.text(Host.shownDialog(R.id.title_text), R.id.title_text));

        // Showing dialog 3 with no row chosen leads to the toast.
        screen.showDialog(3);
        String error = screen.getString(R.string.unable_to_get_track_info);
        Host.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRowMenuOffersTheCacheEntriesAndDownloadsAndDeletesThroughTheCacheService() throws Exception {
        // Row 0, the live stream, offers no entry 12.
        assertFalse(Host.groups(screen, 0).contains(12));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(Host.choose(screen, 1, 12));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(TRACK1).state); // straight to the bound service
        // Waits until the service lists TRACK1 as cached.
        Host.await(() -> cache.isInCache(TRACK1));
        File file = new File(cache.getCachePath(TRACK1));
        assertTrue(file.isFile());

        assertTrue(Host.choose(screen, 1, 19));
        // Delete must remove the file and the index entry together.
        Host.await(() -> !file.exists() && !cache.isInCache(TRACK1));
    }
}
