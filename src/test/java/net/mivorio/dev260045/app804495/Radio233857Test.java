package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private String shared() {
        shadowOf(screen).clickMenuItem(R.id.share);
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The row's track-info entry, as a long press builds the row's menu. */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
            }
        }
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    @Test
    public void itsListThroughItsManagerATapPlaysAndShareTellsWhatIsPlaying() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Radio233857_PlaylistManager.readStatus(screen));
        row(1).performClick();
        await(() -> player().isPlaying());
        assertEquals(screen.getString(R.string.listening_to, "Quiz Hour FM Session One") + " " + TRACK1, shared());

        // stopped, the list's current row is shared through buildShareText
        screen.startService(new Intent(player().getStopAction(), null, screen, AudioService.class));
        await(() -> player().isStopped());
        assertEquals(screen.getString(R.string.listening_to, "Quiz Hour FM Session One " + TRACK1), shared());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() throws Exception {
        trackInfo(0);
        await(() -> dialogText(R.id.shoutcast_text).length() > 0);
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(dialogText(R.id.title_text).contains("The Test Band - Morning Tune"));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTitleAndDescription() throws Exception {
        trackInfo(3);
        await(() -> "Morning Chime".equals(dialogText(R.id.title_text)));
        assertEquals("Station jingle played from the app", dialogText(R.id.description_text));
    }
}
