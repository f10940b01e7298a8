/*
 * Checks the Radio233857 screen: its list comes through its manager and a row tap plays. Share
 * reports the playing track and, once playback stops, the list's current row. Track info dialogs
 * show the live status and the asset's title and description. Two helpers read the share intent's
 * text and a shown dialog's text.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Radio233857 opened from the home screen: its list through its manager, a tap that plays, share, and track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio233857Test {

    private static final String TRACK1 = "http://localhost:8765/files/track1.ogg";

    private StationServer station;
    private Radio233857 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        screen = (Radio233857) Host.open("Radio233857").get();
        Host.await(() -> Host.rows(screen) == 4);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private String shared() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // Clicks Share and takes the next started activity, which removes it from the queue, so
        // each call reads its own share.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private String dialogText(int id) {
        // Gives an empty string while no dialog holds the view, so the check can be polled inside
        // Host.await without failing.
        return Host.dialogShows(id) ? Host.text(Host.dialogView(), id) : "";
    }

    @Test
    public void itsListThroughItsManagerATapPlaysAndShareTellsWhatIsPlaying() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233857_PlaylistManager.readStatus(screen));
        Host.row(screen, 1).performClick();
        Host.await(() -> Host.player().isPlaying());
        assertEquals(screen.getString(R.string.listening_to, "Quiz Hour FM Session One") + " " + TRACK1, shared());

        // stopped, the list's current row is shared through buildShareText
        screen.startService(new Intent(Host.player().getStopAction(), null, screen, AudioService.class));
        Host.await(() -> Host.player().isStopped());
        // When stopped, title and URL go in as one format argument, whereas while playing the URL
        // follows the formatted string, so the two texts differ.
        assertEquals(screen.getString(R.string.listening_to, "Quiz Hour FM Session One " + TRACK1), shared());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() throws Exception {
        assertTrue(Host.choose(screen, 0, 6));
        // Polls until the status line is filled in.
        Host.await(() -> dialogText(R.id.shoutcast_text).length() > 0);
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(dialogText(R.id.title_text).contains("The Test Band - Morning Tune"));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTitleAndDescription() throws Exception {
        assertTrue(Host.choose(screen, 3, 6));
        Host.await(() -> "Morning Chime".equals(dialogText(R.id.title_text)));
        assertEquals("Station jingle played from the app", dialogText(R.id.description_text));
    }
}
