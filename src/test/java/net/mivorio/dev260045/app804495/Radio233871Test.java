package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.function.BooleanSupplier;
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
        await(() -> recycler().getAdapter() != null);
        recycler().measure(0, 0);
        recycler().layout(0, 0, 480, 800);
    }

    @After
    public void tearDown() {
        station.stop();
        DataSource.reset();
    }

    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView recycler() {
        return screen.findViewById(R.id.recycler);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Picks Track info from the row's context menu, as a long press builds it, and waits for dialog 2. */
    private Dialog trackInfo(int position) throws Exception {
        screen.showingTrackInfo = false;
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        assertTrue(screen.onContextItemSelected(menu.findItem(position)));
        await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void itsListComesThroughItsManagerAndATapPlays() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233871_PlaylistManager.readStatus(screen));
        assertEquals(4, recycler().getAdapter().getItemCount());
        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        AudioService player = Host.service(AudioService.class);
        await(player::isPlaying);
        assertEquals("Midnight Blues Session One", player.getNowPlayingText());
    }

    @Test
    public void trackInfoOfTheLiveStreamAndOfTheAssetThroughItsHelpers() throws Exception {
        Dialog live = trackInfo(0);
        String status = text(live, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(text(live, R.id.title_text).startsWith("Midnight Blues Live"));
        live.dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor chime = screen.getAssets().openFd("Radio233871/chime.ogg")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Midnight Choir");
        }
        Dialog asset = trackInfo(3);
        assertEquals("Morning Chime", text(asset, R.id.title_text));
        assertEquals("Midnight Choir", text(asset, R.id.artist_text));
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
