/*
 * Drives the Radio233914 screen end to end under Robolectric. Before each test a stub station is
 * started on the shared port from the stub audio folder, and every shadowed media player is told
 * to report a 3000 ms duration with no preparation delay. The screen is then opened through Host,
 * and its queued work is run before the test acts. Tests click rows, buttons, menu items and
 * row-menu choices, and then wait with Host.await until the player, the dialogs or the cache
 * service reach the expected state. The station and the static DataSource settings are torn down
 * after each test so that the next test can bind the same port and register its own keys.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import java.io.File;
import java.time.Duration;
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

/** Radio233914's jobs, the screen opened from the home screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio233914Test {

    /**
     * The live stream on the stub station. The cache service tracks it under this key, and the
     * screen records it in lastBadHtml when the station does not answer.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    private StationServer station;
    private ActivityController<Radio233914> controller;
    private Radio233914 screen;

    @Before
    public void setUp() throws Exception {
        // The station is started before the screen opens, so a request made while the screen is
        // opening can reach it.
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        // With a known duration and no preparation delay, a shadowed player can move from prepared
        // to playing as soon as its queued work runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        controller = Host.open("Radio233914");
        screen = controller.get();
        // Lets the work queued while the screen was opening run before any test looks at the list
        // or the player.
        Host.run();
    }

    @After
    public void tearDown() {
        station.stop();
        // The file-descriptor transform set by the asset test is static Robolectric state.
        // Resetting it keeps that test's keys from reaching later tests.
        DataSource.reset();
    }

    @Test
    public void theStationListComesThroughItsManagerAndRefreshRebuildsIt() throws Exception {
        // The adapter holds the four stations. Row 2, the third one, carries the title checked on
        // the next line.
        assertEquals(4, Host.recycler(screen).getAdapter().getItemCount());
        assertEquals("Evening Bell", Host.text(Host.row(screen, 2), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Radio233914_PlaylistManager.getStatus(screen));
        // Clicking refresh expands the item's action view straight away. The wait below passes
        // only once the rebuild collapses it again.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(Host.option(screen, R.id.refresh).isActionViewExpanded());
        Host.await(() -> !Host.option(screen, R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void playPauseResumeNextPreviousStopRepeatAndShuffle() throws Exception {
        // Row 0 is the live stream, so its title is the one expected in the now-playing view.
        Host.row(screen, 0).performClick();
        Host.await(() -> Host.player().isPlaying());
        assertEquals("Evergreen Hits Live", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.await(() -> Host.player().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // Half a second of main-looper time while paused lets the blink hide the elapsed time. It
        // is checked before play is pressed again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        screen.findViewById(R.id.play).performClick();
        // Both conditions must hold, because playing resumes first and the elapsed time is shown
        // again only afterwards.
        Host.await(() -> Host.player().isPlaying() && time.getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.next).performClick();
        Host.await(() -> "Morning Chime".equals(Host.player().getNowPlayingText()) && Host.player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        Host.await(() -> "Evergreen Hits Live".equals(Host.player().getNowPlayingText()) && Host.player().isPlaying());
        screen.findViewById(R.id.stop).performClick();
        Host.await(() -> Host.player().isStopped());
        // Stopping resets the elapsed time to zero, shown as 0:00.
        assertEquals("0:00", Host.text(screen.getWindow().getDecorView(), R.id.time_current));

        // Two clicks move the repeat mode on twice. The test expects the toast and the playlist
        // mode to end on repeating all tracks.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.player().getPlaylist().repeatMode);
        // Two shuffle clicks leave shuffle off, so the player is back in sequential order.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.player().getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatusAndSurvivesRotation() throws Exception {
        assertTrue(Host.choose(screen, 0, 6));
        // Host.shownDialog returns the view of the showing dialog that holds the given view id.
        View info = Host.shownDialog(R.id.shoutcast_text);
        String status = Host.text(info, R.id.shoutcast_text);
        // The message is passed first so that a failure prints the whole status text.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        // The title ends with the song the stub station reports.
        assertTrue(Host.text(info, R.id.title_text).endsWith("The Test Band - Morning Tune"));

        // recreate destroys and rebuilds the activity. The test takes the new instance and expects
        // the dialog shown afterwards to carry the same status text.
        controller.recreate();
        screen = controller.get();
        Host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(status, Host.text(again, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoReadsTheTagsOfAnAssetAndSkipsAStationThatDidNotAnswer() throws Exception {
        // This maps each file descriptor to a key made from its offset. The metadata registered
        // below then matches the data source the screen builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor chime = screen.getAssets().openFd("Radio233914/chime.ogg");
        DataSource source = DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evergreen Jingles");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        // The registration is keyed on the transformed string, so the descriptor can be closed
        // before the screen reads the asset.
        chime.close();
        assertTrue(Host.choose(screen, 1, 6));
        View info = Host.shownDialog(R.id.artist_text);
        assertEquals("Evergreen Jingles", Host.text(info, R.id.artist_text));
        assertEquals("2023", Host.text(info, R.id.year_text));
        assertEquals("Morning Chime", Host.text(info, R.id.title_text));
        // Robolectric's showDialog prepares a managed dialog only when it creates it: start afresh.
        screen.removeDialog(2);

        // With the station stopped, the next lookup of the live stream gets no answer.
        station.stop();
        assertTrue(Host.choose(screen, 0, 6));
        // The screen records the stream that failed. The info dialog still opens, showing the
        // title with the status view hidden.
        Host.await(() -> STREAM.equals(screen.lastBadHtml));
        assertEquals(View.GONE, Host.shownDialog(R.id.shoutcast_text).findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Evergreen Hits Live", Host.text(Host.dialogView(), R.id.title_text));
        screen.removeDialog(2);
        // Back on the air, the station is not asked again: its info opens at once, without status.
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        assertTrue(Host.choose(screen, 0, 6));
        assertEquals(View.GONE, Host.shownDialog(R.id.shoutcast_text).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theCacheTaskMirrorsThePlayingStreamAndTheRowMenuDownloadsAndDeletes() throws Exception {
        Host.row(screen, 0).performClick();
        Host.await(() -> Host.player().isPlaying());
        // Pausing and stopping the screen, then restarting and resuming it, must leave the cache
        // service tracking the playing stream in the STREAMING state.
        controller.pause().stop();
        Host.run();
        controller.restart().resume();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        Host.await(() -> cache.isTracked(STREAM) && cache.getCacheItem(STREAM).state == CacheItem.CacheState.STREAMING);

        // A web file served by the stub station, which the row menu downloads and deletes.
        String track = "http://localhost:8765/files/track1.ogg";
        assertTrue(Host.choose(screen, 3, 12));
        Host.await(() -> cache.isInCache(track));
        // The cached path is taken while the file exists, so its removal can be checked on disk
        // after the delete.
        File file = new File(cache.getCachePath(track));
        assertTrue(Host.choose(screen, 3, 19));
        Host.await(() -> !file.exists() && !cache.isInCache(track));
    }
}
