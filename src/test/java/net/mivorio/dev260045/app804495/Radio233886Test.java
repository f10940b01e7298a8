/*
 * Runs Radio233886 under Robolectric against a local StationServer, each shadow media source
 * lasting 3000 ms and starting at once. Every test begins with the screen open and four rows
 * shown, and tearDown only stops the station. The tests cover the stored list and the refresh busy
 * indicator, and playing, pausing and stopping together with the repeat and shuffle indicators.
 * They also cover track info for the live stream across rotation and the tag lookup with its two
 * failure paths. The last test runs download, progress reset and delete of row 1's file through
 * the bound AudioCacheService.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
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

/** Radio233886's jobs: the screen opened from the home screen, the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233886Test {

    /**
     * Rows 1 and 2 are these web files; they serve as retriever keys and cache keys.
     */
    private static final String TRACK1 = "http://localhost:8765/files/track1.ogg";
    private static final String TRACK2 = "http://localhost:8765/files/track2.ogg";

    private StationServer station;
    private ActivityController<Radio233886> controller;
    private Radio233886 screen;

    @Before
    public void openFromTheHomeScreen() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        controller = Host.open("Radio233886");
        screen = controller.get();
        Host.await(() -> Host.rows(screen) == 4);
    }

    @After
    public void stopTheStation() {
        station.stop();
    }

    @Test
    public void theStationListComesThroughItsManagerAndRefreshShowsTheBusyIndicator() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233886_PlaylistManager.getStatus(screen));
        // The item is looked up once, before the click, and the same object is checked while
        // refreshing and after.
        MenuItem refresh = Host.option(screen, R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.await(() -> !refresh.isActionViewExpanded());
        // After the reload the list still has four rows.
        assertEquals(4, Host.rows(screen));
    }

    @Test
    public void playPauseBlinksStopAndTheIndicatorsStepRepeatAndShuffle() throws Exception {
        Host.row(screen, 1).performClick();
        Host.await(() -> Host.player().isPlaying());
        assertEquals("City Beats Session One", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.await(() -> Host.player().isPaused());
        // Half a second of main-looper time lets the paused clock blink off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Two repeat steps leave the player's playlist repeating all tracks, read here from the
        // player itself rather than from a toast.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.player().getPlaylist().repeatMode);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.stop).performClick();
        Host.await(() -> Host.player().isStopped());
        // Once stopped, the clock no longer blinks and is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatusAndSurvivesRotation() throws Exception {
        assertTrue(Host.choose(screen, 0, 6));
        // The track-info dialog is found by the status view it holds; row 0 is the live stream.
        View info = Host.shownDialog(R.id.shoutcast_text);
        assertTrue(Host.text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(Host.text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(Host.text(info, R.id.title_text).contains("The Test Band - Morning Tune"));

        controller.recreate();
        screen = controller.get();
        // Host.run lets the recreated screen finish restoring before the reshown dialog is read.
        Host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertTrue(Host.text(again, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void tagLookupShowsTheTagsAndFailuresShowOnlyTheTitleOrAToast() throws Exception {
        DataSource tagged = DataSource.toDataSource(TRACK1, new HashMap<String, String>());
        // Row 1's URL with empty headers is given an artist, so the lookup for row 1 finds it.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        assertTrue(Host.choose(screen, 1, 6));
        assertEquals("The Test Band", Host.text(Host.shownDialog(R.id.artist_text), R.id.artist_text));
        // closed for good: Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);

        // an unreadable file still opens the dialog, with the earlier artist cleared
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        assertTrue(Host.choose(screen, 2, 6));
        View info = Host.shownDialog(R.id.title_text);
        // The title still comes from the list entry although the tags could not be read.
        assertEquals("City Beats Session Two", Host.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // Dismissed so that the next dialog checked is the one that dialog 3 leads to.
        ShadowDialog.getLatestDialog().dismiss();

        // a lookup with no item to look up (as a restored progress dialog can be) gives way to a toast
        screen.showDialog(3);
        String failed = screen.getString(R.string.unable_to_get_track_info);
        // The toast comes asynchronously, so its text is awaited rather than read at once.
        Host.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRowMenuOffersTheCacheEntriesAndDownloadResetAndDeleteRunThroughTheCacheService() throws Exception {
        List<Integer> groups = Host.groups(screen, 1);
        assertTrue(groups.toString(), groups.containsAll(java.util.Arrays.asList(11, 12, 13, 18, 19)));
        // The live stream row's menu has only three entries, none of them for the cache.
        assertEquals(3, Host.menu(screen, 0).size());

        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(Host.choose(screen, 1, 12));
        Host.await(() -> cache.isInCache(TRACK1));
        File file = new File(cache.getCachePath(TRACK1));
        assertTrue(file.isFile());
        // Downloading through the cache does not start playback.
        assertFalse(Host.player().isPlaying());

        // reset reaches the bound cache service only (no intent stands in for it)
        cache.setItemProgress(TRACK1, 1200);
        assertTrue(Host.choose(screen, 1, 18));
        // Entry 18 puts the recorded progress of 1200 back to 0.
        assertEquals(0, cache.getCacheItem(TRACK1).progress);

        assertTrue(Host.choose(screen, 1, 19));
        // Entry 19 deletes; both the file and the cache record are awaited, as deletion completes
        // asynchronously.
        Host.await(() -> !file.exists() && !cache.isInCache(TRACK1));
    }
}
