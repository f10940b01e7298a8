/*
 * Runs Radio233900 under Robolectric against a local StationServer, each shadow media source
 * lasting 3000 ms. Each test starts with the screen open and four rows shown. One test checks the
 * stored list and that tapping row 1 plays through AudioService. The other walks track info
 * through a live stream's station status, a web file's tags and, last, dialog 3 with nothing
 * pending, which ends in a toast.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import java.io.File;
import java.util.HashMap;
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

/** Radio233900 opened from the home screen: its list through its manager, a tap that plays, track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio233900Test {

    private StationServer station;
    private Radio233900 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        // Host.open returns a controller; get gives the activity, cast to this screen's type.
        screen = (Radio233900) Host.open("Radio233900").get();
        Host.await(() -> Host.rows(screen) == 4);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    public void theListComesThroughItsManagerAndATapPlays() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233900_PlaylistManager.getStatus(screen));
        Host.row(screen, 1).performClick();
        AudioService player = Host.service(AudioService.class);
        // Playback starts asynchronously, so the tap alone is not enough; the test waits for it.
        Host.await(() -> player.isPlaying());
        assertEquals("Folk Corner Session One", player.getNowPlayingText());
    }

    @Test
    public void trackInfoThroughItsHelpers() throws Exception {
        // a live stream: the station's /7.html status lines
        assertTrue(Host.choose(screen, 0, 6));
        View info = Host.shownDialog(R.id.shoutcast_text);
        String status = Host.text(info, R.id.shoutcast_text);
        // The whole status text is the assertion message, so a failure shows what the station
        // reported.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(Host.text(info, R.id.title_text).contains("The Test Band - Morning Tune"));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it
        screen.removeDialog(2);

        // a web file: its tags
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8765/files/track1.ogg",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        assertTrue(Host.choose(screen, 1, 6));
        // Both the dialog and its artist text are awaited, since the tags arrive after the dialog
        // can already show.
        Host.await(() -> Host.dialogShows(R.id.artist_text) && "The Test Band".equals(Host.text(Host.dialogView(), R.id.artist_text)));
        // The title comes from the list entry, not from the tags.
        assertEquals("Folk Corner Session One", Host.text(Host.dialogView(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        // no item pending: nothing to fetch
        screen.showDialog(3);
        String error = screen.getString(R.string.unable_to_get_track_info);
        // The toast comes asynchronously, so its text is awaited.
        Host.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
