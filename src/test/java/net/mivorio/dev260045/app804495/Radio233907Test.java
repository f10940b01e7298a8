/*
 * Runs Radio233907 under Robolectric against a local StationServer, each shadow media source
 * lasting 3000 ms. Unlike the other screens' tests, setUp does not open the screen; each test
 * calls open itself, so the asset test can install its DataSource transform and metadata before
 * the screen exists. The tests cover the stored list and refresh, the transport buttons, the
 * repeat and shuffle indicators, track info for the live stream across rotation, for an asset, and
 * for a station that stops answering. The last test queues and completes a download of row 3's web
 * file through AudioCacheService.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio233907's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233907Test {

    private StationServer station;
    private ActivityController<Radio233907> controller;
    private Radio233907 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        station.stop();
        DataSource.reset();
    }

    /** Opens the screen as a tap on the home screen's list does. */
    private void open() throws Exception {
        controller = Host.open("Radio233907");
        screen = controller.get();
        // Host.run lets the screen's start-up work finish; the tests then read the list directly
        // instead of awaiting a row count.
        Host.run();
    }

    @Test
    public void theStationListComesThroughItsManagerAndRefreshRebuildsIt() throws Exception {
        open();
        RecyclerView.Adapter<?> rows = Host.recycler(screen).getAdapter();
        assertEquals(4, rows.getItemCount());
        // PlaylistAdapter's item at position 2 is the third list entry.
        assertEquals("Evening Bell", ((PlaylistAdapter) rows).getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, Radio233907_PlaylistManager.getStatus(screen));
        // The action view stays expanded while the reload runs, which the next line checks before
        // waiting for it to collapse.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(Host.option(screen, R.id.refresh).isActionViewExpanded());
        Host.await(() -> !Host.option(screen, R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void playPauseResumeNextAndStop() throws Exception {
        open();
        Host.row(screen, 1).performClick();
        Host.await(() -> Host.player().isPlaying());
        assertEquals("Morning Chime", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.await(() -> Host.player().isPaused());
        // Half a second of main-looper time lets the paused clock blink off.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        Host.await(() -> Host.player().isPlaying());

        screen.findViewById(R.id.next).performClick();
        // Next from row 1, the chime, moves to row 2; the displayed title and the playing state
        // are both awaited.
        Host.await(() -> "Evening Bell".equals(Host.text(screen.getWindow().getDecorView(), R.id.track_title)) && Host.player().isPlaying());
        screen.findViewById(R.id.stop).performClick();
        Host.await(() -> Host.player().isStopped());
        // Stop puts the clock back to zero.
        assertEquals("0:00", Host.text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theIndicatorsStepRepeatAndToggleShuffle() throws Exception {
        open();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Besides the toast, the player's own playlist must now repeat all tracks.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.player().getPlaylist().repeatMode);

        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Two shuffle steps leave the player playing in sequence.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.player().getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatusAndSurvivesRotation() throws Exception {
        open();
        assertTrue(Host.choose(screen, 0, 6));
        View info = Host.shownDialog(R.id.shoutcast_text);
        String status = Host.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(Host.text(info, R.id.title_text).contains("The Test Band - Morning Tune"));

        // recreate gives a new activity instance, so screen is read again and Host.run lets it
        // restore before the dialog is checked.
        controller.recreate();
        screen = controller.get();
        Host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.text(Host.dialogView(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every descriptor maps to the same key, so no offset is needed; it is set before open so
        // it is in place before the screen reads the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled asset");
        ShadowMediaMetadataRetriever.addMetadata("bundled asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chime Band");
        open();
        assertTrue(Host.choose(screen, 1, 6));
        View info = Host.shownDialog(R.id.shoutcast_text);
        // Row 1 is the chime; its artist comes from the metadata registered above and its title
        // from the list.
        assertEquals("The Chime Band", Host.text(info, R.id.artist_text));
        assertEquals("Morning Chime", Host.text(info, R.id.title_text));
    }

    @Test
    public void aStationThatDoesNotAnswerShowsNoStatusAndIsNotAskedAgain() throws Exception {
        open();
        // The station is stopped after the screen opens, so the list is already loaded and only
        // the status request goes unanswered.
        station.stop();
        assertTrue(Host.choose(screen, 0, 6));
        View info = Host.shownDialog(R.id.shoutcast_text);
        assertEquals("Morning Talk Live", Host.text(info, R.id.title_text));
        // With no answer, the dialog shows only the title and hides the status line.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it on every show
        screen.removeDialog(2);

        // the stream's url was kept as bad: the station, answering again, is not asked
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        assertTrue(Host.choose(screen, 0, 6));
        // The status stays hidden even though the station answers again.
        assertEquals(View.GONE, Host.shownDialog(R.id.shoutcast_text).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theRowMenuOffersTheCacheEntriesForAWebFileAndDownloadsThroughTheCacheService() throws Exception {
        // Row 3's web file; it is the key the cache service records the download under.
        String track = "http://localhost:8765/files/track1.ogg";
        open();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(Host.choose(screen, 3, 12));
        // queued at once by the bound cache service
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(track).state);
        // Both the cache record and the file on disk are awaited, as the download completes after
        // queueing.
        Host.await(() -> cache.isInCache(track) && new File(cache.getCachePath(track)).isFile());
    }
}
