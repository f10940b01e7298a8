/*
 * Drives Radio234046 with the real services and the stub station, started on the shared port
 * before each test and stopped after it if it is still running. Track info goes through the
 * trackInfo helper. It picks the menu entry, blocks on the screen's pendingTask when one was
 * started, then runs queued work and returns the view of the dialog that opened. The tests cover
 * the managed station list, playback controls, the info dialog for the live stream and for a web
 * file, a station that does not answer, and the cache entries of a row menu.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.time.Duration;
import java.util.List;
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

/** Radio234046 opened from the home screen, with the real services and the stub station. */
@RunWith(RobolectricTestRunner.class)
public class Radio234046Test {

    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Row 1's web file. It is also the URI the player plays, the cache key, and the data-source
     * key that the file's tags are registered under.
     */
    private static final String SESSION = "http://localhost:8765/files/track1.ogg";

    private StationServer server;
    private Radio234046 screen;

    @Before
    public void open() throws Exception {
        server = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        screen = (Radio234046) Host.open("Radio234046").get();
        Host.run();
    }

    @After
    public void close() {
        // The test for a station that does not answer stops the server and clears the field
        // itself, so it is not stopped twice.
        if (server != null)
            server.stop();
    }

    /** Asks for the row's track info and lets its lookup answer; returns the info dialog's view. */
    private View trackInfo(int position) throws Exception {
        Host.pick(screen, position, R.string.audio_context_menu_track_info);
        // pendingTask is null when no lookup was started, as with a station already recorded as
        // bad. get blocks until the background read finishes.
        if (screen.pendingTask != null)
            screen.pendingTask.get();
        // The lookup's result is delivered on the main looper, so it is run before the dialog is
        // read.
        Host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void theStationListComesThroughItsManager() throws Exception {
        assertEquals(4, Host.rows(screen));
        assertEquals("Lounge Waves Live", Host.text(Host.row(screen, 0), R.id.row_title));
        // The playlist manager has written its playlist to the app's files directory.
        assertTrue(new File(screen.getFilesDir(), "Radio234046_playlist.json").exists());
    }

    @Test
    public void aTappedRowPlaysPausesWithBlinkingTimeAndStops() throws Exception {
        AudioService player = Host.service(AudioService.class);
        Host.row(screen, 1).performClick();
        Host.run();
        assertTrue(player.isPlaying());
        assertEquals(SESSION, player.getCurrentItem().uri);
        assertEquals("Lounge Waves Session One", Host.text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        Host.run();
        assertTrue(player.isStopped());
        // After a stop the now-playing title is cleared to an empty string.
        assertEquals("", Host.text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheStationStatusAndAFileTags() throws Exception {
        View station = trackInfo(0);
        // The title joins the station name, a blank line and the song the station reports.
        assertEquals("Lounge Waves Live" + System.lineSeparator() + System.lineSeparator() + "The Test Band - Morning Tune",
                Host.text(station, R.id.title_text));
        assertTrue(Host.text(station, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The status text ends with the bitrate line, 40, as reported by the stub station.
        assertTrue(Host.text(station, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 40)));

        // Robolectric prepares a managed dialog only when it creates it (Android prepares it on every show).
        screen.removeDialog(2);
        // Tags are keyed by the URI string, matching the data source the screen opens for a web
        // file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SESSION), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SESSION), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        View file = trackInfo(1);
        assertEquals("The Test Band", Host.text(file, R.id.artist_text));
        assertEquals("2024", Host.text(file, R.id.year_text));
        // A file has no station status, so that view is hidden.
        assertEquals(View.GONE, file.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStationThatDoesNotAnswerIsNotAskedAgainAndNoItemGivesAToast() throws Exception {
        server.stop();
        server = null;
        View station = trackInfo(0);
        assertEquals("Lounge Waves Live", Host.text(station, R.id.title_text));
        assertEquals(View.GONE, station.findViewById(R.id.shoutcast_text).getVisibility());
        // The stream that failed is recorded on the screen.
        assertEquals(STREAM, screen.lastBadHtml);

        // A second request for the same stream starts no lookup at all.
        Host.pick(screen, 0, R.string.audio_context_menu_track_info);
        assertNull(screen.pendingTask);

        // Showing that dialog id with no track info at hand ends in the toast.
        screen.showDialog(3);
        Host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWebFileRowOffersTheCacheEntriesThatDownloadAndDelete() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Host.pick returns the row menu's entries and chooses the one named.
        List<String> entries = Host.pick(screen, 1, R.string.audio_context_menu_download);
        assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_download_and_play)));
        assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_delete_download)));
        // The live stream row offers no download entry.
        assertFalse(Host.pick(screen, 0, 0).contains(screen.getString(R.string.audio_context_menu_download)));
        // Choosing download on row 1 above has put the file in the cache.
        assertTrue(cache.isInCache(SESSION));

        Host.pick(screen, 1, R.string.audio_context_menu_delete_download);
        assertFalse(cache.isInCache(SESSION));
    }
}
