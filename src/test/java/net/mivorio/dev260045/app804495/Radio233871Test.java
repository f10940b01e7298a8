/*
 * Runs Radio233871 under Robolectric against a local StationServer serving stubs/station/audio,
 * with ShadowMediaPlayer giving every source a 3000 ms duration and no preparation delay. setUp
 * starts the station and Host, opens the screen and waits for its list's adapter. tearDown stops
 * the station and resets DataSource, whose file-descriptor transform the asset test changes. One
 * test checks the saved list and that tapping row 1 plays through AudioService. The other opens
 * track info for the live stream at row 0, then for the bundled asset at row 3, whose tags are
 * keyed by the asset's start offset.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Radio233871 opened from the home screen: its list through its manager, a tap that plays, track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio233871Test {

    private StationServer station;
    private Radio233871 screen;

    @Before
    public void setUp() throws Exception {
        station = StationServer.start(StationServer.PORT, new File("stubs/station/audio"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.start();
        screen = (Radio233871) Host.open("Radio233871").get();
        // Only the adapter's presence is awaited here; the row count is asserted inside the test.
        Host.await(() -> Host.recycler(screen).getAdapter() != null);
    }

    @After
    public void tearDown() {
        station.stop();
        DataSource.reset();
    }

    /** Picks Track info from the row's context menu, as a long press builds it, and waits for dialog 2. */
    private Dialog trackInfo(int position) throws Exception {
        // Cleared first so the await below waits for the dialog this call brings up, not for a
        // flag left true by an earlier lookup.
        screen.showingTrackInfo = false;
        // Host.choose reports whether the menu pick went through, so a missing item fails here
        // instead of hanging in the await.
        assertTrue(Host.choose(screen, position, 6));
        Host.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void itsListComesThroughItsManagerAndATapPlays() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233871_PlaylistManager.readStatus(screen));
        assertEquals(4, Host.rows(screen));
        Host.row(screen, 1).performClick();
        AudioService player = Host.service(AudioService.class);
        // Playback starts asynchronously, so the tap alone does not make isPlaying true; the test
        // waits for it.
        Host.await(player::isPlaying);
        assertEquals("Midnight Blues Session One", player.getNowPlayingText());
    }

    @Test
    public void trackInfoOfTheLiveStreamAndOfTheAssetThroughItsHelpers() throws Exception {
        Dialog live = trackInfo(0);
        String status = Host.text(live, R.id.shoutcast_text);
        // The whole status text is the assertion message, so a failure shows what the station
        // reported.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(Host.text(live, R.id.title_text).startsWith("Midnight Blues Live"));
        live.dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);

        // Each file-descriptor data source becomes "asset at <offset>", so the key registered
        // below matches the descriptor the screen opens later even though it is a different
        // descriptor object.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor chime = screen.getAssets().openFd("Radio233871/chime.ogg")) {
            // toDataSource runs the transform set above, so the metadata is keyed by the chime's
            // start offset; only the artist is registered.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Midnight Choir");
        }
        Dialog asset = trackInfo(3);
        // The title comes from the list entry, while the artist can only come from the retriever
        // metadata registered above.
        assertEquals("Morning Chime", Host.text(asset, R.id.title_text));
        assertEquals("Midnight Choir", Host.text(asset, R.id.artist_text));
        // A bundled file has no station behind it, so its status line is hidden.
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
