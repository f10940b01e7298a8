/*
 * Checks the Radio233842 screen: its list arrives through its manager, a row tap plays through
 * AudioService, and Track info dialogs are shown for the live stream and the asset. Setup starts
 * no station server. Only the live-stream test runs one, inside try and finally. Its row menus are
 * narrower than the other screens': a web file row offers Track info alone.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Radio233842 opened from the home screen: its list through its manager, a tap that plays, track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio233842Test {

    private Radio233842 screen;

    @Before
    public void setUp() throws Exception {
        // Every shadow player reports 3000 ms and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        screen = (Radio233842) Host.open("Radio233842").get();
        Host.await(() -> Host.rows(screen) == 4);
    }

    /** Chooses the row's Track info entry (group 6) and waits for its dialog. */
    private Dialog trackInfo(int position) throws Exception {
        assertTrue(Host.choose(screen, position, 6));
        // The wait also needs the screen's showingTrackInfo flag, so an older dialog that is still
        // showing does not satisfy it on its own.
        Host.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListComesThroughItsManagerAndATapPlays() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233842_PlaylistManager.getStatus(screen));
        // no controls or cache here: a web file's row menu holds only Track info
        assertEquals(Arrays.asList(6), Host.groups(screen, 1));
        Host.row(screen, 1).performClick();
        // The player is reached as AudioService through Host.service here, not through
        // Host.player().
        Host.await(() -> Host.service(AudioService.class).isPlaying());
        assertEquals("Northwind Radio Session One", Host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() throws Exception {
        // The server runs for this test only and is stopped in finally even when an assertion
        // fails, so the port is free for later tests.
        StationServer station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        try {
            Dialog dialog = trackInfo(0);
            String status = Host.text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
            assertTrue(Host.text(dialog, R.id.title_text).startsWith("Northwind Radio Live"));
        } finally {
            station.stop();
        }
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTitleAndDescription() throws Exception {
        Dialog dialog = trackInfo(3);
        assertEquals("Morning Chime", Host.text(dialog, R.id.title_text));
        assertEquals("Station jingle played from the app", Host.text(dialog, R.id.description_text));
        // For a bundled file the station status view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
