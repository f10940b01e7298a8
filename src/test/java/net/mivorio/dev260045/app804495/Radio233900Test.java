package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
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
        screen = (Radio233900) Host.open("Radio233900").get();
        await(() -> rows() == 4);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private int rows() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu, as a long press builds it; then its Track info entry (group 6). */
    private boolean trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    private boolean dialogShows(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void theListComesThroughItsManagerAndATapPlays() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233900_PlaylistManager.getStatus(screen));
        row(1).performClick();
        AudioService player = Host.service(AudioService.class);
        await(() -> player.isPlaying());
        assertEquals("Folk Corner Session One", player.getNowPlayingText());
    }

    @Test
    public void trackInfoThroughItsHelpers() throws Exception {
        // a live stream: the station's /7.html status lines
        assertTrue(trackInfo(0));
        await(() -> dialogShows(R.id.shoutcast_text));
        String status = text(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(text(R.id.title_text).contains("The Test Band - Morning Tune"));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it
        screen.removeDialog(2);

        // a web file: its tags
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8765/files/track1.ogg",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Test Band");
        assertTrue(trackInfo(1));
        await(() -> dialogShows(R.id.artist_text) && "The Test Band".equals(text(R.id.artist_text)));
        assertEquals("Folk Corner Session One", text(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        // no item pending: nothing to fetch
        screen.showDialog(3);
        String error = screen.getString(R.string.unable_to_get_track_info);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
