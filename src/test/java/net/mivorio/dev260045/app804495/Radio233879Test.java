/*
 * Runs Radio233879 under Robolectric against a local StationServer, with every shadow media source
 * lasting 3000 ms and starting at once. Each test starts from the screen showing four rows. The
 * tests cover the stored list, refresh and rotation, the transport buttons, the repeat and shuffle
 * indicators and whether they survive a refresh and a reload, track info for the live stream, an
 * asset and an unreadable web file, and downloading and deleting row 3's file through
 * AudioCacheService. tearDown resets DataSource because the asset test installs a file-descriptor
 * transform.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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

/** Radio233879's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233879Test {

    /**
     * The web file at row 3. It is used both as the retriever's data-source key and as the cache
     * key.
     */
    private static final String SESSION = "http://localhost:8765/files/track1.ogg";

    private StationServer station;
    private ActivityController<Radio233879> controller;
    private Radio233879 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        controller = Host.open("Radio233879");
        screen = controller.get();
        Host.await(() -> Host.rows(screen) == 4);
    }

    @After
    public void tearDown() {
        station.stop();
        DataSource.reset();
    }

    private boolean dialogShows(String title) {
        // Matches on a title prefix because a live stream's title carries extra text after the
        // station name, as the live-stream test checks.
        return Host.dialogShows(R.id.title_text) && Host.text(Host.dialogView(), R.id.title_text).startsWith(title);
    }

    @Test
    public void theStationListComesThroughItsManagerRefreshesAndSurvivesRotation() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233879_PlaylistManager.readStatus(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view is expanded while the list reloads, and collapsing it
        // marks the end of the reload, which the next line waits for.
        assertTrue(Host.option(screen, R.id.refresh).isActionViewExpanded());
        Host.await(() -> !Host.option(screen, R.id.refresh).isActionViewExpanded());

        // recreate gives a new activity instance, so screen must be read again before it is used.
        controller.recreate();
        screen = controller.get();
        Host.await(() -> Host.rows(screen) == 4);
        assertEquals("Evening Bell", ((PlaylistAdapter) Host.recycler(screen).getAdapter()).getItem(2).title);
    }

    @Test
    public void playPauseResumeNextAndStop() throws Exception {
        Host.row(screen, 0).performClick();
        Host.await(() -> Host.player().isPlaying());
        // Row 0 is the live stream; its title shows in the player panel once playing.
        assertEquals("Coastline Radio Live", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.await(() -> Host.player().isPaused());
        // Half a second of main-looper time lets the paused clock blink off, which the next line
        // checks as INVISIBLE.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        Host.await(() -> Host.player().isPlaying());

        screen.findViewById(R.id.next).performClick();
        // Next from row 0 moves to row 1, the chime; both the title and the playing state are
        // awaited because they change separately.
        Host.await(() -> "Morning Chime".equals(Host.player().getNowPlayingText()) && Host.player().isPlaying());
        screen.findViewById(R.id.stop).performClick();
        Host.await(() -> Host.player().isStopped());
        // Stop puts the clock back to zero.
        assertEquals("0:00", Host.text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theRepeatAndShuffleIndicatorsStepOnFromTheListsMode() throws Exception {
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Two repeat steps from the list's stored mode reach repeating all songs.
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Two shuffle steps from the list's mode end with shuffle off.
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the indicator and returns the toast it gives. */
    private String step(int indicator) {
        screen.findViewById(indicator).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theRepeatAndShuffleChoicesSurviveARefreshAndAReload() throws Exception {
        // Two repeat steps reach repeating-all and one shuffle step moves shuffle on from the
        // list's mode; the refresh must keep both.
        step(R.id.indicator_repeat);
        step(R.id.indicator_repeat);
        step(R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.await(() -> !Host.option(screen, R.id.refresh).isActionViewExpanded());
        // The next steps after the refresh, repeat off and shuffle off, follow from the choices
        // made before it, so the refresh did not restore the list's modes.
        assertEquals(screen.getString(R.string.repeat_is_off), step(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), step(R.id.indicator_shuffle));

        // One more step each; after the reload, the next steps must again carry on from these
        // choices.
        step(R.id.indicator_repeat);
        step(R.id.indicator_shuffle);
        controller.recreate();
        screen = controller.get();
        Host.await(() -> Host.rows(screen) == 4);
        assertEquals(screen.getString(R.string.repeating_all_songs), step(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), step(R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() throws Exception {
        // Item 6 of a row's context menu opens track info.
        assertTrue(Host.choose(screen, 0, 6));
        Host.await(() -> dialogShows("Coastline Radio Live"));
        String status = Host.text(Host.dialogView(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        // The live title includes the station's current song as the stub station reports it.
        assertTrue(Host.text(Host.dialogView(), R.id.title_text).contains("The Test Band - Morning Tune"));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every descriptor maps to "asset@" plus its start offset, so the keys registered below
        // match the descriptor the screen opens for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor chime = screen.getAssets().openFd("Radio233879/chime.ogg");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + chime.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + chime.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Only the offset was needed to build the keys, so the descriptor is closed before the
        // screen opens its own.
        chime.close();
        assertTrue(Host.choose(screen, 1, 6));
        Host.await(() -> dialogShows("Morning Chime"));
        assertEquals("The Test Band", Host.text(Host.dialogView(), R.id.artist_text));
        assertEquals("2024", Host.text(Host.dialogView(), R.id.year_text));
    }

    @Test
    public void trackInfoOfAnUnreadableWebFileShowsOnlyItsTitleAndDescription() throws Exception {
        // The retriever throws for this URL with empty headers, so the screen's tag lookup for row
        // 3 fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SESSION, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        assertTrue(Host.choose(screen, 3, 6));
        Host.await(() -> dialogShows("Coastline Radio Session One"));
        // With the lookup failed there is no artist, and the row's description from the list still
        // shows.
        assertEquals(View.GONE, Host.dialogView().findViewById(R.id.artist_text).getVisibility());
        assertEquals("Recorded session, can be downloaded", Host.text(Host.dialogView(), R.id.description_text));
    }

    @Test
    public void theRowMenuOffersTheCacheEntriesForTheWebFileAndDownloadsAndDeletesIt() throws Exception {
        // The live stream row lacks entry 12, while the web file row offers all of 11, 12, 13, 18
        // and 19.
        assertFalse(Host.groups(screen, 0).contains(12));
        assertTrue(Host.groups(screen, 3).containsAll(java.util.Arrays.asList(11, 12, 13, 18, 19)));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Entry 12 starts the download, which completes asynchronously, so the next line waits for
        // it.
        assertTrue(Host.choose(screen, 3, 12));
        Host.await(() -> cache.isInCache(SESSION));
        File file = new File(cache.getCachePath(SESSION));
        assertTrue(file.isFile());

        // Entry 19 deletes the cached copy; both the cache record and the file on disk must be
        // gone.
        assertTrue(Host.choose(screen, 3, 19));
        Host.await(() -> !cache.isInCache(SESSION));
        assertFalse(file.exists());
    }
}
