/*
 * Exercises the Radio233849 screen with its services: list loading through its manager and across
 * a rotation, the player controls and repeat indicator, Track info through its helpers, and
 * caching from the row menu. Each test starts a local station server, opens the screen and waits
 * for four rows. Host.await then polls until each expected state shows. Track info here uses the
 * activity's managed dialogs, so a test removes dialog 2 before asking for another lookup.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio233849's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233849Test {

    /**
     * Row 1's file URL, used as the metadata and cache key.
     */
    private static final String TRACK1 = "http://localhost:8765/files/track1.ogg";

    private StationServer station;
    private ActivityController<Radio233849> controller;
    private Radio233849 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        // A 3000 ms duration with no preparation delay lets playback start as the loopers run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        controller = Host.open("Radio233849");
        screen = controller.get();
        Host.await(() -> Host.rows(screen) == 4);
    }

    @After
    public void tearDown() {
        // Frees the server's port for the next test.
        station.stop();
    }

    @Test
    public void theStationListComesThroughItsManagerSurvivesRotationAndRefreshShowsTheBusyIndicator() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233849_PlaylistManager.readStatus(screen));
        // After recreate the new activity must load its four rows again, so the wait repeats
        // against the new screen.
        controller.recreate();
        screen = controller.get();
        Host.await(() -> Host.rows(screen) == 4);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The expanded action view is the busy indicator; it collapses when the rebuild ends.
        assertTrue(Host.option(screen, R.id.refresh).isActionViewExpanded());
        Host.await(() -> !Host.option(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(4, Host.rows(screen));
    }

    @Test
    public void playPauseResumeNextPreviousStopAndTheRepeatIndicator() throws Exception {
        Host.row(screen, 1).performClick();
        Host.await(() -> Host.player().isPlaying());
        assertEquals("Riverside Jazz Session One", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.await(() -> Host.player().isPaused());
        // Moves the main clock 500 ms so the paused screen's timed posts have run before
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        Host.await(() -> Host.player().isPlaying());

        screen.findViewById(R.id.next).performClick();
        // Waiting on title and playing together skips the moment the next track is still
        // preparing.
        Host.await(() -> "Riverside Jazz Session Two".equals(Host.player().getNowPlayingText()) && Host.player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        Host.await(() -> "Riverside Jazz Session One".equals(Host.player().getNowPlayingText()) && Host.player().isPlaying());

        // the indicator steps on from the list's own mode: off -> one -> all
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // The toast after the second click names the final mode.
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.player().getPlaylist().repeatMode);

        screen.findViewById(R.id.stop).performClick();
        Host.await(() -> Host.player().isStopped());
        // Stop brings the elapsed time back to 0:00.
        assertEquals("0:00", Host.text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatusThroughItsShoutcastHelper() throws Exception {
        assertTrue(Host.choose(screen, 0, 6));
        // shownDialog returns the dialog's view once shoutcast_text is in it.
        View info = Host.shownDialog(R.id.shoutcast_text);
        String status = Host.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        // The title line carries the stream's current song as the server reports it.
        assertTrue(Host.text(info, R.id.title_text).contains("The Test Band - Morning Tune"));
    }

    @Test
    public void trackInfoOfAWebFileShowsItsTagsAnUnreadableFileNoneAndNoItemAToast() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        assertTrue(Host.choose(screen, 1, 6));
        assertEquals("The Test Band", Host.text(Host.shownDialog(R.id.artist_text), R.id.artist_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it
        screen.removeDialog(2);

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/files/track2.ogg",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        assertTrue(Host.choose(screen, 2, 6));
        // An unreadable file still gets a dialog with the row's title; checking the title keeps
        // the earlier dialog's text from passing.
        Host.await(() -> Host.dialogShows(R.id.title_text) && "Riverside Jazz Session Two".equals(Host.text(Host.dialogView(), R.id.title_text)));
        // With no tags read, the artist view is hidden.
        assertEquals(View.GONE, Host.dialogView().findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // the progress dialog with no item pending: the lookup has nothing to fetch
        screen.showDialog(3);
        String error = screen.getString(R.string.unable_to_get_track_info);
        // The lookup finds no item and reports it as this toast.
        Host.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRowMenuDownloadsThroughTheCacheServiceTheCacheTaskKeepsItAndDeleteRemovesIt() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Only caching is awaited here, not playback.
        assertTrue(Host.choose(screen, 1, 12));
        Host.await(() -> cache.isInCache(TRACK1));
        File file = new File(cache.getCachePath(TRACK1));
        assertTrue(file.isFile());
        // back on screen, its cache task checks the index against the files: the file is there
        controller.pause().stop().start().resume();
        // Host.run lets the cache task finish before the index is checked.
        Host.run();
        assertTrue(cache.isInCache(TRACK1));

        assertTrue(Host.choose(screen, 1, 19));
        // Delete must remove the file and its index entry together.
        Host.await(() -> !file.exists() && !cache.isInCache(TRACK1));
    }
}
